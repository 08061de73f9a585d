package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScene implements GameScene {
    // Action the logo animations play
    private int action = 0;
    
    // Animation frame sequence
    private int[] animPattern = new int[]{1};
    
    // Animation step counter
    private int animStep = 0;
    
    // Logo display frame times
    private int[] frameTimes;
    
    // Animation objects
    private SpriteAnimation[] aniPlayers;
    
    // Logo images
    private Image[] logoImages;
    
    // Image count
    private int imageCount;
    
    // Animation count
    private int aniCount;
    
    // Fade animation parameters
    private int fadeDirection = 1;
    private int fadeX = 0;
    private int fadeY = 0;
    
    // Fade in progress flag
    private boolean fading = false;
    
    public final void load() {
        // Read logo configuration
        String logoData = ResourceUtil.readTextFile("/sys/m.ps");
        // With no logo entries, the scene skips straight to state 2 through changeScene and loads
        // nothing.
        String[] entries = ResourceUtil.getStringArrayValue(logoData, "logo");
        
        if (entries == null) {
            GameState.getInstance().changeScene((byte) 2);
            return;
        }
        
        // Read display time
        int[] timeArray = ResourceUtil.getIntArrayValue(logoData, "logoTime");
        // If there are fewer display times than logo entries, the list is padded with its first
        // value; an empty logoTime array would fail here on timeArray[0].
        while (timeArray.length < entries.length) {
            timeArray = ResourceUtil.appendInt(timeArray, timeArray[0]);
        }
        
        frameTimes = new int[timeArray.length];
        
        // Count resources
        for (int i = 0; i < entries.length; i++) {
            if (entries != null) {
                // .ps, .png and .jpg entries are images and .ani entries are animations; the first
                // pass only counts them so each array gets its exact size.
                if (entries[i].endsWith(".ps") || entries[i].endsWith(".png") || entries[i].endsWith(".jpg")) {
                    imageCount++;
                } else if (entries[i].endsWith(".ani")) {
                    aniCount++;
                }
            }
        }
        
        // Allocate image array
        if (imageCount > 0) {
            logoImages = new Image[imageCount];
            // The counters go back to zero so the second pass can use them as fill indices.
            imageCount = 0;
        }
        
        // Allocate animation array
        if (aniCount > 0) {
            aniPlayers = new SpriteAnimation[aniCount];
            aniCount = 0;
        }
        
        // Load resources
        for (int i = 0; i < entries.length; i++) {
            if (entries != null) {
                if (entries[i].endsWith(".ps") || entries[i].endsWith(".png") || entries[i].endsWith(".jpg")) {
                    try {
                        // If an image fails to load, its slot stays null but its frame time is
                        // still taken by position i.
                        logoImages[imageCount] = ResourceUtil.loadImage(entries[i]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    frameTimes[imageCount] = timeArray[i];
                    imageCount++;
                } else if (entries[i].endsWith(".ani")) {
                    if (aniPlayers[aniCount] == null) {
                        // Animation paths are built as "/sys" plus the entry, so entries must
                        // start with "/".
                        aniPlayers[aniCount] = new SpriteAnimation(new StringBuffer().append("/sys").append(entries[i]).toString(), "/sys/");
                    }
                    aniCount++;
                }
            }
        }
        
        // Activate game engine
        GameEngine.getInstance().active = true;
    }
    
    public final void unload() {
        // aniPlayers stays null when the config had no .ani entry.
        for (int i = 0; aniPlayers != null && i < aniPlayers.length; i++) {
            aniPlayers[i].release();
        }
        logoImages = null;
    }
    
    public final void update() {
        // Empty update method
    }
    
    public final void reset() {
        // Empty reset method
    }
    
    public final void paint(Graphics g) {
        // Clear screen
        GameEngine.clearScreen(g, 0);
        
        // Images play from the last one back to the first (imageCount - 1 shrinks), then
        // animations play, then state 2 starts.
        if (imageCount > 0) {
            // Paint logo page background
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
            
            // Paint logo; a logo that failed to load is null and drawImage skips it
            ResourceUtil.drawImage(g, logoImages[imageCount - 1], GameEngine.getInstance().getScreenWidth() >> 1, GameEngine.getInstance().getScreenHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
            // frameTimes counts paint calls; at zero the wipe starts, and the wipe itself drops
            // imageCount when it peaks.
            if (frameTimes[imageCount - 1] <= 0) {
                fading = true;
            } else {
                frameTimes[imageCount - 1]--;
            }
            
            if (fading) {
                if(drawWipe(g, 10, 10)) {
                    fading = false;
                }
            }
        } else if (aniCount > 0) {
            aniPlayers[aniCount - 1].draw(g, 0, GameEngine.getInstance().getScreenWidth() >> 1, GameEngine.getInstance().getScreenHeight() >> 1, false);
            animStep++;
            // animPattern {1} advances the animation on every paint; the last frame retires that
            // animation.
            if (animPattern[animStep % animPattern.length] == 1) {
                aniPlayers[aniCount - 1].advance(action);
                if (aniPlayers[aniCount - 1].isLastFrame(action)) {
                    aniCount--;
                }
            }
        } else {
            GameEngine.getInstance().state.switchScene(2);
        }
    }
    
    /**
     * Draws a grid of black blocks that grow from 0 to blockW-1 and then shrink, returning true
     * when they are back to zero; with 10 px blocks that takes 18 calls.
     */
    private boolean drawWipe(Graphics g, int blockW, int blockH) {
        // Complete fade effect
        g.setColor(0x000000);
        for (int row = 0; row < GameEngine.getInstance().getScreenHeight() / blockH + 1; row++) {
            for (int col = 0; col < GameEngine.getInstance().getScreenWidth() / blockW + 1; col++) {
                g.fillRect(col * blockW, row * blockH, fadeX, fadeY);
            }
        }
        
        // Fade animation increments
        fadeX += fadeDirection;
        fadeY += fadeDirection;
        
        // Switch fade direction
        if (fadeX >= blockW - 1) {
            fadeDirection = -1;
            // The image switches at the peak, when the blocks nearly cover the screen, so the
            // change is hidden.
            imageCount--;
        }
        
        // Reset fade parameters
        if (fadeX < 0) {
            fadeX = 0;
            fadeY = 0;
            fadeDirection = 1;
            return true;
        }
        return false;
    }
}
