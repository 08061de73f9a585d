/*
 * Runs a bottom-of-screen dialog box: open loads an optional speaker name, face image and
 * expression animation, wraps the text into lines and splits them into pages of linesPerPage
 * lines. updateTyping reveals characters every other frame, or whole pages on a timer in auto
 * mode. handleInput either finishes the current page or turns to the next one, and closes the
 * dialog through reset after the last page. render draws the frame, the page and an optional
 * choice list set up by showChoices. The chosen value ends up in selectedValue with finished set.
 * pageIndex, lineIndex, pageLine, charCursor and visibleCounts are shared by all of these and must
 * stay in step.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud2 {
    private String speaker = "";

    private Image faceImage;
    public boolean textActive;
    private int pagesLeft;
    private int textX = 10;
    private int textY = 9;
    private int panelHeight;
    private int lineHeight;
    /**
     * Lines per page while text is shown; showChoices overwrites it with the number of choices,
     * and the choice list and its selection wrap use it as the choice count.
     */
    private byte linesPerPage;
    public int pageIndex = 0;

    private String[] choices;
    private int[] choiceValues;
    private int selectedIndex;
    public int selectedValue;
    public boolean choosing;
    public boolean finished;

    private SpriteAnimation expression;
    private int expressionX;
    private int expressionY;
    public int expressionAction;
    /**
     * Count of characters on all pages before the current one; drawPage starts its per-character
     * colour lookup from it.
     */
    public int charCursor;
    public char[][] textLines;
    public Image arrowImage;
    private boolean autoAdvance;
    public GameScreen owner;
    public TextLayout textWrapper;
    public int autoAdvanceTimer = 25;
    /**
     * Characters revealed so far for each wrapped line, indexed like textLines.
     */
    public int[] visibleCounts;
    /**
     * lineIndex is the index of the line being typed across all pages; pageLine is its row within
     * the current page.
     */
    public int lineIndex;
    public int pageLine;

    public Hud2(GameScreen screen) {
        this.owner = screen;
        loadArrowImage();
    }

    private void loadArrowImage() {
        arrowImage = ResourceUtil.loadImage("/sys/menuElements/arrow.ps");
    }

    public final void showChoices(String[] choices, int count, int defaultValue, int[] values) {
        this.choices = choices;
        this.linesPerPage = (byte) count;
        this.selectedValue = defaultValue;
        this.choiceValues = values;
        this.selectedIndex = 0;
        // The choices array must hold at least count entries, since render draws indexes 0 to
        // count-1.
        updateLineHeight(this.linesPerPage);
        choosing = true;
    }

    public final void open(int speakerId, String text, boolean autoAdvance, int expressionId, int expressionX,
            int expressionY) {
        linesPerPage = 2;
        this.autoAdvance = autoAdvance;

        if (speakerId != -1) {
            ResourceTable faceTable = new ResourceTable("/data/face.bin");
            PackedData record = faceTable.readRecord(speakerId);

            // The name is set before the image is tried, so a failed image load still shows the
            // name. A speakerId of -1 keeps whatever reset left, which is an empty name and no
            // face.
            speaker = record.getString(0);

            try {
                String imagePath = record.getString(1);
                int pngIndex;
                // Everything from the first "png" on is replaced, so "a.png" becomes "a.ps" and
                // any text after the match is dropped.
                if ((pngIndex = imagePath.indexOf("png")) != -1) {
                    String base = imagePath.substring(0, pngIndex);
                    imagePath = new StringBuffer().append(base).append("ps").toString();
                }
                faceImage = ResourceUtil.loadImage(new StringBuffer().append(GameState.rolePath).append(imagePath).toString());
            } catch (Exception ex) {
                ex.printStackTrace();
                GameEngine.getInstance().log("加载对话头像图片出错");
            }
        }

        // Ids -1 and 0 both mean no expression animation.
        if (expressionId != -1 && expressionId != 0) {
            ResourceTable expTable = new ResourceTable("/data/biaoqing.bin");
            PackedData record = expTable.readRecord(expressionId);

            this.expressionAction = record.getInt(2);

            try {
                String aniPath = record.getString(1);
                int xmlIndex;
                if ((xmlIndex = aniPath.indexOf("xml")) != -1) {
                    String base = aniPath.substring(0, xmlIndex);
                    aniPath = new StringBuffer().append(base).append("ani").toString();
                }
                expression = new SpriteAnimation(new StringBuffer().append(GameState.rolePath).append(aniPath).toString(),
                        GameState.rolePath);
                this.expressionX = expressionX;
                this.expressionY = expressionY;
            } catch (Exception ex) {
                ex.printStackTrace();
                GameEngine.getInstance().log("加载表情出错");
            }
        }

        textWrapper = new TextLayout();
        textLines = textWrapper.wrapColored(text, 11);
        visibleCounts = new int[textLines.length];
        updateLineHeight(linesPerPage);
        // For example, 5 lines at 2 per page give 3 pages. Empty text gives 0 pages, and the first
        // confirm press then closes the dialog.
        pagesLeft = ceilDiv(textLines.length, linesPerPage);
        textActive = true;
    }

    private static int ceilDiv(int total, int divisor) {
        if (total % divisor == 0) {
            // When total divides evenly, the subtraction of zero leaves total / divisor. Otherwise
            // one more is added for the partial page, so 4/2 gives 2 and 5/2 gives 3.
            return (total - total % divisor) / divisor;
        }
        return (total - total % divisor) / divisor + 1;
    }

    private void updateLineHeight(byte lines) {
        lineHeight = ResourceUtil.fontHeight;
        if (lineHeight < 20) {
            lineHeight = 20;
        }
        // One extra row is reserved for the speaker name. With a 16-pixel font and 2 lines,
        // lineHeight is raised to 20 and panelHeight becomes 60.
        panelHeight = (lines + 1) * lineHeight;
    }

    /**
     * choosing and selectedValue are left untouched, so a choice list can outlive the text it
     * followed.
     */
    private void reset() {
        speaker = "";
        faceImage = null;
        textActive = false;
        pageIndex = 0;
        autoAdvance = false;
        visibleCounts = null;
        textLines = null;
        lineIndex = 0;
        pageLine = 0;
        charCursor = 0;
        ResourceUtil.releaseBackBuffer();
        if (expression != null) {
            expression.release();
            expression = null;
        }
        System.gc();
    }

    public final void handleInput() {
        if (textActive) {
            finished = false;
            if (GameEngine.getInstance().testFlag(65536) || GameEngine.getInstance().testFlag(32)) {
                // the last page may hold fewer lines than a full page
                int currentLimit;
                // Example: with 5 lines at 2 per page, when lineIndex is 4 the limit becomes 5 % 2
                // = 1. In any other case, or when the remainder is 0, a full page is used.
                if (lineIndex != visibleCounts.length - 1 || (currentLimit = visibleCounts.length % linesPerPage) <= 0) {
                    currentLimit = linesPerPage;
                }

                if (pageLine >= currentLimit
                        || visibleCounts[lineIndex] >= textLines[pageLine + pageIndex * linesPerPage].length) {
                    // A page that is already fully shown is turned, or the dialog is closed if it
                    // is the last page. A partly shown page is completed instead, so two presses
                    // are needed to skip typing and then turn.
                    if (pagesLeft <= 1) {
                        reset();
                    } else {
                        charCursor = 0;
                        ++lineIndex;
                        // The new charCursor is the sum of the lengths of every line before the
                        // new lineIndex, so it counts the characters of all earlier pages.
                        for (int i = 0; i < lineIndex; ++i) {
                            charCursor += textLines[i].length;
                        }
                        --pagesLeft;
                        ++pageIndex;
                        pageLine = 0;
                    }
                } else {
                    for (int i = 0; i < linesPerPage; ++i) {
                        if (i + pageIndex * linesPerPage < textLines.length) {
                            visibleCounts[i + pageIndex * linesPerPage] = textLines[i + pageIndex * linesPerPage].length;
                        }
                    }
                }
            }
            GameEngine.getInstance();
            // Clearing the flags consumes the press. Because this happens before the choice block
            // runs, a choice list gets no input in a call where text is also active.
            GameEngine.clearFlags();
        }

        if (choosing) {
            if (GameEngine.getInstance().testFlag(65536) || GameEngine.getInstance().testFlag(32)) {
                finished = true;
                // The result is the mapped value from choiceValues, not the row index.
                selectedValue = choiceValues[selectedIndex];
                choosing = false;
            }

            // Moving up from row 0 wraps to the last row, and moving down from the last row wraps
            // to 0.
            if (GameEngine.getInstance().testFlag(4096) || GameEngine.getInstance().testFlag(4)) {
                if (selectedIndex > 0) {
                    --selectedIndex;
                } else {
                    selectedIndex = linesPerPage - 1;
                }
            } else if (GameEngine.getInstance().testFlag(8192) || GameEngine.getInstance().testFlag(256)) {
                if (selectedIndex < linesPerPage - 1) {
                    ++selectedIndex;
                } else {
                    selectedIndex = 0;
                }
            }
            GameEngine.getInstance();
            GameEngine.clearFlags();
        }
    }

    public final void updateTyping() {
        if (textActive && autoAdvance) {
            // In auto mode there is no per-character typing: the whole page shows at once. The
            // page turns every 25 calls, and the last page closes the dialog.
            for (int i = 0; i < linesPerPage && i + pageIndex * linesPerPage < textLines.length; ++i) {
                visibleCounts[i + pageIndex * linesPerPage] = textLines[i + pageIndex * linesPerPage].length;
                pageLine = i;
            }
            --autoAdvanceTimer;
            if (autoAdvanceTimer == 0) {
                finished = false;
                if (pagesLeft <= 1) {
                    reset();
                } else {
                    // drawPage reads colorIndexes from charCursor, the characters before the page.
                    for (int i = 0; i < linesPerPage; ++i) {
                        // This branch only runs when more pages follow, so the current page is
                        // full and every index here is valid.
                        charCursor += textLines[i + pageIndex * linesPerPage].length;
                    }
                    ++pageIndex;
                }
                --pagesLeft;
                autoAdvanceTimer = 25;
            }
            return;
        }

        if (textActive) {
            // One character is revealed every other frame. When a line is complete, typing moves
            // to the next row unless it is on the page's last row or the text's last line, and
            // waits there for handleInput.
            if (GameEngine.getInstance().frameCount % 2 == 0) {
                ++visibleCounts[lineIndex];
            }
            if (visibleCounts[lineIndex] >= textLines[pageLine + pageIndex * linesPerPage].length) {
                visibleCounts[lineIndex] = textLines[pageLine + pageIndex * linesPerPage].length;
                if (pageLine < linesPerPage - 1 && lineIndex < visibleCounts.length - 1) {
                    ++lineIndex;
                    ++pageLine;
                }
            }
        }

        if (expression != null) {
            expression.advance(expressionAction);
        }

        if (choosing) {
            return;
        }
    }

    /**
     * pageNum and linesPerPage are passed in, while charCursor, pageLine, visibleCounts and
     * textLines come from the fields. colorIndexes holds one colour-table index per character,
     * read in order from charCursor.
     */
    private void drawPage(Graphics g, int pageNum, int linesPerPage, int startX, int startY) {
        int[] colorIndices = textWrapper.colorIndexes;
        int[][] colorTable = textWrapper.colorTable;
        int colorPos = this.charCursor;
        int posX = 0;
        int paddingLeft = ResourceUtil.smallFont.charWidth('a');

        // Only rows up to pageLine are drawn, since later rows have not started typing.
        for (int line = 0; line < this.pageLine + 1; ++line) {
            if (line + pageNum * linesPerPage < this.textLines.length) {
                for (int idx = 0; idx < this.visibleCounts[line + pageNum * linesPerPage]; ++idx) {
                    for (int col = 0; col < colorTable.length; ++col) {
                        if (colorIndices[colorPos] == col) {
                            g.setColor(colorTable[col][0], colorTable[col][1], colorTable[col][2]);
                        }
                    }
                    int charYOffset = 0;
                    // While a line is still being typed, its newest character is drawn 2 pixels
                    // higher.
                    if (idx < this.textLines[line + pageNum * linesPerPage].length - 1) {
                        if (idx == this.visibleCounts[line + pageNum * linesPerPage] - 1) {
                            charYOffset = -2;
                        }
                    }
                    int charWidth = ResourceUtil.smallFont.charWidth(this.textLines[line + pageNum * linesPerPage][idx]);
                    // Each character is placed after adding its own width plus 1, and the first
                    // character is placed at 0. With anchor 17 (HCENTER|TOP) each character is
                    // centred on that x.
                    posX += charWidth + 1;
                    if (idx == 0) {
                        posX = 0;
                    }
                    g.drawChar(this.textLines[line + pageNum * linesPerPage][idx], startX + paddingLeft + posX,
                            startY + this.lineHeight * (line + 1) + charYOffset, 17);
                    ++colorPos;
                }
            }
        }
    }

    public final void render(Graphics g) {
        if (!textActive && !choosing) {
            return;
        }

        if (expression != null) {
            expression.draw(g, expressionAction, expressionX + 5, expressionY - 50, false);
        }

        // The frame is panelHeight + 18 tall, so with panelHeight 60 it starts at y 242 and ends
        // at 320.
        int panelY = 320 - panelHeight - 18;
        ResourceUtil.createBackBuffer(g, 240, panelHeight + 18 - 8, 0x28219A);
        ResourceUtil.drawDialogFrame(g, owner.buttonImage1, owner.buttonImage5, owner.buttonImage2,
                owner.buttonImage4, owner.buttonImage3, 0, panelY, 240, panelHeight + 18, 0, 2, -7, 0x4E55EB, true);

        if (textActive) {
            if (faceImage != null) {
                ResourceUtil.drawImage(g, faceImage, 230, panelY + lineHeight + 5, 40);
            }

            g.setColor(0xFFFF);
            g.drawString(new StringBuffer().append(speaker).append(":").toString(), textX, panelY + textY + GameFonts.textOffsetY, 20);

            g.setColor(0xFFFFFF);
            drawPage(g, pageIndex, linesPerPage, textX, panelY + textY);

            // The arrow shows only while more pages follow, and it bounces between y 315 and 318
            // through blinkOffset.
            if (pagesLeft > 1) {
                ResourceUtil.drawImageRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(),
                        7, 120, 315 + blinkOffset(), 0x21);
            }
        }

        if (choosing) {
            for (int i = 0; i < linesPerPage; ++i) {
                g.setColor(0xFFFFFF);
                g.drawString(choices[i], textX + 20, panelY + textY + lineHeight * (i + 1) + GameFonts.textOffsetY, 20);
            }
            g.setColor(0xFF0000);
            // All choices are first drawn in white, and then the selected one is drawn again in
            // red on top.
            g.drawString(choices[selectedIndex], textX + 20, panelY + textY + lineHeight * (selectedIndex + 1) + GameFonts.textOffsetY, 20);
        }
    }

    private static int blinkOffset() {
        return GameEngine.getInstance().frameCount % 2 == 0 ? 3 : 0;
    }
}
