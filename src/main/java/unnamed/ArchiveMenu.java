package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Slot picker for save (mode 0) and load (mode 1); update() reads keys once per call and clears
 * them, tick() runs the post-save wait.
 */
public final class ArchiveMenu {
    
    /**
     * startActive is stored straight into active, so passing false opens the menu already
     * inactive; the cursor always restarts at slot 0.
     */
    public final void open(byte mode, int slotCount, boolean startActive) {
        this.mode = mode;
        cursor = 0;
        maxSlots = slotCount;
        active = startActive;
        // Slot info is refreshed on every open so paintSlots shows what is stored now.
        GameState.getInstance().loadRmsInfo();  
    }
    
    public final void update() {
        switch (mode) {
            case 0: // save
                // Back wins over every other key pressed in the same frame, because the checks
                // form one else-if chain.
                if (keyState.testFlag(262144)) { // back
                    active = false;
                    cursor = 0;
                } else if (keyState.testFlag(4096) || keyState.testFlag(4)) { // up
                    if (cursor > 0) {
                        cursor--;
                    }
                } else if (keyState.testFlag(8192) || keyState.testFlag(256)) { // down
                    // The cursor stops at maxSlots - 1 and does not wrap; with maxSlots 3 it moves
                    // only between 0 and 2.
                    if (cursor < maxSlots - 1) {
                        cursor++;
                    }
                } else if (keyState.testFlag(65536) || keyState.testFlag(32) || keyState.testFlag(131072)) { // confirm
                    // The write order is fixed: saveRmsInfo for the slot first, then
                    // saveGame; saving starts the wait that tick() counts down.
                    GameState.getInstance().saveRmsInfo(cursor);
                    GameState.getInstance().saveGame(cursor);
                    // While saving is true, further confirms still reach this branch and write the
                    // slot again.
                    saving = true;
                }
                // clear key flags
                GameEngine.clearFlags();
                // Flags are cleared after every branch, so a held key acts once per press rather
                // than once per frame.
                break;
                
            case 1: // load
                if (keyState.testFlag(262144)) { // back
                    active = false;
                    cursor = 0;
                } else if (keyState.testFlag(4096) || keyState.testFlag(4)) { // up
                    if (cursor > 0) {
                        cursor--;
                    }
                } else if (keyState.testFlag(8192) || keyState.testFlag(256)) { // down
                    if (cursor < maxSlots - 1) {
                        cursor++;
                    }
                } else if (keyState.testFlag(65536) || keyState.testFlag(32) || keyState.testFlag(131072)) { // confirm
                    // Only a slot whose flag is 1 can be loaded; confirming on an empty slot
                    // closes the menu as if back were pressed.
                    if (GameState.getInstance().rmsFlags[cursor] == 1) {
                        // Load the selected archive
                        GameState.getInstance().needReload = true;
                        GameState.getInstance().loadGame(cursor);
                        GameState.getInstance().loadActiveFlag();
                        // Slot 4 is passed after loading in the same way LogoScene passes 2 when
                        // it has no logos.
                        GameState.getInstance().changeScene((byte) 4);
                    } else {
                        active = false;
                        cursor = 0;
                    }
                }
                // clear key flags
                GameEngine.clearFlags();
                break;
        }
    }
    
    // Update state
    public final void tick() {
        switch (mode) {
            case 0:
                if (saving) {
                    // Waits 5 calls after a save, then rereads slot info; the list shows old data
                    // until then.
                    if (waitTicks < 5) {
                        waitTicks++;
                    } else {
                        saving = false;
                        waitTicks = 0;
                        // Refresh archive info after saving
                        GameState.getInstance().loadRmsInfo();
                    }
                }
                break;
            default:
                break;
        }
    }
    
    // Paint archive selection
    public final void paintSlots(Graphics g, int slotCount, int startX, int startY) {
        // Each slot is 51 px tall (45 px box plus 6 px gap), so slot 2 starts at startY + 112.
        for (int i = 0; i < slotCount; i++) {
            // draw slot background
            g.setColor(0x4E55EB);    // slot background
            g.fillRoundRect(startX + 5, startY + 10 + i * 51, 144, 45, 6, 6);
            g.setColor(0xD2D4FF);    // slot border
            g.drawRoundRect(startX + 5, startY + 10 + i * 51, 144, 45, 6, 6);

            // The highlight is a 2 px border, the outer ring plus one inset by 1 px, drawn over
            // the normal border.
            if (i == cursor) {
                // highlight selected menu item
                g.setColor(0xFFEA04); // accent highlight
                g.drawRoundRect(startX + 5, startY + 10 + i * 51, 144, 45, 6, 6);
                g.drawRoundRect(startX + 5 + 1, startY + 10 + i * 51 + 1, 142, 43, 6, 6);
                g.setColor(0xFFCC00); // menu text highlight color
            } else {
                // normal menu item text color
                g.setColor(0x66FFFF); // menu text normal color
            }
            // Until records are loaded, every slot shows the plain numbered label, even slots that
            // hold a save.
            if (GameState.getInstance().recordLoaded) {
                if (GameState.getInstance().rmsFlags[i] == 1) {    // Archive exists
                    String info = new StringBuffer().append(GameState.getInstance().rmsNames[i]).append(" \u7b49\u7ea7 ").append(GameState.getInstance().rmsLevels[i]).toString();
                    String timeStr = new StringBuffer().append(GameState.getInstance().rmsYears[i]).append("/").append(GameState.getInstance().rmsMonths[i]).append("/").append(GameState.getInstance().rmsDays[i]).append(" ").append(GameState.getInstance().rmsHours[i]).append(":").append(GameState.getInstance().rmsMinutes[i]).append(":").append(GameState.getInstance().rmsSeconds[i]).toString();
                    // Text is centred on x = 120 no matter what startX is; the second line sits
                    // one fontHeight lower.
                    g.drawString(info, 120, startY + 10 + 4 + i * 51 + GameFonts.textOffsetY, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(timeStr, 120, startY + 10 + 4 + i * 51 + ResourceUtil.fontHeight + GameFonts.textOffsetY, Graphics.HCENTER | Graphics.TOP);
                } else {    // Archive doesn't exist
                    // Slot labels are numbered from 1, so index 0 shows as 1.
                    g.drawString(new StringBuffer().append("\u5b58\u6863").append(i + 1).append(":").toString(),
                            120, startY + 10 + 10 + i * 51 + GameFonts.textOffsetY, Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                g.drawString(new StringBuffer().append("\u5b58\u6863").append(i + 1).append(":").toString(),
                        120, startY + 10 + 10 + i * 51 + GameFonts.textOffsetY, Graphics.HCENTER | Graphics.TOP);

            }
        }
    }

    public byte mode;                   // 0-save 1-load
    public boolean active;              // is active
    private byte cursor;                // current selected archive index
    private int maxSlots;               // maximum archive slots
    private boolean saving;             // is saving
    public int waitTicks;               // save wait ticks
    private GameEngine keyState = GameEngine.getInstance();
}
