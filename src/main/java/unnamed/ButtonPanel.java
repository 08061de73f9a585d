package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ButtonPanel {
   private static ButtonPanel instance = null;
   public Hashtable imageMap;

   /**
    * Synchronized so that concurrent first calls create only one instance.
    */
   public static final synchronized ButtonPanel getInstance() {
      if (instance == null) {
         instance = new ButtonPanel();
      }

      return instance;
   }

   /**
    * Each path is loaded once and then served from imageMap. A path that fails to load is not
    * kept, since a Hashtable takes no null, and null is returned.
    */
   public final Image loadImage(String path) {
      if (this.imageMap == null) {
         this.imageMap = new Hashtable();
      }

      Image image = null;
      if (this.imageMap.containsKey(path)) {
         image = (Image)this.imageMap.get(path);
      } else {
         try {
            image = ResourceUtil.loadImage(path);
         } catch (Exception e) {
            e.printStackTrace();
         }

         if (image != null) {
            this.imageMap.put(path, image);
         }
      }

      return image;
   }

   /**
    * Draws the two soft-key buttons at the bottom corners. image is a grid of columns by rows
    * icons, and only its first column is used. When debugFlag is set, the left and right icons are
    * swapped.
    */
   public static void drawActionBar(Graphics g, boolean showLeft, boolean showRight, GameEngine keys, Image background, Image image, int columns, int rows) {
      // Pressed buttons are drawn shifted by one pixel.
      int rightShift = 0;
      int leftShift = 0;
      // The right icon shifts right and down when its flag is set. The left icon shifts left and
      // down.
      if (keys.testFlag(262144)) {
         rightShift = 1;
      }

      if (keys.testFlag(131072)) {
         leftShift = 1;
      }

      int iconWidth = image.getWidth() / columns;
      int iconHeight = image.getHeight() / rows;
      if (GameFonts.debugFlag) {
         if (showLeft) {
            ResourceUtil.drawImage(g, background, 7, 312, 36);
            ResourceUtil.drawImageRegion(g, image, 0, 1 * iconHeight, iconWidth, iconHeight, 0, 11 - leftShift, 308 + leftShift, 36);
         }

         if (showRight) {
            ResourceUtil.drawImage(g, background, 233, 312, 40);
            // Anchor 36 is BOTTOM|LEFT, so iconWidth is subtracted to make the icon end at x 229
            // whatever its width.
            ResourceUtil.drawImageRegion(g, image, 0, 0 * iconHeight, iconWidth, iconHeight, 0, 229 + rightShift - iconWidth, 308 + rightShift, 36);
         }
      } else {
         if (showLeft) {
            ResourceUtil.drawImage(g, background, 7, 312, 36);
            ResourceUtil.drawImageRegion(g, image, 0, 0 * iconHeight, iconWidth, iconHeight, 0, 11 - leftShift, 308 + leftShift, 36);
         }

         if (showRight) {
            ResourceUtil.drawImage(g, background, 233, 312, 40);
            ResourceUtil.drawImageRegion(g, image, 0, 1 * iconHeight, iconWidth, iconHeight, 0, 229 + rightShift - iconWidth, 308 + rightShift, 36);
         }
      }

   }
}
