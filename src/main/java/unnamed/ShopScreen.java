package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The merchant shop opened by script op 24. It lives in GameScreen's field shopScreen while
 * GameScreen.state is 2, and GameState.flagY keeps it alive. It sells the four lists that
 * GameState.loadShop builds from shop.bin row shopRow: weapons, equipment, items and
 * accessories. Left/right switch between the lists that have entries, up/down move the cursor
 * (wrapping), fire, 5 or the left soft key buy one, and the right soft key leaves.
 */
public final class ShopScreen {
    public GameEngine keys;
    public GameState game;
    public Backdrop renderer;
    public int shopRow;
    public int kind;
    public int cursor;
    public int scrollOffset;
    public int itemCount;
    public int visibleRows;
    public String currentLabel;
    public int currentPrice;
    private Image buttonImage;
    private Image titleImage;
    public String[] kindNames;

    public ShopScreen() {
        this.keys = GameEngine.getInstance();
        this.game = GameState.getInstance();
        this.visibleRows = 6;
        this.kindNames = new String[]{"\u6b66\u5668", "\u9632\u5177", "\u9053\u5177", "\u9970\u54c1"};
    }

    /**
     * Builds the shop lists from shop.bin row shopRow and opens on the first list that has
     * entries.
     */
    public final void enter() {
        this.game.loadShop(this.shopRow);
        this.renderer = new Backdrop();
        this.titleImage = ResourceUtil.loadImage("/sys/menuElements/zi_2.ps");
        this.buttonImage = ResourceUtil.loadImage("/sys/menuElements/anniu_1.ps");
        this.kind = 0;
        this.cursor = 0;
        this.scrollOffset = 0;
        // switchKind(1) tries lists 1, 2 and 3 in turn; if all four are empty, kind stays 0 with
        // nothing to buy.
        if (this.countOf(this.kind) == 0) {
            this.switchKind(1);
        }
        this.refreshSelection();
    }

    /**
     * Leaves renderer null, so paint must not run again until enter has been called.
     */
    private void leave() {
        this.game.shopOpen = false;
        this.game.flagY = false;
        this.game.playerLocked = false;
        this.game.mapScreen.state = 0;
        this.renderer.releaseImages();
        ResourceUtil.releaseBackBuffer();
        this.renderer = null;
        this.buttonImage = null;
        this.titleImage = null;
    }

    /**
     * Handles one frame of keys. Key flags are cleared at the end, so a press acts once.
     */
    public final void update() {
        if (this.keys.testFlag(262144)) {
            this.leave();
            // Flags are cleared before this early return too, so the leave press is not seen again
            // next frame.
            GameEngine.clearFlags();
            return;
        }

        if (this.keys.testFlag(16384) || this.keys.testFlag(16)) {
            this.switchKind(-1);
        } else if (this.keys.testFlag(32768) || this.keys.testFlag(64)) {
            this.switchKind(1);
        }

        // Without this guard an empty list would wrap the cursor to itemCount - 1, which is -1.
        // itemCount comes from the last refreshSelection, so after a list switch in this frame the
        // bound is the old list's until the next refresh clamps the cursor.
        if (this.itemCount > 0) {
            if (this.keys.testFlag(4096) || this.keys.testFlag(4)) {
                this.cursor = this.cursor > 0 ? this.cursor - 1 : this.itemCount - 1;
            } else if (this.keys.testFlag(8192) || this.keys.testFlag(256)) {
                this.cursor = this.cursor < this.itemCount - 1 ? this.cursor + 1 : 0;
            }
        }

        // Handled after navigation, so a buy pressed together with a move buys the entry moved to.
        if (this.keys.testFlag(65536) || this.keys.testFlag(32) || this.keys.testFlag(131072)) {
            this.buy();
        }

        GameEngine.clearFlags();
    }

    /**
     * Buys one of the entry under the cursor. With too little money only a hint is shown.
     */
    private void buy() {
        // Stops a purchase on an empty list, where cursor and count are both 0, and on a cursor
        // past a list that shrank.
        if (this.cursor >= this.countOf(this.kind)) {
            return;
        }

        int price = this.priceOf(this.kind, this.cursor);
        // A price equal to the money is allowed, so money ends at 0 at the lowest and never goes
        // negative here.
        if (this.game.money < price) {
            this.game.mapScreen.showMessage = true;
            this.game.mapScreen.message = "\u91d1\u5e01\u4e0d\u591f";
            return;
        }

        this.game.money -= price;
        // Weapons and equipment are added by their index field, items and accessories by typeId;
        // each purchase adds exactly one.
        switch (this.kind) {
            case 0:
                this.game.addWeapon(this.game.shopWeapons[this.cursor].index, 1, true);
                break;
            case 1:
                this.game.addEquip(this.game.shopEquips[this.cursor].index, 1, true);
                break;
            case 2:
                this.game.addItem(this.game.shopItems[this.cursor].typeId, 1, true);
                break;
            case 3:
                this.game.addAccessory(this.game.shopAccessories[this.cursor].typeId, 1, true);
        }
    }

    /**
     * Moves to the next list in the given direction that has entries. When no other list has
     * any, the current one stays.
     */
    private void switchKind(int step) {
        for (int i = 1; i < 4; ++i) {
            // Adding 8 keeps the sum non-negative for step -1: kind 0 gives (0 - 1 + 8) % 4 = 3. i
            // runs from 1 to 3, so only the other three lists are tried, nearest first.
            int next = (this.kind + step * i + 8) % 4;
            if (this.countOf(next) > 0) {
                this.kind = next;
                this.cursor = 0;
                this.scrollOffset = 0;
                return;
            }
        }
    }

    /**
     * Runs once per frame: keeps the cursor inside the current list and on screen, and refreshes
     * the label and price shown for it.
     */
    public final void refreshSelection() {
        this.itemCount = this.countOf(this.kind);
        // An empty list leaves the cursor at 0 instead of -1.
        if (this.cursor > this.itemCount - 1) {
            this.cursor = this.itemCount > 0 ? this.itemCount - 1 : 0;
        }

        // Keeps the cursor inside the six visible rows: cursor 7 with offset 0 moves the offset to
        // 2, showing rows 2 to 7.
        if (this.cursor < this.scrollOffset) {
            this.scrollOffset = this.cursor;
        } else if (this.cursor > this.scrollOffset + this.visibleRows - 1) {
            this.scrollOffset = this.cursor - this.visibleRows + 1;
        }

        if (this.itemCount > 0) {
            this.currentLabel = this.nameOf(this.kind, this.cursor);
            this.currentPrice = this.priceOf(this.kind, this.cursor);
        } else {
            // A null label hides the price line in paint.
            this.currentLabel = null;
            this.currentPrice = 0;
        }
    }

    /**
     * A list that was never built counts as empty, and so does any kind outside 0 to 3.
     */
    private int countOf(int k) {
        switch (k) {
            case 0:
                return this.game.shopWeapons == null ? 0 : this.game.shopWeapons.length;
            case 1:
                return this.game.shopEquips == null ? 0 : this.game.shopEquips.length;
            case 2:
                return this.game.shopItems == null ? 0 : this.game.shopItems.length;
            case 3:
                return this.game.shopAccessories == null ? 0 : this.game.shopAccessories.length;
        }
        return 0;
    }

    /**
     * i must be below countOf(k); neither this method nor priceOf checks bounds.
     */
    private String nameOf(int k, int i) {
        switch (k) {
            case 0:
                return this.game.shopWeapons[i].title;
            case 1:
                return this.game.shopEquips[i].title;
            case 2:
                return this.game.shopItems[i].name;
            case 3:
                return this.game.shopAccessories[i].label;
        }
        return null;
    }

    /**
     * Prices: item.bin col 9 (ObjectDef.price), weapon.bin col 4 (cost), equip.bin col 4 and
     * shipin.bin col 7 (price).
     */
    private int priceOf(int k, int i) {
        switch (k) {
            case 0:
                return this.game.shopWeapons[i].cost;
            case 1:
                return this.game.shopEquips[i].price;
            case 2:
                return this.game.shopItems[i].price;
            case 3:
                return this.game.shopAccessories[i].price;
        }
        return 0;
    }

    public final void paint(Graphics g) {
        this.renderer.drawPanel(g, 32, 40, 0, 164, 208, false, true);
        g.setColor(16763904);
        // kind is only set by enter and switchKind, so it stays 0 to 3 and kindNames is never
        // over-indexed.
        g.drawString("<  " + this.kindNames[this.kind] + "  >", 120, 66 + GameFonts.textOffsetY, 17);

        int itemsDrawn = 0;
        for (int i = this.scrollOffset; i < this.itemCount && itemsDrawn < this.visibleRows; ++i) {
            // Rows are 23 px apart from y 86, so the sixth row sits at 86 + 5 * 23 = 201.
            int rowY = 86 + itemsDrawn * 23;
            g.setColor(5133803);
            g.fillRoundRect(55, rowY, 130, 20, 3, 3);
            g.setColor(13817087);
            g.drawRoundRect(55, rowY, 130, 20, 3, 3);
            // The row under the cursor is drawn in the highlight colour.
            g.setColor(i == this.cursor ? 16763904 : 6750207);
            g.drawString(this.nameOf(this.kind, i), 60, rowY + 2 + GameFonts.textOffsetY, 20);
            g.drawString(String.valueOf(this.priceOf(this.kind, i)), 180, rowY + 2 + GameFonts.textOffsetY, 24);
            ++itemsDrawn;
        }

        g.setColor(6750207);
        if (this.currentLabel != null) {
            g.drawString("\u4ef7\u683c\uff1a" + this.currentPrice, 60, 230 + GameFonts.textOffsetY, 20);
        }
        g.drawString("\u91d1\u94b1\uff1a" + this.game.money, 60, 250 + GameFonts.textOffsetY, 20);
        ButtonPanel.drawActionBar(g, true, true, this.keys, this.buttonImage, this.titleImage, 1, 4);
    }
}
