/*
 * Draws a panel, optionally inside an outer frame, from images loaded on the first call, and keeps
 * a back buffer of the panel's size through ResourceUtil. Each drawPanel call picks a height and
 * releases the back buffer if width or baseHeight changed since the last call. It then recreates
 * the buffer and draws the frame pieces when asked. Next it draws the dialog frame, and finally it
 * resets the clip to 0, 0, 240, 320. After releaseImages, the next drawPanel reloads all eight
 * images.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Backdrop {
	public Image frameTop;
	public Image frameBottom;
	public Image frameSide;
	public Image topCorner;
	public Image bottomCorner;
	public Image topEdge;
	public Image sideEdge;
	public Image bottomEdge;

	/**
	 * Size given to the last drawPanel call; a change in either one releases the back buffer
	 * before it is recreated.
	 */
	public int   lastWidth;
	public int   lastHeight;

	public final void drawPanel(
		Graphics g, int x, int y,
		int altHeight, int width, int baseHeight,
		boolean useAltHeight, boolean framed
	) {
		// Only frameTop decides reloading, and releaseImages nulls it, so all eight images are
		// read again on the next call.
		if(frameTop == null) {
			frameTop    = ResourceUtil.loadImage("/sys/menuElements/b_1.ps");
			frameBottom = ResourceUtil.loadImage("/sys/menuElements/b_2.ps");
			frameSide   = ResourceUtil.loadImage("/sys/menuElements/b_3.ps");

			topCorner    = ResourceUtil.loadImage("/sys/menuElements/k_1.ps");
			bottomCorner = ResourceUtil.loadImage("/sys/menuElements/k_5.ps");
			topEdge      = ResourceUtil.loadImage("/sys/menuElements/k_2.ps");
			sideEdge     = ResourceUtil.loadImage("/sys/menuElements/k_3.ps");
			bottomEdge   = ResourceUtil.loadImage("/sys/menuElements/k_4.ps");
		}

		int posX = 0;
		int posY = 0;
		int height = 0;

		if(useAltHeight) {
			height = altHeight;
		}
		else {
			height = baseHeight;
		}

		// The back buffer is rebuilt whenever the requested size changes
		if(lastWidth != width) {
			lastWidth = width;
			ResourceUtil.releaseBackBuffer();
		}

		// Compared with baseHeight, not with the chosen height, so switching useAltHeight alone
		// keeps the same buffer.
		if(lastHeight != baseHeight) {
			lastHeight = baseHeight;
			ResourceUtil.releaseBackBuffer();
		}

		ResourceUtil.createBackBuffer(g, width - 4, baseHeight - 4, 2630042);

		// A framed panel shifts the dialog 6 right and 22 down and widens the clip by 20 and 30 to
		// make room for the frame.
		if(framed) {
			g.setClip(x, y, width + 20, height + 30);
			posX = 6;
			posY = 22;
			ResourceUtil.drawImage(g, frameTop, 120, y + 22, 40);
			ResourceUtil.drawImageRegion(g, frameTop, 0, 0, frameTop.getWidth(), frameTop.getHeight(), 2, 120, y + 22, 36);
			ResourceUtil.drawImage(g, frameBottom, 120, y + 22 + height + 2, 24);
			ResourceUtil.drawImageRegion(g, frameBottom, 0, 0, frameBottom.getWidth(), frameBottom.getHeight(), 2, 120, y + 22 + height + 2, 20);
			// Side pieces are centred on the panel height: with y 0 and height 100 their anchor y
			// is 72.
			ResourceUtil.drawImage(g, frameSide, x + 6 + 2, y + 22 + (height >> 1), 24);
			ResourceUtil.drawImageRegion(g, frameSide, 0, 0, frameSide.getWidth(), frameSide.getHeight(), 1, x + 6 + 2, y + 22 + (height >> 1), 40);
			ResourceUtil.drawImageRegion(g, frameSide, 0, 0, frameSide.getWidth(), frameSide.getHeight(), 2, x + 6 + width - 2, y + 22 + (height >> 1), 20);
			ResourceUtil.drawImageRegion(g, frameSide, 0, 0, frameSide.getWidth(), frameSide.getHeight(), 3, x + 6 + width - 2, y + 22 + (height >> 1), 36);
		}
		else {
			g.setClip(x, y, width + 20, height);
		}

		ResourceUtil.drawDialogFrame(g, topCorner, bottomCorner, topEdge, bottomEdge, sideEdge, x + posX, y + posY, width, height + 4, 0, 2, -9, 5133803, true);
		g.setClip(0, 0, 240, 320);
	}

	public final void releaseImages() {
		frameTop = null;
		frameBottom = null;
		frameSide = null;
	}
}
