/*
 * Runs the in-game pause menu: a vertical option list that opens a save or load slot screen, a
 * mission list, a music on/off page or a scrolling help page. The constructor picks one of four
 * option arrays from the musicSupported and saveAllowed flags, and handleInput maps the chosen
 * position to a numeric state that drives the sub-page. Each frame handleInput reads key flags
 * from the engine, updateLogic refreshes the sub-page's data, and render draws the list or the
 * active sub-page. The fields inAction and state are shared by all three methods, and ArchiveMenu
 * does the work for the save and load slots.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

    /**
     * Owning cutscene; it supplies pageActive, the gameData music settings, textLayout, arrowImage
     * and the blink offset used while drawing.
     */
    public Cutscene game;
    /**
     * Sub-page picked on confirm: 0 save slots, 1 load slots, 2 mission list, 3 music toggle, 4
     * help. It is only consulted while inAction is true.
     */
    private byte state;
    /**
     * True while a sub-page is open. States 0 and 1 copy it from subScreen.active each tick; the
     * other pages clear it on the back flag.
     */
    public boolean inAction;
    
    /**
     * Length of options; it clamps selected and chooses the list's top margin in render.
     */
    private byte optionCount;
    /**
     * Cursor in the main list, kept within 0..optionCount-1 with no wrap-around.
     */
    private byte selected = 0;
    
    /**
     * Passed to paintSlots: set to 5 while the list is drawn and to 3 while a sub-page is drawn.
     */
    private byte panelMode = 0;
    
    /**
     * Cached description of the mission at cursorIndex; null makes the next updateLogic fetch it
     * again.
     */
    private String selectedText;
    /**
     * Wrapped form of selectedText, built once by textLayout and drawn in the description box.
     */
    private char[][] pageText;
    

    /**
     * Highlighted row on the music page: 0 is the first row and 1 the second. Confirm applies it.
     */
    private byte musicMode;
    /**
     * Engine singleton, used here for key flags, clearing input and sound.
     */
    private GameEngine keys = GameEngine.getInstance();
    /**
     * Handles the slot screens for states 0 and 1; it is opened in mode 0 to save and mode 1 to
     * load.
     */
    private ArchiveMenu subScreen;
    
    /**
     * Points to one of the four arrays below. handleInput maps positions to actions, so its
     * per-flag mapping must match the order of these arrays.
     */
    public String[] options;
    public String[] fullOptions = { "保存进度", "读取进度", "查看任务", "游戏设置", "游戏帮助", "退出游戏" };
    public String[] optionsNoSettings = { "保存进度", "读取进度", "查看任务", "游戏帮助", "退出游戏" };
    public String[] optionsNoSave = { "读取进度", "查看任务", "游戏设置", "游戏帮助", "退出游戏" };
    public String[] optionsMinimal = { "读取进度", "查看任务", "游戏帮助", "退出游戏" };
    
    public int helpLineChars = 6;

    public String[] helpLines;
    /**
     * Pixel offset subtracted from each help line's y. It moves in steps of 20 from 0, so it stays
     * a multiple of 20 and never goes below 0.
     */
    public int helpScrollY;

    /**
     * Height of the mission window in rows. drawMissionList passes a literal 4 and draws 4 boxes,
     * so changing this alone makes the view misalign.
     */
    public int maxVisibleRows = 4;
    /**
     * listOffset is the first visible mission, cursorIndex is the absolute selected mission and
     * pageCursor is its row in the window. The navigation in handleInput keeps cursorIndex equal
     * to listOffset plus pageCursor.
     */
    public short listOffset;
    public byte cursorIndex;
    public byte pageCursor;
    /**
     * Refreshed from missionList.size() on every updateLogic call in state 2.
     */
    public int entryCount;
    /**
     * Title of the mission at cursorIndex, drawn again over its row as the highlight.
     */
    public String selectedName;


    public MenuScreen(Cutscene game) {
        this.game = game;
        // saveAllowed is forced true here, so the branches below that test it always take its side
        // while it stays true.
        GameState.getInstance().saveAllowed = true;
        this.subScreen = new ArchiveMenu();
        // The state starts at 0, copying selected's initial value, before any option is confirmed.
        this.state = this.selected;
        // The visible option list depends on the two game-state flags
        if (GameState.getInstance().musicSupported) {
            if (GameState.getInstance().saveAllowed) {
                // Six options appear only when both flags are set. The other arrays drop the save
                // entry, the settings entry or both, so positions shift.
                this.optionCount = 6;
                this.options = this.fullOptions;
            } else {
                this.optionCount = 5;
                this.options = this.optionsNoSave;
            }
        } else if (GameState.getInstance().saveAllowed) {
            this.optionCount = 5;
            this.options = this.optionsNoSettings;
        } else {
            this.optionCount = 4;
            this.options = this.optionsMinimal;
        }

    }

    /**
     * Must run before the help page is shown, because the help scroll and drawHelp both read
     * helpLines.
     */
    public final void init() {
        this.loadHelpText();
    }

    private void loadHelpText() {
        String text = ResourceUtil.readTextFile("/sys/about.txt");
        // Takes only the text between the help1 markers, and splitAndWrap then breaks it at CRLF.
        String section = ResourceUtil.substringBetween(text, "help1:", "help1End");
        // Wrap width is helpLineChars widths of one wide glyph, so each help line holds about six
        // such characters.
        this.helpLines = ResourceUtil.splitAndWrap(section, "\r\n", ResourceUtil.smallFont.stringWidth("哈") * this.helpLineChars);
    }

    /**
     * Two modes. With no sub-page open it moves the menu cursor or confirms an option. With a
     * sub-page open it routes input by state.
     */
    public final void handleInput() {
        if (!this.inAction) {
            // The back flag hides the menu page through game.pageActive and puts the cursor back
            // to the top.
            if (this.keys.testFlag(262144)) {
                this.game.pageActive = false;
                this.selected = 0;
            } else if (!this.keys.testFlag(131072) && !this.keys.testFlag(65536) && !this.keys.testFlag(32)
                    && !this.keys.testFlag(131072)) {
                // When none of the confirm flags 131072, 65536 or 32 is set, flags 4096/4 move up
                // and 8192/256 move down, stopping at either end.
                if (!this.keys.testFlag(4096) && !this.keys.testFlag(4)) {
                    if ((this.keys.testFlag(8192) || this.keys.testFlag(256)) && this.selected < this.optionCount - 1) {
                        ++this.selected;
                    }
                } else if (this.selected > 0) {
                    --this.selected;
                }
            } else {
                // inAction is set before subScreen.open so that the slot screen receives true.
                this.inAction = true;
                // The same slot index means different actions per flag set, e.g. slot 1 is load
                // with saveAllowed set but missions without it.
                if (this.selected == 0) {
                    // When saving is allowed, slot 0 is the save entry (state 0). Otherwise the
                    // list starts with load (state 1).
                    if (GameState.getInstance().saveAllowed) {
                        System.out.println("ssssssssssssssssssssssssssssss");
                        this.state = 0;
                        this.subScreen.open((byte) 0, 3, this.inAction);
                    } else {
                        System.out.println("ddddddddddddddddddddddddddddddd");
                        this.state = 1;
                        this.subScreen.open((byte) 1, 3, this.inAction);
                    }
                } else if (this.selected == 1) {
                    if (GameState.getInstance().musicSupported) {
                        if (GameState.getInstance().saveAllowed) {
                            System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
                            this.state = 1;
                            this.subScreen.open((byte) 1, 3, this.inAction);
                        } else {
                            this.state = 2;
                        }
                    } else if (GameState.getInstance().saveAllowed) {
                        this.state = 1;
                        this.subScreen.open((byte) 1, 3, this.inAction);
                    } else {
                        this.state = 2;
                    }
                } else if (this.selected == 2) {
                    if (GameState.getInstance().musicSupported) {
                        if (GameState.getInstance().saveAllowed) {
                            this.state = 2;
                        } else {
                            this.state = 3;
                        }
                    } else if (GameState.getInstance().saveAllowed) {
                        this.state = 2;
                    } else {
                        this.state = 4;
                    }
                } else if (this.selected == 3) {
                    if (GameState.getInstance().musicSupported) {
                        if (GameState.getInstance().saveAllowed) {
                            this.state = 3;
                        } else {
                            this.state = 4;
                        }
                    } else if (GameState.getInstance().saveAllowed) {
                        this.state = 4;
                    } else {
                        // With neither flag set the list has four entries, so slot 3 is the exit
                        // entry.
                        this.exitGame();
                    }
                } else if (this.selected == 4) {
                    if (GameState.getInstance().musicSupported) {
                        if (GameState.getInstance().saveAllowed) {
                            this.state = 4;
                        } else {
                            this.exitGame();
                        }
                    } else {
                        this.exitGame();
                    }
                } else if (this.selected == 5 && GameState.getInstance().musicSupported && GameState.getInstance().saveAllowed) {
                    this.exitGame();
                }
            }

            // Clearing the flags stops the same press from acting again on the next call.
            GameEngine.clearFlags();
        } else {
            switch (this.state) {
                case 0:
                    this.subScreen.update();
                    return;
                case 1:
                    this.subScreen.update();
                    return;
                case 2:
                    // Back closes the list and resets the cursor and caches, but the up and down
                    // handling below still runs on this same call.
                    if (this.keys.testFlag(262144)) {
                        this.inAction = false;
                        this.listOffset = 0;
                        this.cursorIndex = 0;
                        this.pageCursor = 0;
                        this.selectedText = null;
                        this.pageText = null;
                    }

                    // Up at the top wraps to the last entry. For example, with 6 entries and 4
                    // rows: cursorIndex 5, listOffset 6-1-3 = 2, pageCursor 3, so rows show
                    // entries 2..5 with the last row highlighted.
                    if (this.keys.testFlag(4096) || this.keys.testFlag(4)) {
                        if (this.cursorIndex > 0) {
                            --this.cursorIndex;
                            if (this.pageCursor > 0) {
                                --this.pageCursor;
                            } else {
                                this.pageCursor = 0;
                                if (this.listOffset > 0) {
                                    --this.listOffset;
                                }
                            }
                        } else if (this.entryCount < this.maxVisibleRows) {
                            this.cursorIndex = (byte) (this.entryCount - 1);
                            this.listOffset = 0;
                            this.pageCursor = (byte) (this.entryCount - 1);
                        } else {
                            this.cursorIndex = (byte) (this.entryCount - 1);
                            this.listOffset = (short) ((byte) (this.entryCount - 1 - (this.maxVisibleRows - 1)));
                            this.pageCursor = (byte) (this.maxVisibleRows - 1);
                        }
                    }

                    // Down moves the row cursor until row 3, then scrolls. For example,
                    // cursorIndex 3 at listOffset 0 becomes 4 at listOffset 1. At the last entry
                    // all three values reset to 0.
                    if (this.keys.testFlag(8192) || this.keys.testFlag(256)) {
                        if (this.cursorIndex < this.entryCount - 1) {
                            ++this.cursorIndex;
                            if (this.pageCursor < this.maxVisibleRows - 1) {
                                ++this.pageCursor;
                            } else {
                                this.pageCursor = (byte) (this.maxVisibleRows - 1);
                                if (this.cursorIndex > this.maxVisibleRows - 1 && this.listOffset < this.entryCount - this.maxVisibleRows) {
                                    ++this.listOffset;
                                }
                            }
                        } else {
                            this.cursorIndex = 0;
                            this.listOffset = 0;
                            this.pageCursor = 0;
                        }
                    }

                    // Any key flag drops the cached texts, so updateLogic fetches the title and
                    // description at the new cursorIndex.
                    if (this.keys.hasKeyFlag()) {
                        this.pageText = null;
                        this.selectedText = null;
                        this.selectedName = null;
                    }

                    GameEngine.clearFlags();
                    return;
                case 3:
                    // Music page: up and down only move musicMode, and confirm applies it.
                    if (this.keys.testFlag(262144)) {
                        this.inAction = false;
                    } else if (!this.keys.testFlag(131072) && !this.keys.testFlag(65536) && !this.keys.testFlag(32)
                            && !this.keys.testFlag(131072)) {
                        if (!this.keys.testFlag(4096) && !this.keys.testFlag(4)) {
                            if (this.keys.testFlag(8192) || this.keys.testFlag(256)) {
                                this.musicMode = 1;
                            }
                        } else {
                            this.musicMode = 0;
                        }
                    } else if (this.musicMode == 0) {
                        // Mode 0 turns music on and starts game.gameData's track; mode 1 turns it
                        // off and stops playback.
                        GameState.getInstance().musicOn = true;
                        this.keys.playSound(this.game.gameData.musicPath, this.game.gameData.musicLoops);
                    } else if (this.musicMode == 1) {
                        GameState.getInstance().musicOn = false;
                        this.keys.stopSound();
                    }

                    GameEngine.clearFlags();
                    return;
                case 4:
                    if (this.inAction) {
                        if (this.keys.testFlag(262144)) {
                            this.inAction = false;
                            this.helpScrollY = 0;
                            GameEngine.clearFlags();
                            return;
                        }

                        if (this.keys.testFlag(4096) || this.keys.testFlag(4)) {
                            if (this.helpScrollY > 0) {
                                // Because the offset moves in steps of 20 from 0, the check keeps
                                // it from going negative.
                                this.helpScrollY -= 20;
                            }

                            return;
                        }

                        // Scrolling down stops once the offset passes (lines - 2) * fontHeight +
                        // 3, leaving the last lines visible.
                        if ((this.keys.testFlag(8192) || this.keys.testFlag(256)) && this.helpScrollY < (this.helpLines.length - 2) * ResourceUtil.fontHeight + 3) {
                            // Worked example: 10 lines with fontHeight 14 give a limit of 8*14+3 =
                            // 115, so scrolling goes 0, 20, ... 100, 120 and then stops.
                            this.helpScrollY += 20;
                            return;
                        }
                    }
                    return;
                case 5:
                    GameEngine.clearFlags();
                    return;
                default:
            }
        }
    }

    /**
     * Per-tick data update for the open sub-page; state 3 has nothing to do here.
     */
    public final void updateLogic() {
        switch (this.state) {
        case 0:
            this.subScreen.tick();
            // Mirroring subScreen.active brings the main list back once the slot screen closes
            // itself.
            this.inAction = this.subScreen.active;
            return;
        case 1:
            this.subScreen.tick();
            this.inAction = this.subScreen.active;
            return;
        case 2:
            if (!this.inAction) {
                this.selectedName = null;
                this.selectedText = null;
                this.pageText = null;
            }

            // Re-read on every tick, so missions added while the page is open are picked up.
            this.entryCount = GameState.getInstance().missionList.size();
            if (this.entryCount > 0) {
                // Fetched only when the cache is empty, which happens after a key press or when
                // the page is closed.
                if (this.selectedName == null) {
                    this.selectedName = ((ChatEntry) GameState.getInstance().missionList.elementAt(this.cursorIndex)).title;
                }

                if (this.selectedText == null) {
                    this.selectedText = ((ChatEntry) GameState.getInstance().missionList.elementAt(this.cursorIndex)).description;
                }
            }

            // Wrapping runs once per selected mission, since pageText stays set until a key clears
            // it.
            if (this.inAction && this.pageText == null && this.selectedText != null) {
                this.game.textLayout.reset();
                this.pageText = this.game.textLayout.wrapColored(this.selectedText, 6);
            }
            break;
        case 3:
            GameState.getInstance();
            break;
        default:
        }
    }

    /**
     * Draws either the option list or the active sub-page at offset ox, oy.
     */
    public final void render(Graphics g, int ox, int oy) {
        int startY = 20;
        // The top margin shrinks as rows are added: 6 rows start at y 10, 5 at 20 and 4 at 30,
        // with rows 24 px apart and 22 px tall.
        if (this.optionCount == 6) {
            startY = 10;
        }

        if (this.optionCount == 5) {
            startY = 20;
        }

        if (this.optionCount == 4) {
            startY = 30;
        }

        int index;
        if (!this.inAction) {
            this.panelMode = 5;
            g.setColor(65535);

            for (index = 0; index < this.optionCount; ++index) {
                g.setColor(5133803);
                g.fillRoundRect(ox + 20, oy + startY + index * 24, 114, 22, 6, 6);
                g.setColor(13817087);
                g.drawRoundRect(ox + 20, oy + startY + index * 24, 114, 22, 6, 6);
                g.setColor(6750207);
                // Anchor 17 is Graphics.HCENTER|TOP. Text is centred at x 120 whatever ox is.
                g.drawString(this.options[index], 120, oy + startY + index * 24 + 2 + GameFonts.textOffsetY, 17);
                // The highlight is drawn only while the menu page is active: gold text plus a
                // double outline over the selected row.
                if (this.selected == index && this.game.pageActive) {
                    g.setColor(16763904);
                    g.drawString(this.options[this.selected], 120, oy + startY + this.selected * 24 + 2 + GameFonts.textOffsetY, 17);
                    g.setColor(16771588);
                    g.drawRoundRect(ox + 20, oy + startY + this.selected * 24, 114, 22, 6, 6);
                    g.drawRoundRect(ox + 20 - 1, oy + startY + this.selected * 24 - 1, 116, 24, 6, 6);
                }

                if (GameState.getInstance().musicSupported) {
                    GameState.getInstance();
                } 
            }

        } else {
            this.panelMode = 3;
            // Slot screens 0 and 1 share paintSlots; the ArchiveMenu instance itself tells save
            // from load.
            switch (this.state) {
            case 0:
                this.subScreen.paintSlots(g, this.panelMode, ox, oy);
                return;
            case 1:
                this.subScreen.paintSlots(g, this.panelMode, ox, oy);
                return;
            case 2:
                drawMissionList(g, ox, oy);
                return;
            case 3:
                drawSoundToggle(g, this.musicMode, ox, oy);
                return;
            case 4:
                drawHelp(g, ox, oy);
                return;
            default:
            }
        }
    }

    /**
     * Draws two rows 28 px apart from y 50 and highlights the row given by activeIndex, the
     * cursor.
     */
    private static void drawSoundToggle(Graphics g, int activeIndex, int ox, int oy) {
        int y;
        int shift;

        for (int row = 0; row < 2; ++row) {
            g.setColor(5133803);
            g.fillRoundRect(ox + 37, oy + 50 + row * 28, 80, 22, 6, 6);
            g.setColor(13817087);
            g.drawRoundRect(ox + 37, oy + 50 + row * 28, 80, 22, 6, 6);
            // The highlight follows the cursor, not the current music setting.
            if (row == activeIndex) {
                g.setColor(13817087);
                g.fillRoundRect(ox + 37, oy + 50 + row * 28, 80, 22, 6, 6);
                g.setColor(16771588);
                g.drawRoundRect(ox + 37, oy + 50 + row * 28, 80, 22, 6, 6);
                g.drawRoundRect(ox + 37 - 1, oy + 50 + row * 28 - 1, 82, 24, 6, 6);
            }
        }

        y = 0;
        shift = 0;
        // The label that matches the actual musicOn value gets a different colour and a 1 px
        // offset, so the real setting shows even when the cursor is on the other row.
        if (GameState.getInstance().musicOn) {
            g.setColor(65535);
            shift = 1;
        } else {
            g.setColor(16777215);
        }

        g.drawString("开启音乐", 120 + shift, oy + 50 + y + 3 + shift + GameFonts.textOffsetY, 17);
        y = 28;
        shift = 0;
        if (!GameState.getInstance().musicOn) {
            g.setColor(65535);
            shift = 1;
        } else {
            g.setColor(16777215);
        }

        g.drawString("关闭音乐", 120 + shift, oy + 50 + y + 3 + shift + GameFonts.textOffsetY, 17);
    }

    /**
     * Draws the help panel, its bobbing arrows and the lines shifted up by helpScrollY.
     */
    private void drawHelp(Graphics g, int ox, int oy) {
        int lineStep = ResourceUtil.fontHeight + 2;
        g.setColor(5133803);
        g.fillRoundRect(ox + 15, oy + 15, 124, 140, 3, 3);
        // Anchor 33 is HCENTER|BOTTOM, so this arrow sits above the panel. The next one uses
        // HCENTER|TOP to sit below it, and both move with the blink offset.
        ResourceUtil.drawImageRegion(g, game.arrowImage, 0, 0, game.arrowImage.getWidth(), game.arrowImage.getHeight(), 5, 120, oy + 15 - game.getBlinkOffset(), 33);
        ResourceUtil.drawImageRegion(g, game.arrowImage, 0, 0, game.arrowImage.getWidth(), game.arrowImage.getHeight(), 6, 120, oy + 15 + 140 + game.getBlinkOffset(), 17);
        g.setColor(13817087);
        g.drawRoundRect(ox + 15, oy + 15, 124, 140, 3, 3);
        // The clip hides lines scrolled outside the 124x140 panel.
        g.setClip(ox + 15, oy + 15, 124, 140);
        g.setColor(255, 204, 0);

        for (int index = 0; index < this.helpLines.length; ++index) {
            g.drawString(this.helpLines[index], ox + 15 + 2,  - this.helpScrollY + index * lineStep + oy + 15 + 2 + GameFonts.textOffsetY, 20);
        }

        // Restores the full 240x320 clip so later drawing is not cut off.
        g.setClip(0, 0, 240, 320);
        g.setColor(2296148);
        g.drawLine(ox + 1, oy + 629, ox + 154, oy + 629);
        g.setColor(9672959);
        g.drawLine(ox + 1, oy + 629 + 1, ox + 154, oy + 629 + 1);
        g.setColor(16777215);
        g.drawLine(ox + 1, oy + 629 + 2, ox + 154, oy + 629 + 2);
        g.setColor(9672959);
        g.drawLine(ox + 1, oy + 629 + 3, ox + 154, oy + 629 + 3);
        g.setColor(5133803);
        g.fillRect(ox + 1, oy + 629 + 4, 154, 13);
        g.fillRect(ox + 3, oy + 629 + 17, 150, 5);
    }

    /**
     * Draws the four mission rows, the description box and the animated text for the selected
     * mission.
     */
    private void drawMissionList(Graphics g, int ox, int oy) {
        int i;
        // Four boxes 23 px apart, matching the rowHeight 23 and maxRows 4 passed to drawEntries.
        for (i = 0; i < 4; ++i) {
            g.setColor(5133803);
            g.fillRoundRect(ox + 5, oy + 15 + i * 23, 144, 20, 3, 3);
            g.setColor(13817087);
            g.drawRoundRect(ox + 5, oy + 15 + i * 23, 144, 20, 3, 3);
        }

        drawEntries(g, ox + 5 + 4, oy + 15, 23, 4);
        g.setColor(5133803);
        // The description box at y 109 holds pageText, drawn by textLayout.
        g.fillRoundRect(ox + 5 - 5, oy + 109, 154, 38, 6, 6);
        g.setColor(16771588);
        g.drawRoundRect(ox + 5 - 5, oy + 109, 154, 38, 6, 6);
        g.drawRoundRect(ox + 5 - 6, oy + 109 - 1, 156, 40, 6, 6);
        if (this.pageText != null) {
            this.game.textLayout.drawAnimated(g, this.pageText, ox + 5 - 4, oy + 109, 20, 2);
        }

        i = 0;
        g.setColor(2296148);
        g.drawLine(ox + 1, oy + 149 + i, ox + 154, oy + 149 + i);
        g.setColor(9672959);
        g.drawLine(ox + 1, oy + 149 + 1, ox + 154, oy + 149 + 1);
        g.setColor(16777215);
        g.drawLine(ox + 1, oy + 149 + 2, ox + 154, oy + 149 + 2);
        g.setColor(9672959);
        g.drawLine(ox + 1, oy + 149 + 3, ox + 154, oy + 149 + 3);
        g.setColor(5133803);
        g.fillRect(ox + 1, oy + 149 + 4, 154, 13);
        g.fillRect(ox + 3, oy + 149 + 17, 150, 5);
    }

    /**
     * Draws the titles from listOffset, then overdraws the selected title at pageCursor in the
     * highlight colour.
     */
    private void drawEntries(Graphics g, int startX, int startY, int rowHeight, int maxRows) {
        if (this.entryCount > 0) {
            String name = null;
            g.setColor(6750207);
            
            int entryIndex = this.listOffset;
            int row;
            // The loop reads every entry from listOffset to the end but draws only those within
            // the first maxRows rows.
            for (row = 0; entryIndex < this.entryCount; ++entryIndex) {
                name = ((ChatEntry) GameState.getInstance().missionList.elementAt(entryIndex)).title;
                if (entryIndex < this.listOffset + maxRows && row < maxRows) {
                    g.drawString(name, startX, startY + row * rowHeight + GameFonts.textOffsetY, 20);
                }

                ++row;
            }

            // This relies on selectedName being the title at cursorIndex, which updateLogic
            // refetches after each key press.
            g.setColor(16763904);
            g.drawString(this.selectedName, startX, startY + this.pageCursor * rowHeight + GameFonts.textOffsetY, 20);
        } else {
            // With no missions, a placeholder is centred (anchor 17) on the second row.
            g.setColor(16763904);
            g.drawString("（空）", startX + 55, startY + rowHeight + GameFonts.textOffsetY, 17);
        }

    }

    /**
     * Stops sound and the script runner, resets the game state, drops the map screen and switches
     * to scene 2.
     */
    private void exitGame() {
        if (this.game.gameData.musicSupported && this.game.gameData.musicOn) {
            this.keys.stopSound();
        }

        // Stops sound again whatever the music flags are.
        this.keys.stopSound();
        ScriptRunner.getInstance().running = false;
        GameState.getInstance().resetGame();
        GameState.getInstance().mapScreen = null;
        GameState.getInstance().changeScene((byte) 2);
    }
}
