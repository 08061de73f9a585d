package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Holds the shared font, a static flag and the y offset added to drawn text.
 */
public final class GameFonts {  

  public static boolean debugFlag = false;

  public static int textOffsetY = 0;

  public static final Font defaultFont = Font.getFont(
	      Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  static {
    // The returned fonts are discarded. This only requests the medium and large system fonts once,
    // during class initialization.
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
  }

}
