/*
 * Draws frames of an animation whose data comes from AnimationLoader, acquired by path in the
 * constructor and released by path in release. Each action keeps its own frame index and drawn
 * flag. draw renders the action's current frame and sets the flag, and advance moves the index on
 * only when the flag is set, so a frame is shown at least once before it changes.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {
	private MeshLoader data;
	private String path;
	private int[] frameIndex;
	private boolean indexedFrames;
	private boolean[] drawn;
	public boolean showBounds;
	private Hashtable imageCache;

	public SpriteAnimation(String animPath, String basePath) {
		path = animPath;
		data = AnimationLoader.acquire(animPath, basePath);
		frameIndex = new int[data.actionStarts.length];
		drawn = new boolean[frameIndex.length];
	}

	public final void release() {
		AnimationLoader.release(path);
		data = null;
		path = null;
	}

	public final void draw(Graphics g, int anim, int x, int y, boolean mirror) {
		// Only an index above actionLengths.length is logged. An index equal to actionStarts.length returns
		// without a log entry.
		if ((anim < 0) || (anim > data.actionLengths.length)) {
			GameEngine.getInstance().log("不存在的动画档：" + anim);
			return;
		}
		if (anim >= data.actionStarts.length) {
			return;
		}
		// The sequence holds unsigned bytes, and each frame's elements are triples of x offset, y
		// offset and image or module index.
		int frame = data.frameSequence[(data.actionStarts[anim] + frameIndex[anim])] & 0xFF;

		for (byte i = 0; i < data.frameElementCounts[frame]; i = (byte) (i + 1)) {
			int j = data.frameElementStarts[frame] + i;
			int x2;
			int y2;
			if (mirror) {
				x2 = -data.elements[j * 3 + 0] + x;
				y2 = data.elements[j * 3 + 1] + y;
			} else {
				x2 = data.elements[j * 3 + 0] + x;
				y2 = data.elements[j * 3 + 1] + y;
			}

			if (indexedFrames) {
				int f = data.elements[j * 3 + 2] & 0xFF;
				if (mirror)
					g.drawImage(data.frames[f], x2, y2, 24);
				else
					g.drawImage(data.frames[f], x2, y2, 20);
			} else {
				// Modules hold six values each: image index, source x, source y, width, height and
				// transform.
				int k = data.elements[j * 3 + 2] * 6;
				int transform;
				int anchor;
				if (mirror) {
					// Mirroring negates the x offset, anchors at top-right (24) instead of
					// top-left (20) and toggles the Sprite.TRANS_MIRROR bit, so transform 0
					// becomes 2 and 1 becomes 3.
					transform = data.modules[(k + 5)] ^ 0x2;
					anchor = 24;
				} else {
					transform = data.modules[(k + 5)];
					anchor = 20;
				}
				Image eleImg = data.images[data.modules[(k + 0)]];
				// When set, imageCache maps each loaded image to the one actually drawn.
				if (imageCache != null) {
					eleImg = (Image) imageCache.get(eleImg);
				}
				g.drawRegion(eleImg, data.modules[(k + 1)], data.modules[(k + 2)], data.modules[(k + 3)], data.modules[(k + 4)], transform, x2, y2, anchor);
			}
		}

		if (showBounds) {
			drawBounds(g, frame, x, y);
		}

		drawn[anim] = true;
	}

	public final int advance(int index) {
		if (drawn[index]) {
			// With an action length of 3, draws each followed by advance give 1, 2, then 0;
			// further advances without a draw keep returning 0.
			frameIndex[index] += 1;

			// Wraps to 0 on reaching actionLengths[index], and drawn stays false until the next draw.
			if (frameIndex[index] >= data.actionLengths[index]) {
				frameIndex[index] = 0;
				drawn[index] = false;
			}
		}
		return frameIndex[index];
	}

	public final void setFrame(int action, int step) {
		if (frameIndex[action] >= data.actionLengths[action]) {
			frameIndex[action] = 0;
		}
		// step overwrites any reset made above, and it is not range-checked.
		frameIndex[action] = step;
		drawn[action] = false;
	}

	public final int getFrame(int action) {
		return frameIndex[action];
	}

	public final boolean isLastFrame(int index) {
		if (frameIndex[index] == data.actionLengths[index] - 1) {
			return true;
		}
		return false;
	}

	private void drawBounds(Graphics g, int index, int x, int y) {
		g.setColor(65280);

		byte boxCount = data.frameBoxCounts[index];
		int boxIndex = data.frameBoxStarts[index];
		for (int i = 0; i < boxCount; i++) {
			g.drawRect(data.boxes[boxIndex] + x, data.boxes[(boxIndex + 1)] + y, data.boxes[(boxIndex + 2)], data.boxes[(boxIndex + 3)]);

			// Boxes are five values apart; the first four give the x and y offsets, width and
			// height.
			boxIndex += 5;
		}
	}
}
