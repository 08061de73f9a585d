/*
 * Holds one loaded scene: map size, tile layout, collision-style hit data, frame table, images and
 * event regions. getImage finds an image through the parallel imageKeys array, getFrame finds a
 * frame row by its key, and clear drops the references when the scene is left.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SceneData
{
    public Event[][] regions;
    
    public short mapWidth;
    
    public short mapHeight;

    public short[][] layout;

    public short[] overlayTiles;

    public String[] names;

    public short[][] hitData;

    public short[][] frameTable;

    public Image[] images;

    /**
     * Parallel to images: imageKeys[j] is the id of images[j].
     */
    public byte[] imageKeys;
    
    public byte tileSize;
    
    public byte layerCount;
    
    public byte[] tileIds;

    /**
     * Linear search of imageKeys. An id that is not found falls back to images[0].
     */
    public final Image getImage(final int spriteSheetId) {
        int i = 0;
        for (int keysLength = imageKeys.length, j = 0; j < keysLength; ++j) {
            if (imageKeys[j] == spriteSheetId) {
                i = j;
                break;
            }
        }
        return images[i];
    }

    /**
     * Each frameTable row stores its own key in element 0. The first matching row is returned, or
     * null when there is none.
     */
    public final short[] getFrame(final int n) {
        for (int frameTableLength = frameTable.length, i = 0; i < frameTableLength; ++i) {
            if (frameTable[i][0] == n) {
                return frameTable[i];
            }
        }
        return null;
    }

    /**
     * Nulls the inner slots before each array, so nothing still holding an outer array keeps the
     * rows alive.
     */
    public final void clear() {
        if (layout != null) {
            for (int i = 0; i < layout.length; ++i) {
                layout[i] = null;
            }
        }
        layout = null;
        tileIds = null;
        hitData = null;
        if (images != null) {
            for (int j = 0; j < images.length; ++j) {
                images[j] = null;
            }
        }
        images = null;
        if (names != null) {
            for (int k = 0; k < names.length; ++k) {
                names[k] = null;
            }
        }
        names = null;
        frameTable = null;
        if (regions != null) {
            for (int l = 0; l < regions.length; ++l) {
                regions[l] = null;
            }
        }
        regions = null;
    }
}
