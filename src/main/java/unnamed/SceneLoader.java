/*
 * Plays a scripted sequence from /sys/1.sms through a ScriptPlayer, pausing the background music
 * while it runs. One of onFail, onSuccess or onCancel ends the run: each restores music when
 * enabled, clears running and bossDefeated, and sets finished, which is true only on success.
 * render and handleKey forward to the player only while running is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SceneLoader
{
    public boolean finished;
    
    public ScriptPlayer player;
    
    public boolean running;

    /**
     * Loads two menu images; the results are not kept here.
     */
    public SceneLoader() {
        GameEngine.getInstance();
        ResourceUtil.loadImage("/sys/menuElements/zi_2.ps");
        ResourceUtil.loadImage("/sys/menuElements/anniu_1.ps");
    }

    public final void start(final int num) {
        try {
            if(GameState.getInstance().musicSupported && GameState.getInstance().musicOn){
                GameEngine.getInstance().stopSound();
            }
            // The four flag values match those the menu uses for up, down, confirm and back. The
            // loader passes itself to the player.
            player = new ScriptPlayer(240, 320, 4096, 8192, 131072, 262144, this);
            player.load("/sys/1.sms", num);
            // If load throws, running stays false and the exception is only printed.
            running = true;
            GameState.getInstance().bossDefeated = true;
            if (GameFonts.debugFlag) {
                // Playback starts here only when debugFlag is set.
                this.player.play();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void onFail() {
        if(GameState.getInstance().musicSupported && GameState.getInstance().musicOn){
            GameEngine.getInstance().playSound(GameState.getInstance().musicPath, GameState.getInstance().musicLoops);
        }
        System.out.println("fail");
        GameState.getInstance().bossDefeated = false;
        this.finished = false;
        this.running = false;
    }

    public final void onSuccess() {
        System.out.println("success");
        if(GameState.getInstance().musicSupported && GameState.getInstance().musicOn){
            GameEngine.getInstance().playSound(GameState.getInstance().musicPath, GameState.getInstance().musicLoops);
        }
        this.finished = true;
        GameState.getInstance().bossDefeated = false;
        this.running = false;
    }
    
    public final void onCancel() {
        System.out.println("isCancel");
        if(GameState.getInstance().musicSupported && GameState.getInstance().musicOn){
            GameEngine.getInstance().playSound(GameState.getInstance().musicPath, GameState.getInstance().musicLoops);
        }
        GameState.getInstance().bossDefeated = false;
        this.finished = false;
        this.running = false;
    }
    
    public final void render(final Graphics graphics) {
        if (this.running && this.player != null) {
            this.player.paint(graphics);
        }
    }
    
    public final void handleKey(final int n) {
        if (this.running) {
            if (this.player != null) {
                this.player.onKey(n);
            }
            return;
        }
    }
}
