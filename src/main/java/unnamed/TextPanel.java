/*
 * Draws a box of wrapped text over a background image when one loads. setText wraps the string
 * into lines and, when they fill the box, sets a window from firstLine to lastLine that scrollUp
 * and scrollDown shift by one line. paint draws that window with arrow markers, or all lines
 * centred vertically when they fit. setText and the copy step in paint synchronise on the panel,
 * so paint never reads the line list while setText replaces it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextPanel {
    private int left;
    private int top;
    private int width;
    private int height;
    private Vector lines;
    private int color;
    public Font font;
    public Image background;
    private int firstLine;
    private int lastLine;

    public TextPanel(int left, int top, int width, int height) {
        this.lines = new Vector();
        this.color = 16777215;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.background = ResourceUtil.loadImage("/sys/menuElements/back.ps");
        if (this.background != null) {
            ImageFilter.getInstance();
            ImageFilter.setMaskColor(1073741824);
            this.background = ImageFilter.getInstance().apply(this.background);
        }

    }

    public final synchronized void setText(String text) {
        if (this.lines != null) {
            this.lines.removeAllElements();
        }

        this.lines = null;
        // The wrap width is width - left, not width. Example: left 10 and width 200 wrap at 190
        // pixels.
        this.lines = this.wrapText(text, this.width - this.left, this.font);
    }

    public final void paint(Graphics g) {
        if (this.background != null) {
            ResourceUtil.drawImage(g, this.background, 0, 0, 20);
        }

        g.setColor(this.color);
        g.setFont(this.font);
        String[] lines;
        synchronized (this) {
            // Lines are copied under the lock, then drawn outside it.
            lines = new String[this.lines.size()];

            for (int i = 0; i < this.lines.size(); ++i) {
                lines[i] = (String) this.lines.elementAt(i);
            }
        }

        // Same test as in wrapText, so the window has been set whenever this branch runs. Example:
        // height 96, font height 12 and 8 lines give 96 >= 96, lastLine 8 and no arrows.
        if (lines.length * this.font.getHeight() >= this.height) {
            for (int i = this.firstLine; i < this.lastLine; ++i) {
                // + binds tighter than >>, so x is (left + width) / 2; anchor 17 is Graphics.TOP |
                // Graphics.HCENTER, centring each line on that x.
                g.drawString(lines[i], this.left + this.width >> 1, this.top + (i - this.firstLine) * this.font.getHeight(), 17);
            }

            // Arrows mark hidden lines above and below; they centre on width / 2 rather than on
            // the text's x.
            int midX = this.width >> 1;
            g.setColor(16777215);
            if (this.firstLine > 0) {
                g.fillTriangle(midX, 1, midX - 6, 7, midX + 6, 7);
            }

            if (this.lastLine != lines.length) {
                g.fillTriangle(midX - 6, this.height + 1, midX + 6, this.height + 1, midX, this.height + 7);
            }
        } else {
            for (int i = 0; i < lines.length; ++i) {
                g.drawString(lines[i], this.left + this.width >> 1, this.top + (this.height - lines.length * this.font.getHeight()) / 2 + this.font.getHeight() * i, 17);
            }
        }

        // The clip is set to a fixed 240 by 320 area when painting ends.
        g.setClip(0, 0, 240, 320);
    }

    public final void scrollUp() {
        if (this.firstLine > 0) {
            --this.firstLine;
            --this.lastLine;
        }

    }

    public final void scrollDown() {
        // Down stops once lastLine reaches the line count; the window keeps its size of height /
        // font height lines.
        if (this.lastLine < this.lines.size()) {
            ++this.firstLine;
            ++this.lastLine;
        }

    }

    // Splits the text into lines no wider than maxWidth, also breaking at '\n' and 'n'
    private Vector wrapText(String text, int maxWidth, Font font) {
        Vector lines = new Vector();
        char[] charArray = text.toCharArray();
        StringBuffer line = new StringBuffer(10);
        boolean finishedLine = false;
        int length = charArray.length;

        for (int i = 0; i < length; ++i) {
            char currentChar;
            if ((currentChar = charArray[i]) != '\n' && currentChar != 'n') {
                line.append(currentChar);
                if (font.stringWidth(line.toString()) >= maxWidth) {
                    finishedLine = true;
                    line.deleteCharAt(line.length() - 1);
                    // On overflow the last character is removed and i stepped back, so that
                    // character starts the next line.
                    --i;
                }

                // The final character always closes the line, so text without a trailing break
                // still yields its last line; empty text yields no lines.
                if (i == length - 1) {
                    finishedLine = true;
                }
            } else {
                finishedLine = true;
            }

            if (finishedLine) {
                lines.addElement(line.toString());
                line = new StringBuffer(10);
                finishedLine = false;
            }
        }

        // The window starts at the top with as many whole lines as fit; height 100 and font height
        // 12 give lastLine 8. When the text fits, the old window values stay but paint does not
        // use them.
        if (lines.size() * this.font.getHeight() >= this.height) {
            this.firstLine = 0;
            this.lastLine = this.height / this.font.getHeight();
        }

        return lines;
    }
}
