package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteEffect {

    /**
     * playCount -1 loops forever; a positive count plays that many full passes and then stops the
     * effect.
     */
    public final void update() {
        if (playing) {
            if (playCount == -1) {
                endAniFrame = animator.getFrame(animIndex) - 1;
                animator.advance(animIndex);
            } else if (playCount > 0) {
                if (!animator.isLastFrame(animIndex)) {
                    endAniFrame = animator.getFrame(animIndex) - 1;
                    animator.advance(animIndex);
                } else {
                    animator.setFrame(animIndex, 0);
                    playCount--;
                }
            } else {
                // When the effect ends, a looping script's loop counter is bumped first; after
                // stop(), animator is null.
                if (owner.script.looping) {
                    owner.script.loopCounter++;
                }
                stop();
            }
            
            // scrollCount is the distance scrolled so far; scrolling ends before a step would
            // reach scrollLimit.
            if (scrolling) {
                if ((scrollCount + scrollSpeed) >= scrollLimit) {
                    scrollSpeed = 0;
                }
                
                switch (scrollMode) {
                    case 1: // up
                        y -= scrollSpeed;
                        break;
                    case 2: // down
                        y += scrollSpeed;
                        break;
                    case 3: // left
                        x -= scrollSpeed;
                        break;
                    case 4: // right
                        x += scrollSpeed;
                        break;
                    default:
                        break;
                }
                scrollCount += scrollSpeed;
            }
        }
    }
    
    public final void paint(Graphics g) {
        if (playing) {
            animator.draw(g, animIndex, x - owner.tileMap.scrollX, y - owner.tileMap.scrollY, flipped);
        }
    }
    
    /**
     * The animation is released and cleared, so paint() must not run unless playing is true.
     */
    private void stop() {
        playing = false;
        animator.release();
        animator = null;
    }
    
    private GameScreen owner;
    
    // Animation playback state
    public boolean playing;

    // Animation resource
    public SpriteAnimation animator;

    // Animation flip state
    public boolean flipped;

    // Index of the animation played from the file
    public int animIndex;

    // Animation loop count
    public int playCount;

    // X coordinate
    public int x;

    // Y coordinate
    public int y;

    // Scrolling enabled
    public boolean scrolling;

    // Scrolling direction (1-UP, 2-DOWN, 3-LEFT, 4-RIGHT)
    public int scrollMode;

    // Scrolling distance limit
    public int scrollLimit;

    // Scrolling speed
    public int scrollSpeed;

    // Distance scrolled so far
    public int scrollCount;

    public int triggerFrame;

    // Animation frame counter
    public int endAniFrame;
    
    public SpriteEffect() {}
    
    public SpriteEffect(GameScreen owner) {
        this.owner = owner;
    }
}
