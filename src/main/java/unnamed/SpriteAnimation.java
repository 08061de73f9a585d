package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays multi-frame animations from loaded data, keeping a separate frame position for each
 * animation index.
 */
public final class SpriteAnimation {
	private MeshLoader data;
	private String path;
	private int[] frameIndex;
	private boolean indexedFrames;
	private boolean[] finished;
	public boolean showBounds;
	private Hashtable imageCache;

	public SpriteAnimation(String animPath, String framePath) {
		path = animPath;
		data = AnimationLoader.acquire(animPath, framePath);
		frameIndex = new int[data.starts.length];
		finished = new boolean[frameIndex.length];
	}

	public final void release() {
		AnimationLoader.release(path);
		data = null;
		path = null;
	}

	public final void draw(Graphics g, int anim, int x, int y, boolean mirror) {
		// Only an index above ends.length is logged. An index equal to starts.length returns
		// without a log entry.
		if ((anim < 0) || (anim > data.ends.length)) {
			GameEngine.getInstance().log("不存在的动画档：" + anim);
			return;
		}
		if (anim >= data.starts.length) {
			return;
		}
		// Reads the frame number as an unsigned byte, then draws each element of that frame at its
		// x,y offset, negating x when mirrored.
		int frame = data.counts[(data.starts[anim] + frameIndex[anim])] & 0xFF;

		for (byte i = 0; i < data.flags[frame]; i = (byte) (i + 1)) {
			int j = data.positions[frame] + i;
			int x2;
			int y2;
			if (mirror) {
				x2 = -data.triangles[j * 3 + 0] + x;
				y2 = data.triangles[j * 3 + 1] + y;
			} else {
				x2 = data.triangles[j * 3 + 0] + x;
				y2 = data.triangles[j * 3 + 1] + y;
			}

			if (indexedFrames) {
				int f = data.triangles[j * 3 + 2] & 0xFF;
				if (mirror)
					g.drawImage(data.frames[f], x2, y2, 24);
				else
					g.drawImage(data.frames[f], x2, y2, 20);
			} else {
				int k = data.triangles[j * 3 + 2] * 6;
				int transform;
				int anchor;
				if (mirror) {
					// When mirrored, XOR 2 flips the region transform and anchor 24 (TOP|RIGHT)
					// replaces 20 (TOP|LEFT), so the element mirrors around x.
					transform = data.vertices[(k + 5)] ^ 0x2;
					anchor = 24;
				} else {
					transform = data.vertices[(k + 5)];
					anchor = 20;
				}
				Image eleImg = data.images[data.vertices[(k + 0)]];
				if (imageCache != null) {
					eleImg = (Image) imageCache.get(eleImg);
				}
				g.drawRegion(eleImg, data.vertices[(k + 1)], data.vertices[(k + 2)], data.vertices[(k + 3)], data.vertices[(k + 4)], transform, x2, y2, anchor);
			}
		}

		if (showBounds) {
			drawBounds(g, frame, x, y);
		}

		// Frames step forward only after a draw, so advance before the first draw keeps frame 0.
		finished[anim] = true;
	}

	public final int advance(int index) {
		if (finished[index]) {
			frameIndex[index] += 1;

			// Wraps to 0 on reaching ends[index], and finished stays false until the next draw.
			if (frameIndex[index] >= data.ends[index]) {
				frameIndex[index] = 0;
				finished[index] = false;
			}
		}
		return frameIndex[index];
	}

	public final void setFrame(int fIndex, int dFrame) {
		if (frameIndex[fIndex] >= data.ends[fIndex]) {
			frameIndex[fIndex] = 0;
		}
		// dFrame overwrites any reset made above, and it is not range-checked.
		frameIndex[fIndex] = dFrame;
		finished[fIndex] = false;
	}

	public final int getFrame(int aIndex) {
		return frameIndex[aIndex];
	}

	public final boolean isLastFrame(int index) {
		if (frameIndex[index] == data.ends[index] - 1) {
			return true;
		}
		return false;
	}

	private void drawBounds(Graphics g, int index, int x, int y) {
		g.setColor(65280);

		byte aerNum = data.colors[index];
		int aerIndex = data.offsets[index];
		for (int i = 0; i < aerNum; i++) {
			g.drawRect(data.quads[aerIndex] + x, data.quads[(aerIndex + 1)] + y, data.quads[(aerIndex + 2)], data.quads[(aerIndex + 3)]);

			// Bounds are stored in records of 5, but only the first 4 values are used.
			aerIndex += 5;
		}
	}
}
