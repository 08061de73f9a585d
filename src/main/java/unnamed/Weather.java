/*
 * Draws random jagged lines near the top of the screen at timed intervals. While nothing is shown,
 * tick counts frames and on every interval-th count builds new polylines from the given or random
 * start and length. draw paints them once and then discards them, so each set appears for a single
 * draw call.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Weather {
   /**
    * Size of the latest step, 1 to 3, before jitter.
    */
   public int lastStep;
   private int minLength = 0;
   public int timer;
   private Random random = new Random();
   private int[][] segments;
   private int startX;
   public boolean visible;

   public Weather() {
      this.segments = null;
   }

   public final void tick(boolean refresh, int randomStartX, int minLength, int interval) {
      if (refresh) {
         // With refresh, the caller's values are replaced: start 30..149, length 120..269, and
         // interval always 70. Without refresh, interval must not be 0.
         randomStartX = 30 + (Math.abs(this.random.nextInt()) % 120 + 0);
         minLength = 120 + (Math.abs(this.random.nextInt()) % 150 + 0);
         interval = 50 + (70 - 50);
      }

      if (!this.visible) {
         ++this.timer;
         if (this.timer % interval == 0) {
            this.visible = true;
            this.startX = randomStartX;
            this.minLength = minLength;
            this.generatePath();
         }
      }

   }

   public final void draw(Graphics g) {
      if (this.visible) {
         System.out.println(new StringBuffer().append("canShow ").append(this.visible).toString());
         System.out.println(new StringBuffer().append("light.length ").append(this.segments.length).toString());

         // Each entry is an x coordinate for row 5 + index; every step is drawn as a white line
         // one pixel left of a blue (0x0000FF) one.
         for(int seg = 0; seg < this.segments.length; ++seg) {
            for(int i = 0; i < this.segments[seg].length - 1; ++i) {
               g.setColor(16777215);
               g.drawLine(this.segments[seg][i] - 1, 5 + i, this.segments[seg][i + 1] - 1, 6 + i);
               g.setColor(255);
               g.drawLine(this.segments[seg][i], 5 + i, this.segments[seg][i + 1], 6 + i);
            }
         }

         this.visible = false;
         if (!this.visible) {
            this.segments = null;
         }
      }

   }

   private void generatePath() {
      // 0 to 2 lines; with 0 the array is empty and draw paints nothing.
      int branchCount = 0 + Math.abs(this.random.nextInt()) % 3;
      this.segments = new int[branchCount][];

      for(int branch = 0; branch < branchCount; ++branch) {
         int jitter = 0 + (Math.abs(this.random.nextInt()) % 2 + 0);
         int baseLength = this.minLength + (Math.abs(this.random.nextInt()) % 20 + 0);
         this.segments[branch] = new int[baseLength];
         this.segments[branch][0] = this.startX + (0 + Math.abs(this.random.nextInt()) % 10);

         for(int i = 0; i < baseLength; ++i) {
            if (i > 0) {
               this.lastStep = 1 + (0 + Math.abs(this.random.nextInt()) % 3);
               // A positive random value steps right and any other steps left: previous x 100,
               // lastStep 2 and jitter 1 give 103 or 97.
               int step = this.random.nextInt() > 0 ? this.lastStep + jitter : -this.lastStep - jitter;
               this.segments[branch][i] = this.segments[branch][i - 1] + step;
            }
         }
      }

   }
}
