/*
 * Animates numbers shown over a point on screen, in one of two modes chosen by start, which must
 * run before update and render read its arrays and fields. Mode 0 splits an amount into pieces
 * that drift apart sideways, rise, fall back to a floor and hop again. Any other mode lifts one
 * value by 4 pixels per update until its duration is reached. All drawing subtracts floorY from
 * the stored y.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FloatingText {
	public int elapsed;
	public int[][] positions;
	public int[] speeds;
	public boolean[] landed;
	public int[] values;
	public int count;
	public int value;
	public int duration;
	public int x;
	public int y;

	public boolean visible;

	public int anchor = -1;

	public int floorY = 0;
	public int mode;

	public final void start(int numCount, int amount, int px, int py, int floorY,
			int numMode, int duration) {
		System.out.println("numCount" + numCount);
		reset();
		this.x = px;
		this.y = py;
		this.floorY = floorY;

		this.mode = numMode;
		if (this.mode == 0) {
			if (this.values == null) {
				this.values = new int[numCount];
				this.positions = new int[numCount][2];
				this.speeds = new int[numCount];
				this.landed = new boolean[numCount];
				for (int i = 0; i < this.values.length; i++) {
					if (i < this.values.length - 1) {
						// Each piece gets the floor share and the last one also takes the
						// remainder, e.g. amount 10 over 3 pieces gives 3, 3 and 4.
						this.values[i] = (amount / this.values.length);
					} else {
						this.values[i] = ((amount / this.values.length) + amount % this.values.length);
					}
					this.positions[i][0] = this.x;
					this.positions[i][1] = this.y;

					this.speeds[i] = 5;
					this.landed[i] = false;
				}
			}
		} else {
			this.value = amount;
			this.duration = duration;
		}
	}

	public final void update() {
		if (this.mode == 0) {
			for (int i = 0; i < this.count; i++) {
				if (i % 2 == 0) {
					this.positions[i][0] += 2;
				} else {
					this.positions[i][0] -= 2;
				}
				if (this.landed[i]) {
					// Post-decrement subtracts the current speed before lowering it, so after
					// landing at speed 6 a piece climbs 6+5+...+1 and then sinks past the floor,
					// where render stops drawing it.
					this.positions[i][1] -= this.speeds[i]--;
				} else {
					// With y = 100 and floorY = 0, speeds 5, 4, ..., -5 sum to zero, so a piece is
					// back at 100 and lands on the eleventh update.
					this.positions[i][1] -= this.speeds[i];
					this.speeds[i]--;
					// Once a piece reaches floorY+y it is pinned there, and its speed restarts at
					// 6 for a second hop.
					if (this.positions[i][1] >= this.floorY + this.y) {
						this.positions[i][1] = (this.floorY + this.y);
						this.landed[i] = true;
						this.speeds[i] = 6;
					}
				}
			}
		} else {
			// Elapsed grows by 4 while below duration, so it can overshoot; render hides the value
			// once elapsed reaches duration, e.g. duration 10 shows it at offsets 0, 4 and 8.
			if (this.elapsed < this.duration) {
				this.elapsed += 4;
			}
		}
	}

	public final void render(Graphics g, Image numberImage) {
		if (this.mode == 0) {
			for (int i = 0; i < this.count; i++) {
				if ((this.landed[i]
						&& (this.positions[i][1] > this.floorY + this.y))
						|| (this.values[i] <= 0))
					continue;
				ResourceUtil.drawImageRegion(g, numberImage, 11 * 10, 0, 10, 14, 0,
						this.positions[i][0], this.positions[i][1] - this.floorY, 24);

				ResourceUtil.drawNumber(g, this.values[i], this.positions[i][0], this.positions[i][1] - this.floorY, numberImage, 10, 14, 20);
			}
		} else {
			if (this.elapsed < this.duration) {
				ResourceUtil.drawImageRegion(g, numberImage, 10 * 10, 0, 10, 14, 0,
						this.x - 5, this.y - this.floorY - this.elapsed, 24);

				ResourceUtil.drawNumber(g, this.value, this.x, this.y - this.floorY - this.elapsed, numberImage, 10, 14, 20);
			}
		}
	}

	private void reset() {
		this.count = 0;
		this.x = 0;
		this.y = 0;
		this.values = null;
		this.positions = null;
		this.speeds = null;
		this.landed = null;
		this.visible = false;
		this.anchor = -1;
		this.floorY = 0;
		this.value = 0;
		this.elapsed = 0;
	}
}
