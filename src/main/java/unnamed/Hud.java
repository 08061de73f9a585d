/*
 * Builds and draws a panel showing the animated role, an energy bar with current and maximum
 * values, and an action button bar, reading energy from the shared GameState. update reacts to
 * input flag 1024 or 262144 by clearing petScreenOpen, setting the map screen state to 0, freeing
 * the panel images and back buffer and clearing the flags. updateRole picks the role animation
 * from the energy level, and every public method returns early until the constructor sets ready.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud {

	public boolean ready;

	private GameEngine input = GameEngine.getInstance();
	private GameState gameData = GameState.getInstance();

	private Backdrop roleFrame;

	private Image hpPic;
	private Image numPic;
	private Image anniuPic;
	private Image zi;

	public int digitWidth = 6;// 数字的宽度
	public int digitHeight = 7;// 数字的高度

	public SpriteAnimation roleAnimation;

	public int animIndex = 6;

	private int bgWidth = 164;// 背景的宽164
	private int bgHeight = 134;// 背景的高134
	public int x = 38;// 背景的x坐标38
	public int y = 58;// 背景的y坐标58

	public Hud() {
		init();
		ready = true;
	}

	public final void init() {
		loadImages();
		roleFrame = new Backdrop();
	}

	private void loadImages() {
		roleAnimation = new SpriteAnimation("/role/tiger.ani", "/role/");
		hpPic = ResourceUtil.loadImage("/sys/menuElements/ui_hp.ps");// 载入血条的图片
		numPic = ResourceUtil.loadImage("/sys/menuElements/number_1.ps");// 载入数字的图片
		zi = ResourceUtil.loadImage("/sys/menuElements/zi_2.ps");
		anniuPic = ResourceUtil.loadImage("/sys/menuElements/anniu_1.ps");// 载入按钮图片
	}

	public final void update() {

		if (!ready) {
			return;
		}

		if (input.testFlag(1024) || input.testFlag(262144)) {

			gameData.petScreenOpen = false;
			gameData.mapScreen.state = 0;
			roleFrame.releaseImages();
			ResourceUtil.releaseBackBuffer();
			GameEngine.clearFlags();

		}
	}

	public final void updateRole() {

		if (!ready) {
			return;
		}

		// Energy of 10 or less selects animation 0 and anything higher selects animation 6; the
		// chosen one is advanced once per call.
		if (gameData.energy <= 10) {
			animIndex = 0;
		} else {
			animIndex = 6;
		}

		roleAnimation.advance(animIndex);

	}

	public final void render(Graphics g) {
		if (!ready) {
			return;
		}

		roleFrame.drawPanel(g, x, y, 0, bgWidth, bgHeight, false, false);
		g.setColor(0x4E55EB);// 绘制人物背后的圆角矩形
		g.fillRoundRect(x + 40, y + 30, 84, 60, 6, 6);

		g.setColor(0xFFEA04);// 绘制人物背后的圆角矩形的边框
		g.drawRoundRect(x + 40, y + 30, 84, 60, 6, 6);
		g.drawRoundRect(x + 40 + 1, y + 30 + 1, 84 - 2, 60 - 2, 6, 6);
		if (roleAnimation != null) {
			roleAnimation.draw(g, animIndex, 120, y + 30 + 60 - 10, false);// 绘制人物图片
		}
		int fullWidth = hpPic.getWidth();// 绘制血条
		int fullHeight = hpPic.getHeight();
		int currWid = fullWidth;
		// Full energy keeps the whole width and skips the division; otherwise, e.g. fullWidth 100,
		// energy 30 and maxEnergy 120 give 25 pixels.
		if (gameData.energy != gameData.maxEnergy) {
			currWid = gameData.energy * fullWidth / gameData.maxEnergy;
		}
		g.setColor(0x000000);
		g.fillRect((240 - fullWidth) >> 1, y + 30 + 60 + 20 - 1,
				fullWidth, fullHeight);
		// The clip keeps only the left currWid pixels of the bar image, which sits over a
		// full-width black rectangle drawn one pixel higher; the clip is then reset to a fixed 240
		// by 320 area.
		g.setClip((240 - fullWidth) >> 1, y + 30 + 60 + 20,
				currWid, fullHeight);
		ResourceUtil.drawImage(g, hpPic, 120, y + 30 + 60 + 20,
				Graphics.HCENTER | Graphics.TOP);
		g.setClip(0, 0, 240, 320);

		// 设置血条的坐标前，已从文件载入血条的图片，并判断是否使血条显示全满的情况，然后裁剪；

		ResourceUtil.drawImageRegion(g, numPic, digitWidth * 10, 0, digitWidth, digitHeight, 0,
				120, y + 30 + 60 + 20, Graphics.HCENTER | Graphics.BOTTOM);// 画血条的/
		ResourceUtil.drawNumber(g, gameData.energy, 117, y + 30 + 60 + 13,
				numPic, digitWidth, digitHeight,
				Graphics.RIGHT);// 画血条的当前值
		ResourceUtil.drawNumber(g, gameData.maxEnergy, 123, y + 30 + 60 + 13,
				numPic, digitWidth, digitHeight,
				Graphics.LEFT);// 画血条的最大值

		ButtonPanel.getInstance();
		ButtonPanel.drawActionBar(g, false, true, input, anniuPic, zi, 1, 4);// 绘制按钮
	}

}
