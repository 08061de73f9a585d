package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextLayout {
	public  int[]    colorIndexes;
    public  int[][]  colorTable;
	public  int      columns;

	public  byte	 topLine;
	public  int 	 scrollTimer;
	public  byte	 scrollStep;
	public  boolean  scrolling;

	public TextLayout() {
		topLine = 0;
		scrollTimer = 0;
		scrollStep = 0;
		scrolling = false;
	}

	/**
	 * Record 0 of the color table is the default color. Its marker is never stripped, because the
	 * marker loop starts at 1.
	 */
	public final char[][] wrapColored(String text, int wrapWidth) {
		ResourceTable colorFont = new ResourceTable("/data/colorfont.bin");
		String[]  markers = new String[colorFont.recordCount];
		char[]    symbols = new char[colorFont.recordCount];
		Vector[]  indices = new Vector[colorFont.recordCount];

		colorTable = new int[colorFont.recordCount][3];

		for(int i = 0; i < colorFont.recordCount; i++) {
			markers[i] = colorFont.readRecord(i).getString(0);
			symbols[i] = markers[i].charAt(0);
			indices[i] = new Vector();
			colorTable[i] = colorFont.readRecord(i).getIntArray(1);
		}

		StringBuffer buffer = new StringBuffer(text);

		// Strip color markers and remember at which position each one stood
		for(int i = 0; i < buffer.length(); i++) {
			for(int j = 1; j < symbols.length; j++) {
				if(buffer.charAt(i) == symbols[j]) {
					// The stored position is where the next kept character lands. Only that one
					// character gets the marker's color; all others keep color 0. The same position
					// is looked at again, as the next character has moved into it.
					buffer.deleteCharAt(i);
					indices[j].addElement(Integer.toString(i));
					i--;
					break;
				}
			}
		}

		text = buffer.toString();
		int[] tagIndex = new int [text.length()];

		for(int i = 0; i < tagIndex.length; i++) {
			for(int j = 0; j < indices.length; j++) {
				for(int k = 0; k < indices[j].size(); k++) {
					if(i == Integer.parseInt(indices[j].elementAt(k).toString())) {
						tagIndex[i] = j;
					}
				}
			}
		}

		colorIndexes = tagIndex;
		// Wrap width is in pixels: columns times one wide glyph. For example, 10 columns of a
		// 12-pixel glyph gives 120.
		String[] lines = ResourceUtil.wrapText(text, wrapWidth * ResourceUtil.smallFont.stringWidth("哈"));
		columns = wrapWidth;
		char[][] result = new char [lines.length][];

		for(int i = 0; i < result.length; i++) {
			result[i] = lines[i].toCharArray();
		}

		System.gc();
		return result;
	}

    public final void drawColored(Graphics g, char[][] lines, int x, int y, int lineHeight) {
		int index = 0;
		int offsetX = 0;
		int fontWidth = ResourceUtil.smallFont.stringWidth("哈");

		for(int i = 0; i < lines.length; i++) {
            int j;

            for(j = 0; j < lines[i].length; j++) {
				for(int k = 0; k < colorTable.length; k++) {
					// index runs across all lines, so it follows positions in the stripped text.
					if(colorIndexes[index] == k) {
						g.setColor(
							colorTable[k][0],
							colorTable[k][1],
							colorTable[k][2]
						);
					}
				}

				offsetX += ResourceUtil.smallFont.charWidth(lines[i][j]) + 1;

				// Resetting at the first character makes every line start at x + fontWidth.
				if(j == 0) {
					offsetX = 0;
				}

				g.drawChar(lines[i][j], x + fontWidth + offsetX, y + (lineHeight * i), 24);
				index++;
			}
		}
	}

	// Scrolls the lines upwards one at a time when they do not all fit
	public final void drawAnimated(Graphics g, char[][] lines, int x, int y, int scrollDelay, int maxVisible) {
		// Only maxVisible lines are shown, with the clip 2 pixels short of their full height.
		g.setClip(x, y, (columns + 1) * ResourceUtil.smallFont.stringWidth("哈"), maxVisible * ResourceUtil.fontHeight - 2);

		if(maxVisible < lines.length) {
			scrollTimer++;

			if(!scrolling) {
				if(scrollTimer >= scrollDelay) {
					scrolling = true;
				}
			}
			else {
				// scrollStep grows by one every third frame. After fontHeight steps the text has
				// moved one full line; with fontHeight 12 that takes 36 frames after the pause.
				if(scrollTimer % 3 == 0) {
					scrollStep++;
				}

				if(scrollStep >= ResourceUtil.fontHeight) {
					scrolling = false;
					topLine++;
					scrollStep = 0;
					scrollTimer = 0;

					// After the last line has scrolled off, scrolling starts again from the first
					// line.
					if(topLine == lines.length) {
						topLine = 0;
					}
				}
			}
		}

		int offsetX, index = 0, charIndex = 0;

		for(int i = 0; i < lines.length; i++) {
			offsetX = 0;

			for(charIndex = 0; charIndex < lines[i].length; charIndex++) {

				for(int j = 0; j < colorTable.length; j++) {
					if(colorIndexes[index] == j) {
						g.setColor(
							colorTable[j][0],
							colorTable[j][1],
							colorTable[j][2]
						);
					}
				}

				offsetX += ResourceUtil.smallFont.charWidth(lines[i][charIndex]) + 1;
				g.drawChar(lines[i][charIndex], x + offsetX, y - scrollStep + ResourceUtil.fontHeight * (i - topLine), 24);
				index++;
			}
		}

		g.setClip(0, 0, 240, 320);
	}

	public final void reset() {
		colorIndexes = null;
		colorTable = null;
		topLine = 0;
		scrollStep = 0;
		scrollTimer = 0;
		scrolling = false;
    }
}
