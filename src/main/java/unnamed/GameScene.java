package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Contract for a scene: load before use, update and paint every frame, unload on exit.
 */
public interface GameScene {
    // Load scene resources
    void load();
    
    // Unload scene resources
    void unload();
    
    // Update scene logic
    void update();
    
    // Reset scene state
    void reset();
    
    // Render the scene
    void paint(Graphics g);
}
