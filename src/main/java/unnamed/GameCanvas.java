/*
 * Full-screen canvas that turns key and touch input into one shared bit mask, keyState, with a bit
 * set on press and cleared on release, and hands painting to the GameEngine. Screen size and the
 * last touch point outside the button regions are kept in static fields for other code to read.
 * Becoming shown or hidden leaves or enters the engine's splash state.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {

	public static int screenHeight;// 屏幕的宽和高
	public static int screenWidth;
	public static int[] buttonSize = new int[] { 40, 30 };// 屏幕下方键盘按钮的宽和高

	private GameEngine game;
	/**
	 * Bit mask of held inputs: keys 0 to 9 use bits 0 to 9, star bit 10, pound bit 11, and key
	 * codes -1 to -7 bits 12 to 18.
	 */
	public static int keyState;

	private Image frame;
	public static int touchPos[] = new int[2];// 2个元素的int数组

	public GameCanvas(GameEngine engine) {// GameCanvas的构造方法
		GameCanvas.touchPos[0] = 0;
		GameCanvas.touchPos[1] = 1;
		setFullScreenMode(true);// 设置全屏

		game = engine;

		// Runs after full-screen mode is set, so the stored size is read for the full-screen
		// canvas.
		sizeChanged(getWidth(), getHeight());
	}

	// 键盘按键事件处理方法
	public final void keyPressed(int keyCode) {

		// Each case tests its own key and returns, so falling through to the next case changes
		// nothing; star falls into the pound test, which fails, and then reaches the shared
		// return.
		switch (keyCode) {
		case KEY_NUM0:// 数字0
			if (keyCode == KEY_NUM0) {
				keyState |= 1;
				return;
			}
		case KEY_NUM1:
			if (keyCode == KEY_NUM1) {
				keyState |= 2;
				return;
			}
		case KEY_NUM2:
			if (keyCode == KEY_NUM2) {
				keyState |= 4;
				return;
			}
		case KEY_NUM3:
			if (keyCode == KEY_NUM3) {
				keyState |= 8;
				return;
			}
		case KEY_NUM4:
			if (keyCode == KEY_NUM4) {
				keyState |= 16;
				return;
			}
		case KEY_NUM5:
			if (keyCode == KEY_NUM5) {
				keyState |= 32;
				return;
			}
		case KEY_NUM6:
			if (keyCode == KEY_NUM6) {
				keyState |= 64;
				return;
			}
		case KEY_NUM7:
			if (keyCode == KEY_NUM7) {
				keyState |= 128;
				return;
			}
		case KEY_NUM8:
			if (keyCode == KEY_NUM8) {
				keyState |= 256;
				return;
			}
		case KEY_NUM9:
			if (keyCode == KEY_NUM9) {
				keyState |= 512;
				return;
			}
		case KEY_STAR:
			if (keyCode == KEY_STAR) {
				keyState |= 1024;
			}
		case KEY_POUND:
			if (keyCode == KEY_POUND) {
				keyState |= 2048;
			}
			return;
		}

		// Only codes other than the number, star and pound keys reach these tests; any code not
		// listed leaves keyState unchanged.
		if (keyCode == -1) {
			keyState |= 4096;
			return;
		}
		if (keyCode == -2) {
			keyState |= 8192;
			return;
		}
		if (keyCode == -3) {
			keyState |= 16384;
			return;
		}
		if (keyCode == -4) {
			keyState |= 32768;
			return;
		}
		if (keyCode == -5) {
			keyState |= 65536;
			return;
		}
		if (keyCode == -6) {
			keyState |= 131072;
			return;
		}
		if (keyCode == -7) {
			keyState |= 262144;
		}
	}

	// 键盘释放响应事件
	public final void keyReleased(int keyCode) {
		// Each mask is the bitwise complement of the bit set in keyPressed, e.g. -2 is ~1 and
		// clears only bit 0.
		switch (keyCode) {
		case KEY_NUM0:
			if (keyCode == KEY_NUM0) {
				keyState &= -2;
				return;
			}
		case KEY_NUM1:
			if (keyCode == KEY_NUM1) {
				keyState &= -3;
				return;
			}
		case KEY_NUM2:
			if (keyCode == KEY_NUM2) {
				keyState &= -5;
				return;
			}
		case KEY_NUM3:
			if (keyCode == KEY_NUM3) {
				keyState &= -9;
				return;
			}
		case KEY_NUM4:
			if (keyCode == KEY_NUM4) {
				keyState &= -17;
				return;
			}
		case KEY_NUM5:
			if (keyCode == KEY_NUM5) {
				keyState &= -33;
				return;
			}
		case KEY_NUM6:
			if (keyCode == KEY_NUM6) {
				keyState &= -65;
				return;
			}
		case KEY_NUM7:
			if (keyCode == KEY_NUM7) {
				keyState &= -129;
				return;
			}
		case KEY_NUM8:
			if (keyCode == KEY_NUM8) {
				keyState &= -257;
				return;
			}
		case KEY_NUM9:
			if (keyCode == KEY_NUM9) {
				keyState &= -513;
				return;
			}
		case KEY_STAR:
			if (keyCode == KEY_STAR) {
				keyState &= -1025;
			}
		case KEY_POUND:
			if (keyCode == KEY_POUND) {
				keyState &= -2049;
			}
			return;
		}
		if (keyCode == -1) {
			keyState &= -4097;
			return;
		}
		if (keyCode == -2) {
			keyState &= -8193;
			return;
		}
		if (keyCode == -3) {
			keyState &= -16385;
			return;
		}
		if (keyCode == -4) {
			keyState &= -32769;
			return;
		}
		if (keyCode == -5) {
			keyState &= -65537;
			return;
		}
		if (keyCode == -6) {
			keyState &= -131073;
			return;
		}
		if (keyCode == -7) {
			keyState &= -262145;
		}
	}

	// 绘制
	public final void paint(Graphics g) {
		GameEngine.clearScreen(g, 0);
		// A non-null frame image replaces the game's own paint for that call.
		if (frame != null) {
			g.drawImage(frame, 0, 0, 0);
			return;
		}

		game.paint(g);
	}

	// 当触摸时的事件处理
	public final void pointerPressed(int x, int y) {
		// Touch regions are tested in order and the first hit sets the same bit as a key: the
		// bottom corner buttons match codes -6 and -7, the two 17-pixel squares match key 0 and
		// star, and the 80-pixel squares match codes -1 to -5.
		if (ResourceUtil.pointInRect(x, y, 0, screenHeight - buttonSize[1],
				buttonSize[0], buttonSize[1])) {
			keyState |= 131072;
			return;
		}

		if (ResourceUtil.pointInRect(x, y, screenWidth - buttonSize[0], screenHeight
				- buttonSize[1], buttonSize[0], buttonSize[1])) {
			keyState |= 262144;
			return;
		}

		if (ResourceUtil.pointInRect(x, y, screenWidth - 60, screenHeight - 22, 17,
				17)) {
			keyState |= 1;
			return;
		}

		if (ResourceUtil.pointInRect(x, y, screenWidth - 80, screenHeight - 22, 17,
				17)) {
			keyState |= 1024;
			return;
		}
		// Subtraction binds tighter than the shift, so screenWidth - 80 >> 1 centres the square;
		// on a 240 by 320 screen this top square spans x 80 to 160 and the centre square starts at
		// 80, 120.
		if (ResourceUtil.pointInRect(x, y, screenWidth - 80 >> 1, 0, 80, 80)) {
			keyState |= 4096;
			return;
		}
		if (ResourceUtil.pointInRect(x, y, screenWidth - 80 >> 1, screenHeight - 80,
				80, 80)) {
			keyState |= 8192;
			return;
		}
		if (ResourceUtil.pointInRect(x, y, 0, screenHeight - 80 >> 1, 80, 80)) {
			keyState |= 16384;
			return;
		}
		if (ResourceUtil.pointInRect(x, y, screenWidth - 80, screenHeight - 80 >> 1,
				80, 80)) {
			keyState |= 32768;
			return;
		}
		if (ResourceUtil.pointInRect(x, y, screenWidth - 80 >> 1, screenHeight - 80
				>> 1, 80, 80)) {
			keyState |= 65536;
			return;
		}
		// A touch outside every region is only recorded, for other code to read.
		touchPos[0] = x;
		touchPos[1] = y;
	}

	public final void pointerReleased(int x, int y) {
		// A release clears the bit of the region it lands in, which need not be the region that
		// was pressed.
		if (ResourceUtil.pointInRect(x, y, 0, screenHeight - buttonSize[1],
				buttonSize[0], buttonSize[1])) {
			keyState &= -131073;
			return;
		}

		if (ResourceUtil.pointInRect(x, y, screenWidth - buttonSize[0], screenHeight
				- buttonSize[1], buttonSize[0], buttonSize[1])) {
			keyState &= -262145;
			return;
		}

		if (ResourceUtil.pointInRect(x, y, screenWidth - 60, screenHeight - 22, 17,
				17)) {
			keyState &= -2;
			return;
		}

		if (ResourceUtil.pointInRect(x, y, screenWidth - 80, screenHeight - 22, 17,
				17)) {
			keyState &= -1025;
			return;
		}
		if (ResourceUtil.pointInRect(x, y, screenWidth - 80 >> 1, 0, 80, 80)) {
			keyState &= -4097;
			return;
		}
		if (ResourceUtil.pointInRect(x, y, screenWidth - 80 >> 1, screenHeight - 80,
				80, 80)) {
			keyState &= -8193;
			return;
		}
		if (ResourceUtil.pointInRect(x, y, 0, screenHeight - 80 >> 1, 80, 80)) {
			keyState &= -16385;
			return;
		}
		if (ResourceUtil.pointInRect(x, y, screenWidth - 80, screenHeight - 80 >> 1,
				80, 80)) {
			keyState &= -32769;
			return;
		}
		if (ResourceUtil.pointInRect(x, y, screenWidth - 80 >> 1, screenHeight - 80
				>> 1, 80, 80)) {
			keyState &= -65537;
			return;
		}
		// A release outside every region resets the stored touch point to 0, 0.
		touchPos[0] = 0;
		touchPos[1] = 0;
	}

	public final void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}

	public final void showNotify() {
		game.exitSplash();
	}

	public final void hideNotify() {
		game.enterSplash();
	}
}
