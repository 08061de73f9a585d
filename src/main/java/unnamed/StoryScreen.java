/*
 * Shows a block of story text scrolling upward over a CG animation or a still image, then moves on
 * to the next scene. load may switch to the lose music and calls loadStory, which reads one
 * section of /sys/story1.txt: story1 with the animated CG for the opening, story2 with CG_6 after
 * the story has ended, or storyN with storyImageName for an interlude. reset advances the scroll
 * and animations and triggers the scene change, update adds a faster scroll while certain key
 * flags are set, and unload releases the animations.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling story text screen; the section shown depends on storyInterlude and storyEnded.
 */
public final class StoryScreen implements GameScene {
    private Image background;
    private String[] storyLines;
    public GameEngine engine;
    private SpriteAnimation menuButton;
    private SpriteAnimation cgAnimation;
    public GameState state;
    /**
     * Set true in the constructor, so paint shows the CG animation whenever one was loaded and the
     * background image otherwise.
     */
    private boolean useCg;
    /**
     * Wrap width counted in widths of one wide glyph.
     */
    public int wrapWidth;
    /**
     * Pixels the text has moved up. It grows by 2 per reset call plus 5 per update call while the
     * flags are held.
     */
    public int scrollY;

    public StoryScreen() {
        engine = GameEngine.getInstance();
        state = GameState.getInstance();
        useCg = true;
        wrapWidth = 10;
        scrollY = 0;
    }
    public final void load() {
        // The lose music plays only when the story has ended and both music flags are on.
        if (GameState.getInstance().storyEnded && state.musicSupported && state.musicOn) {
            state.musicPath = "/music/lose.mid";
            state.musicLoops = 1;
            engine.playSound(state.musicPath, state.musicLoops);
        }
        this.loadStory();
    }
    
    private void loadStory() {
        String storyData = ResourceUtil.readTextFile("/sys/story1.txt");
        String storyText;
        menuButton = new SpriteAnimation("/sys/menuElements/anniu.ani", "/sys/menuElements/");
        if (!state.storyInterlude) {
            if (!GameState.getInstance().storyEnded) {
                if (useCg) {
                    cgAnimation = new SpriteAnimation("/sys/menuElements/CG.ani", "/sys/menuElements/");
                }

                storyText = ResourceUtil.substringBetween(storyData, "story1:", "story1End");
                storyLines = ResourceUtil.splitAndWrap(storyText, "\r\n", ResourceUtil.smallFont.stringWidth("哈") * this.wrapWidth);
            } else {
                background = ResourceUtil.loadImage("/sys/menuElements/CG_6.ps");
                storyText = ResourceUtil.substringBetween(storyData, "story2:", "story2End");
                storyLines = ResourceUtil.splitAndWrap(storyText, "\r\n", ResourceUtil.smallFont.stringWidth("哈") * this.wrapWidth);
            }
        } else {
            if (state.storyImageName != null) {
                background = ResourceUtil.loadImage("/sys/menuElements/" + state.storyImageName);
            }

            // Section keys are built from storyId, e.g. id 3 reads between "story3:" and
            // "story3End".
            storyText = ResourceUtil.substringBetween(storyData, "story" + state.storyId + ":", "story" + state.storyId + "End");
            storyLines = ResourceUtil.splitAndWrap(storyText, "\r\n", ResourceUtil.smallFont.stringWidth("哈") * this.wrapWidth);
        }

        // Sets the shared engine's active flag once the story text is ready.
        engine.active = true;
    }
    
    public final void update() {
        if (engine.testFlag(32) || engine.testFlag(65536)) {
            // Flags 32 and 65536 speed up the scroll on top of the steady step in reset.
            scrollY += 5;
        }
    }

    public final void reset() {
        scrollY += 2;
        if (useCg 
                && cgAnimation != null 
                && GameEngine.getInstance().frameCount % 3 == 0 
                && !cgAnimation.isLastFrame(0)) {
            // The CG advances every third engine frame and stops on its last frame.
            cgAnimation.advance(0);
        }
        menuButton.advance(1);
        // The story ends when the last line has scrolled 120 px past its start; e.g. 10 lines at
        // fontHeight 14 end at 280.
        if (scrollY >= storyLines.length * (ResourceUtil.fontHeight + 2) + 120) {
            if (!state.storyInterlude) {
                // When the story has ended, the runner stops, the game resets and scene 2 loads.
                // storyEnded is cleared after the scene change.
                if (GameState.getInstance().storyEnded) {
                    ScriptRunner.getInstance().running = false;
                    GameState.getInstance().resetGame();
                    GameState.getInstance().changeScene((byte) 2);
                    GameState.getInstance().storyEnded = false;
                } else {
                    GameState.getInstance().changeScene((byte) 4);
                }
            } else {
                // An interlude clears its flag and hands control back to the progress object to
                // set up the scene.
                state.storyInterlude = false;
                state.progress.setupScene(state);
            }
        }
    }
    
    public final void paint(Graphics g) {
        int lineSpacing = ResourceUtil.fontHeight + 2;
        if (useCg && cgAnimation != null) {
            cgAnimation.draw(g, 0, 120, 120, false);
        } else {
            ResourceUtil.drawImage(g, background, 0, 35, 20);
        }

        g.setClip(10, 130, 220, 170);
        g.setColor(16777215);

        for (int index = 0; index < storyLines.length; ++index) {
            g.drawString(storyLines[index], 120, -this.scrollY + index * lineSpacing + 290 + GameFonts.textOffsetY, 17);
        }

        g.setClip(0, 0, 240, 320);
        menuButton.draw(g, 1, 120, 310, false);
    }
    
    public final void unload() {
        menuButton.release();
        // Clearing storyImageName means the next interlude must set it again or no background
        // image is loaded.
        state.storyImageName = null;
        if (cgAnimation != null) {
            cgAnimation.release();
        }
    }
}
