/*
 * Draws 15 short slanted lines at fresh random places on each render, all in one color.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Overlay {
	/**
	 * Each row holds start x, start y, length and slant.
	 */
	private int[][] lines = new int[15][4];

	public Overlay() {
		new Random();
	}

	public final void render(Graphics g) {
		randomizeLines();
		g.setColor(16777215);

		for(int i = 0; i < lines.length; i++) {
			// The line ends length down and length minus slant to the left: length 10 with slant 3
			// ends at x - 7, y + 10.
			g.drawLine(lines[i][0], lines[i][1], lines[i][0] - lines[i][2] + lines[i][3], lines[i][1] + lines[i][2]);
		}
	}

	private void randomizeLines() {
		for(int i = 0; i < lines.length; i++) {
			lines[i][0] = ResourceUtil.randomRange(0, GameEngine.getInstance().getScreenWidth());
			lines[i][1] = ResourceUtil.randomRange(0, GameEngine.getInstance().getScreenHeight());
			lines[i][2] = ResourceUtil.randomRange(5, 15);
			lines[i][3] = ResourceUtil.randomRange(1, 5);
		}
	}
}
