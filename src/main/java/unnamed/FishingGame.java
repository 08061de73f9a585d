/*
 * Runs a timing minigame in which an arrow slides back and forth along a horizontal track and the
 * player presses to stop it over a fixed target zone. tick() counts timeLeft down and moves the
 * arrow by speed, turning at each end of the track. checkCatch() reacts to either of two input
 * flags by testing the arrow against the zone. The result goes out only through the shared
 * GameState fields fishCaught and fishing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FishingGame {
   public int position = 0;
   public int speed = 15;
   public boolean reversed;
   public int barWidth = 90;
   public int barHeight = 5;
   public GameEngine input = GameEngine.getInstance();
   public GameState config = GameState.getInstance();
   public Image numberImage;
   public Image arrowImage;
   public int timeLeft = 60;

   public FishingGame() {
      if (this.arrowImage == null) {
         this.arrowImage = ResourceUtil.loadImage("/sys/menuElements/arrow.ps");
      }

      this.numberImage = ResourceUtil.loadImage("/sys/menuElements/number_big.ps");
   }

   public final void checkCatch() {
      if (this.input.testFlag(32) || this.input.testFlag(65536)) {
         this.speed = 0;
         int markerX;
         // The track starts at x = (240 - 90) >> 1 = 75, so the marker is position + 75. The
         // window 115 to 125 therefore means position 40 to 50, and with steps of 15 only position
         // 45 (x 120) falls inside it.
         if ((markerX = this.position + (240 - this.barWidth >> 1)) >= 115 && markerX <= 115 + 10) {
            this.config.fishCaught = true;
            System.out.println("fished");
         }

         this.config.fishing = false;
         this.reset();
      }

   }

   public final void tick() {
      --this.timeLeft;
      if (this.timeLeft <= 0) {
         this.config.fishing = false;
         this.reset();
      }

      if (this.position >= this.barWidth) {
         this.reversed = true;
      } else if (this.position <= 0) {
         this.reversed = false;
      }

      if (!this.reversed) {
         this.position += this.speed;
      } else {
         this.position -= this.speed;
      }
   }

   public final void paint(Graphics g) {
      ResourceUtil.drawOutlinedString(g, "时间:", 20, 30, 16777215, 0, 0);
      ResourceUtil.drawNumber(g, this.timeLeft, 20 + ResourceUtil.smallFont.stringWidth("时间:") + 2, 30, this.numberImage, 10, 14, 20);
      g.setColor(34443);
      g.fillRect(240 - this.barWidth >> 1, 270, this.barWidth, this.barHeight);
      g.setColor(16711680);
      g.fillRect(115, 270, 10, this.barHeight);
      g.setColor(0);
      g.drawRect(240 - this.barWidth >> 1, 270, this.barWidth, this.barHeight);
      ResourceUtil.drawImageRegion(g, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 6, this.position + (240 - this.barWidth >> 1), 270, 33);
   }

   private void reset() {
      this.position = 0;
      this.arrowImage = null;
      this.reversed = false;
      this.speed = 15;
   }
}
