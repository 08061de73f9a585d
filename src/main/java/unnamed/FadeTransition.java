/*
 * Fills the 240 by 320 area with an 8 by 8 grid of one 30 by 40 tile. The tile is made by passing
 * a black source image through ImageFilter with maskColor. init sets up the source, direction and
 * first tile, each scroll shifts maskColor and rebuilds the tile, and drawTiles draws the current
 * tile.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FadeTransition {
	private Image  sourceImage;
	private Image  tileImage;
	public  int    maskColor = 0;
	public  int    direction;

	public final void init(int maskColor, int direction) {
		sourceImage = Image.createImage(30, 40);
		sourceImage.getGraphics().setColor(0);
		sourceImage.getGraphics().fillRect(0, 0, 30, 40);
		this.direction = direction;
		this.maskColor = maskColor;
		ImageFilter.getInstance();
		ImageFilter.setMaskColor(this.maskColor);
		tileImage = ImageFilter.getInstance().apply(sourceImage);
		System.out.println("over");
	}

	public final void scroll() {
		if(direction == 0) {
			// Each step moves maskColor by 2^29, so eight steps wrap the int back to its starting
			// value.
			maskColor -= 536870912;
		}
		else {
			maskColor += 536870912;
		}

		ImageFilter.getInstance();
		ImageFilter.setMaskColor(maskColor);
		tileImage = ImageFilter.getInstance().apply(sourceImage);
	}

	public final void release() {
		tileImage = null;
		sourceImage = null;
	}

	/**
	 * Anchor 20 is TOP|LEFT, so the tiles cover x 0 to 239 and y 0 to 319.
	 */
	public final void drawTiles(Graphics g) {
		for(int i=0; i<8; i++) {
			for(int j=0; j<8; j++) {
				g.drawImage(tileImage, i * 30, j * 40, 20);
			}
		}
	}
}
