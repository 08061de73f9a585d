/*
 * Scrolls waves of clouds from right to left. Each drawClouds call advances the clouds by one step
 * and draws the active ones. A wave places one to five clouds off the right edge. Once all of them
 * have passed the left edge, the next call places a new wave.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Fog {
	public Image   cloudImage;
	public Image[] cloudImages = new Image [5];
	public int[]   cloudX = new int [5];
	public int[]   cloudY = new int [5];
	public boolean needsSpawn;
	public int     passedCount;
	public int     activeCount;

	public Random  random;

	public Fog() {
		cloudImage = ResourceUtil.loadImage("/role/cloud.ps");

		for(int i=0; i<cloudImages.length; i++) {
			cloudImages[i]= cloudImage;
		}

		// All five slots keep the loaded image, so this field can be dropped.
		cloudImage = null;
		needsSpawn = true;
	}

    private void updateClouds() {
		int i;

		if(needsSpawn) {
			// randomRange(1, 5) yields 1 to 5 clouds.
			activeCount = randomRange(1, cloudImages.length);
			System.out.println(new StringBuffer().append("showNum ").append(activeCount).toString());

			for(i=0; i<activeCount; i++) {
				cloudX[i] = 240 + randomRange(0, 120);
				System.out.println(new StringBuffer().append("startX[i]").append(cloudX[i]).toString());
				cloudY[i] = randomRange(0, 320);
				System.out.println(new StringBuffer().append("startY[i]").append(cloudY[i]).toString());
			}

			needsSpawn = false;
			// On the frame that spawns a wave, the clouds are drawn without moving.
			return;
		}

		for(i=0; i<activeCount; i++) {
			cloudX[i] -= 3;

			// A cloud is counted once, on the step that takes it past the left edge.
			if(cloudX[i] + cloudImages[i].getWidth() < 0 && cloudX[i] + 3 + cloudImages[i].getWidth() >= 0) {
				passedCount++;
				System.out.println(new StringBuffer().append("recordFinshNum").append(passedCount).toString());

				if(passedCount >= activeCount) {
					passedCount = 0;
					needsSpawn = true;
				}
			}
		}
	}

    public final void drawClouds(Graphics g) {
        updateClouds();

		for(int i=0; i<activeCount; i++) {
			ResourceUtil.drawImage(g, cloudImages[i], cloudX[i], cloudY[i], 20);
		}
    }

	private int randomRange(int min, int max) {
		if(random == null) {
			random = new Random();
		}

		// Yields min up to min + max - 1, not up to max: randomRange(0, 120) gives 0 to 119, so
		// clouds start at x 240 to 359.
		return min + Math.abs(random.nextInt()) % max;
	}
}
