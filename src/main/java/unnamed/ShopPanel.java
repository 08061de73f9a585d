/*
 * Runs a six-entry shop menu over the map screen. update reads key flags from the shared
 * GameEngine: while a purchase scene is running it only forwards two flags to it; otherwise it
 * moves the cursor, closes the menu or starts a SceneLoader with a stage number one above the
 * selected row. applyPurchase waits until that scene stops running, grants the reward when it
 * finished, and then drops it. render shows the purchase scene while it runs and the list
 * otherwise. cursor, visibleCursor and scrollOffset are shared by update and drawItems, and every
 * path through update ends by clearing the key flags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopPanel {
    public GameEngine keys;
    public GameState game;
    public Backdrop renderer;
    public String[] itemNames;
    /**
     * Number passed to SceneLoader.start, set to the selected row plus one before a purchase
     * starts.
     */
    public int stage;
    /**
     * Row copied from cursor when a purchase starts; applyPurchase switches on this copy to pick
     * the reward.
     */
    public byte selectedIndex;
    private SceneLoader purchase;
    private Image buttonImage;
    private Image titleImage;
    /**
     * The row 0 reward grants one of each id in these three arrays.
     */
    public int[] weaponIds;
    public int[] equipIds;
    public int[] accessoryIds;
    /**
     * Set by every successful purchase; closing the menu clears it and shows a save reminder on
     * the map screen.
     */
    public boolean needsSave;
    public int visibleRows;
    /**
     * scrollOffset is the first list row shown, cursor the selected list row and visibleCursor its
     * row on screen; every branch in update keeps cursor equal to scrollOffset + visibleCursor.
     */
    public short scrollOffset;
    public byte cursor;
    public byte visibleCursor;
    public int itemCount;
    /**
     * Text drawn for the highlighted row; only applyPurchase sets it.
     */
    public String currentLabel;

    public ShopPanel() {
        this.keys = GameEngine.getInstance();
        this.game = GameState.getInstance();
        this.weaponIds = new int[]{17, 18, 20};
        this.equipIds = new int[]{11, 23, 35};
        this.accessoryIds = new int[]{5, 9, 19};
        // With visibleRows and itemCount both 6 the list never scrolls: wrapping up from row 0
        // sets scrollOffset to 6 - 1 - 5 = 0, and down only scrolls when itemCount exceeds
        // visibleRows.
        this.visibleRows = 6;
        this.itemCount = 6;
        this.init();
    }

    private void init() {
        this.renderer = new Backdrop();
        this.itemNames = new String[]{"\u6fc0\u60c5\u5927\u793c\u5305", "\u9a7e\u9a6d\u795e\u517d", "\u8fde\u53475\u7ea7 ",
                "\u7ecf\u9a8c ", "\u91d1\u94b1 ", "\u83b7\u5f97\u91d1\u94b18000"};
        this.loadImages();
    }

    private void loadImages() {
        this.titleImage = ResourceUtil.loadImage("/sys/menuElements/zi_2.ps");
        this.buttonImage = ResourceUtil.loadImage("/sys/menuElements/anniu_1.ps");
    }

    /**
     * Called only from the close branch of update; besides the two images it drops the purchase
     * scene and the renderer and releases the shared back buffer.
     */
    private void releaseImages() {
        this.purchase = null;
        this.buttonImage = null;
        this.titleImage = null;
        ResourceUtil.releaseBackBuffer();
        this.renderer = null;
    }

    public final void update() {
        // While a purchase scene runs only flags 262144 and 131072 reach it; navigation and
        // closing are ignored until it stops.
        if (this.purchase != null && this.purchase.running) {
            if (this.keys.testFlag(262144)) {
                this.purchase.handleKey(262144);
            }

            if (this.keys.testFlag(131072)) {
                this.purchase.handleKey(131072);
            }
        } else {
            if (this.keys.testFlag(262144)) {
                // Flag 262144 closes the menu: the position resets so it reopens at row 0,
                // game.flagX is cleared and the map screen state is set to 0.
                this.scrollOffset = this.visibleCursor = this.cursor = 0;
                this.game.flagX = false;
                this.game.mapScreen.state = 0;
                this.releaseImages();
                if (this.needsSave) {
                    this.needsSave = false;
                    this.game.mapScreen.setText("\u8bf7\u5c3d\u5feb\u4fdd\u5b58\uff01", true);
                }
            }

            if (this.keys.testFlag(4096) || this.keys.testFlag(4)) {
                // With rows above, up moves the cursor; the screen row moves too unless it is
                // already 0, in which case the list scrolls back by one.
                if (this.cursor > 0) {
                    --this.cursor;
                    if (this.visibleCursor > 0) {
                        --this.visibleCursor;
                    } else {
                        this.visibleCursor = 0;
                        if (this.scrollOffset > 0) {
                            --this.scrollOffset;
                        }
                    }
                } else if (this.itemCount < this.visibleRows) {
                    // Up from row 0 wraps to the last row. Example with 10 rows and 6 visible:
                    // cursor becomes 9, scrollOffset 10 - 1 - 5 = 4 and visibleCursor 5, so rows 4
                    // to 9 are shown.
                    this.cursor = this.visibleCursor = (byte) (this.itemCount - 1);
                    this.scrollOffset = 0;
                } else {
                    this.cursor = (byte) (this.itemCount - 1);
                    this.scrollOffset = (byte) (this.itemCount - 1 - (this.visibleRows - 1));
                    this.visibleCursor = (byte) (this.visibleRows - 1);
                }
            }

            if (this.keys.testFlag(8192) || this.keys.testFlag(256)) {
                // Down stops at itemCount - 1 and then wraps to the top. The visible row is
                // clamped to visibleRows - 1, and scrolling only happens when itemCount exceeds
                // visibleRows.
                if (this.cursor < this.itemCount - 1) {
                    ++this.cursor;
                    if (this.visibleCursor < this.visibleRows - 1) {
                        ++this.visibleCursor;
                    } else {
                        this.visibleCursor = (byte) (this.visibleRows - 1);
                        // Example with 10 rows and 6 visible: from cursor 5 on screen row 5, down
                        // gives cursor 6, visibleCursor stays 5 and scrollOffset becomes 1.
                        if (this.cursor > this.visibleRows - 1 && this.scrollOffset < this.itemCount - this.visibleRows) {
                            ++this.scrollOffset;
                        }
                    }
                } else {
                    this.visibleCursor = this.cursor = 0;
                    this.scrollOffset = 0;
                }
            }

            if (this.keys.testFlag(65536) || this.keys.testFlag(32) || this.keys.testFlag(131072)) {
                this.selectedIndex = this.cursor;
                // Rows 1, 3 and 4 have checks below that show a map-screen message, clear the
                // flags and return before start is called.
                this.purchase = new SceneLoader();
                switch (this.selectedIndex) {
                    case 0:
                        this.stage = 1;
                        break;
                    case 1:
                        this.stage = 2;
                        // Row 1 is refused once game.hintShown is set, which its own reward does,
                        // and also while game.autoSaveOn is false; render shades this row
                        // differently in that second case.
                        if (this.game.hintShown) {
                            this.purchase = null;
                            this.game.mapScreen.showMessage = true;
                            this.game.mapScreen.message = "\u5df2\u7ecf\u8d2d\u4e70\uff01";
                            GameEngine.clearFlags();
                            return;
                        }

                        if (!this.game.autoSaveOn) {
                            this.game.mapScreen.showMessage = true;
                            this.game.mapScreen.message = "\u65f6\u673a\u672a\u5230";
                            GameEngine.clearFlags();
                            return;
                        }
                        break;
                    case 2:
                        this.stage = 3;
                        break;
                    case 3:
                        this.stage = 4;
                        // Row 3 doubles energyRegen on success, so starting from 1 it allows two
                        // purchases, 1 to 2 and 2 to 4, and this check refuses it after that.
                        if (this.game.energyRegen >= 4) {
                            this.purchase = null;
                            this.game.mapScreen.showMessage = true;
                            this.game.mapScreen.message = "\u5df2\u7ecf\u8d2d\u4e70\uff01";
                            GameEngine.clearFlags();
                            return;
                        }
                        break;
                    case 4:
                        this.stage = 5;
                        // Row 4 adds 3 to bonus per purchase, so starting from 0 it allows two, 0
                        // to 3 and 3 to 6, before this check refuses it.
                        if (this.game.bonus >= 6) {
                            this.purchase = null;
                            this.game.mapScreen.showMessage = true;
                            this.game.mapScreen.message = "\u5df2\u7ecf\u8d2d\u4e70\uff01";
                            GameEngine.clearFlags();
                            return;
                        }
                        break;
                    case 5:
                        this.stage = 6;
                }

                // stage is set on every path that reaches here, since cursor stays within 0 to
                // itemCount - 1 and each of the six rows assigns it.
                this.purchase.start(this.stage);
            }
        }

        GameEngine.clearFlags();
    }

    public final void applyPurchase() {
        // currentLabel is refreshed from cursor on every call, and drawItems draws it as the
        // highlighted row, so the highlight shows the row selected at the last call.
        this.currentLabel = this.itemNames[this.cursor];
        // Rewards wait until the scene has stopped running; purchase is then set to null whatever
        // the outcome, so one scene grants at most one reward.
        if (this.purchase != null && !this.purchase.running) {
            // Each case leaves through this labelled block, so control always reaches the line
            // that drops the scene.
            done:
            {
                switch (this.selectedIndex) {
                    case 0:
                        if (this.purchase.finished) {
                            System.out.println("Success0");
                            this.needsSave = true;

                            for (int i = 0; i < this.weaponIds.length; ++i) {
                                this.game.addWeapon(this.weaponIds[i], 1, true);
                            }

                            for (int i = 0; i < this.equipIds.length; ++i) {
                                this.game.addEquip(this.equipIds[i], 1, true);
                            }

                            for (int i = 0; i < this.accessoryIds.length; ++i) {
                                this.game.addAccessory(this.accessoryIds[i], 1, true);
                            }

                            // Row 0 adds, beyond the nine ids above, 99 of item 8 and 20000 money.
                            this.game.addItem(8, 99, true);
                            this.game.money += 20000;
                            break done;
                        }

                        System.out.println("Fail0");
                        break done;
                    case 1:
                        if (this.purchase.finished) {
                            System.out.println("Success1");
                            this.game.hintShown = true;
                            this.needsSave = true;
                            break done;
                        }

                        System.out.println("Fail1");
                        break done;
                    case 2:
                        if (this.purchase.finished) {
                            System.out.println("Success2");
                            this.needsSave = true;

                            // Five rounds over all roles give every role five level-ups.
                            for (int i = 0; i < 5; ++i) {
                                for (int j = 0; j < GameState.roles.length; ++j) {
                                    this.game.levelUp(GameState.roles[j]);
                                }
                            }
                            break done;
                        }

                        System.out.println("Fail2");
                        break done;
                    case 3:
                        if (this.purchase.finished) {
                            System.out.println("Success3");
                            this.needsSave = true;
                            this.game.energyRegen *= 2;
                        } else {
                            System.out.println("Fail3");
                        }
                        break done;
                    case 4:
                        if (this.purchase.finished) {
                            System.out.println("Success4");
                            this.needsSave = true;
                            this.game.bonus += 3;
                            break done;
                        }

                        System.out.println("Fail4");
                        break done;
                    case 5:
                        if (this.purchase.finished) {
                            System.out.println("Success5");
                            this.needsSave = true;
                            this.game.money += 8000;
                            break done;
                        }

                        System.out.println("Fail5");
                }
            }

            this.purchase = null;
        }

    }

    public final void render(Graphics graphics) {
        // While a purchase scene runs it draws instead of the list, matching update, which sends
        // keys to it then.
        if (this.purchase != null && this.purchase.running) {
            this.purchase.render(graphics);
        } else {
            this.renderer.drawPanel(graphics, 32, 48, 0, 164, 184, false, true);

            for (int i = 0; i < this.visibleRows; ++i) {
                // Row 1 gets a different fill while game.autoSaveOn is false, the same condition
                // under which update refuses that row.
                if (i == 1 && !this.game.autoSaveOn) {
                    graphics.setColor(5921370);
                } else {
                    graphics.setColor(5133803);
                }

                // Boxes are 23 pixels apart, the same step drawItems is given, and start 2 pixels
                // above the text's y of 90.
                graphics.fillRoundRect(55, 88 + i * 23, 130, 20, 3, 3);
                graphics.setColor(13817087);
                graphics.drawRoundRect(55, 88 + i * 23, 130, 20, 3, 3);
            }

            this.drawItems(graphics, 60, 90, 23, this.visibleRows);
            ButtonPanel.drawActionBar(graphics, true, true, this.keys, this.buttonImage, this.titleImage, 1, 4);
        }
    }

    private void drawItems(Graphics g, int x, int y, int lineHeight, int maxVisibleItems) {
        int itemsDrawn = 0;
        String regenTag = null;
        String bonusTag = null;
        g.setColor(6750207);

        // Entries are taken from scrollOffset up to itemCount, and at most maxVisibleItems of
        // them are drawn. itemNames must therefore hold at least itemCount entries.
        for (int i = this.scrollOffset; i < this.itemCount; ++i) {
            String itemName = this.itemNames[i];
            // itemsDrawn rises for every row from scrollOffset, so it always equals i -
            // scrollOffset and the two checks agree.
            if (i < this.scrollOffset + maxVisibleItems && itemsDrawn < maxVisibleItems) {
                // Rows 3 and 4 get a prefix chosen from game.energyRegen and game.bonus; the tags
                // are kept for the highlight drawn after the loop.
                if (i == 3) {
                    if (this.game.energyRegen == 1) {
                        regenTag = "(\u4e8c\u500d)";
                    } else {
                        regenTag = "(\u56db\u500d)";
                    }

                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so text is placed by its top-left
                    // corner, moved down by GameFonts.textOffsetY.
                    g.drawString(regenTag + itemName, x, y + itemsDrawn * lineHeight + GameFonts.textOffsetY, 20);
                } else if (i == 4) {
                    if (this.game.bonus == 0) {
                        bonusTag = "(\u4e09\u500d)";
                    } else {
                        bonusTag = "(\u516d\u500d)";
                    }

                    g.drawString(bonusTag + itemName, x, y + itemsDrawn * lineHeight + GameFonts.textOffsetY, 20);
                } else {
                    g.drawString(itemName, x, y + itemsDrawn * lineHeight + GameFonts.textOffsetY, 20);
                }
            }

            ++itemsDrawn;
        }

        // The selected entry is redrawn on top in the highlight colour
        g.setColor(16763904);
        // The highlight uses visibleCursor for its screen row and reuses the tag computed in the
        // loop for rows 3 and 4.
        if (this.cursor == 3) {
            g.drawString(regenTag + this.currentLabel, x, y + this.visibleCursor * lineHeight + GameFonts.textOffsetY, 20);
        } else if (this.cursor == 4) {
            g.drawString(bonusTag + this.currentLabel, x, y + this.visibleCursor * lineHeight + GameFonts.textOffsetY, 20);
        } else {
            g.drawString(this.currentLabel, x, y + this.visibleCursor * lineHeight + GameFonts.textOffsetY, 20);
        }

    }
}
