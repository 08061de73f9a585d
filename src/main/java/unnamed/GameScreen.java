/*
 * Runs one map scene: load sets up the scene from the map already placed in tileMap and the actors
 * from loadActors, update reads keys, reset advances scripts, effects, camera and animations each
 * tick, and paint draws everything in fixed layers. The byte state picks which screen receives
 * input and ticks: 0 is the map, 1 cutscene, 2 shopScreen, 3 shop and 4 tigerScreen. Flags in the
 * shared GameState decide which weather effects exist and how long each sub-screen object is kept.
 * Map events run in order through advanceEvents, and the player stays locked until the last one
 * finishes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements GameScene {
    /**
     * Shared GameState singleton, so the flags read here are also changed by other screens.
     */
    public GameState game = GameState.getInstance();
    /**
     * Captured once in the constructor from game.progress, so both names refer to the same runner
     * unless game.progress is replaced later.
     */
    public ScriptRunner script;
    public int sceneId;
    public TileMap tileMap;
    public Actor[] actors;
    public Actor player;
    public boolean showRegions;
    public boolean showHitBoxes;
    /**
     * Counts ticks of non-persistent text. updateText multiplies it by the engine frameInterval to
     * decide when the text expires.
     */
    private int fadeTimer;
    public boolean shaking;
    public int shakeTimer;
    /**
     * Translation applied at the start of paint. It equals the tileMap view origin except while
     * shakeCamera moves it by 3 pixels.
     */
    public int offsetX;
    public int offsetY;
    public Hud2 hud;
    public Image buttonImage1, buttonImage5;
    public Image buttonImage2;
    public Image buttonImage3, buttonImage4;
    public Image keyImage;
    public Image menuImage;
    public Image boxImage;
    public boolean blink;
    public ArchiveMenu archiveMenu;
    public FishingGame fishing;
    /**
     * 0 map, 1 cutscene, 2 shopScreen, 3 shop, 4 tigerScreen. Both update and reset switch on it,
     * and paint draws the matching sub-screen.
     */
    public byte state;
    private Cutscene cutscene;
    private Hud tigerScreen;
    public ShopScreen shopScreen;
    public boolean showMessage;
    public String message;
    public SceneLoader recorder;
    public int messageTimer;
    private GameEngine keys;
    public ShopPanel shop;
    public EffectPlayer particles;
    public Image flowerSheet;
    public Image[] particleFrames;
    public Overlay overlay;
    public Weather weather;
    public Fog fog;
    public boolean fading;
    public FadeTransition fade;
    /**
     * -1 means no event examined yet. advanceEvents increments before reading, so the first region
     * checked is index 0.
     */
    public int eventIndex;
    /**
     * Set at the end of load, so the map's events run before the player gets control.
     */
    public boolean eventRunning;
    /**
     * Inclusive upper bound of the animations entries that are stepped and painted. Entries past
     * it wait their turn.
     */
    public int activeAnimIndex;
    /**
     * Extra offset added to cameraX and cameraY while a pan or tween is in progress. It goes back
     * to 0 when the target is reached.
     */
    public int dragX;
    public int dragY;
    public int cameraX;
    public int cameraY;
    public Image tintTile;
    /**
     * Counts 1 to 9 while inBattle is set. drawFlash reads it and reset wraps it to 0.
     */
    public int flashFrame;
    public TextLayout textRenderer;
    public char[][] textLines;
    public boolean textPersistent;
    public Actor targetActor;
    /**
     * SpriteEffect entries in the order addAnimation added them. The order sets the chain in which
     * they play.
     */
    public Vector animations;
    public int moveTargetX;
    public int moveTargetY;
    /**
     * Pixels per tick for both the player pan and the target tween. It defaults to 6 and
     * setMoveTarget replaces it.
     */
    public int moveSpeed;
    public boolean cameraTweening;
    public boolean cameraFollowing;
    public boolean cameraPanning;
    public String scrollText;
    /**
     * Wrap width for scroll text, counted in widths of one wide glyph of smallFont.
     */
    public int charsPerLine;
    public String[] scrollLines;
    public int lineGap;
    public boolean scrollDone;
    /**
     * Width of each curtain bar in drawFade, kept between 0 and 15 in steps of 5.
     */
    public int scrollReveal;
    /**
     * Frames the scroll text stays visible once the curtain is closed. drawFade restores it to 30
     * after each use.
     */
    public int scrollDelay;

    public GameScreen() {
        // Defaults below. The text and curtain values are used by setScrollText and drawFade, and
        // moveSpeed is used by the camera in reset.
        keys = GameEngine.getInstance();
        script = game.progress;
        eventIndex = -1;
        activeAnimIndex = 0;
        animations = new Vector();
        moveSpeed = 6;
        charsPerLine = 12;
        lineGap = 5;
        scrollDelay = 30;
    }

    /**
     * When inBattle is set, actors and tileMap are released but the references are kept, so the
     * same map can be resumed without a reload.
     */
    public final void unload() {
        // Each actor frees its own resources first. The array itself is dropped only outside
        // battle.
        if (actors != null) {
            int count = actors.length;
            for (int i = 0; i < count; i++) {
                actors[i].release();
            }
        }

        if (!GameState.getInstance().inBattle) {
            actors = null;
        }

        if (tileMap != null) {
            tileMap.release();
        }

        if (!GameState.getInstance().inBattle) {
            tileMap = null;
        }

        buttonImage1 = null;
        buttonImage5 = null;
        buttonImage2 = null;
        buttonImage3 = null;
        buttonImage4 = null;
        hud = null;
        cameraFollowing = false;
        cameraPanning = false;
        cameraTweening = false;
        particleFrames = null;
        // Suggests a collection now that the map, HUD and button image references are gone.
        System.gc();
    }

    /**
     * Requires tileMap, actors and player to be set already (player comes from loadActors),
     * because they are dereferenced without null checks.
     */
    public final void load() {
        state = 0;
        showRegions = false;
        showHitBoxes = false;
        fading = true;
        // After a battle, battleOver skips reloading script progress for sceneId. It is then
        // cleared so the next load reloads normally.
        if (!GameState.getInstance().battleOver) {
            game.progress.load(sceneId);
        }
        game.battleOver = false;
        // Viewport and scroll are set before offsetX, offsetY and the camera base are copied, so
        // the first paint and the first pan start from the scrolled view.
        tileMap.setViewport(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
        tileMap.scrollTo(game.startX, game.startY);
        hud = new Hud2(this);
        offsetX = tileMap.viewX;
        offsetY = tileMap.viewY;
        cameraX = player.posX;
        cameraY = player.posY;
        if (game.autoSaveOn) {
            // keyImage exists only when autoSaveOn is set. paint draws it only under the same
            // flag.
            keyImage = ResourceUtil.loadImage("/sys/menuElements/anjian.ps");
        }

        menuImage = ResourceUtil.loadImage("/sys/menuElements/menu1.ps");
        boxImage = ResourceUtil.loadImage("/sys/menuElements/box.ps");
        String walkAni;
        // On a flipped map with autoSaveOn the riding sprite is kept if riding. Otherwise riding
        // is forced off and the normal walk animation is used.
        if (game.mapFlipped) {
            if (game.autoSaveOn) {
                walkAni = game.riding ? "/role/wentian03.ani" : game.mainRoleWalkAni;
                System.out.println("recordMainRoleWalkAni444 " + game.mainRoleWalkAni);
                player.changeAnimation(walkAni);
            }
        } else {
            game.riding = false;
            player.changeAnimation(game.mainRoleWalkAni);
        }
        System.out.println("recordMainRoleWalkAni555 " + game.mainRoleWalkAni);
        // gameMenuOpen and flagY are cleared here, after they have been used to suppress the map
        // name. Code that opens those sub-screens must set them again.
        if (game.gameMenuOpen || game.flagY) {
            // returning from a sub-screen: the map name is not shown again
        } else {
            setText(game.mapName, false);
        }

        game.gameMenuOpen = false;
        game.flagY = false;
        eventIndex = -1;
        // Sorted before the first actor update so draw order is right on the first frame.
        sortActors(actors);
        if (actors != null) {
            int count = actors.length;
            for (int i = 0; i < count; i++) {
                actors[i].update();
            }
        }

        if (game.musicSupported) {
            // Track chosen by sceneId, with map1 for any id not listed. For example, sceneId 22
            // matches the map6 list and sceneId 5 falls through to map1.
            if (sceneId == 3 || sceneId == 13) {
                game.musicPath = "/music/map2.mid";
            } else if (sceneId == 0) {
                game.musicPath = "/music/map3.mid";
            } else if (sceneId == 28 || sceneId == 29 || sceneId == 30 || sceneId == 31 || sceneId == 32 || sceneId == 33 || sceneId == 34 || sceneId == 35 || sceneId == 36 || sceneId == 37 || sceneId == 38 || sceneId == 39 || sceneId == 40 || sceneId == 51) {
                game.musicPath = "/music/map4.mid";
            } else if (sceneId == 14 || sceneId == 15 || sceneId == 18 || sceneId == 19 || sceneId == 24) {
                game.musicPath = "/music/map5.mid";
            } else if (sceneId == 20 || sceneId == 22 || sceneId == 25) {
                game.musicPath = "/music/map6.mid";
            } else if (sceneId == 16 || sceneId == 17 || sceneId == 21 || sceneId == 26) {
                 game.musicPath = "/music/map7.mid";
            } else {
                game.musicPath = "/music/map1.mid";
            }

            // musicLoops is set to -1 before playSound so the music for the chosen track is
            // requested even if the same map was playing before.
            if (game.musicOn) {
                game.musicLoops = -1;
                keys.playSound(game.musicPath, game.musicLoops);
            }
        }

        buttonImage1 = ResourceUtil.loadImage("/sys/menuElements/k_1.ps");
        buttonImage5 = ResourceUtil.loadImage("/sys/menuElements/k_5.ps");
        buttonImage2 = ResourceUtil.loadImage("/sys/menuElements/k_2.ps");
        buttonImage3 = ResourceUtil.loadImage("/sys/menuElements/k_3.ps");
        buttonImage4 = ResourceUtil.loadImage("/sys/menuElements/k_4.ps");

        // fading was set true at the start of load, so a new FadeTransition is created on every
        // load. reset clears fading when the fade completes.
        if (fading) {
            fade = new FadeTransition();
            fade.init(-16777216, 0);
        }

        // Clears the ButtonPanel image map and re-enables keys before events start.
        ButtonPanel.getInstance().imageMap = null;
        keys.active = true;
        // Lets advanceEvents walk the map regions, locking the player until they finish.
        eventRunning = true;
    }

    public final void update() {
        // Input handling only. The per-tick logic for the same state lives in reset.
        switch (state) {
            case 0:
                // The save list opened by op33 takes the keys while it is open.
                if (archiveMenu != null && archiveMenu.active) {
                    archiveMenu.update();
                    return;
                }
                // While the load fade runs, no menu, movement or examine input is taken.
                if (!fading) {
                    if (textLines != null) {
                        // Persistent text stays until one of the confirm keys (flags 32 or 65536)
                        // is pressed. While any text is shown, no other input in this state is
                        // processed.
                        // Closing it clears the key flags, so the same press does not reach the
                        // examine step and start the script in front again.
                        if (textPersistent && (keys.testFlag(32) || keys.testFlag(65536))) {
                            textLines = null;
                            textPersistent = false;
                            ResourceUtil.releaseBackBuffer();
                            GameEngine.clearFlags();
                        }
                        return;
                    }
                    if (game.fishing) {
                        fishing.checkCatch();
                    }
                    // Menu keys are read only when no script and no map event is running.
                    if (!script.running && !eventRunning) {
                        // Flag 1024 opens tigerScreen as state 4 only with autoSaveOn, but the
                        // flags are cleared either way so the press is consumed.
                        if (keys.testFlag(1024)) {
                            if (game.autoSaveOn) {
                                game.petScreenOpen = true;
                                this.state = 4;
                                this.tigerScreen = new Hud();
                                this.tigerScreen.init();
                            }

                            GameEngine.clearFlags();
                        }
                        // Flag 131072 opens the cutscene as state 1. gameMenuOpen keeps it alive
                        // in reset and suppresses the map name when load runs again.
                        if (keys.testFlag(131072)) {
                            game.gameMenuOpen = true;
                            cutscene = new Cutscene();
                            state = 1;
                            GameEngine.clearFlags();
                            return;
                        }
                        // Flag 262144 opens the shop as state 3 only when soundEnabled is set.
                        // flagX keeps the shop object alive in reset.
                        if (keys.testFlag(262144)) {
                            if (game.soundEnabled) {
                                shop = new ShopPanel();
                                game.flagX = true;
                                state = 3;
                            }
                            GameEngine.clearFlags();
                        } else if (keys.testFlag(1) && game.mapFlipped && game.hintShown) {
                            if (game.autoSaveOn) {
                                game.riding = !this.game.riding;
                            }

                            String walkAni = game.riding ? "/role/wentian03.ani" : game.mainRoleWalkAni;
                            player.changeAnimation(walkAni);
                            GameEngine.clearFlags();
                        }
                    }
                    if (hud != null) {
                        hud.handleInput();
                    }
                    // Direction keys are tested in a fixed priority: 4096 or 4 gives dir 1, 8192
                    // or 256 gives 2, 16384 or 16 gives 3, 32768 or 64 gives 4. If both 4 and 16
                    // are held, the first test wins and dir is 1.
                    if (!game.playerLocked && player != null && player.active) {
                        if (!keys.testFlag(4096) && !keys.testFlag(4)) {
                            if (!keys.testFlag(8192) && !keys.testFlag(256)) {
                                if (!keys.testFlag(16384) && !keys.testFlag(16)) {
                                    if (!keys.testFlag(32768) && !keys.testFlag(64)) {
                                        // With no direction key held, the player stands still. A
                                        // confirm key then examines the tile ahead.
                                        player.moveState = 0;

                                        if (keys.testFlag(65536) || keys.testFlag(32)) {
                                            switch (player.dir) {
                                                case 1:
                                                    player.dy = -Actor.moveSpeed;
                                                    break;
                                                case 2:
                                                    player.dy = Actor.moveSpeed;
                                                    break;
                                                case 3:
                                                    player.dx = -Actor.moveSpeed;
                                                    break;
                                                case 4:
                                                    player.dx = Actor.moveSpeed;
                                            }

                                            // dx and dy are set one step toward the facing side
                                            // only for these checks and are zeroed after, so
                                            // examining never moves the player.
                                            player.checkMapEvents(true);
                                            player.collideActors(true);
                                            player.dx = 0;
                                            player.dy = 0;
                                        }
                                    } else {
                                        player.dir = 4;
                                        player.moveState = 1;
                                    }
                                } else {
                                    player.dir = 3;
                                    player.moveState = 1;
                                }
                            } else {
                                player.dir = 2;
                                player.moveState = 1;
                            }
                        } else {
                            player.dir = 1;
                            player.moveState = 1;
                        }
                    }
                }

                // Runs after the map handling above, so a 131072 press that opened the cutscene
                // returned earlier and never reaches the recorder.
                if (game.soundEnabled && game.flagG) {
                    if (keys.testFlag(131072)) {
                        recorder.handleKey(131072);
                    }

                    if (keys.testFlag(262144)) {
                        recorder.handleKey(262144);
                    }

                    GameEngine.clearFlags();
                    return;
                }
                break;
            // Every other state hands input to its sub-screen.
            case 1:
                cutscene.update();
                return;
            case 2:
                shopScreen.update();
                return;
            case 3:
                shop.update();
                break;
            case 4:
                tigerScreen.update();
        }
    }

    /**
     * Runs one event at a time and waits for the script to finish before moving on. Kind-1
     * events that are still pending start their script and are marked done. The map stays marked
     * animated until the list is exhausted, and then the index returns to -1.
     */
    private void advanceEvents() {
        if (eventRunning) {
            // Re-locked on every tick while events run, so nothing else can unlock the player
            // midway.
            game.playerLocked = true;
            // Each event waits for the previous script to finish before the index moves on.
            if (!script.running) {
                ++eventIndex;
                if (eventIndex < tileMap.regions.length) {
                    Event event;
                    // Regions that are not kind 1, and disabled kind-1 ones, use up one tick each.
                    // With three regions and none runnable, indexes 0, 1 and 2 are seen on three
                    // ticks and the fourth tick unlocks the player.
                    if ((event = tileMap.regions[eventIndex]).kind == 1) {
                        if (!event.enabled) {
                            return;
                        }

                        // Disabled before running, so re-entering the list never repeats this
                        // event.
                        event.enabled = false;
                        this.runScript(event.eventId);
                        return;
                    }
                } else {
                    game.playerLocked = false;
                    eventIndex = -1;
                    eventRunning = false;
                }
            }
        }
    }

    private void runScript(int eventId) {
        this.script.run(eventId);
    }

    public final void reset() {
        // Per-tick logic for the current state. Pending map events advance first.
        this.advanceEvents();
        // Each sub-screen object is kept only while its GameState flag stays set. Once the flag is
        // cleared, the object is dropped on the next tick.
        if (!game.petScreenOpen) {
            tigerScreen = null;
        }

        if (!game.gameMenuOpen) {
            cutscene = null;
        }

        if (!game.flagX) {
            shop = null;
        }

        if (!game.flagY) {
            shopScreen = null;
        }

        // Particles are created only while particles is null. If both flowerEffect and snowEffect
        // are set, the snowEffect player replaces the sprite one.
        if ((game.snowEffect || game.flowerEffect || game.leafEffect) && particles == null) {
            String flowerFile = null;
            if (game.flowerEffect) {
                flowerFile = "flower.ps";
            } else if (game.leafEffect) {
                flowerFile = "leaf.ps";
            }

            // The sheet is cut into a 3 by 3 grid with index = i * 3 + j, where i picks the
            // column. On a 60 by 60 sheet, frame 5 is i 1, j 2 at (20, 40), 20 by 20.
            if (game.flowerEffect || game.leafEffect) {
                flowerSheet = ResourceUtil.loadImage("/role/" + flowerFile);
                particleFrames = new Image[9];
                int index = 0;

                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        particleFrames[index] = Image.createImage(flowerSheet, i * (flowerSheet.getHeight() / 3), j * (flowerSheet.getHeight() / 3), flowerSheet.getWidth() / 3, flowerSheet.getHeight() / 3, 0);
                        ++index;
                    }
                }

                particles = new EffectPlayer(20, true, particleFrames, 240, 320);
                // Only the cut frames are kept. The full sheet reference is dropped.
                flowerSheet = null;
            }

            if (game.snowEffect) {
                particles = new EffectPlayer(200, false, null, 240, 320);
            }
        }

        // Fog and storm objects are created once and kept until clearFlags drops them.
        if (game.fogEffect && fog == null) {
            fog = new Fog();
        }

        if (game.stormEffect && overlay == null && weather == null) {
            weather = new Weather();
            overlay = new Overlay();
        }

        // The tint tile is built once while storm or tint is on and dropped as soon as both are
        // off. paint repeats it across the screen.
        if (game.stormEffect || game.tintEffect) {
            if (this.tintTile == null) {
                tintTile = Image.createImage(24, 32);
                // One context for both calls: each getGraphics returns a fresh one in black.
                Graphics tileG = tintTile.getGraphics();
                tileG.setColor(7956160);
                tileG.fillRect(0, 0, 24, 32);
                ImageFilter.getInstance();
                ImageFilter.setMaskColor(1342177280);
                tintTile = ImageFilter.getInstance().apply(tintTile);
            }
        } else {
            tintTile = null;
        }

        if (game.stormEffect && weather != null) {
            weather.tick(true, 0, 0, 0);
        }

        // A message lasts 11 ticks from messageTimer 0: ten ticks raise it to 10 and the eleventh
        // clears the message.
        if (showMessage) {
            if (messageTimer < 10) {
                ++messageTimer;
            } else {
                messageTimer = 0;
                showMessage = false;
                message = null;
            }
        }

        switch (state) {
            case 0:
                if (archiveMenu != null) {
                    archiveMenu.tick();
                }
                // A finished recorder marks the game activated. A recorder that stops running
                // clears flagG, which ends its key capture in update.
                if (game.soundEnabled && game.flagG) {
                    if (recorder.finished) {
                        game.activated = true;
                        System.out.println("saveaaaaaaa");
                    }

                    if (!recorder.running) {
                        game.flagG = false;
                    }
                }

                // The fade blocks script steps and text until it completes. A direction-0 fade
                // ends at opaque black (-16777216, that is 0xFF000000). Any other direction ends
                // at alpha 0, and script.step is called at once so scripts resume on the same
                // tick.
                if (fading) {
                    fade.scroll();
                    if (fade.direction == 0) {
                        if (fade.maskColor == -16777216) {
                            fading = false;
                            fade.release();
                            fade = null;
                            return;
                        }
                    } else if (fade.maskColor == 0) {
                        fading = false;
                        fade.release();
                        fade = null;
                        script.step();
                        return;
                    }
                } else if (textLines != null) {
                    // While text is shown, scripts, actors and the camera are frozen. Only the
                    // text timeout advances.
                    updateText();
                } else {
                    script.step();
                    sortActors(actors);
                    if (hud != null) {
                        hud.updateTyping();
                    }

                    // While inBattle is set, a scene change is requested every 9 frames. drawFlash
                    // shows white on frames 2 and 4 of each cycle.
                    if (GameState.getInstance().inBattle) {
                        ++flashFrame;
                        if (flashFrame > 8) {
                            game.changeScene((byte) 5);
                            flashFrame = 0;
                        }
                    } else if (actors != null) {
                        int i = actors.length;

                        for (int j = 0; j < i; j++) {
                            actors[j].update();
                        }
                    }

                    // Pans the view toward the player by moveSpeed pixels per tick on each axis.
                    // The offset is clamped so it lands exactly on the target instead of
                    // overshooting. For example, cameraX 100, player at 110 and speed 6 give dragX
                    // 6, then 12, clamped to 10. When both axes match, the pan ends: the player's
                    // point becomes the camera base, the view scrolls there and the frame ends.
                    if (cameraPanning) {
                        if (cameraX < player.posX) {
                            dragX += moveSpeed;
                            if (cameraX + dragX >= player.posX) {
                                dragX = player.posX - cameraX;
                            }
                        } else if (cameraX > player.posX) {
                            dragX -= moveSpeed;
                            if (cameraX + dragX <= player.posX) {
                                dragX = player.posX - cameraX;
                            }
                        }

                        if (cameraY < player.posY) {
                            dragY += moveSpeed;
                            if (cameraY + dragY >= player.posY) {
                                dragY = player.posY - cameraY;
                            }
                        } else if (cameraY > player.posY) {
                            dragY -= moveSpeed;
                            if (cameraY + dragY <= player.posY) {
                                dragY = player.posY - cameraY;
                            }
                        }

                        if (cameraX + dragX == player.posX && cameraY + dragY == player.posY) {
                            dragX = 0;
                            dragY = 0;
                            cameraX = player.posX;
                            cameraY = player.posY;
                            cameraPanning = false;
                            tileMap.scrollTo(cameraX, cameraY);
                            return;
                        }

                        tileMap.scrollTo(cameraX + dragX, cameraY + dragY);
                    }

                    // Moves toward moveTargetX and moveTargetY with the same clamping as the
                    // player pan. On arrival it does not return, so shake and animations still run
                    // that tick.
                    if (cameraTweening) {
                        if (cameraX < moveTargetX) {
                            dragX += moveSpeed;
                            if (cameraX + dragX >= moveTargetX) {
                                dragX = moveTargetX - cameraX;
                            }
                        } else if (cameraX > moveTargetX) {
                            dragX -= moveSpeed;
                            if (cameraX + dragX <= moveTargetX) {
                                dragX = moveTargetX - cameraX;
                            }
                        }

                        if (cameraY < moveTargetY) {
                            dragY += moveSpeed;
                            if (cameraY + dragY >= moveTargetY) {
                                dragY = moveTargetY - cameraY;
                            }
                        } else if (cameraY > moveTargetY) {
                            dragY -= moveSpeed;
                            if (cameraY + dragY <= moveTargetY) {
                                dragY = moveTargetY - cameraY;
                            }
                        }

                        if (cameraX + dragX == moveTargetX && cameraY + dragY == moveTargetY) {
                            dragX = 0;
                            dragY = 0;
                            cameraX = moveTargetX;
                            cameraY = moveTargetY;
                            cameraTweening = false;
                        }

                        tileMap.scrollTo(cameraX + dragX, cameraY + dragY);
                    }

                    if (shaking) {
                        shakeCamera();
                    }

                    // Only entries 0..activeAnimIndex are stepped. The next entry is unlocked once
                    // the current one's triggerFrame reaches its endAniFrame, so effects added with
                    // addAnimation play as a chain. A finished entry is removed and the active
                    // window shrinks by one.
                    if (animations.size() > 0) {
                        // With animations A then B, only A steps until its triggerFrame equals its
                        // endAniFrame. Then activeAnimIndex becomes 1 and both step.
                        for (int j = 0; j < activeAnimIndex + 1; j++) {
                            if (((SpriteEffect) animations.elementAt(j)).playing) {
                                ((SpriteEffect) animations.elementAt(j)).update();
                                if (((SpriteEffect) animations.elementAt(j)).triggerFrame == ((SpriteEffect) animations.elementAt(j)).endAniFrame && activeAnimIndex < animations.size() - 1) {
                                    ++activeAnimIndex;
                                }
                            } else {
                                if (activeAnimIndex > 0) {
                                    --activeAnimIndex;
                                }

                                // The window shrinks first so the next pass keeps the same number
                                // of entries active.
                                animations.removeElementAt(j);
                            }
                        }
                    }
                }

                // Fishing ticks after the map logic each tick and ends the update.
                if (game.fishing) {
                    fishing.tick();
                    return;
                }
                break;
            // Sub-screen states tick their own objects only, so map logic pauses while they are
            // open.
            case 1:
                cutscene.tick();
                return;
            case 2:
                shopScreen.refreshSelection();
                return;
            case 3:
                shop.applyPurchase();
                break;
            case 4:
                // tigerScreen is ticked only with autoSaveOn, which is also the only case in which
                // update creates it.
                if (game.autoSaveOn) {
                    if (this.tigerScreen != null) {
                        this.tigerScreen.updateRole();
                        return;
                    }
                }
        }

    }

    private void shakeCamera() {
        // -1 keeps the shake running until shaking is cleared elsewhere. Any other value counts
        // down and stops the shake at 0.
        if (shakeTimer != -1) {
            if (shakeTimer > 0) {
                --shakeTimer;
            } else {
                shaking = false;
            }
        }

        if (shaking) {
            // Later tests override earlier ones. At frameCount 12 the %4 case wins (viewX - 3,
            // viewY + 3). At frameCount 9 the %3 case gives (viewX + 3, viewY - 3). offsetY keeps
            // its last value on frames that match neither 3 nor 4.
            if (GameEngine.getInstance().frameCount % 1 == 0) {
                offsetX = tileMap.viewX + 3;
            }

            if (GameEngine.getInstance().frameCount % 2 == 0) {
                offsetX = tileMap.viewX - 3;
            }

            if (GameEngine.getInstance().frameCount % 3 == 0) {
                offsetX = tileMap.viewX + 3;
                offsetY = tileMap.viewY - 3;
            }

            if (GameEngine.getInstance().frameCount % 4 == 0) {
                offsetX = tileMap.viewX - 3;
                offsetY = tileMap.viewY + 3;
            }
        } else {
            // Once shaking stops, the draw offset snaps back to the map view.
            offsetX = tileMap.viewX;
            offsetY = tileMap.viewY;
        }

    }

    public final void paint(Graphics g) {
        // Everything up to the matching reverse translate moves with the shake offset. The screen
        // is a fixed 240 by 320.
        g.translate(offsetX, offsetY);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (tileMap != null) {
            tileMap.paint(g);
        }

        int count;
        if (actors != null) {
            count = actors.length;

            for (int i = 0; i < count; i++) {
                // Actors are drawn in array order, which sortActors keeps ascending by posY.
                actors[i].paint(g, tileMap.scrollX, tileMap.scrollY);
            }
        }

        if (tileMap != null) {
            tileMap.paintObjects(g);
        }

        if (tileMap != null && showHitBoxes) {
            tileMap.paintHitBoxes(g);
        }

        if (tileMap != null && showRegions) {
            tileMap.paintRegions(g, 255);
        }

        if ((game.snowEffect || game.flowerEffect || game.leafEffect) && particles != null) {
            particles.render(g, tileMap.scrollX, tileMap.scrollY);
        }

        if (game.fogEffect && fog != null) {
            fog.drawClouds(g);
        }

        if (animations.size() > 0) {
            for (int i = 0; i < activeAnimIndex + 1; i++) {
                if (((SpriteEffect) animations.elementAt(i)).playing) {
                    ((SpriteEffect) animations.elementAt(i)).paint(g);
                }
            }
        }

        // Layers from here on are drawn in screen coordinates and do not shake.
        g.translate(-offsetX, -offsetY);
        if (!fading && textLines != null) {
            drawTextBox(g, textLines);
        }

        if (game.stormEffect && weather != null) {
            weather.draw(g);
            overlay.render(g);
        }

        drawFlash(g);
        if (hud != null) {
            hud.render(g);
        }

        int indexC;
        int indexR;
        // Ten by ten tiles of 24 by 32 cover exactly 240 by 320. Anchor 20 is TOP|LEFT.
        if (tintTile != null) {
            for (indexC = 0; indexC < 10; indexC++) {
                for (indexR = 0; indexR < 10; indexR++) {
                    g.drawImage(tintTile, indexC * 24, indexR * 32, 20);
                }
            }
        }

        // The scroll text curtain is drawn over the map and HUD but under the sub-screens.
        drawFade(g);
        if (archiveMenu != null && archiveMenu.active) {
            archiveMenu.paintSlots(g, 3, 42, 78);
        }
        if (state == 1) {
            cutscene.paint(g);
        }

        if (state == 2) {
            shopScreen.paint(g);
        }

        if (state == 3) {
            shop.render(g);
        }

        if (game.autoSaveOn) {
            if (this.tigerScreen != null) {
                this.tigerScreen.render(g);
            }
        }

        if (game.fishing) {
            fishing.paint(g);
        }

        if (showMessage) {
            ResourceUtil.drawOutlinedString(g, message, 120, 160, 16711680, 0, 17);
        }

        // The load fade covers almost everything except the bottom key bar and the recorder.
        if (fading) {
            fade.drawTiles(g);
        }

        // Toggles whenever frameCount is a multiple of 20, which makes the menu box blink.
        if (this.keys.frameCount % 20 == 0) {
            this.blink = !this.blink;
        }

        // boxImage holds two stacked halves. blink selects the lower one.
        indexR = this.blink ? this.boxImage.getHeight() / 2 : 0;
        // The key bar is drawn only on the plain map, with no HUD choice or typing active.
        if (!this.hud.choosing && !this.hud.textActive && this.state == 0) {
            // debugFlag swaps the sides of box and menu. Anchor 36 is BOTTOM|LEFT and 40 is
            // BOTTOM|RIGHT.
            if (GameFonts.debugFlag) {
                ResourceUtil.drawImageRegion(g, this.boxImage, 0, indexR, this.boxImage.getWidth(), this.boxImage.getHeight() / 2, 0, 0, 318, 36);
                ResourceUtil.drawImage(g, this.menuImage, 240, 318, 40);
            } else {
                ResourceUtil.drawImage(g, this.menuImage, 0, 318, 36);
                ResourceUtil.drawImageRegion(g, this.boxImage, 0, indexR, this.boxImage.getWidth(), this.boxImage.getHeight() / 2, 0, 240, 318, 40);
            }

            if (this.game.autoSaveOn) {
                // keyImage holds 17 by 17 cells. The cell at x 34 is always drawn at 160, and the
                // cell at x 0 is drawn at 180 only when the riding toggle is available.
                ResourceUtil.drawImageRegion(g, this.keyImage, 34, 0, 17, 17, 0, 160, 315, 36);
                if (this.game.mapFlipped && this.game.hintShown) {
                    ResourceUtil.drawImageRegion(g, this.keyImage, 0, 0, 17, 17, 0, 180, 315, 36);
                }
            }
        }

        if (this.game.soundEnabled && this.game.flagG && this.recorder != null && this.recorder.running) {
            this.recorder.render(g);
        }


    }

    /**
     * Builds actors as the source entries followed by every role. For 5 entries and 2 roles, the
     * total is 7 and slots 5 and 6 hold the roles.
     */
    public final void loadActors(Vector source) {
        int staticCount = source.size();
        int roleCount = GameState.roles.length;
        int total = staticCount + roleCount;
        this.actors = new Actor[total];
        // Roles are bound to this map and load their resources before they go into the array.
        // Static entries do the same in the loop below.
        this.resetAllActors();

        for (int i = 0; i < total; ++i) {
            if (i < staticCount) {
                this.actors[i] = (Actor) source.elementAt(i);
            } else {
                this.actors[i] = GameState.roles[i - staticCount];
            }
        }
        // player is always one of the roles, selected by mainRoleIndex.
        this.player = GameState.roles[GameState.getInstance().mainRoleIndex];

        for (int i = 0; i < staticCount; i++) {
            this.actors[i].map = this;
            this.actors[i].loadResource();
        }
    }

    /**
     * Rebinds and reloads every actor in the current array, roles included, and re-picks the
     * player.
     */
    public final void resetActors() {
        this.player = GameState.roles[this.game.mainRoleIndex];
        int i = 0;
        for (int n = this.actors.length; i < n; ++i) {
            this.actors[i].map = this;
            this.actors[i].loadResource();
        }

    }

    private void resetAllActors() {
        for (int i = 0; i < GameState.roles.length; ++i) {
            GameState.roles[i].map = this;
            GameState.roles[i].loadResource();
        }

    }

    /**
     * Replaces the region list that advanceEvents walks. tileMap must already be set.
     */
    public final void setEvents(Vector source) {
        Event[] result = new Event[source.size()];
        int i = 0;
        for (int n = source.size(); i < n; ++i) {
            result[i] = (Event) source.elementAt(i);
        }

        tileMap.regions = result;
    }

    /**
     * Orders the actors by posY, ascending, so that paint draws lower actors later and they
     * overlap the ones behind them. This is a Shell sort with gaps halving from (length + 1) / 2
     * down to 1. It uses 1-based positions: slot k is list[k - 1], which is why count is length +
     * 1 and every index has 1 subtracted. Elements with equal posY are not swapped.
     */
    private void sortActors(Actor[] list) {
        int count;
        if (actors == null) {
            return;
        }
        count = actors.length + 1;
        int gap = count / 2;

        for(; gap > 0; gap /= 2) {
            for(int i = gap; i < count; ++i) {
                int j = i - gap;

                while(j >= gap) {
                    // Compares slot j with slot j + gap and swaps when the earlier one is lower on
                    // screen.
                    if (GameScreen.compareActors(list[j - 1], list[j + gap - 1]) > 0) {
                        Actor temp = list[j - 1];
                        list[j - 1] = list[j + gap - 1];
                        list[j + gap - 1] = temp;
                        j -= gap;
                    } else {
                        // Setting j to 0 ends the inner walk as soon as a pair is already in
                        // order.
                        j = 0;
                    }
                }
            }
        }
    }

    /**
     * Compares only posY. Actors on the same row compare equal, so their relative draw order
     * depends on where the sort leaves them.
     */
    private static int compareActors(Actor a1, Actor a2) {
        if (a1.posY < a2.posY) {
            return -1;
        }

        if (a1.posY > a2.posY) {
            return 1;
        }
        return 0;
    }

    private void drawFlash(Graphics g) {
        // Fills white only on flashFrame 2 and 4, giving two flashes in each 9-frame battle cycle.
        if (flashFrame > 0 && flashFrame < 6 && flashFrame % 2 == 0) {
            GameEngine.clearScreen(g, 16777215);
        }
    }

    private void drawTextBox(Graphics g, char[][] lines) {
        int boxHeight;
        // With fontHeight 12 and two lines, boxHeight is 20 + 18 * 2 = 56, and the frame top is
        // (320 - 56) >> 1 = 132.
        boxHeight = 20 + (ResourceUtil.fontHeight + 6) * lines.length;

        ResourceUtil.createBackBuffer(g, 240, boxHeight - 8, 2630042);
        ResourceUtil.drawDialogFrame(g, buttonImage1, buttonImage5, buttonImage2, buttonImage4, buttonImage3, 0, (320 - boxHeight) >> 1, 240, boxHeight, 0, 2, -8, 7956160, true);
        // x is (240 - width of the first line) >> 1. For a 10-glyph line of width 12 this gives
        // 60, so lines are centred by the first line's length.
        textRenderer.drawColored(g, lines, 240 - lines[0].length * ResourceUtil.smallFont.stringWidth("哈") >> 1, (320 - (ResourceUtil.fontHeight + 5) * lines.length >> 1) + 3, ResourceUtil.fontHeight + 5);
    }

    /**
     * Releases the old back buffer and wraps at 10 per line. The timeout count starts again from
     * 0.
     */
    public final void setText(String text, boolean persistent) {
        ResourceUtil.releaseBackBuffer();
        textRenderer = new TextLayout();
        textLines = textRenderer.wrapColored(text, 10);
        textPersistent = persistent;
        fadeTimer = 0;
    }

    private void updateText() {
        // fadeTimer is post-incremented, so with frameInterval 100 the text clears on the 22nd
        // call, when the old value 21 gives 2100. mapName is cleared along with any non-persistent
        // text.
        if (!textPersistent && fadeTimer++ * keys.frameInterval > 2000) {
            game.mapName = null;
            textLines = null;
            ResourceUtil.releaseBackBuffer();
        }
    }

    /**
     * A path containing "xml" is cut at its first occurrence and "ani" is appended, so "fx.xml"
     * loads "/role/fx.ani". Animations start playing at once from frame 0. spacing is stored in
     * triggerFrame, which the update loop compares against endAniFrame.
     */
    public final void addAnimation(String xmlPath, int x, int y, int loops, boolean flipped, boolean scroll, int direction, int range, int startIndex, int speed, int spacing) {
        int index;
        // Works with any path containing "xml" at any position. The text after the first "xml" is
        // discarded.
        if ((index = xmlPath.indexOf("xml")) != -1) {
            String base = xmlPath.substring(0, index);
            xmlPath = base + "ani";
        }

        SpriteEffect entry = new SpriteEffect(this);
        entry.x = x;
        entry.y = y;
        entry.playCount = loops;
        entry.flipped = flipped;
        entry.scrolling = scroll;
        entry.scrollMode = direction;
        entry.scrollLimit = range;
        entry.animIndex = startIndex;
        entry.scrollSpeed = speed;
        entry.animator = new SpriteAnimation("/role/" + xmlPath, "/role/");
        entry.playing = true;
        entry.animator.setFrame(0, 1);
        entry.triggerFrame = spacing;
        animations.addElement(entry);
    }

    /**
     * Only sets the target and speed. cameraTweening must be set separately for reset to move the
     * camera.
     */
    public final void setMoveTarget(int x, int y, int speed) {
        moveTargetX = x;
        moveTargetY = y;
        moveSpeed = speed;
    }

    /**
     * Splits on CRLF and wraps each part at charsPerLine wide glyphs. Resetting scrollReveal makes
     * the curtain close from open. Display starts only when game.scrollTextShowing is set.
     */
    public final void setScrollText(String text) {
        scrollText = text;
        scrollReveal = 0;
        scrollLines = ResourceUtil.splitAndWrap(scrollText, "\r\n", ResourceUtil.smallFont.stringWidth("哈") * charsPerLine);
    }

    /**
     * Draws a curtain of 16 vertical bars, 15 pixels apart, across the 240-pixel screen. Each
     * bar's width steps by 5 per frame, between 0 and 15. At 15 the bars touch and the screen is
     * fully black. While scrollTextShowing is set, the curtain closes. scrollLines is then shown for
     * scrollDelay frames (30 by default), after which scrollTextShowing clears and the curtain reopens.
     */
    private void drawFade(Graphics g) {
        if (game.scrollTextShowing) {
            g.setColor(0);
            // From 0 the widths go 5, 10, 15 on three frames. The fourth frame marks the curtain
            // closed.
            if (scrollReveal < 15) {
                scrollReveal += 5;
            } else {
                scrollReveal = 15;
                scrollDone = true;
            }

            int i = 0;

            for(int j = scrollReveal; i < 16; ++i) {
                g.fillRect(i * 15, 0, j, 320);
            }

            if (scrollDone) {
                // Decrements before the test, so from 30 the text shows on 29 frames and the
                // thirtieth ends it.
                --scrollDelay;
                if (scrollDelay > 0) {
                    g.setColor(16777215);
                    i = 0;

                    for(int j = scrollLines.length; i < j; ++i) {
                        // Lines are centred at x 120 with anchor 17 (TOP|HCENTER). The block
                        // starts half its font height above 160, and each line steps fontHeight +
                        // lineGap.
                        g.drawString(scrollLines[i], 120, 160 - (scrollLines.length * ResourceUtil.fontHeight >> 1) + i * (ResourceUtil.fontHeight + lineGap) + GameFonts.textOffsetY, 17);
                    }

                    return;
                }

                scrollDone = false;
                game.scrollTextShowing = false;
                scrollDelay = 30;
            }
        } else {
            g.setColor(0);
            // Reopens in steps of 15, 10, 5, 0. When scrollReveal is 0, the bars have zero width
            // and draw nothing.
            if (scrollReveal > 0) {
                scrollReveal -= 5;
            } else {
                scrollReveal = 0;
            }

            int i = 0;

            for(int j = scrollReveal; i < 16; ++i) {
                g.fillRect(i * 15, 0, j, 320);
            }
        }

    }

    /**
     * Acts on game.mapScreen, which need not be this instance. tintTile is not touched here, but
     * reset drops it on the next tick because both of its flags are now off.
     */
    public final void clearFlags() {
        game.snowEffect = false;
        game.flowerEffect = false;
        game.stormEffect = false;
        game.leafEffect = false;
        game.tintEffect = false;
        game.fogEffect = false;
        game.mapScreen.particles = null;
        game.mapScreen.overlay = null;
        game.mapScreen.weather = null;
        game.mapScreen.fog = null;
    }

    /**
     * Clears only scrollText. scrollLines and the curtain state keep their current values.
     */
    public final void clearScrollText() {
        scrollText = null;
    }

}
