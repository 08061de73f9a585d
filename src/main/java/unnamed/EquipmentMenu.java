/*
 * Runs an equipment screen that lets the player pick a party role, pick a weapon, armour or
 * accessory slot, browse the matching inventory and equip, unequip, discard or replace items.
 * update() reads GameEngine key flags and moves through four states: role choice, slot row choice,
 * list browsing and an action popup. It writes the cursor fields that refresh() and render() then
 * read. refresh() turns those fields into display data such as the slot label, list size,
 * description lines, icon and the role slide animation. render() draws the screen and also grows
 * or shrinks the highlighted row box. rebuildLists() must run before the weapon category is used,
 * because update(), refresh() and render() index weaponLists by charIndex.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Weapons are shown through per-role Vectors built by rebuildLists(), while armour and accessories
 * are read directly from GameState's shared equipList and accessoryList, so only the weapon path
 * keeps a second list in step with the global one.
 */
public final class EquipmentMenu {

    /**
     * Owning screen object: update() clears its pageActive to leave the page and sets showingHint
     * and hintText for the level check, while refresh() and render() take icon sheets, the arrow
     * and number images, blink offset and textLayout from it.
     */
    public Cutscene game;

    /**
     * Both singletons are captured once at construction; slot arrays and item Vectors in gameData
     * are changed in place by the action handling in update().
     */
    public GameState gameData = GameState.getInstance();
    /**
     * update() sets paused on this reference when a role slide starts, and refresh() clears paused
     * through GameEngine.getInstance() when the slide ends.
     */
    private GameEngine keys = GameEngine.getInstance();

    /**
     * Position in GameState.roles, not a role id: it selects weaponLists[charIndex], and
     * roles[charIndex].id selects the slot in weapons, equips and accessories. update() sets it to
     * 0, 1 or 2 when a slide starts.
     */
    private byte charIndex;
    /**
     * Slot category: 0 uses weapons and weaponLists, 1 uses equips and equipList, 2 uses
     * accessories and accessoryList. update() copies cursorRow into it on entering state 2, and
     * render() also copies it on every state 1 draw.
     */
    private byte category;
    /**
     * Screen state: 0 shows the roles to pick from, 1 the three slot rows, 2 the expanded slot
     * with its inventory list, and 3 the action popup. update() is the main writer, and refresh()
     * and render() switch on it.
     */
    private byte state;
    /**
     * In state 2, 0 means the cursor is on the equipped-item bar and 1 means it is inside the
     * inventory list; it picks the popup options and the branch that runs on confirm.
     */
    private byte focus;
    /**
     * Selected slot row, kept between 0 and rowCount - 1 by update(); render() places that row at
     * 23 pixels per row, so row 2 starts 46 pixels below the first.
     */
    private byte cursorRow;
    /**
     * Row of the highlighted entry inside the visible window, from 0 to visibleCount - 1;
     * navigation moves it together with listCursor and scrollOffset so that listCursor equals
     * scrollOffset plus highlightRow.
     */
    private byte highlightRow;
    /**
     * Index of the first list entry drawn by renderList(); every entry before it is skipped.
     */
    private short scrollOffset;
    /**
     * Index into actionOptions for the popup highlight; up and down wrap at both ends, and it is
     * reset to 0 after any confirm in state 3 or on leaving the popup.
     */
    private byte actionCursor;
    /**
     * Index of the selected entry in the current category's list: weaponLists[charIndex],
     * equipList or accessoryList. The consume helpers and refresh() use it directly with
     * elementAt.
     */
    private byte listCursor;
    /**
     * Value of actionOptions[actionCursor] taken on confirm; in the list branch 0 equips into an
     * empty slot, 2 uses up one of the selected stack and 3 swaps the equipped item for the
     * selected one.
     */
    private byte action;

    /**
     * Popup labels, looked up by render() as actionNames[actionOptions[i]]; index 1 is offered
     * only from the equipped-item bar, where confirming unequips whatever the chosen value is.
     */
    private String[] actionNames = { "装备", "卸载", "丢弃", "替换" };

    // Indices into actionNames offered in the action popup
    private byte[] actionOptions;
    /**
     * Text to wrap into descLines; refresh() fills it only while it is null, and update() sets it
     * back to null when keys.hasKeyFlag() is true so the next refresh reloads it for the new
     * cursor.
     */
    private String description;
    /**
     * Name of the item equipped in the current category's slot, or a fixed text when the slot is
     * empty; refresh() sets it in state 2 and render() draws it on the expanded slot bar.
     */
    private String labelText;
    /**
     * Name of the list entry at listCursor, cached like description; renderList() draws it again
     * in the highlight colour over the highlighted row when focus is 1.
     */
    private String itemName;

    /**
     * Number of slot rows, set to 3 by rebuildLists(); it caps cursorRow and sets how far the
     * state 2 box grows downward.
     */
    private int rowCount;
    /**
     * Number of list entries shown at once, set to 3 by rebuildLists(); it caps highlightRow and
     * sets when scrolling starts.
     */
    private int visibleCount;
    /**
     * Size of the current category's list, set by refresh() in state 2; update() navigates with
     * the value from the last refresh(), so after an item is removed the next refresh must run
     * before listSize matches the list again.
     */
    private int listSize;
    /**
     * Column of the item icon in iconSheet, drawn from x = iconId * 18 as an 18 by 18 cell; -1
     * means render() draws no icon.
     */
    private int iconId;

    /**
     * One Vector per role holding the same ItemData2 objects as gameData.weaponList, not copies,
     * so changing an amount on one changes what the other shows.
     */
    private Vector[] weaponLists;

    /**
     * Description wrapped by textLayout.wrapColored; null tells refresh() to wrap description
     * again, and render() skips the text while it is null.
     */
    private char[][] descLines;

    /**
     * Per-role draw offsets added to the role base position in state 0, indexed by role position;
     * the start values put role 0 at (30, 30), role 1 at (60, 0) and role 2 at (0, 0), and
     * refresh() shifts them each call while a slide runs.
     */
    private int[] slotOffsetX = { 30, 60, 0 };
    private int[] slotOffsetY = { 30, 0, 0 };

    /**
     * X positions that refresh() compares slotOffsetX[0] against: 30 ends a slide back to role 0,
     * 60 ends a slide toward role 2 and 0 ends a slide toward role 1.
     */
    private final int[] slotBounds = { 30, 60, 0 };

    /**
     * True when no slide is moving; render() draws the role-switch arrows only while it is true.
     */
    public boolean idle = true;
    /**
     * slidingRight and slidingLeft record which role was moved to the front (1 or 2) and stay true
     * after that slide ends, so update() knows the next opposite key must slide back; slidingBack
     * marks the return slide, and refresh() clears it and the matching side flag once role 0 is
     * back in front.
     */
    private boolean slidingRight;
    private boolean slidingLeft;
    private boolean slidingBack;
    /**
     * Paint order of roles in state 0: roles later in the array are drawn over earlier ones, and
     * update() rewrites it at each slide start so the role moving to the front is drawn last or
     * near last.
     */
    private int[] drawOrder = { 0, 1, 2 };
    /**
     * Animation frame per role, passed to animation.advance() in refresh() and to draw() in
     * render(); slide steps set values from 4 to 7, and the end of a slide resets all three to 0.
     */
    private int[] frameIndex = { 0, 0, 0 };

    /**
     * Pixels moved per refresh() on each axis during a slide; the role that crosses the whole row
     * moves twice this on X. With 3, a slide from 30 to 60 or 0 takes ten refresh calls.
     */
    public int slideStep = 3;
    /**
     * Pixels by which the state 2 slot box extends above (bounceUp) and below (bounceDown) its
     * row; render() adds 12 per call in state 2 and takes 12 per call in state 1 until they reach
     * 0.
     */
    public int bounceUp;
    public int bounceDown;

    /**
     * Icon sheet for the current category, picked by refresh() in states 0 and 1 and used by
     * render() for the selected slot cell in states 2 and 3.
     */
    private Image iconSheet;

    /**
     * Only stores the owner; weaponLists stays null and rowCount and visibleCount stay 0 until
     * rebuildLists() is called.
     */
    public EquipmentMenu(Cutscene game) {
        this.game = game;
    }

    public final void rebuildLists() {
        // There is one weapon list per role, indexed by role number, and charIndex selects which
        // one is used. The lists must be rebuilt whenever GameState.roles changes length, or
        // weaponLists[charIndex] can go out of bounds.
        this.weaponLists = new Vector[GameState.roles.length];

        for (int role = 0; role < GameState.roles.length; ++role) {
            this.weaponLists[role] = new Vector();

            for (int n = 0; n < this.gameData.weaponList.size(); ++n) {
                ItemData2 weapon = (ItemData2) this.gameData.weaponList.elementAt(n);
                // A weapon goes into a role's list when its roleId field equals that role's
                // id. That field is what ties a weapon to the role that can hold it.
                if (weapon.roleId == GameState.roles[role].id) {
                    this.weaponLists[role].addElement(weapon);
                }
            }
        }

        // Until this runs, rowCount and visibleCount are 0, so cursorRow cannot move down and the
        // list window has no rows.
        this.rowCount = 3;
        this.visibleCount = 3;
    }

    /**
     * Handles one input step: the state machine runs only while game.pageActive is true. The
     * cached text is cleared and GameEngine.clearFlags() is called on every call, even while the
     * page is inactive.
     */
    public final void update() {
        if (this.game.pageActive) {
            switch (this.state) {
                case 0:
                    // Flags 262144, 4096 or 4 in state 0 close the page by clearing pageActive on
                    // the owning screen.
                    if (this.keys.testFlag(262144)
                            || this.keys.testFlag(4096) || this.keys
                            .testFlag(4)) {
                        this.game.pageActive = false;
                    }

                    // First direction of role switching, which needs at least two roles. From the
                    // centre this starts a slide putting role 1 in front. If role 2 is in front
                    // (slidingLeft), it instead slides back to role 0. drawOrder is only rewritten
                    // when there are three roles.
                    if ((this.keys.testFlag(16384)
                            || this.keys.testFlag(16)) && GameState.roles.length > 1) {
                        if (this.slidingLeft) {
                            if (GameState.roles.length > 2) {
                                this.drawOrder[0] = 1;
                                this.drawOrder[1] = 2;
                                this.drawOrder[2] = 0;
                            }

                            this.charIndex = 0;
                            this.slidingBack = true;
                            // Input is paused until refresh() finishes the slide and sets paused
                            // back to false.
                            this.keys.paused = true;
                        } else {
                            if (GameState.roles.length > 2) {
                                this.drawOrder[0] = 2;
                                this.drawOrder[1] = 1;
                                this.drawOrder[2] = 0;
                            }

                            this.charIndex = 1;
                            this.slidingRight = true;
                            this.keys.paused = true;
                        }
                    }

                    // Opposite direction: when role 1 is in front (slidingRight) it slides back to
                    // role 0. From the centre it brings role 2 forward, but only with three or
                    // more roles, so with exactly two roles this key only returns.
                    if ((this.keys.testFlag(32768)
                            || this.keys.testFlag(64)) && GameState.roles.length > 1) {
                        if (this.slidingRight) {
                            if (GameState.roles.length > 2) {
                                this.drawOrder[0] = 2;
                                this.drawOrder[1] = 0;
                                this.drawOrder[2] = 1;
                            }

                            this.charIndex = 0;
                            this.slidingBack = true;
                            this.keys.paused = true;
                        } else if (GameState.roles.length > 2) {
                            this.drawOrder[0] = 1;
                            this.drawOrder[1] = 0;
                            this.drawOrder[2] = 2;
                            this.charIndex = 2;
                            this.slidingLeft = true;
                            this.keys.paused = true;
                        }
                    }

                    // Any of flags 65536, 32, 8192 or 256 moves on to choosing a slot row for the
                    // current charIndex; this test runs in the same call as the switch checks
                    // above.
                    if (!this.keys.testFlag(65536)
                            && !this.keys.testFlag(32)
                            && !this.keys.testFlag(8192)
                            && !this.keys.testFlag(256)) {
                        break;
                    }

                    this.state = 1;
                    break;
                case 1:
                    // Flag 262144 returns to role choice and resets cursorRow and the box growth,
                    // so the next entry starts on the first row.
                    if (this.keys.testFlag(262144)) {
                        this.state = 0;
                        this.bounceUp = 0;
                        this.bounceDown = 0;
                        this.cursorRow = 0;
                    }

                    // Moving up from row 0 also returns to role choice; otherwise the row moves up
                    // by one, without wrapping.
                    if (this.keys.testFlag(4096)
                            || this.keys.testFlag(4)) {
                        if (this.cursorRow == 0) {
                            this.state = 0;
                            this.bounceUp = 0;
                            this.bounceDown = 0;
                        } else if (this.cursorRow > 0) {
                            --this.cursorRow;
                        }
                    }

                    // Moving down stops at rowCount - 1, so with three rows cursorRow never passes
                    // 2.
                    if ((this.keys.testFlag(8192)
                            || this.keys.testFlag(256)) && this.cursorRow < this.rowCount - 1) {
                        ++this.cursorRow;
                    }

                    // Any of these five flags opens the selected row; category is fixed here from
                    // cursorRow, and list position fields keep the values they had on leaving
                    // state 2 last time, which are all reset to 0 on that exit.
                    if (!this.keys.testFlag(131072)
                            && !this.keys.testFlag(65536)
                            && !this.keys.testFlag(32)
                            && !this.keys.testFlag(32768)
                            && !this.keys.testFlag(64)) {
                        break;
                    }

                    this.state = 2;
                    this.category = this.cursorRow;
                    break;
                case 2:
                    // Leaving state 2 resets focus and all three list position fields, so the next
                    // entry starts on the equipped-item bar with the list at its top.
                    if (this.keys.testFlag(262144)
                            || this.keys.testFlag(16384)
                            || this.keys.testFlag(16)) {
                        this.state = 1;
                        this.focus = 0;
                        this.highlightRow = 0;
                        this.scrollOffset = 0;
                        this.listCursor = 0;
                    }

                    switch (this.focus) {
                        // Focus 0 is the equipped-item bar. Down enters the list at its first
                        // entry, but only when the category's list has entries, so an empty list
                        // keeps the cursor on the bar.
                        case 0:
                            if (this.keys.testFlag(8192)
                                    || this.keys.testFlag(256)) {
                                switch (this.category) {
                                    case 0:
                                        if (this.weaponLists[this.charIndex].size() > 0) {
                                            this.focus = 1;
                                        }
                                        break;
                                    case 1:
                                        if (this.gameData.equipList.size() > 0) {
                                            this.focus = 1;
                                        }
                                        break;
                                    case 2:
                                        if (this.gameData.accessoryList.size() > 0) {
                                            this.focus = 1;
                                        }
                                }
                            }

                            // Up also enters a non-empty list, but at its last entry. Example with
                            // listSize 5 and visibleCount 3: listCursor 4, scrollOffset 5 - 1 - 2
                            // = 2, highlightRow 2. With listSize 2: listCursor 1, highlightRow 1,
                            // scrollOffset 0. This positioning runs even when the list is empty,
                            // where it sets everything to 0.
                            if (this.keys.testFlag(4096)
                                    || this.keys.testFlag(4)) {
                                switch (this.category) {
                                    case 0:
                                        if (this.weaponLists[this.charIndex].size() > 0) {
                                            this.focus = 1;
                                        }
                                        break;
                                    case 1:
                                        if (this.gameData.equipList.size() > 0) {
                                            this.focus = 1;
                                        }
                                        break;
                                    case 2:
                                        if (this.gameData.accessoryList.size() > 0) {
                                            this.focus = 1;
                                        }
                                }

                                if (this.listSize < this.visibleCount) {
                                    if (this.listSize > 0) {
                                        this.listCursor = (byte) (this.listSize
                                                - 1);
                                        this.highlightRow = (byte) (this.listSize
                                                - 1);
                                    } else {
                                        this.listCursor = 0;
                                        this.highlightRow = 0;
                                    }

                                    this.scrollOffset = 0;
                                } else {
                                    this.listCursor = (byte) (this.listSize
                                            - 1);
                                    this.scrollOffset = (byte) (this.listSize
                                            - 1 - (this.visibleCount
                                            - 1));
                                    this.highlightRow = (byte) (this.visibleCount
                                            - 1);
                                }
                            }

                            // Confirm on the bar opens a one-option popup only when the slot holds
                            // an item; actionOptions is set to null first, so with an empty slot
                            // it stays null and the state stays 2.
                            if (this.keys.testFlag(65536)
                                    || this.keys.testFlag(32)) {
                                this.actionOptions = null;
                                switch (this.category) {
                                    case 0:
                                        if (this.gameData.weapons[GameState.roles[this.charIndex].id] != null) {
                                            this.state = 3;
                                            this.actionOptions = new byte[1];
                                            this.actionOptions[0] = 1;
                                        }
                                        break;
                                    case 1:
                                        if (this.gameData.equips[GameState.roles[this.charIndex].id] != null) {
                                            this.state = 3;
                                            this.actionOptions = new byte[1];
                                            this.actionOptions[0] = 1;
                                        }
                                        break;
                                    case 2:
                                        if (this.gameData.accessories[GameState.roles[this.charIndex].id] != null) {
                                            this.state = 3;
                                            this.actionOptions = new byte[1];
                                            this.actionOptions[0] = 1;
                                        }
                                }
                            }
                            break;
                        case 1:
                            // Up inside the list moves the cursor; when the highlight is already
                            // on the top row the window scrolls up instead. At entry 0 the cursor
                            // goes back to the equipped-item bar rather than wrapping.
                            if (this.keys.testFlag(4096)
                                    || this.keys.testFlag(4)) {
                                if (this.listCursor > 0) {
                                    --this.listCursor;
                                    if (this.highlightRow > 0) {
                                        --this.highlightRow;
                                    } else {
                                        this.highlightRow = 0;
                                        if (this.scrollOffset > 0) {
                                            --this.scrollOffset;
                                        }
                                    }
                                } else {
                                    this.focus = 0;
                                }
                            }

                            // Down moves the highlight until the bottom row, then scrolls. Example
                            // with listSize 5 and visibleCount 3: cursor 2, highlight 2, offset 0
                            // becomes cursor 3, highlight 2, offset 1. The scroll is capped at
                            // listSize - visibleCount. From the last entry, down resets the
                            // position and returns to the bar.
                            if (this.keys.testFlag(8192)
                                    || this.keys.testFlag(256)) {
                                if (this.listCursor < this.listSize - 1) {
                                    ++this.listCursor;
                                    if (this.highlightRow < this.visibleCount - 1) {
                                        ++this.highlightRow;
                                    } else {
                                        this.highlightRow = (byte) (this.visibleCount
                                                - 1);
                                        if (this.listCursor > this.visibleCount - 1
                                                && this.scrollOffset < this.listSize
                                                - this.visibleCount) {
                                            ++this.scrollOffset;
                                        }
                                    }
                                } else {
                                    this.listCursor = 0;
                                    this.scrollOffset = 0;
                                    this.highlightRow = 0;
                                    this.focus = 0;
                                }
                            }

                            if (!this.keys.testFlag(65536)
                                    && !this.keys.testFlag(32)) {
                                break;
                            }

                            // Confirm on a list entry opens a two-option popup in every category:
                            // options 3 and 2 when the role's slot is occupied, or options 0 and 2
                            // when it is empty, so equipping is offered only into an empty slot
                            // and replacing only over a filled one.
                            this.actionOptions = null;
                            switch (this.category) {
                                case 0:
                                    if (this.gameData.weapons[GameState.roles[this.charIndex].id] != null) {
                                        this.state = 3;
                                        this.actionOptions = new byte[2];
                                        this.actionOptions[0] = 3;
                                        this.actionOptions[1] = 2;
                                    } else {
                                        this.state = 3;
                                        this.actionOptions = new byte[2];
                                        this.actionOptions[0] = 0;
                                        this.actionOptions[1] = 2;
                                    }
                                    break;
                                case 1:
                                    if (this.gameData.equips[GameState.roles[this.charIndex].id] != null) {
                                        this.state = 3;
                                        this.actionOptions = new byte[2];
                                        this.actionOptions[0] = 3;
                                        this.actionOptions[1] = 2;
                                    } else {
                                        this.state = 3;
                                        this.actionOptions = new byte[2];
                                        this.actionOptions[0] = 0;
                                        this.actionOptions[1] = 2;
                                    }
                                    break;
                                case 2:
                                    if (this.gameData.accessories[GameState.roles[this.charIndex].id] != null) {
                                        this.state = 3;
                                        this.actionOptions = new byte[2];
                                        this.actionOptions[0] = 3;
                                        this.actionOptions[1] = 2;
                                    } else {
                                        this.state = 3;
                                        this.actionOptions = new byte[2];
                                        this.actionOptions[0] = 0;
                                        this.actionOptions[1] = 2;
                                    }
                            }
                    }
                    break;
                case 3:
                    // Flag 262144 closes the popup without acting and leaves focus and the list
                    // position as they were.
                    if (this.keys.testFlag(262144)) {
                        this.state = 2;
                        this.actionCursor = 0;
                    }

                    // Up and down wrap. With two options, up from 0 goes to 1 and down from 1 goes
                    // to 0; with one option both keep it at 0.
                    if (this.keys.testFlag(4096)
                            || this.keys.testFlag(4)) {
                        if (this.actionCursor > 0) {
                            --this.actionCursor;
                        } else {
                            this.actionCursor = (byte) (this.actionOptions.length - 1);
                        }
                    }

                    if (this.keys.testFlag(8192)
                            || this.keys.testFlag(256)) {
                        if (this.actionCursor < this.actionOptions.length - 1) {
                            ++this.actionCursor;
                        } else {
                            this.actionCursor = 0;
                        }
                    }

                    if (!this.keys.testFlag(65536)
                            && !this.keys.testFlag(32)) {
                        break;
                    }

                    // From the bar (focus 0) the chosen value is not checked: confirming always
                    // unequips the current category's slot. From the list (focus 1) it selects
                    // equip, use-up or replace.
                    this.action = this.actionOptions[this.actionCursor];
                    switch (this.focus) {
                        case 0:
                            switch (this.category) {
                                case 0:
                                    if (this.gameData.weapons[GameState.roles[this.charIndex].id] != null) {
                                        // The unequipped weapon goes back to the inventory through
                                        // addWeapon with its index, and the returned object is
                                        // also put in this role's list, so the slot must be read
                                        // before it is set to null below.
                                        ItemData2 unequipped = this.gameData
                                                .addWeapon(this.gameData.weapons[GameState.roles[this.charIndex].id].index,
                                                        1, true);
                                        this.addToWeaponList(this.charIndex, unequipped);
                                        this.gameData.weapons[GameState.roles[this.charIndex].id] = null;
                                    }
                                    break;
                                case 1:
                                    if (this.gameData.equips[GameState.roles[this.charIndex].id] != null) {
                                        // Armour needs no per-role list update because the armour
                                        // list shown is equipList itself.
                                        this.gameData.addEquip(this.gameData.equips[GameState.roles[this.charIndex].id].index,
                                                1, true);
                                        this.gameData.equips[GameState.roles[this.charIndex].id] = null;
                                    }
                                    break;
                                case 2:
                                    if (this.gameData.accessories[GameState.roles[this.charIndex].id] != null) {
                                        this.gameData.addAccessory(this.gameData.accessories[GameState.roles[this.charIndex].id].typeId,
                                                1, true);
                                        // These adjustments read the accessory before the slot is
                                        // nulled below, so this order must be kept. If the
                                        // accessory has a non-zero hpBonus or mpBonus field and the
                                        // role is at or above its maximum, hp or mp is set back to
                                        // that maximum.
                                        if (this.gameData.accessories[GameState.roles[this.charIndex].id].hpBonus != 0
                                                && GameState.roles[this.charIndex].hp >= GameState.roles[this.charIndex].hpBase) {
                                            GameState.roles[this.charIndex].hp = GameState.roles[this.charIndex].hpBase;
                                        }

                                        if (this.gameData.accessories[GameState.roles[this.charIndex].id].mpBonus != 0
                                                && GameState.roles[this.charIndex].mp >= GameState.roles[this.charIndex].mpBase) {
                                            GameState.roles[this.charIndex].mp = GameState.roles[this.charIndex].mpBase;
                                        }

                                        this.gameData.accessories[GameState.roles[this.charIndex].id] = null;
                                    }
                            }

                            // Every unequip path returns to the list state, whether or not the
                            // slot held anything.
                            this.state = 2;
                            break;
                        case 1:
                            switch (this.category) {
                                case 0:
                                    // Taken at listCursor from the role's list, so listCursor must
                                    // still be inside that list; the consume helper later reduces
                                    // or removes this same entry.
                                    ItemData2 selected = (ItemData2) this.weaponLists[this.charIndex]
                                            .elementAt(this.listCursor);
                                    switch (this.action) {
                                        case 0:
                                            if (this.gameData.weapons[GameState.roles[this.charIndex].id] == null) {
                                                // When the role's level is below the weapon's
                                                // requiredLevel, a message is shown and nothing
                                                // changes. Armour and accessories are checked the
                                                // same way.
                                                if (selected.requiredLevel > GameState.roles[this.charIndex].level) {
                                                    this.game.showingHint = true;
                                                    this.game.hintText = "等级不够";
                                                } else {
                                                    this.gameData.loadWeapon(GameState.roles[this.charIndex].id,
                                                            selected.index);
                                                    // loadWeapon runs first, then consumeWeapon takes
                                                    // one from the inventory stack, so equipping moves
                                                    // one item out of the inventory. When the slot is
                                                    // already occupied, action 0 does nothing.
                                                    this.consumeWeapon();
                                                }
                                            }
                                            break;
                                        case 2:
                                            // Use-up removes one from the selected stack without
                                            // touching the equipped slot.
                                            this.consumeWeapon();
                                            break;
                                        case 3:
                                            if (this.gameData.weapons[GameState.roles[this.charIndex].id] != null) {
                                                if (selected.requiredLevel > GameState.roles[this.charIndex].level) {
                                                    this.game.showingHint = true;
                                                    this.game.hintText = "等级不够";
                                                } else {
                                                    System.out.println("  " + this.gameData.weapons[GameState.roles[this.charIndex].id].index);
                                                    // For a replace, the old weapon is returned to the
                                                    // inventory and the role's list before the new one
                                                    // is loaded. addToWeaponList only appends, so
                                                    // listCursor still points at the selected entry
                                                    // when consumeWeapon() removes or decrements it.
                                                    ItemData2 previous = this.gameData
                                                            .addWeapon(this.gameData.weapons[GameState.roles[this.charIndex].id].index,
                                                                    1, true);
                                                    this.addToWeaponList(this.charIndex, previous);
                                                    this.gameData.loadWeapon(GameState.roles[this.charIndex].id,
                                                            selected.index);
                                                    this.consumeWeapon();
                                                }
                                            }
                                    }
                                    break;
                                case 1:
                                    // Same flow as the weapon branch, but the entry is read from
                                    // the shared equipList at listCursor, and replace returns the
                                    // old armour with addEquip only.
                                    Consumable selectedEquip = (Consumable) GameState.getInstance().equipList.elementAt(this.listCursor);
                                    switch (this.action) {
                                        case 0:
                                            if (this.gameData.equips[GameState.roles[this.charIndex].id] == null) {
                                                if (selectedEquip.requiredLevel > GameState.roles[this.charIndex].level) {
                                                    this.game.showingHint = true;
                                                    this.game.hintText = "等级不够";
                                                } else {
                                                    this.gameData.loadEquip(GameState.roles[this.charIndex].id,
                                                            selectedEquip.index);
                                                    this.consumeEquip();
                                                }
                                            }
                                            break;
                                        case 2:
                                            this.consumeEquip();
                                            break;
                                        case 3:
                                            if (this.gameData.equips[GameState.roles[this.charIndex].id] != null) {
                                                if (selectedEquip.requiredLevel > GameState.roles[this.charIndex].level) {
                                                    this.game.showingHint = true;
                                                    this.game.hintText = "等级不够";
                                                } else {
                                                    this.gameData.addEquip(this.gameData.equips[GameState.roles[this.charIndex].id].index,
                                                            1, true);
                                                    this.gameData.loadEquip(GameState.roles[this.charIndex].id,
                                                            selectedEquip.index);
                                                    this.consumeEquip();
                                                }
                                            }
                                    }
                                    break;
                                case 2:
                                    // Accessories check the level before the empty-slot test, so
                                    // the hint can show even when the slot is already filled;
                                    // weapons and armour test the slot first.
                                    ItemData selectedAccessory = (ItemData) GameState.getInstance().accessoryList.elementAt(this.listCursor);
                                    switch (this.action) {
                                        case 0:
                                            if (selectedAccessory.requiredLevel > GameState.roles[this.charIndex].level) {
                                                this.game.showingHint = true;
                                                this.game.hintText = "等级不够";
                                            } else if (this.gameData.accessories[GameState.roles[this.charIndex].id] == null) {
                                                this.gameData.loadAccessory(GameState.roles[this.charIndex].id,
                                                        selectedAccessory.typeId);
                                                this.consumeAccessory();
                                            }
                                            break;
                                        case 2:
                                            this.consumeAccessory();
                                            break;
                                        case 3:
                                            if (this.gameData.accessories[GameState.roles[this.charIndex].id] != null) {
                                                if (selectedAccessory.requiredLevel > GameState.roles[this.charIndex].level) {
                                                    this.game.showingHint = true;
                                                    this.game.hintText = "等级不够";
                                                } else {
                                                    // The old accessory goes back to the inventory by
                                                    // its typeId before the new one is loaded, so the
                                                    // slot still holds the old item when its typeId is
                                                    // read.
                                                    this.gameData.addAccessory(this.gameData.accessories[GameState.roles[this.charIndex].id].typeId,
                                                            1, true);
                                                    this.gameData.loadAccessory(GameState.roles[this.charIndex].id,
                                                            selectedAccessory.typeId);
                                                    this.consumeAccessory();
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                            }

                            // Every list action ends back in the list state; when the level check
                            // fails, only the hint is set and the inventory is unchanged.
                            this.state = 2;
                    }

                    // Reset after every confirm so the next popup opens on its first option.
                    this.actionCursor = 0;
            }
        }

        // Any key flag drops the cached texts, so the next refresh() rebuilds the description,
        // item name and wrapped lines for whatever entry the cursor now selects.
        if (this.keys.hasKeyFlag()) {
            this.descLines = null;
            this.description = null;
            this.itemName = null;
        }

        GameEngine.clearFlags();
    }

    /**
     * Uses up one of the weapon at listCursor in this role's list. amount works as the stack
     * count, and renderList shows it. Above 1 it is decremented. At 1 the entry is
     * removed from both the role list and the global weaponList.
     */
    private void consumeWeapon() {
        // Matches the role-list entry at listCursor to a weaponList entry by index. Because both
        // lists hold the same object, decrementing amount here also changes the count renderList()
        // shows for the role list.
        for (int n = 0; n < GameState.getInstance().weaponList.size(); ++n) {
            // The size check keeps elementAt from running on a role list that an earlier iteration
            // has just emptied.
            if (this.weaponLists[this.charIndex].size() > 0
                    && ((ItemData2) this.weaponLists[this.charIndex].elementAt(this.listCursor)).index == ((ItemData2) GameState
                    .getInstance().weaponList.elementAt(n)).index) {
                if (((ItemData2) GameState.getInstance().weaponList.elementAt(n)).amount > 1) {
                    --((ItemData2) GameState.getInstance().weaponList.elementAt(n)).amount;
                } else {
                    this.weaponLists[this.charIndex].removeElementAt(this.listCursor);
                    GameState.getInstance().weaponList.removeElementAt(n);
                    // After a removal the cursor steps back one entry. Deeper in the list, or with
                    // the highlight on the top row, the window scrolls by one and the highlight
                    // stays where it is. Within the first page, the scroll is undone and the
                    // highlight moves instead. Example: cursor 1, highlight 1, offset 0 becomes 0,
                    // 0, 0. Cursor 4, offset 2 becomes cursor 3, offset 1.
                    if (this.listCursor > 0) {
                        --this.listCursor;
                        --this.scrollOffset;
                        if (this.listCursor < this.visibleCount - 1 && this.highlightRow > 0) {
                            --this.highlightRow;
                            ++this.scrollOffset;
                        }
                    } else {
                        this.listCursor = 0;
                        this.focus = 0;
                    }
                }
            }
        }

    }

    /**
     * Same stack rule as consumeWeapon(), but for armour, using the amount field and equipList
     * directly.
     */
    private void consumeEquip() {
        // No index matching is needed here, because the armour list on screen is equipList itself
        // and listCursor indexes it directly.
        if (((Consumable) GameState.getInstance().equipList.elementAt(this.listCursor)).amount > 1) {
            --((Consumable) GameState.getInstance().equipList.elementAt(this.listCursor)).amount;
        } else {
            GameState.getInstance().equipList.removeElementAt(this.listCursor);
            if (this.listCursor > 0) {
                --this.listCursor;
                --this.scrollOffset;
                if (this.listCursor < this.visibleCount - 1 && this.highlightRow > 0) {
                    --this.highlightRow;
                    ++this.scrollOffset;
                }
            } else {
                // Removing entry 0 sends the cursor back to the equipped-item bar even when more
                // entries remain, which also puts the cursor on a valid position while the list
                // empties.
                this.listCursor = 0;
                this.focus = 0;
            }
        }

    }

    /**
     * Same stack rule for accessories, using the amount field and accessoryList.
     */
    private void consumeAccessory() {
        // As in consumeEquip, listCursor indexes accessoryList directly because that Vector is the
        // one on screen.
        if (((ItemData) GameState.getInstance().accessoryList.elementAt(this.listCursor)).amount > 1) {
            --((ItemData) GameState.getInstance().accessoryList.elementAt(this.listCursor)).amount;
        } else {
            GameState.getInstance().accessoryList.removeElementAt(this.listCursor);
            if (this.listCursor > 0) {
                --this.listCursor;
                --this.scrollOffset;
                if (this.listCursor < this.visibleCount - 1 && this.highlightRow > 0) {
                    --this.highlightRow;
                    ++this.scrollOffset;
                }
            } else {
                this.listCursor = 0;
                this.focus = 0;
            }
        }

    }

    /**
     * Prepares display data for the current state without reading keys. In state 0 it plays the
     * role slide one step per call, with only one role it falls through to pick the icon sheet,
     * and in state 2 it reloads the label, list size, description and icon.
     */
    public final void refresh() {
        switch (this.state) {
            case 0:
                // Role animations advance and slides move only when there are two or more roles;
                // the single-role case below fixes role 0 lower on the screen.
                if (GameState.roles.length > 1) {
                    for (int role = 0; role < GameState.roles.length; ++role) {
                        GameState.roles[role].animation
                                .advance(this.frameIndex[role]);
                    }

                    // Slide toward role 2. Each call moves role 0 by (+3, -3), role 1 by -6 on X
                    // and role 2 by (+3, +3) with slideStep 3. After ten calls role 0 sits at (60,
                    // 0), role 1 at (0, 0) and role 2 at (30, 30), which stops the slide. The
                    // return slide runs the same steps backwards until slotOffsetX[0] is back at
                    // 30.
                    if (this.slidingLeft) {
                        if (this.slidingBack) {
                            if (this.slotOffsetX[0] <= this.slotBounds[0]) {
                                this.idle = true;

                                for (int n = 0; n < this.frameIndex.length; ++n) {
                                    this.frameIndex[n] = 0;
                                }

                                this.slidingBack = false;
                                this.slidingLeft = false;
                                GameEngine.getInstance().paused = false;
                            } else {
                                this.idle = false;
                                this.slotOffsetX[0] -= this.slideStep;
                                this.slotOffsetY[0] += this.slideStep;
                                this.frameIndex[0] = 4;
                                this.slotOffsetX[1] += this.slideStep * 2;
                                this.slotOffsetY[1] = 0;
                                this.frameIndex[1] = 7;
                                this.slotOffsetX[2] -= this.slideStep;
                                this.slotOffsetY[2] -= this.slideStep;
                                this.frameIndex[2] = 5;
                            }
                        } else if (this.slotOffsetX[0] >= this.slotBounds[1]) {
                            this.idle = true;

                            for (int n = 0; n < this.frameIndex.length; ++n) {
                                this.frameIndex[n] = 0;
                            }

                            GameEngine.getInstance().paused = false;
                        } else {
                            this.idle = false;
                            this.slotOffsetX[0] += this.slideStep;
                            this.slotOffsetY[0] -= this.slideStep;
                            this.frameIndex[0] = 5;
                            this.slotOffsetX[1] -= this.slideStep * 2;
                            this.slotOffsetY[1] = 0;
                            this.frameIndex[1] = 6;
                            this.slotOffsetX[2] += this.slideStep;
                            this.slotOffsetY[2] += this.slideStep;
                            this.frameIndex[2] = 4;
                        }
                    }

                    // Slide toward role 1. Each call moves role 0 by (-3, -3), role 1 by (-3, +3)
                    // and role 2 by +6 on X. After ten calls role 0 is at (0, 0), role 1 at (30,
                    // 30) and role 2 at (60, 0); the return slide reverses this until
                    // slotOffsetX[0] reaches 30.
                    if (this.slidingRight) {
                        if (this.slidingBack) {
                            if (this.slotOffsetX[0] >= this.slotBounds[0]) {
                                this.idle = true;

                                for (int n = 0; n < this.frameIndex.length; ++n) {
                                    this.frameIndex[n] = 0;
                                }

                                this.slidingBack = false;
                                this.slidingRight = false;
                                GameEngine.getInstance().paused = false;
                            } else {
                                this.idle = false;
                                this.slotOffsetX[0] += this.slideStep;
                                this.slotOffsetY[0] += this.slideStep;
                                this.frameIndex[0] = 4;
                                this.slotOffsetX[1] += this.slideStep;
                                this.slotOffsetY[1] -= this.slideStep;
                                this.frameIndex[1] = 5;
                                this.slotOffsetX[2] -= 2 * this.slideStep;
                                this.slotOffsetY[2] = 0;
                                this.frameIndex[2] = 6;
                            }
                        } else if (this.slotOffsetX[0] <= this.slotBounds[2]) {
                            this.idle = true;

                            for (int n = 0; n < this.frameIndex.length; ++n) {
                                this.frameIndex[n] = 0;
                            }

                            GameEngine.getInstance().paused = false;
                        } else {
                            this.idle = false;
                            this.slotOffsetX[0] -= this.slideStep;
                            this.slotOffsetY[0] -= this.slideStep;
                            this.frameIndex[0] = 5;
                            this.slotOffsetX[1] -= this.slideStep;
                            this.slotOffsetY[1] += this.slideStep;
                            this.frameIndex[1] = 4;
                            this.slotOffsetX[2] += 2 * this.slideStep;
                            this.slotOffsetY[2] = 0;
                            this.frameIndex[2] = 7;
                        }
                    }
                    break;
                } else {
                    // With one role there is no break, so execution falls into case 1 and also
                    // picks the icon sheet.
                    this.slotOffsetY[0] = 10;
                }
            case 1:
                // Picks the icon sheet from category; render() in state 1 sets category from
                // cursorRow, so the sheet follows the highlighted row before it is opened.
                switch (this.category) {
                    case 0:
                        this.iconSheet = this.game.weaponIcons;
                        return;
                    case 1:
                        this.iconSheet = this.game.equipIcons;
                        return;
                    case 2:
                        this.iconSheet = this.game.accessoryIcons;
                }
                break;
            case 2:
                switch (this.category) {
                    case 0:
                        // Sets labelText and listSize on every call, but description and itemName
                        // only while they are null, so they change only after update() clears them
                        // on a key flag.
                        if (this.gameData.weapons[GameState.roles[this.charIndex].id] == null) {
                            this.labelText = "（未装备）";
                        } else {
                            this.labelText = this.gameData.weapons[GameState.roles[this.charIndex].id].title;
                        }

                        this.listSize = this.weaponLists[this.charIndex].size();
                        switch (this.focus) {
                            case 0:
                                if (this.gameData.weapons[GameState.roles[this.charIndex].id] != null) {
                                    if (this.description == null) {
                                        this.description = this.gameData.weapons[GameState.roles[this.charIndex].id].description;
                                    }

                                    this.iconId = this.gameData.weapons[GameState.roles[this.charIndex].id].iconIndex;
                                } else {
                                    // With an empty slot, iconId -1 stops render() from drawing an
                                    // icon cell, and description is set to a fixed text on every
                                    // call.
                                    this.iconId = -1;
                                    this.description = "未装备";
                                }
                                break;
                            case 1:
                                // With an empty list nothing is updated here, so iconId keeps its
                                // last value.
                                if (this.listSize > 0) {
                                    if (this.itemName == null) {
                                        this.itemName = ((ItemData2) this.weaponLists[this.charIndex]
                                                .elementAt(this.listCursor)).title;
                                    }

                                    if (this.description == null) {
                                        this.description = ((ItemData2) this.weaponLists[this.charIndex]
                                                .elementAt(this.listCursor)).description;
                                    }

                                    this.iconId = ((ItemData2) this.weaponLists[this.charIndex]
                                            .elementAt(this.listCursor)).iconIndex;
                                }
                        }
                        break;
                    case 1:
                        if (this.gameData.equips[GameState.roles[this.charIndex].id] == null) {
                            this.labelText = "（未装备）";
                        } else {
                            this.labelText = this.gameData.equips[GameState.roles[this.charIndex].id].title;
                        }

                        this.listSize = GameState.getInstance().equipList.size();
                        switch (this.focus) {
                            case 0:
                                if (this.gameData.equips[GameState.roles[this.charIndex].id] != null) {
                                    if (this.description == null) {
                                        this.description = this.gameData.equips[GameState.roles[this.charIndex].id].description;
                                    }

                                    this.iconId = this.gameData.equips[GameState.roles[this.charIndex].id].iconIndex;
                                } else {
                                    this.iconId = -1;
                                    this.description = "未装备";
                                }
                                break;
                            case 1:
                                if (this.listSize > 0) {
                                    if (this.itemName == null) {
                                        this.itemName = ((Consumable) GameState.getInstance().equipList
                                                .elementAt(this.listCursor)).title;
                                    }

                                    if (this.description == null) {
                                        this.description = ((Consumable) GameState.getInstance().equipList
                                                .elementAt(this.listCursor)).description;
                                    }

                                    this.iconId = ((Consumable) GameState.getInstance().equipList
                                            .elementAt(this.listCursor)).iconIndex;
                                }
                        }
                        break;
                    case 2:
                        if (this.gameData.accessories[GameState.roles[this.charIndex].id] == null) {
                            this.labelText = "（未装备）";
                        } else {
                            this.labelText = this.gameData.accessories[GameState.roles[this.charIndex].id].label;
                        }

                        this.listSize = GameState.getInstance().accessoryList.size();
                        switch (this.focus) {
                            case 0:
                                if (this.gameData.accessories[GameState.roles[this.charIndex].id] != null) {
                                    if (this.description == null) {
                                        this.description = this.gameData.accessories[GameState.roles[this.charIndex].id].description;
                                    }

                                    this.iconId = this.gameData.accessories[GameState.roles[this.charIndex].id].iconIndex;
                                } else {
                                    this.iconId = -1;
                                    this.description = "未装备";
                                }
                                break;
                            case 1:
                                if (this.listSize > 0) {
                                    if (this.itemName == null) {
                                        this.itemName = ((ItemData) GameState
                                                .getInstance().accessoryList
                                                .elementAt(this.listCursor)).label;
                                    }

                                    if (this.description == null) {
                                        // Unlike weapons and armour, the accessory description is
                                        // prefixed with the item's label and a comma.
                                        this.description = this.itemName
                                                + ","
                                                + ((ItemData) GameState.getInstance().accessoryList
                                                .elementAt(this.listCursor)).description;
                                    }

                                    this.iconId = ((ItemData) GameState
                                            .getInstance().accessoryList
                                            .elementAt(this.listCursor)).iconIndex;
                                }
                        }
                }

                // Wrapping runs only when the lines were dropped and text exists;
                // textLayout.reset() comes first, and 7 is passed to wrapColored as given.
                if (this.descLines == null && this.description != null) {
                    this.game.textLayout.reset();
                    this.descLines = this.game.textLayout.wrapColored(this.description, 7);
                }
        }

    }

    /**
     * Draws the screen with its origin at (x, y), but not as a pure read: state 1 shrinks bounceUp
     * and bounceDown and writes category, while state 2 grows the bounce values, so the box
     * animation moves once per render() call.
     */
    public final void render(Graphics g, int x, int y) {
        // Row pitch for the inventory list and popup options: one pixel more than the font height.
        int lineStep = ResourceUtil.fontHeight + 1;
        // The bottom text panel and the separator band below it are drawn in every state, before
        // the state-specific parts.
        g.setColor(5133803);
        g.fillRoundRect(x + 5, y + 112, 144, 45, 6, 6);
        g.setColor(16771588);
        g.drawRoundRect(x + 5, y + 112, 144, 45, 6, 6);
        g.drawRoundRect(x + 5 - 1, y + 112 - 1, 146, 47, 6, 6);
        g.setColor(2296148);
        g.drawLine(x + 1, y + 159, x + 154, y + 159);
        g.setColor(9672959);
        g.drawLine(x + 1, y + 159 + 1, x + 154,
                y + 159 + 1);
        g.setColor(16777215);
        g.drawLine(x + 1, y + 159 + 2, x + 154,
                y + 159 + 2);
        g.setColor(9672959);
        g.drawLine(x + 1, y + 159 + 3, x + 154,
                y + 159 + 3);
        g.setColor(5133803);
        g.fillRect(x + 1, y + 159 + 4, 154, 3);
        g.fillRect(x + 3, y + 159 + 7, 150, 5);
        switch (this.state) {
            case 0:
                g.setColor(2630042);
                g.fillRoundRect(x + 5 + 15, y + 20 + 10, 115, 66, 6, 6);
                // The role-switch arrows show only while idle with several roles. With role 0 in
                // front both show. With role 2 in front (slidingLeft) only the one at x 105 shows,
                // and with role 1 in front only the one at x 135 shows. Each sits on the side of
                // the key that brings role 0 back.
                if (this.game.pageActive) {
                    g.setColor(16771588);
                    if (this.idle && GameState.roles.length > 1) {
                        if (this.slidingLeft || !this.slidingLeft && !this.slidingRight) {
                            ResourceUtil.drawImage(g, this.game.arrowImage, 105
                                    - this.game.getBlinkOffset(), y + 20
                                    + 66 - 25, 24);
                        }

                        if (this.slidingRight || !this.slidingLeft && !this.slidingRight) {
                            ResourceUtil.drawImageRegion(g, this.game.arrowImage,
                                    0, 0,
                                    this.game.arrowImage.getWidth(),
                                    this.game.arrowImage.getHeight(),
                                    2,
                                    135 + this.game.getBlinkOffset(),
                                    y + 20 + 66 - 25, 20);
                        }
                    }
                } else {
                    g.setColor(9672959);
                }

                // The frame border uses the colour set just above, which differs depending on
                // whether pageActive is true.
                g.drawRoundRect(x + 1 + 5 + 15, y + 20 + 11, 113, 64, 6, 6);
                g.drawRoundRect(x + 5 + 15, y + 20 + 10, 115, 66, 6, 6);

                // Roles are drawn in drawOrder with base position (x + 48, y + 63) plus their slot
                // offsets, so the last role in drawOrder is painted on top.
                for (int slot = 0; slot < GameState.roles.length; ++slot) {
                    GameState.roles[this.drawOrder[slot]].animation
                            .draw(g,
                                    this.frameIndex[this.drawOrder[slot]],
                                    x + 5 + 43
                                            + this.slotOffsetX[this.drawOrder[slot]],
                                    y + 20 + 46
                                            + this.slotOffsetY[this.drawOrder[slot]]
                                            - 3, false);
                }

                g.setColor(16777215);
                // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the prompt is centred on x 120
                // in the bottom panel; the same anchor centres the other labels.
                g.drawString("请选择人物", 120, y + 112 + 10 + GameFonts.textOffsetY, 17);
                return;
            case 1:
                int row;
                // Three slot rows at 23-pixel pitch: an 21 by 21 icon cell at x + 5 and a 120-wide
                // name bar at x + 30, starting at y + 20, y + 43 and y + 66.
                for (row = 0; row < this.rowCount; ++row) {
                    g.setColor(13817087);
                    g.fillRoundRect(x + 5, y + 20 + row * 23, 21, 21, 3, 3);
                    g.drawRoundRect(x + 5, y + 20 + row * 23, 21, 21, 3, 3);
                    g.setColor(5133803);
                    g.fillRoundRect(x + 30, y + 20 + row * 23,
                            120, 20, 3, 3);
                    g.setColor(13817087);
                    g.drawRoundRect(x + 30, y + 20 + row * 23,
                            120, 20, 3, 3);
                }

                if (this.game.pageActive) {
                    g.setColor(16771588);
                    g.drawRoundRect(x + 5,
                            y + 20 + this.cursorRow * 23,
                            21, 21, 3, 3);
                    g.drawRoundRect(x + 5 + 1,
                            y + 20 + 1 + this.cursorRow * 23,
                            19, 19, 3, 3);
                    g.setColor(2630042);
                    g.fillRoundRect(x + 30 + 1,
                            y + 20 + this.cursorRow * 23 + 1,
                            118, 19, 3, 3);
                }

                g.setColor(65535);
                String weaponLabel = null;
                // Each slot row shows its equipped item's name and icon, reading the 18 by 18 cell
                // at column iconIndex * 18 of that category's sheet, or a fixed text with no icon
                // when the slot is empty.
                if (this.gameData.weapons[GameState.roles[this.charIndex].id] == null) {
                    weaponLabel = "（未装备）";
                } else {
                    weaponLabel = this.gameData.weapons[GameState.roles[this.charIndex].id].title;
                    ResourceUtil.drawImageRegion(g, this.game.weaponIcons,
                            this.gameData.weapons[GameState.roles[this.charIndex].id].iconIndex
                                    * 18, 0, 18,
                            18, 0, x + 5 + 2,
                            y + 20 + 2 + 0, 20);
                }

                g.drawString(weaponLabel, x + 30 + 60, y + 20 + 2 + GameFonts.textOffsetY,
                        17);
                String equipLabel = null;
                if (this.gameData.equips[GameState.roles[this.charIndex].id] == null) {
                    equipLabel = "（未装备）";
                } else {
                    equipLabel = this.gameData.equips[GameState.roles[this.charIndex].id].title;
                    ResourceUtil.drawImageRegion(g, this.game.equipIcons,
                            this.gameData.equips[GameState.roles[this.charIndex].id].iconIndex
                                    * 18, 0, 18,
                            18, 0, x + 5 + 2,
                            y + 20 + 2 + 23,
                            20);
                }

                g.drawString(equipLabel, x + 30 + 60,
                        y + 20 + 23 + 2 + GameFonts.textOffsetY, 17);
                String accessoryLabel = null;
                if (this.gameData.accessories[GameState.roles[this.charIndex].id] == null) {
                    accessoryLabel = "（未装备）";
                } else {
                    accessoryLabel = this.gameData.accessories[GameState.roles[this.charIndex].id].label;
                    ResourceUtil.drawImageRegion(g, this.game.accessoryIcons,
                            this.gameData.accessories[GameState.roles[this.charIndex].id].iconIndex
                                    * 18, 0, 18,
                            18, 0, x + 5 + 2,
                            y + 20 + 2 + 46,
                            20);
                }

                g.drawString(accessoryLabel, x + 30 + 60,
                        y + 20 + 46 + GameFonts.textOffsetY, 17);
                int borderColor;
                // Shrinks the box left over from state 2 by 12 pixels per call; for example
                // bounceUp 48 drops to 36, 24, 12 and 0 over four renders. The border keeps the
                // highlight colour while bounceDown is still shrinking.
                if (this.bounceUp > 0) {
                    this.bounceUp -= 12;
                } else {
                    this.bounceUp = 0;
                }

                if (this.bounceDown > 0) {
                    this.bounceDown -= 12;
                    borderColor = 16771588;
                } else {
                    this.bounceDown = 0;
                    borderColor = 13817087;
                }

                // While either value is above 0, the shrinking box is redrawn over the rows,
                // clipped to its own bounds, with labelText at its moving top edge.
                if (this.bounceUp > 0 || this.bounceDown > 0) {
                    g.setClip(
                            x + 30,
                            y + 20 + this.cursorRow * 23
                                    - this.bounceUp, 121,
                            20 + this.bounceUp + this.bounceDown
                                    + 1);
                    g.setColor(5133803);
                    g.fillRoundRect(
                            x + 30,
                            y + 20 + this.cursorRow * 23
                                    - this.bounceUp,
                            120,
                            20 + this.bounceUp + this.bounceDown,
                            3, 3);
                    g.setColor(borderColor);
                    g.drawRoundRect(
                            x + 30,
                            y + 20 + this.cursorRow * 23
                                    - this.bounceUp,
                            120,
                            20 + this.bounceUp + this.bounceDown,
                            3, 3);
                    g.setColor(2630042);
                    g.fillRoundRect(x + 30 + 1,
                            y + 20 + this.cursorRow * 23
                                    - this.bounceUp
                                    + 2, 118, 21,
                            3, 3);
                    g.drawRoundRect(x + 30 + 1,
                            y + 20 + this.cursorRow * 23
                                    - this.bounceUp
                                    + 2, 118, 21,
                            3, 3);
                    g.setColor(65535);
                    g.drawString(
                            this.labelText,
                            x + 30 + 60,
                            y
                                    + 20
                                    + this.cursorRow
                                    * 23
                                    - this.bounceUp
                                    + 3
                                    + GameFonts.textOffsetY, 17);
                    // The clip is reset to a fixed 240 by 320 area instead of being restored from
                    // a saved value.
                    g.setClip(0, 0, 240, 320);
                }

                String categoryTitle = null;
                // category follows cursorRow on every state 1 draw, which refresh() uses to pick
                // the icon sheet before the row is opened.
                this.category = this.cursorRow;
                switch (this.category) {
                    case 0:
                        categoryTitle = "武器";
                        break;
                    case 1:
                        categoryTitle = "防具";
                        break;
                    case 2:
                        categoryTitle = "饰品";
                }

                g.setColor(16777215);
                g.drawString(categoryTitle, 120, y + 112 + 10 + GameFonts.textOffsetY, 17);
                return;
            case 2:
                // Grows the box upward by 12 while its top is still below the first row. Example
                // with cursorRow 2: the top starts 46 pixels down, so bounceUp goes 12, 24, 36, 48
                // and stops at 48. For row 0 it never grows.
                if (y + 20
                        + this.cursorRow * 23 - this.bounceUp > y + 20) {
                    this.bounceUp += 12;
                }

                int frameColor;
                // Grows the box downward by 12 while its bottom edge is inside the 69 pixels of
                // three rows. Row 2 gives 12 then 24 and stops, since 46 + 24 = 70; row 0 stops at
                // 72. The border turns to the highlight colour only once growth stops.
                if (this.cursorRow * 23
                        + this.bounceDown < this.rowCount * 23) {
                    this.bounceDown += 12;
                    frameColor = 13817087;
                } else {
                    frameColor = 16771588;
                }

                g.setClip(
                        x + 30,
                        y + 20 + this.cursorRow * 23
                                - this.bounceUp, 121,
                        20 + this.bounceUp + this.bounceDown
                                + 1);
                g.setColor(5133803);
                g.fillRoundRect(
                        x + 30,
                        y + 20 + this.cursorRow * 23
                                - this.bounceUp,
                        120,
                        20 + this.bounceUp + this.bounceDown,
                        3, 3);
                g.setColor(frameColor);
                g.drawRoundRect(
                        x + 30,
                        y + 20 + this.cursorRow * 23
                                - this.bounceUp,
                        120,
                        20 + this.bounceUp + this.bounceDown,
                        3, 3);
                g.drawRoundRect(
                        x + 30 + 1,
                        y + 20 + this.cursorRow * 23
                                - this.bounceUp + 1,
                        118,
                        20 + this.bounceUp + this.bounceDown - 2,
                        3, 3);
                // The highlight bar sits one lineStep below the list's top margin, plus
                // highlightRow rows, which lines it up with the rows that renderList() draws from
                // y + 25 + lineStep.
                switch (this.focus) {
                    case 1:
                        g.setColor(2630042);
                        g.fillRoundRect(x + 30 + 1,
                                y + 20 + 5
                                        + this.highlightRow * lineStep
                                        + lineStep, 118, 21, 3, 3);
                        g.setColor(13817087);
                        g.drawRoundRect(x + 30 + 1,
                                y + 20 + 5
                                        + this.highlightRow * lineStep
                                        + lineStep, 118, 21, 3, 3);
                        break;
                    default:
                        break;
                }

                this.renderList(g, x + 30 + 5, y
                        + 20 + 5 + lineStep, lineStep, this.visibleCount);
                // The slot bar is filled with the highlight colour when focus is on it and with
                // the plain panel colour when the cursor is in the list.
                switch (this.focus) {
                    case 0:
                        g.setColor(2630042);
                        break;
                    case 1:
                        g.setColor(5133803);
                        break;
                    default:
                        break;
                }

                g.fillRoundRect(x + 30 + 2, y + 20 + this.cursorRow * 23
                        - this.bounceUp + 3, 116, 19, 3, 3);
                g.drawRoundRect(x + 30 + 2, y + 20 + this.cursorRow * 23
                        - this.bounceUp + 3, 116, 19, 3, 3);
                g.setColor(65535);
                g.drawString(this.labelText, x + 30 + 60, y + 20 + this.cursorRow * 23
                        - this.bounceUp + 3 + GameFonts.textOffsetY, 17);
                g.setClip(0, 0, 240, 320);
                if (this.descLines != null) {
                    // The wrapped description goes into the bottom panel only after refresh() has
                    // built descLines.
                    this.game.textLayout.drawAnimated(g, this.descLines, x + 5, y + 112 + 1, 20, 2);
                }
                break;
            case 3:
                g.setColor(5133803);
                g.fillRoundRect(85, y + 20, 70, 84, 6, 6);
                g.setColor(16771588);
                g.drawRoundRect(85, y + 20, 70, 84, 6, 6);
                g.drawRoundRect(86, y + 20 + 1, 68, 82, 6, 6);
                if (this.actionOptions != null) {
                    g.setColor(2630042);
                    // Options are centred vertically in the 84-pixel popup by (84 - lineStep *
                    // count) >> 1. For example, with lineStep 13 and two options the first row
                    // starts 29 pixels below the popup top.
                    g.fillRoundRect(87, y + 20 + (84 - lineStep * this.actionOptions.length >> 1) + this.actionCursor * lineStep, 66, lineStep, 6, 6);
                    g.setColor(13817087);
                    g.drawRoundRect(87, y + 20 + (84 - lineStep * this.actionOptions.length >> 1) + this.actionCursor * lineStep, 66, lineStep, 6, 6);
                    g.setColor(16777215);

                    for (int option = 0; option < this.actionOptions.length; ++option) {
                        g.drawString(this.actionNames[this.actionOptions[option]], 120, y + 20 + (84 - lineStep * this.actionOptions.length >> 1) + option * lineStep + GameFonts.textOffsetY, 17);
                    }
                }

                g.setColor(16777215);
                g.drawString("请选择", 120, y + 112 + 10 + GameFonts.textOffsetY, 17);
        }

        // In states 2 and 3 the selected slot's icon cell is redrawn with its border and the icon
        // from iconSheet at iconId, unless iconId is -1.
        if (this.state != 0 && this.state != 1) {
            g.setColor(13817087);
            g.fillRoundRect(x + 5, y + 20 + this.cursorRow * 23,
                    21, 21, 3, 3);
            g.setColor(16771588);
            g.drawRoundRect(x + 5, y + 20 + this.cursorRow * 23,
                    21, 21, 3, 3);
            g.drawRoundRect(x + 5 + 1, y + 1 + 20
                    + this.cursorRow * 23, 19, 19, 3, 3);
            if (this.iconId != -1) {
                ResourceUtil.drawImageRegion(g, this.iconSheet, this.iconId
                        * 18, 0, 18, 18,
                        0, x + 5 + 2, y + 20
                        + 2 + this.cursorRow * 23, 20);
            }
        }
    }

    /**
     * Draws the current category's list from scrollOffset onward. Name and amount are fetched for
     * every remaining entry, but only the first visibleRows lines are drawn, each with the stack
     * count at x + 105.
     */
    private void renderList(Graphics g, int x, int y, int lineStep, int visibleRows) {
        if (this.listSize > 0) {
            g.setColor(16777215);
            String name = null;
            int amount = 0;
            int index = this.scrollOffset;

            for (int line = 0; index < this.listSize; ++line) {
                switch (this.category) {
                    case 0:
                        name = ((ItemData2) this.weaponLists[this.charIndex].elementAt(index)).title;
                        amount = ((ItemData2) this.weaponLists[this.charIndex].elementAt(index)).amount;
                        break;
                    case 1:
                        name = ((Consumable) GameState.getInstance().equipList.elementAt(index)).title;
                        amount = ((Consumable) GameState.getInstance().equipList.elementAt(index)).amount;
                        break;
                    case 2:
                        name = ((ItemData) GameState.getInstance().accessoryList.elementAt(index)).label;
                        amount = ((ItemData) GameState.getInstance().accessoryList.elementAt(index)).amount;
                }

                // Both tests limit drawing to the window: entries past scrollOffset + visibleRows
                // are read but not drawn.
                if (index < this.scrollOffset + visibleRows && line < visibleRows) {
                    g.drawString(name, x, y + line * lineStep + GameFonts.textOffsetY, 20);
                    ResourceUtil.drawNumber(g, amount, x + 105, y + 3 + line * lineStep + 3, this.game.numberImage, this.game.digitWidth, this.game.digitHeight, 24);
                }

                ++index;
            }

            g.setColor(16763904);
            // The highlighted entry's name is drawn again over the plain text in the highlight
            // colour, at the same row as the highlight bar.
            if (this.focus == 1) {
                g.drawString(this.itemName, x, y + this.highlightRow * lineStep + GameFonts.textOffsetY, 20);
            }
        } else {
            // An empty list shows one fixed centred line on the second row instead of any entries.
            g.setColor(16763904);
            g.drawString("（空）", x + 55, y + lineStep + GameFonts.textOffsetY, 17);
        }

    }

    /**
     * Appends the item to the role's list with a stack of 1. An empty list always receives it.
     * Otherwise, missing is set only when no element has the item's index. When missing stays 0,
     * the method returns without adding anything.
     */
    private void addToWeaponList(int role, ItemData2 item) {
        int missing = 0;
        if (this.weaponLists[role].size() > 0) {
            // missing becomes 1 only on the last index without a match, since a match breaks out
            // first. Example with list indices [3, 7]: an item with index 7 breaks at n = 1 and
            // nothing is added, while an item with index 5 reaches n = 1 unmatched and is
            // appended.
            for (int n = 0; n < this.weaponLists[role].size(); ++n) {
                if (((ItemData2) this.weaponLists[role].elementAt(n)).index == item.index) {
                    break;
                }

                if (n == this.weaponLists[role].size() - 1) {
                    missing = 1;
                }
            }

            if (missing == 0) {
                return;
            }
        }

        // The appended entry's amount is forced to 1 on the object passed in, which is the same
        // object returned by addWeapon in update().
        item.amount = 1;
        this.weaponLists[role].addElement(item);
    }
}
