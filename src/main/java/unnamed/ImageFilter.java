/*
 * Makes a new image whose pixels keep their RGB values but all take the alpha byte of the mask
 * colour last passed to setMaskColor; callers share one lazily made instance.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Copies an image with every pixel's alpha replaced by the alpha of the mask colour set last.
 */
public final class ImageFilter {

    private static ImageFilter instance;
    private static int maskColor = 0xFF000000;

    public static synchronized ImageFilter getInstance() {
        if (instance == null) {
            instance = new ImageFilter();
        }
        return instance;
    }

    public static void setMaskColor(int argb) {
        maskColor = argb;
    }

    public final Image apply(Image src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getRGB(pixels, 0, w, 0, 0, w, h);
        // Only the top byte of the mask counts: with the default 0xFF000000, a pixel 0x00336699
        // becomes 0xFF336699.
        int alpha = maskColor & 0xFF000000;
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (pixels[i] & 0xFFFFFF) | alpha;
        }
        return Image.createRGBImage(pixels, w, h, true);
    }
}
