/*
 * Loads a tile map with its tileset images and paints it through a scrolling viewport. The
 * constructor loads the map data, turns layer 0 into a column-by-row grid, and fits the viewport
 * to the screen; scrollTo then turns a focus point into a clamped scroll offset and the visible
 * tile range that paint walks. paint draws the grid, the overlay tiles and the layers below
 * objStart, while paintObjects draws the layers from objStart up, so anything drawn between the
 * two calls lands between those layers. An off-screen buffer can hold a wrapping copy of the grid
 * tiles and repaint only the columns and rows newly scrolled into view.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    
    // Main constructor
    public TileMap(String mapPath, String tileSetPath, boolean useCache) throws Exception {
        // Order matters: createCache sizes its buffer from viewW, viewH and the tile size, which
        // loadMap sets through setViewport.
        loadMap(mapPath, tileSetPath);
        if (useCache) {
            createCache();
        }
    }
    
    // Load map data and resources
    private void loadMap(String mapPath, String tileSetPath) throws Exception {
        if (mapPath == null) throw new Exception("init map error");
        
        // Load maps
        mapData = MapLoader.loadMap(mapPath);
        width = mapData.mapWidth;
        height = mapData.mapHeight;
        // tileW and tileH are taken from these two SceneData fields as they stand; every grid,
        // viewport and scroll calculation below divides by them, so both must be nonzero.
        tileW = mapData.layerCount;
        tileH = mapData.tileSize;
        
        // Init layer
        for (int i = 0; i < mapData.tileIds.length; i++) {
            // objStart becomes the first layer index whose id is 2; if none matches it stays 0,
            // and then paint draws no layers while paintObjects draws every layer, layer 0
            // included.
            if (mapData.tileIds[i] == 2) {
                objStart = i;
                break;
            }
        }
        // The grid needs the tile size read above, and setViewport needs both the map size and the
        // tile size, so these steps come after the reads.
        loadImages(tileSetPath);
        
        // Init grid
        buildGrid();
        
        // Init viewport settings
        setViewport(0, 0, GameEngine.getInstance().getScreenWidth(), GameEngine.getInstance().getScreenHeight());
    }
    
    // Build the tile grid
    private void buildGrid() {
        // Two spare columns and rows beyond the map's tile count, e.g. width 240 with tileW 16
        // gives 15 + 2 = 17 columns; scrollTo clamps its end indices to these counts.
        colCount = (width / tileW) + 2;
        rowCount = (height / tileH) + 2;
        tileGrid = new short[colCount][rowCount];
        
        int bottomLayer = 0;
        // Process layer layout data
        for (int i = 0; i < mapData.layout[bottomLayer].length; i += 3) {
            // Layer 0 is a flat list of (column, row, frameId) triples; each triple fills one
            // cell, a later triple for the same cell overwrites an earlier one, and cells never
            // listed stay 0, which painting treats as empty.
            tileGrid[mapData.layout[bottomLayer][i]][mapData.layout[bottomLayer][i + 1]] = mapData.layout[bottomLayer][i + 2];
        }
    }
    
    // Load tileset images from provided path
    private void loadImages(String tileSetPath) throws Exception {
        mapData.images = new Image[mapData.names.length];
        
        for (int i = 0; i < mapData.names.length; i++) {
            // Image i pairs with names[i], so frame[1] in painting indexes this array; names are
            // appended directly to tileSetPath, which therefore needs its own trailing separator.
            mapData.images[i] = ResourceUtil.loadImage(new StringBuffer().append(tileSetPath).append(mapData.names[i]).toString());
        }
    }
    
    // Find the first map region intersecting the given box
    public final Event findRegionAt(Event hitBox) {
        // Scans the region groups in order and returns the first Event whose rectangle overlaps
        // hitBox, so where regions overlap the earliest one wins; null means nothing overlaps.
        int detailLength = mapData.regions.length;
        for (int k = 0; k < detailLength; k++) {
            int eventLength = mapData.regions[k].length;
            for (int j = 0; j < eventLength; j++) {
                Event event = mapData.regions[k][j];
                if (ResourceUtil.rectsIntersect(hitBox.x, hitBox.y, hitBox.width, hitBox.height, event.x, event.y, event.width, event.height)) {
                    return event;
                }
            }
        }
        return null;
    }
    
    // Main painting method
    public final void paint(Graphics g) {
        // The clip is saved because drawCacheTile narrows it; restoring it at the end keeps later
        // drawing on g from being cut off.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        
        if (useCache) {
            paintCached(g);
        } else {
            short[] frame = null;
            short frameId = 0;
            int srcX = 0;
            int srcY = 0;
            int regionWidth = 0;
            int regionHeight = 0;
            byte transform = 0;
            Image tileImage = null;
            
            int screenY;
            // Drawing starts at offX/offY, which scrollTo sets to minus the scroll remainder, so
            // the first tile sits partly off the view; e.g. scrollX 180 with tileW 16 gives
            // startCol 11 and offX -4.
            int screenX = offX;
            
            // Paint tiles
            for (int col = startCol; col < endCol; col++) {
                screenY = offY;
                
                for (int row = startRow; row < endRow; row++) {
                    // Get tile information
                    frameId = tileGrid[col][row];
                    
                    // Frame id 0 marks an empty cell and is skipped, though the screen position
                    // still advances.
                    if (frameId != 0) {
                        // Get tile frame
                        frame = mapData.getFrame(frameId);
                        // Frame layout as read here: [1] image index, [2] and [3] source x and y,
                        // [4] and [5] source size, [6] and [7] combined by combineBits into the
                        // drawRegion transform.
                        srcX = frame[2];
                        srcY = frame[3];
                        regionWidth = frame[4];
                        regionHeight = frame[5];
                        
                        // Apply flip transformations
                        transform = ResourceUtil.combineBits(frame[6], frame[7]);
                        tileImage = mapData.getImage(frame[1]);
                        
                        // Draw tile if size matches
                        if (regionWidth == tileW && regionHeight == tileH) {
                            // Only tiles exactly one cell in size are drawn on this path; a
                            // failing drawRegion is logged with the frame id and source position,
                            // and painting goes on with the next cell.
                            try {
                            g.drawRegion(tileImage, srcX, srcY,
                                         regionWidth, regionHeight,
                                         transform, screenX, screenY,
                                         Graphics.TOP | Graphics.LEFT);
                            } catch (Exception e) {
                                System.out.println(new StringBuffer().append("resId ").append(frameId).toString());
                                System.out.println(new StringBuffer().append(srcX).append("   ").append(srcY).toString());
                            }
                        }
                    }
                    screenY += tileH;
                }
                screenX += tileW;
            }
        }
        
        // The overlay and the layers below objStart go on top of the grid; they are culled against
        // the scroll rectangle rather than the startCol/endCol range.
        paintOverlay(g);
        
        // Paint any objects in bottom layers
        for (int layerId = 1; layerId < objStart; layerId++) {
            paintLayer(g, layerId);
        }
        
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    // Paint a specific layer of the map
    private void paintLayer(Graphics g, int layerId) {
        if (mapData.layout == null) return;
        
        short[] layerData = mapData.layout[layerId];
        int layerLength = layerData.length;
        
        // Triples are (column, row, frameId) placed at column*tileW, row*tileH in map pixels; each
        // is drawn only if its frame rectangle overlaps the view rectangle at scrollX/scrollY, at
        // its map position minus the scroll.
        for (int i = 0; i < layerLength; i += 3) {
            // Calculate position
            int x = layerData[i] * tileW;
            int y = layerData[i + 1] * tileH;
            
            // Get tile information
            short frameId = layerData[i + 2];
            
            // Get tile frame
            short[] frame = mapData.getFrame(frameId);
            int imgX = frame[2];
            int imgY = frame[3];
            int imgW = frame[4];
            int imgH = frame[5];
            
            // Apply flip transformations
            byte transform = ResourceUtil.combineBits(frame[6], frame[7]);
            
            // Only draw if visible on screen
            if (ResourceUtil.rectsIntersect(x, y, imgW, imgH,
                                    scrollX, scrollY, viewW, viewH)) {
                g.drawRegion(mapData.getImage(frame[1]),
                            imgX, imgY, imgW, imgH,
                            transform, x - scrollX, y - scrollY,
                            Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    // Paint only the object layers (for specific rendering passes)
    public final void paintObjects(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        
        // Draws the layers from objStart to the last, the ones paint leaves out, so when called
        // after paint they end up above everything paint drew.
        int layerCount = mapData.layout.length;
        
        // Paint layers starting from objStart
        for (int layerId = objStart; layerId < layerCount; layerId++) {
            paintLayer(g, layerId);
        }
        
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    // Paint map events as rectangles
    public final void paintRegions(Graphics g, int color) {
        // regions is a public field filled from outside this class; when it is null nothing is
        // drawn. Outlines are shifted by the scroll so they line up with the painted tiles.
        if (regions != null) {
            g.setColor(color);
            
            // Draw each event as rectangle
            int eventCount = regions.length;
            for (int i = 0; i < eventCount; i++) {
                Event region = regions[i];
                g.drawRect(region.x - scrollX,
                               region.y - scrollY,
                               region.width,
                               region.height);
            }
        }
    }
    
    // Paint collision boxes
    public final void paintHitBoxes(Graphics g) {
        // Outlines every Event in mapData.regions, the same set findRegionAt tests, in
        // colorHitBoxes.
        g.setColor(colorHitBoxes);
        
        // Draw each collision box
        int detailCount = mapData.regions.length;
        for (int i = 0; i < detailCount; i++) {
            int spriteCount = mapData.regions[i].length;
            for (int j = 0; j < spriteCount; j++) {
                g.drawRect(mapData.regions[i][j].x - scrollX,
                               mapData.regions[i][j].y - scrollY,
                               mapData.regions[i][j].width,
                               mapData.regions[i][j].height);
            }
        }
    }
    
    // Set viewport for map display
    public final void setViewport(int viewX, int viewY, int viewWidth, int viewHeight) {
        // Adjust viewport dimensions based on map size
        if (width >= viewWidth) {
            // A map at least as wide as the view keeps the requested x and width; a narrower map
            // is centred, e.g. a 240-pixel view and a 160-pixel map give viewX 40 and viewW 160.
            // Height follows the same rule.
            this.viewX = viewX;
            viewW = viewWidth;
        } else {
            this.viewX = (viewWidth - width) >> 1;
            viewW = width;
        }
        
        if (height >= viewHeight) {
            this.viewY = viewY;
            viewH = viewHeight;
        } else {
            this.viewY = (viewHeight - height) >> 1;
            viewH = height;
        }
        
        // Calculate tiles visible on screen
        viewTilesW = viewW / tileW;
        viewTilesH = viewH / tileH;
        
        // Add two buffer tiles when the view is smaller than the map
        if (viewW != width) viewTilesW += 2;
        // The +2 covers a partial tile at each edge when the view can scroll; e.g. viewW 240 with
        // tileW 16 gives 15 + 2 = 17 columns, while a map that fits the view gets no extra.
        if (viewH != height) viewTilesH += 2;
    }
    
    // Scroll map to target position
    public final void scrollTo(int scrollX, int scrollY) {
        // The arguments are a focus point, not a corner: the scroll puts that point mid-view,
        // clamped to the map edges. With viewW 240 and width 640, x 100 gives scrollX 0, x 600
        // gives 400 (width - viewW), and x 300 gives 180.
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        
        // Apply scrolling constraints
        if (scrollX <= (viewW >> 1)) {
            this.scrollX = 0;
        } else if (scrollX >= (width - (viewW >> 1))) {
            this.scrollX = width - viewW;
        } else {
            this.scrollX -= (viewW >> 1);
        }
        
        if (scrollY <= (viewH >> 1)) {
            this.scrollY = 0;
        } else if (scrollY >= (height - (viewH >> 1))) {
            this.scrollY = height - viewH;
        } else {
            this.scrollY -= (viewH >> 1);
        }
        
        // Update visible tile range
        startCol = this.scrollX / tileW;
        startRow = this.scrollY / tileH;
        // End indices are exclusive and clipped to the grid size; e.g. scrollX 180, tileW 16 and
        // viewTilesW 17 give columns 11 through 27.
        endRow = startRow + viewTilesH;
        endCol = startCol + viewTilesW;
        
        // Clip to map boundaries
        if (endRow > rowCount) endRow = rowCount;
        if (endCol > colCount) endCol = colCount;
        
        // Calculate offset for first tile
        this.offX = -(this.scrollX % tileW);
        this.offY = -(this.scrollY % tileH);
    }
    
    private void paintOverlay(Graphics g) {
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        
        // Overlay tiles use the same (column, row, frameId) triple layout and the same visibility
        // test as paintLayer; with no overlay data nothing is drawn.
        short[] overlayData = mapData.overlayTiles;
        if (overlayData == null) return;
        
        int dataLength = overlayData.length;
        for (int i = 0; i < dataLength; i += 3) {
            // Calculate position
            int x = overlayData[i] * tileW;
            int y = overlayData[i + 1] * tileH;
            
            // Get overlay information
            short frameId = overlayData[i + 2];
            short[] frame = mapData.getFrame(frameId);
            
            // Extract frame details
            short imgX = frame[2];
            short imgY = frame[3];
            
            short imgW = frame[4];
            short imgH = frame[5];
            
            // Apply transformation
            byte transform = ResourceUtil.combineBits(frame[6], frame[7]);
            
            // Only draw if visible on screen
            if (ResourceUtil.rectsIntersect(x, y, imgW, imgH, scrollX, scrollY, viewW, viewH)) {
                g.drawRegion(mapData.getImage(frame[1]), imgX, imgY, imgW, imgH, transform, x - scrollX, y - scrollY, Graphics.TOP | Graphics.LEFT);
            }
        }
        
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    // Release resources
    public final void release() {
        // After release mapData is null, so no painting or region lookup may follow it.
        cacheImage = null;
        tileGrid = null;
        
        if (mapData != null) {
            mapData.clear();
        }
        mapData = null;
    }
    
    private void createCache() {
        cacheImage = null;
        cacheGraphics = null;
        cacheDirty = true;
        // The buffer holds the visible tile count plus two in each direction, e.g. viewW 240 with
        // tileW 16 gives 17 columns, 272 pixels; cacheDirty makes the first paintCached fill it
        // whole.
        cacheImage = Image.createImage((viewW / tileW + 2) * tileW,
                                           (viewH / tileH + 2) * tileH);
        cacheGraphics = cacheImage.getGraphics();
    }
    
    private void paintCached(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        
        // Visible tile range as inclusive indices: the end is start + viewW/tileW + 1, so with
        // 240/16 it is 16 past the start, 17 columns, matching the buffer width.
        int cacheStartCol = scrollX / tileW;
        int cacheEndCol = cacheStartCol + (viewW / tileW) + 1;
        int cacheStartRow = scrollY / tileH;
        int cacheEndRow = cacheStartRow + (viewH / tileH) + 1;

        if (cacheDirty) {
            cacheDirty = false;
            paintCacheTiles(cacheGraphics, cacheStartCol, cacheStartRow, cacheEndCol, cacheEndRow);
            
            this.cacheX = cacheStartCol;
            this.cacheY = cacheStartRow;
            this.cacheEndX = cacheEndCol;
            this.cacheEndY = cacheEndRow;
        }
        
        // On a horizontal scroll only the newly exposed columns are painted: moving right paints
        // from one past the old end to the new end, moving left from the new start to one before
        // the old start. Rows are then handled the same way over the updated column range.
        if (this.cacheX != cacheStartCol) {
            int startCol;
            int endCol;
            if (this.cacheX < cacheStartCol) {
                startCol = this.cacheEndX + 1;
                endCol = cacheEndCol;
            } else {
                startCol = cacheStartCol;
                endCol = this.cacheX - 1;
            }
            
            paintCacheTiles(cacheGraphics, startCol, cacheStartRow, endCol, cacheEndRow);
            this.cacheX = cacheStartCol;
            this.cacheEndX = cacheEndCol;
        }
        
        if (this.cacheY != cacheStartRow) {
            int startRow;
            int endRow;
            if (this.cacheY < cacheStartRow) {
                startRow = this.cacheEndY + 1;
                endRow = cacheEndRow;
            } else {
                startRow = cacheStartRow;
                endRow = this.cacheY - 1;
            }
            paintCacheTiles(cacheGraphics, cacheStartCol, startRow, cacheEndCol, endRow);
            
            this.cacheY = cacheStartRow;
            this.cacheEndY = cacheEndRow;
        }
        
        // Tiles sit in the buffer at their map position modulo its size, so it wraps at both
        // edges. When the view's far edge wraps (cacheOffW <= cacheOffX) the view is split into
        // pieces, up to four blits. E.g. buffer width 272, scrollX 200, viewW 240: cacheOffX 200
        // and cacheOffW 168, so 72 pixels come from buffer x 200 and 168 from x 0, drawn at screen
        // x 72.
        int cacheOffX = scrollX % cacheImage.getWidth();
        int cacheOffY = scrollY % cacheImage.getHeight();
        int cacheOffW = (scrollX + viewW) % cacheImage.getWidth();
        int cacheOffH = (scrollY + viewH) % cacheImage.getHeight();
        
        if (cacheOffW > cacheOffX) {
            if (cacheOffH > cacheOffY) {
                drawCacheTile(g, cacheOffX, cacheOffY, viewW, viewH, 0, 0);
            } else {
                drawCacheTile(g, cacheOffX, cacheOffY, viewW, viewH - cacheOffH, 0, 0);
                drawCacheTile(g, cacheOffX, 0, viewW, cacheOffH, 0, 0 + viewH - cacheOffH);
            }
        } else {
            if (cacheOffH > cacheOffY) {
                drawCacheTile(g, cacheOffX, cacheOffY, viewW - cacheOffW, viewH, 0, 0);
                drawCacheTile(g, 0, cacheOffY, cacheOffW, viewH, viewW - cacheOffW, 0);
            } else {
                drawCacheTile(g, cacheOffX, cacheOffY, viewW - cacheOffW, viewH - cacheOffH, 0, 0);
                drawCacheTile(g, cacheOffX, 0, viewW - cacheOffW, cacheOffH, 0, 0 + viewH - cacheOffH);
                drawCacheTile(g, 0, cacheOffY, cacheOffW, viewH - cacheOffH, viewW - cacheOffW, 0);
                drawCacheTile(g, 0, 0, cacheOffW, cacheOffH, viewW - cacheOffW, 0 + viewH - cacheOffH);
            }
        }
        
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    private void paintCacheTiles(Graphics g, int startCol, int startRow, int endCol, int endRow) {
        // Ranges here are inclusive. Destinations wrap by the buffer size as in paintCached, and
        // only frames exactly one tile in size are drawn, as on the direct path.
        int offX = ((startCol * tileW) % cacheImage.getWidth());
        for (int col = startCol; col <= endCol; col++) {
            int offY = ((startRow * tileH) % cacheImage.getHeight());
            for (int row = startRow; row <= endRow; row++) {
                short frameId = tileGrid[col][row];
                
                if (frameId != 0) {
                    short[] frame = mapData.getFrame(frameId);
                    short imgX = frame[2];
                    short imgY = frame[3];
                    short imgW = frame[4];
                    short imgH = frame[5];
                    byte transform = ResourceUtil.combineBits(frame[6], frame[7]);
                    Image tileImage = mapData.getImage(frame[1]);
                    
                    if (imgW == tileW && imgH == tileH) {
                        g.drawRegion(tileImage, imgX, imgY,
                                 imgW, imgH,
                                 transform, offX, offY,
                                 Graphics.TOP | Graphics.LEFT);
                    }
                }
                
                offY = (offY + tileH) % cacheImage.getHeight();
            }
            
            offX = (offX + tileW) % cacheImage.getWidth();
        }
    }
    
    private void drawCacheTile(Graphics g, int cacheOffX, int cacheOffY, int pieceW, int pieceH, int clipX, int clipY) {
        // Clips to the piece's screen rectangle and draws the whole buffer shifted so that buffer
        // point (cacheOffX, cacheOffY) lands at (clipX, clipY); only that piece shows.
        g.setClip(clipX, clipY, pieceW, pieceH);
        g.clipRect(clipX, clipY, pieceW, pieceH);
        g.drawImage(cacheImage, clipX - cacheOffX, clipY - cacheOffY, Graphics.TOP | Graphics.LEFT);
    }
    
    // Hit box color
    private int colorHitBoxes = 0xFF0000;
    
    // Map data container
    private SceneData mapData;
    
    // Dimensions
    public int width, height;
    /**
     * Pixel size of one grid cell; every tile division and the exact-size test in painting use
     * them.
     */
    private int tileW, tileH;
    
    // Tile grid dimensions
    private int colCount, rowCount;
    
    // Index of the first object layer
    private int objStart;
    
    // Viewport settings
    private int startRow, endRow;
    /**
     * Half-open tile range that the direct paint path walks, set only by scrollTo; before the
     * first scrollTo it is empty.
     */
    private int startCol, endCol;
    /**
     * viewX/viewY are the view's screen origin set by setViewport; viewW/viewH are its size in
     * pixels.
     */
    public int viewX, viewY, viewW, viewH;
    private int viewTilesW, viewTilesH;
    /**
     * Map-pixel position of the view's top-left corner; scrollTo keeps it within 0 to width -
     * viewW and 0 to height - viewH.
     */
    public int scrollX, scrollY;
    
    // Tile data grid
    private short[][] tileGrid;
    
    // Collision areas
    public Event[] regions;
    
    // Tile offset from grid starting position
    private int offX, offY;
    
    // Cache configuration
    private int cacheX, cacheEndX;
    /**
     * Inclusive tile range currently held in the cache buffer; cacheDirty forces a full repaint on
     * the next paintCached.
     */
    private int cacheY, cacheEndY;
    private boolean cacheDirty;
    private Image cacheImage;
    private Graphics cacheGraphics;
    /**
     * Selects paintCached over the direct grid path in paint.
     */
    private boolean useCache;
}
