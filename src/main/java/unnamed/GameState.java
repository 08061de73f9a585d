/*
 * Holds the game's shared session state in one lazily created instance: the party, inventories,
 * per-role equipment slots, shop stock, effect and hint flags, and the current map screen. Scene
 * setup reads rows from the /data tables through ResourceTable and PackedData and turns each row
 * into triggers, actors, roles or items, rewriting authoring file extensions to runtime ones.
 * resetMapScreen drives scene entry, either from the start map or, once loadGame has filled the
 * fields and needReload is set, from the saved scene and saved pushable positions. Save slots,
 * slot summaries and an active flag go through SaveStore as fixed-order binary streams, so each
 * reader must consume fields in exactly its writer's order. Stat totals add a role's base values
 * to the weapon, equip and accessory held in the slot whose index equals the role id.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Callers share one object through getInstance. The scene lists, roles and rolePath are static, so
 * they outlive a resetGame that drops the instance unless resetGame clears them itself.
 */
public final class GameState {
    /**
     * Created by the first getInstance call and set back to null by resetGame.
     */
    private static GameState instance;

    public boolean slideRight;

    public boolean bossDefeated;

    public boolean soundEnabled = true;

    /**
     * Directory prefix joined to every role, sprite and animation file name that this class
     * builds.
     */
    public static String rolePath = "/role/";

    /**
     * Both references are taken from their singletons when the instance is built. progress.vars is
     * the script variable table that scene conditions test and that saveGame stores as 256 shorts.
     */
    public GameEngine engine = GameEngine.getInstance();

    public ScriptRunner progress = ScriptRunner.getInstance();

    /**
     * Event zones for scene entries that have no sprite name. Because the list is static, entries
     * stay across instances until resetMapScreen, cleanupMapScreen or resetGame clears them.
     * Twenty is only the initial capacity.
     */
    public static Vector triggers = new Vector(20);

    /**
     * Actors for scene entries that have a sprite name. resetMapScreen hands them to
     * mapScreen.loadActors unless battleOver is set.
     */
    public static Vector sprites = new Vector(20);

    /**
     * Active roles in join order; index 0 is the lead, which addRole makes visible and
     * loadStartMap places. addRole and removeRoleFromList never resize it in place; each copies
     * into a new array one longer or one shorter.
     */
    public static Actor[] roles;

    public RecordData[] enemies;

    public boolean loadedFromSave;

    /**
     * Indexes roles for the walk animation recorded by initRoles and for the level stored in a
     * slot summary; it stays 0 unless set elsewhere.
     */
    public byte mainRoleIndex;

    public GameScreen mapScreen;

    /**
     * startX and startY are the point resetMapScreen scrolls the tile map to; loadStartMap sets
     * them on first entry.
     */
    public int startX;

    public int startY;

    /**
     * Each store method assigns a new SaveStore here. The slot, summary and sms methods null it
     * again on exit, while the two active-flag methods leave it set.
     */
    public SaveStore recordStore;

    /**
     * While true, addRole skips starting gear, loadSceneObjects applies saved pushable positions,
     * and resetMapScreen rebuilds the screen from mapIndex. resetMapScreen clears it when it
     * finishes, and loadSmsRecord and loadRmsInfo clear it on some read failures.
     */
    public boolean needReload;

    /**
     * Store and record names for SaveStore. The sms pair serves loadSmsRecord and the rmsinfo pair
     * serves the slot summaries. Full saves use storeName with recordPrefix plus the slot number,
     * so slot 2 is written to the record "SBJrecord2".
     */
    public String smsStoreName = "smsinfo";

    public String smsRecordName = "sms_record";

    public String rmsInfoName = "rmsinfo";

    public String contentRecordName = "content_record";

    public String storeName = "legame";

    public String recordPrefix = "SBJrecord";

    /**
     * Column 0 of the current scene's map.bin row, set by loadMap.
     */
    public String mapName;

    /**
     * True when column 3 of the scene row has a value.
     */
    public boolean mapFlipped;

    /**
     * Column 2 of the scene row, with its "png" rewritten to "ps".
     */
    public String battleBackgroundName;

    public boolean playerLocked;

    public boolean inBattle;

    public boolean mapVisited;

    public int escapeRoll = -1;

    public boolean battleOver;

    public boolean escapeBlocked;

    public boolean npcPathMoving;

    public boolean npcGoalMoving;

    public boolean npcGroupMoving;

    public int[] groupSizes;

    public boolean playerPathMoving;

    public boolean playerGoalMoving;

    public boolean playerShiftMoving;

    public boolean autoSaveOn;

    public boolean riding;

    public boolean hintShown;

    /**
     * Walk animation path of the lead. initRoles sets it on first entry, and readRole sets it from
     * role.bin when role 0 is loaded from a save.
     */
    public String mainRoleWalkAni;

    public boolean shopOpen;

    /**
     * Saved and restored as an int by saveGame and loadGame.
     */
    public int money = 0;

    public boolean gameMenuOpen;

    public boolean petScreenOpen;

    public boolean flagX;

    public boolean flagY;

    public boolean flagZ;

    public boolean recordLoaded;

    public boolean musicSupported;

    public boolean musicOn;

    public boolean scrollTextShowing;

    public boolean storyEnded;

    public String musicPath;

    public int musicLoops;

    public boolean saveAllowed;

    public boolean flagG;

    public boolean activated;

    public boolean storyInterlude;

    public boolean fishing;

    public boolean fishCaught;

    /**
     * addEnergy caps energy at maxEnergy but sets no lower bound. energy, maxEnergy, energyRegen
     * and bonus are saved and restored together.
     */
    public int energy = 100;

    public int maxEnergy = 100;

    public int energyRegen = 1;

    public int bonus = 0;

    public boolean critHintSeen;

    /**
     * All six weather and overlay flags are cleared by cleanupMapScreen, so a new scene starts
     * without effects.
     */
    public boolean snowEffect;

    public boolean flowerEffect;

    public boolean leafEffect;

    public boolean stormEffect;

    public boolean tintEffect;

    public boolean fogEffect;

    public boolean dodgeHintSeen;

    public boolean skillHintSeen;

    public boolean flagU;

    public boolean archiveOpen;

    public boolean branchConfirmed;

    public boolean branchCancelled;

    /**
     * Per-row variable id and compare value from the last loadSceneObjects, sized to that scene's
     * record count. Rows without a condition store -1 as the id.
     */
    public int[] conditionVars;

    public int[] conditionValues;

    /**
     * Number of kind-7 actors in the last scene load, or the count loadGame read from a save;
     * saveGame writes it as the number of position triples that follow.
     */
    public int pushableCount;

    /**
     * Equipment slots indexed by role id, three each. loadGame replaces these arrays with arrays
     * of the saved length, and an empty slot is null.
     */
    public ItemData2[] weapons = new ItemData2[3];

    public Consumable[] equips = new Consumable[3];

    public ItemData[] accessories = new ItemData[3];

    /**
     * Owned stacks, one entry per distinct id. The add methods merge new amounts into a matching
     * entry instead of adding a duplicate.
     */
    public Vector weaponList = new Vector(10);

    public Vector equipList = new Vector(10);

    public Vector magicList = new Vector(10);

    public Vector accessoryList = new Vector(10);

    /**
     * Missions in the order they were added; addMission does not merge, so the same id can appear
     * more than once.
     */
    public Vector missionList = new Vector(10);

    /**
     * Next text.bin row for nextText, which cycles it from 0 to 7.
     */
    public int textIndex = 0;

    public Vector itemList = new Vector(10);

    /**
     * Current shop stock built by loadShop. These are separate objects, not entries of the
     * player's lists.
     */
    public ItemData2[] shopWeapons;

    public ObjectDef[] shopItems;

    public Consumable[] shopEquips;

    public ItemData[] shopAccessories;

    /**
     * Summaries of three save slots, indexed by slot. A flag of 1 marks a used slot, and only for
     * used slots are the name, level and time fields written or read; the defaults of 1 are kept
     * for unused ones.
     */
    public byte[] rmsFlags = new byte[]{0, 0, 0};

    public String[] rmsNames = new String[]{null, null, null};

    public short[] rmsLevels = new short[]{1, 1, 1};

    public short[] rmsYears = new short[]{1, 1, 1};

    public byte[] rmsMonths = new byte[]{1, 1, 1};

    public byte[] rmsDays = new byte[]{1, 1, 1};

    public byte[] rmsHours = new byte[]{1, 1, 1};

    public byte[] rmsMinutes = new byte[]{1, 1, 1};

    public byte[] rmsSeconds = new byte[]{1, 1, 1};

    /**
     * Scene id read from a save; resetMapScreen copies it into the new screen's sceneId when
     * needReload is set.
     */
    public int mapIndex;

    /**
     * Rows of {entry index, x, y}, one per saved kind-7 actor, filled by loadGame and matched by
     * applyPushablePositions.
     */
    public int[][] pushablePositions;

    /**
     * Roles taken out of roles by removeRole, kept with their state. addRole takes a role back
     * from here when its id matches.
     */
    public Vector partyRoles = new Vector();

    /**
     * Story image name with "png" rewritten to "ps", and its id, both set by setStory.
     */
    public String storyImageName;

    public int storyId;

    /**
     * Synchronized, so concurrent first calls still build only one instance.
     */
    public static final synchronized GameState getInstance() {
        if (instance == null) {
            instance = new GameState();
        }
        return instance;
    }

    /**
     * Builds or reuses the map screen, loads the current scene's map, triggers and sprites, and
     * scrolls to the start point. When needReload is set, after a load, the old screen is released
     * and a new one takes the saved mapIndex. Otherwise, on first entry, the screen and starting
     * roles, items, start map and active flag are created once. Later calls with a live screen
     * reuse it.
     */
    public final void resetMapScreen() {
        // needReload marks a loaded save; the old screen and its triggers and sprites must be
        // dropped so loadSceneObjects rebuilds them for the loaded scene.
        if (needReload) {
            if (mapScreen != null) {
                cleanupMapScreen();
                mapScreen = null;
            }
            triggers.removeAllElements();
            sprites.removeAllElements();
            // mapScreen is null here in every case, since any live screen was released just above,
            // so a fresh screen always gets the saved scene id.
            if (mapScreen == null) {
                mapScreen = new GameScreen();
                mapScreen.sceneId = mapIndex;
            }
        } else {
            // A live screen is reused as it is, and its sceneId from the previous loadMap selects
            // the map that is reloaded below.
            if (mapScreen != null) {
            } else {
                mapScreen = new GameScreen();
                // The order matters. initRoles must run before loadStartMap, which writes into
                // roles[0], and the screen must exist before both because they set mapScreen.sceneId.
                initRoles();
                loadItems();
                loadStartMap();
                loadActiveFlag();
            }
        }
        // Runs on every path and replaces mapScreen.tileMap, so sceneId must already be set by one of
        // the branches above.
        loadMap(mapScreen.sceneId);
        // Scene entries are only loaded when no triggers and no sprites remain, so a live screen
        // re-entered keeps its entries instead of appending them again.
        if (triggers.isEmpty() && sprites.isEmpty()) {
            loadSceneObjects();
        }
        // Debug output of the battle flag that picks the branch below.
        System.out.println(new StringBuffer().append("battleOver").append(battleOver).toString());
        // After a battle the screen resets its current actors instead of loading the sprite list
        // again.
        if (!battleOver) {
            if (sprites != null) {
                mapScreen.loadActors(sprites);
            }
        } else {
            mapScreen.resetActors();
        }
        // The trigger list is handed over on every entry, including when it was reused unchanged.
        if (triggers != null) {
            mapScreen.setEvents(triggers);
        }
        System.out.println(new StringBuffer().append("isrelease  ").append(activated).toString());
        // The camera goes to the stored start point; on a reload startX and startY keep whatever
        // values they held before.
        mapScreen.tileMap.scrollTo(startX, startY);
        // Cleared only after loadSceneObjects has used it to apply the saved positions.
        needReload = false;
        // Marks the engine active only after the map, entries and camera are in place.
        engine.active = true;
        // Requests a collection after the table and map loads.
        System.gc();
    }

    /**
     * Reads a scene's row from map.bin, takes its name, icon and flip flag, and loads the tile
     * map. File names in the data keep their authoring extensions; the first "png" becomes "ps"
     * and "xml" becomes "map", so "town.xml" loads "/map/town.map". On failure the exception is
     * only printed, and mapScreen keeps its previous tileMap and sceneId.
     */
    private void loadMap(int sceneId) {
        // A new table is opened on each call. Column 0 holds the name, 1 the map file, 2 the
        // background and 3 the flip flag.
        ResourceTable mapData = new ResourceTable("/data/map.bin");
        PackedData record = mapData.readRecord(sceneId);
        mapName = record.getString(0);
        battleBackgroundName = record.getString(2);
        // substring keeps only the text before the match, so anything after "png" is dropped;
        // "bg.png" becomes "bg.ps".
        int idx = battleBackgroundName.indexOf("png");
        if (idx != -1) {
            String tempName = battleBackgroundName.substring(0, idx);
            battleBackgroundName = new StringBuffer().append(tempName).append("ps").toString();
        }
        mapFlipped = record.hasValue(3);
        String mapFile = record.getString(1);
        int idx2 = mapFile.indexOf("xml");
        if (idx2 != -1) {
            String tempFile = mapFile.substring(0, idx2);
            mapFile = new StringBuffer().append(tempFile).append("map").toString();
        }
        System.out.println(mapFile);
        try {
            // The tile map is built from the full path with "/map/" as the second argument.
            // sceneId is updated only after construction succeeds.
            mapScreen.tileMap = new TileMap(new StringBuffer().append("/map/").append(mapFile).toString(), "/map/", true);
            mapScreen.sceneId = sceneId;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads row 0 of startmap.bin: scene id, lead position, facing and a second point. When both
     * points match, the camera starts on the lead and the lead is active; otherwise the camera
     * starts at the second point and the lead is inactive. For example, with the lead at (40,60)
     * the point (40,60) gives startX 40 and active true, while (100,60) gives startX 100 and
     * active false. It needs mapScreen and roles[0] to exist.
     */
    private void loadStartMap() {
        ResourceTable startData = new ResourceTable("/data/startmap.bin");
        PackedData record = startData.readRecord(0);

        mapScreen.sceneId = record.getInt(0);
        int x = record.getInt(1);
        int y = record.getInt(2);
        int facing = record.getInt(3);
        int recX = record.getInt(4);
        int recY = record.getInt(5);
        roles[0].posX = x;
        roles[0].posY = y;
        if (x == recX && y == recY) {
            startX = x;
            startY = y;
            roles[0].active = true;
        } else {
            startX = recX;
            startY = recY;
            roles[0].active = false;
        }
        roles[0].dir = facing;
        roles[0].visible = true;
        // The lead starts idle and under control mode 0, and uses rolePath as its resource name.
        roles[0].moveState = 0;
        roles[0].controlMode = 0;
        roles[0].resName = rolePath;
    }

    /**
     * Rebuilds the scene's entries from the table "/data/m" plus the scene id, so scene 3 reads
     * /data/m3. A row whose sprite name in column 5 is null or empty becomes an Event zone in
     * triggers; any other row becomes an Actor in sprites. Both take the row index as their id.
     * Columns 8 to 10 hold an optional variable test, which disables the zone or hides the actor.
     */
    private void loadSceneObjects() {
        ResourceTable enemyData = new ResourceTable(new StringBuffer().append("/data/m").append(mapScreen.sceneId).toString());
        enemyData.loadAll();
        int entryCount = enemyData.recordCount;
        conditionVars = new int[entryCount];
        conditionValues = new int[entryCount];
        // Reset so that the count covers only this scene's kind-7 actors.
        pushableCount = 0;
        for (int i = 0; i < entryCount; i++) {
            int entryIndex = i;
            PackedData record = enemyData.readRecord(i);
            int x = record.getInt(1);
            int y = record.getInt(2);
            int width = record.getInt(3);
            int height = record.getInt(4);
            String spriteName = record.getString(5);
            int dir = record.getInt(11);
            int varId = record.getInt(8);
            int opType = record.getInt(9);
            int opValue = record.getInt(10);
            boolean solid = record.hasValue(12);
            boolean enableOnLoad = record.hasValue(13);
            // Stored for every row, including rows whose id of -1 means no condition.
            conditionVars[i] = varId;
            conditionValues[i] = opValue;
            if (spriteName == null || spriteName.length() == 0) {
                // The zone's rectangle is given in map coordinates. Column 7 sets its kind and
                // column 12 decides whether it blocks.
                Event zone = new Event(x, y, width, height, i);
                zone.index = entryIndex;
                zone.enabled = true;
                zone.kind = (byte) record.getInt(7);
                zone.blocking = solid;
                // Each opType names the case that keeps the zone enabled. 1 keeps it when
                // vars[varId] equals opValue, 2 when they differ, 3 when var < opValue, 4 when var
                // <= opValue, 5 when var > opValue, and 6 when var >= opValue. Other types leave
                // it enabled. For example, op 3 with value 5 and var 7 disables it. varId indexes
                // progress.vars directly, so it must be inside that array.
                if (varId != -1) {
                    switch (opType) {
                        case 1:
                            if (progress.vars[varId] != opValue) {
                                zone.enabled = false;
                                break;
                            }
                            break;
                        case 2:
                            if (progress.vars[varId] == opValue) {
                                zone.enabled = false;
                                break;
                            }
                            break;
                        case 3:
                            if (progress.vars[varId] >= opValue) {
                                zone.enabled = false;
                                break;
                            }
                            break;
                        case 4:
                            if (progress.vars[varId] > opValue) {
                                zone.enabled = false;
                                break;
                            }
                            break;
                        case 5:
                            if (progress.vars[varId] <= opValue) {
                                zone.enabled = false;
                                break;
                            }
                            break;
                        case 6:
                            if (progress.vars[varId] < opValue) {
                                zone.enabled = false;
                                break;
                            }
                            break;
                    }
                }
                triggers.addElement(zone);
            } else {
                Actor actor = new Actor();
                actor.id = entryIndex;
                // A name containing "xml" becomes an animation, so "guard.xml" becomes
                // "guard.ani". The "png" check runs after it, so if it also matches, the actor
                // ends as a still image with animated false.
                int idx = spriteName.indexOf("xml");
                if (idx != -1) {
                    String name = spriteName.substring(0, idx);
                    spriteName = new StringBuffer().append(name).append("ani").toString();
                    actor.animated = true;
                }
                int idx2 = spriteName.indexOf("png");
                if (idx2 != -1) {
                    String name = spriteName.substring(0, idx2);
                    spriteName = new StringBuffer().append(name).append("ps").toString();
                    actor.animated = false;
                    actor.staticImage = true;
                }
                // Column 1 and 2 give the anchor in map coordinates; width and height from columns
                // 3 and 4 are used only for the box below.
                actor.posX = x;
                actor.posY = y;
                // The bounds are centred horizontally on the anchor and extend upward from it; for
                // example, width 20 and height 30 gives a box from (-10,-30) to (10,0). The entry
                // index is stored as the Event's last argument, which saveGame reads back as
                // hitBox.eventId to match saved enemy positions.
                actor.hitBox = new Event(-width >> 1, -height, width, height, entryIndex);
                actor.moveState = 0;
                actor.controlMode = 1;
                actor.isBlocker = solid;
                actor.active = true;
                actor.visible = true;
                actor.dir = dir;
                // Column 13's presence sets hidden, and column 7 is read as the team here, the
                // same column that gives a zone its kind.
                actor.hidden = enableOnLoad;
                actor.team = (byte) record.getInt(7);
                // Column 6 is the movement kind; kinds 3, 4 and 7 get extra handling below.
                actor.moveType = record.getInt(6);
                // Kinds 3 and 4 get a square sensor box centred on the actor, 200 and 100 pixels on
                // a side.
                if (actor.moveType == 3) {
                    actor.sensorBox = new Event(-100, -100, 200, 200);
                }
                if (actor.moveType == 4) {
                    actor.sensorBox = new Event(-50, -50, 100, 100);
                }
                // Kind-7 actors are counted for saveGame, and on a reload they take their saved
                // positions before being added.
                if (actor.moveType == 7) {
                    pushableCount++;
                    if (needReload) {
                        applyPushablePositions(actor);
                    }
                }
                // Animated actors keep the directory as resName and the full file in
                // animPath; still images put the full file in resName.
                if (actor.animated) {
                    actor.animPath = new StringBuffer().append(rolePath).append(spriteName).toString();
                    actor.resName = rolePath;
                } else {
                    actor.resName = new StringBuffer().append(rolePath).append(spriteName).toString();
                }
                // Same variable tests as for zones; here a failed test hides the actor, but it
                // still goes into sprites.
                if (varId != -1) {
                    switch (opType) {
                        case 1:
                            if (progress.vars[varId] != opValue) {
                                actor.visible = false;
                                break;
                            }
                            break;
                        case 2:
                            if (progress.vars[varId] == opValue) {
                                actor.visible = false;
                                break;
                            }
                            break;
                        case 3:
                            if (progress.vars[varId] >= opValue) {
                                actor.visible = false;
                                break;
                            }
                            break;
                        case 4:
                            if (progress.vars[varId] > opValue) {
                                actor.visible = false;
                                break;
                            }
                            break;
                        case 5:
                            if (progress.vars[varId] <= opValue) {
                                actor.visible = false;
                                break;
                            }
                            break;
                        case 6:
                            if (progress.vars[varId] < opValue) {
                                actor.visible = false;
                                break;
                            }
                            break;
                    }
                }
                sprites.addElement(actor);
            }
        }
    }

    /**
     * Builds a fresh Actor from row index of role.bin: name, face image, battle and walk
     * animations, stats, starting weapon, equip and skill ids, and hit frame lists. Animation
     * names have "xml" rewritten to "ani" and are joined to rolePath. The face image has "png"
     * rewritten to "ps" but keeps no directory. baseMagic and baseSpirit copy the loaded magicBase
     * and spiritBase. Because it is static, it changes no instance state.
     */
    public static Actor loadRole(int index) {
        Actor actor = null;
        String faceAni = null;
        String walkAni = null;
        ResourceTable roleData = new ResourceTable("/data/role.bin");
        PackedData record = roleData.readRecord(index);
        actor = new Actor();
        actor.id = index;
        actor.roleName = record.getString(0);
        actor.faceName = record.getString(1);
        faceAni = record.getString(2);
        walkAni = record.getString(3);
        int idx = faceAni.indexOf("xml");
        if (idx != -1) {
            faceAni = faceAni.substring(0, idx);
            faceAni = new StringBuffer().append(faceAni).append("ani").toString();
        }
        actor.battleAniPath = new StringBuffer().append(rolePath).append(faceAni).toString();
        int idx2 = walkAni.indexOf("xml");
        if (idx2 != -1) {
            walkAni = walkAni.substring(0, idx2);
            walkAni = new StringBuffer().append(walkAni).append("ani").toString();
        }
        actor.animPath = new StringBuffer().append(rolePath).append(walkAni).toString();
        String spriteName = actor.faceName;
        int idx3 = spriteName.indexOf("png");
        if (idx3 != -1) {
            String name = spriteName.substring(0, idx3);
            spriteName = new StringBuffer().append(name).append("ps").toString();
        }
        actor.faceName = spriteName;
        actor.level = record.getInt(4);
        actor.exp = record.getInt(5);
        actor.expNext = record.getInt(6);
        actor.hp = record.getInt(7);
        actor.hpBase = record.getInt(8);
        actor.mp = record.getInt(9);
        actor.mpBase = record.getInt(10);
        actor.attackBase = record.getInt(11);
        actor.defenseBase = record.getInt(12);
        actor.spiritBase = record.getInt(13);
        actor.magicBase = record.getInt(14);
        actor.power = record.getInt(15);
        actor.weaponId = record.getInt(16);
        actor.equipId = record.getInt(17);
        actor.dir = record.getInt(18);
        actor.learnMagicId = record.getInt(20);
        actor.hitFrames = record.getIntArray(22);
        actor.critHitFrames = record.getIntArray(23);
        actor.baseMagic = actor.magicBase;
        actor.baseSpirit = actor.spiritBase;
        return actor;
    }

    /**
     * Runs only while roles is null. It loads role 0 and adds it through addRole, which also hands
     * out starting gear unless needReload is set, then records the walk animation of
     * roles[mainRoleIndex].
     */
    private void initRoles() {
        if (roles != null) {
        } else {
            Actor actor = loadRole(0);
            addRole(actor);
            mainRoleWalkAni = roles[mainRoleIndex].animPath;
        }
    }

    /**
     * Puts a fresh copy of weapon.bin row weaponIndex into the slot of roleIndex, replacing any
     * previous one; roleIndex must be below weapons.length.
     */
    public final void loadWeapon(int roleIndex, int weaponIndex) {
        ResourceTable weaponData = new ResourceTable("/data/weapon.bin");
        ItemData2 item = new ItemData2();
        item.load(weaponData.readRecord(weaponIndex));
        item.index = weaponIndex;
        weapons[roleIndex] = item;
    }

    /**
     * Same as loadWeapon for equip.bin and the equips slots.
     */
    public final void loadEquip(int roleIndex, int equipIndex) {
        ResourceTable equipData = new ResourceTable("/data/equip.bin");
        Consumable item = new Consumable();
        item.readFrom(equipData.readRecord(equipIndex));
        item.index = equipIndex;
        equips[roleIndex] = item;
    }

    /**
     * Same as loadWeapon for shipin.bin and the accessories slots; here the row number is stored
     * in typeId.
     */
    public final void loadAccessory(int roleIndex, int accessoryIndex) {
        ResourceTable shipinData = new ResourceTable("/data/shipin.bin");
        ItemData item = new ItemData();
        item.read(shipinData.readRecord(accessoryIndex));
        item.typeId = accessoryIndex;
        accessories[roleIndex] = item;
    }

    /**
     * Loads weapon row id. With accumulate set, it merges into weaponList: if an entry with the
     * same index exists, that entry's amount grows by amount and the returned object stays outside
     * the list; otherwise the new item takes amount and is appended. For example, with index 4 at
     * amount 2 in the list, addWeapon(4, 3, true) makes it 5 and the size stays the same. With
     * accumulate false the item is only built, as loadShop needs.
     */
    public final ItemData2 addWeapon(int id, int amount, boolean accumulate) {
        ResourceTable itemData = new ResourceTable("/data/weapon.bin");
        ItemData2 item = new ItemData2();
        item.load(itemData.readRecord(id));
        item.index = id;
        boolean stored = false;
        if (accumulate) {
            if (weaponList.size() > 0) {
                int i = 0;
                // The scan stops at the first match or at the last element, and stored becomes
                // true only when the last element also fails, so at most one append happens.
                while (true) {
                    if (i >= weaponList.size()) {
                        break;
                    } else if (((ItemData2) weaponList.elementAt(i)).index == item.index) {
                        ((ItemData2) weaponList.elementAt(i)).amount += amount;
                        break;
                    } else {
                        if (i == weaponList.size() - 1) {
                            stored = true;
                            break;
                        }
                        i++;
                    }
                }
                if (stored) {
                    item.amount = amount;
                    weaponList.addElement(item);
                }
            } else {
                item.amount = amount;
                weaponList.addElement(item);
            }
        } else {
            // The non-accumulating path only requests a collection; the item never enters the
            // list.
            System.gc();
        }
        return item;
    }

    /**
     * Same merge-or-append pattern as addWeapon, keyed on id, with the amount kept in amount.
     */
    public final Consumable addEquip(int id, int amount, boolean accumulate) {
        // On a merge, the caller gets the fresh object rather than the list entry, so changes to
        // the returned value do not reach equipList.
        ResourceTable itemData = new ResourceTable("/data/equip.bin");
        Consumable item = new Consumable();
        item.readFrom(itemData.readRecord(id));
        item.index = id;
        boolean stored = false;
        if (accumulate) {
            if (equipList.size() > 0) {
                int i = 0;
                while (true) {
                    if (i >= equipList.size()) {
                        break;
                    } else if (((Consumable) equipList.elementAt(i)).index == item.index) {
                        ((Consumable) equipList.elementAt(i)).amount += amount;
                        break;
                    } else {
                        if (i == equipList.size() - 1) {
                            stored = true;
                            break;
                        }
                        i++;
                    }
                }
                if (stored) {
                    item.amount = amount;
                    equipList.addElement(item);
                }
            } else {
                item.amount = amount;
                equipList.addElement(item);
            }
        } else {
            System.gc();
        }
        return item;
    }

    public final Skill addMagic(int id, int level, boolean accumulate) {
        // Same merge-or-append pattern as addWeapon, keyed on id, but the merged quantity is count
        // and the second argument is added to it. loadGame and addRole call it with accumulate
        // false, so the Skill goes only into a role's own skills and magicList stays unchanged.
        ResourceTable itemData = new ResourceTable("/data/Magic.bin");
        Skill item = new Skill();
        item.id = id;
        item.readFrom(itemData.readRecord(id));
        boolean stored = false;
        if (accumulate) {
            if (magicList.size() > 0) {
                int i = 0;
                while (true) {
                    if (i >= magicList.size()) {
                        break;
                    } else if (((Skill) magicList.elementAt(i)).id == item.id) {
                        ((Skill) magicList.elementAt(i)).count += level;
                        break;
                    } else {
                        if (i == magicList.size() - 1) {
                            stored = true;
                            break;
                        }
                        i++;
                    }
                }
                if (stored) {
                    item.count = level;
                    magicList.addElement(item);
                }
            } else {
                item.count = level;
                magicList.addElement(item);
            }
        } else {
            System.gc();
        }
        return item;
    }

    /**
     * Same merge-or-append pattern as addWeapon, keyed on typeId, with the amount kept in amount.
     */
    public final ItemData addAccessory(int id, int amount, boolean accumulate) {
        // On a merge the returned ItemData is a separate copy whose amount was not set here, not
        // the entry inside accessoryList.
        ResourceTable itemData = new ResourceTable("/data/shipin.bin");
        ItemData item = new ItemData();
        item.read(itemData.readRecord(id));
        item.typeId = id;
        boolean stored = false;
        if (accumulate) {
            if (accessoryList.size() > 0) {
                int i = 0;
                while (true) {
                    if (i >= accessoryList.size()) {
                        break;
                    } else if (((ItemData) accessoryList.elementAt(i)).typeId == item.typeId) {
                        ((ItemData) accessoryList.elementAt(i)).amount += amount;
                        break;
                    } else {
                        if (i == accessoryList.size() - 1) {
                            stored = true;
                            break;
                        }
                        i++;
                    }
                }
                if (stored) {
                    item.amount = amount;
                    accessoryList.addElement(item);
                }
            } else {
                item.amount = amount;
                accessoryList.addElement(item);
            }
        } else {
            System.gc();
        }
        return item;
    }

    /**
     * Appends mission row id without checking for duplicates. removeMission later removes every
     * copy of that id.
     */
    public final ChatEntry addMission(int id) {
        ResourceTable itemData = new ResourceTable("/data/mission.bin");
        ChatEntry item = new ChatEntry();
        item.loadFrom(itemData.readRecord(id));
        item.index = id;
        missionList.addElement(item);
        System.gc();
        return item;
    }

    /**
     * Returns text rows in a cycle of eight. The wrap check runs before the read, so calls read
     * rows 0 to 7 and then 0 again; a textIndex already above 7 also restarts at 0.
     */
    public final TextHolder nextText() {
        if (textIndex > 7) {
            textIndex = 0;
        }
        ResourceTable textData = new ResourceTable("/data/text.bin");
        TextHolder item = new TextHolder();
        item.read(textData.readRecord(textIndex));
        textIndex++;
        return item;
    }

    /**
     * Removes every entry with the id; after a removal the index stays, as the next entry slides
     * into place.
     */
    public final void removeMission(int id) {
        for (int i = 0; i < missionList.size(); i++) {
            if (id == ((ChatEntry) missionList.elementAt(i)).index) {
                missionList.removeElementAt(i--);
            }
        }
        System.gc();
    }

    /**
     * Same merge-or-append pattern, keyed on typeId; here the amount is kept in count. With
     * accumulate off nothing else happens.
     */
    public final ObjectDef addItem(int id, int amount, boolean accumulate) {
        ResourceTable itemData = new ResourceTable("/data/item.bin");
        ObjectDef item = new ObjectDef();
        item.typeId = id;
        boolean stored = false;
        item.load(itemData.readRecord(id));
        if (accumulate) {
            if (itemList.size() > 0) {
                int i = 0;
                while (true) {
                    if (i >= itemList.size()) {
                        break;
                    } else if (((ObjectDef) itemList.elementAt(i)).typeId == item.typeId) {
                        ((ObjectDef) itemList.elementAt(i)).count += amount;
                        break;
                    } else {
                        if (i == itemList.size() - 1) {
                            stored = true;
                            break;
                        }
                        i++;
                    }
                }
                if (stored) {
                    item.count = amount;
                    itemList.addElement(item);
                }
            } else {
                item.count = amount;
                itemList.addElement(item);
            }
        }
        return item;
    }

    /**
     * Starting inventory is every item.bin row with inStartInventory set, each as its own entry.
     */
    private void loadItems() {
        ResourceTable itemData = new ResourceTable("/data/item.bin");
        for (int i = 0; i < itemData.recordCount; i++) {
            ObjectDef item = new ObjectDef();
            item.load(itemData.readRecord(i));
            // typeId is the row index, the same key that addItem matches, so later gains of the
            // same row merge into this entry.
            item.typeId = i;
            if (item.inStartInventory) {
                itemList.addElement(item);
            }
        }
    }

    /**
     * Replaces all four shop arrays from shop.bin row index: column 1 holds weapon ids, 2 equip
     * ids, 3 item ids and 4 accessory ids. Each entry is built by an add method in
     * non-accumulating mode with amount 0, so the player's lists are untouched. An empty id list
     * leaves its array null, because all four were cleared first.
     */
    public final void loadShop(int index) {
        shopWeapons = null;
        shopItems = null;
        shopEquips = null;
        shopAccessories = null;
        ResourceTable shopData = new ResourceTable("/data/shop.bin");
        PackedData record = shopData.readRecord(index);
        int[] weaponIds = record.getIntArray(1);
        if (weaponIds.length > 0) {
            shopWeapons = new ItemData2[weaponIds.length];
            for (int i = 0; i < weaponIds.length; i++) {
                shopWeapons[i] = addWeapon(weaponIds[i], 0, false);
            }
        }
        int[] itemIds = record.getIntArray(3);
        if (itemIds.length > 0) {
            shopItems = new ObjectDef[itemIds.length];
            for (int i2 = 0; i2 < itemIds.length; i2++) {
                shopItems[i2] = addItem(itemIds[i2], 0, false);
            }
        }
        int[] equipIds = record.getIntArray(2);
        if (equipIds.length > 0) {
            shopEquips = new Consumable[equipIds.length];
            for (int i3 = 0; i3 < equipIds.length; i3++) {
                shopEquips[i3] = addEquip(equipIds[i3], 0, false);
            }
        }
        int[] accessoryIds = record.getIntArray(4);
        // Debug output of how many accessory ids the row lists.
        System.out.println(new StringBuffer().append("accessories").append(accessoryIds.length).toString());
        if (accessoryIds.length > 0) {
            shopAccessories = new ItemData[accessoryIds.length];
            for (int i4 = 0; i4 < accessoryIds.length; i4++) {
                shopAccessories[i4] = addAccessory(accessoryIds[i4], 0, false);
            }
        }
    }

    /**
     * Drops the weapon, item and equip shop arrays; shopAccessories is replaced only by the next
     * loadShop.
     */
    public final void clearShop() {
        shopWeapons = null;
        shopItems = null;
        shopEquips = null;
    }

    /**
     * Reads enemy.bin row id into a new RecordData. It is static, so callers need no instance.
     */
    public static RecordData loadEnemy(int id) {
        ResourceTable enemyData = new ResourceTable("/data/enemy.bin");
        RecordData item = new RecordData();
        item.readFrom(enemyData.readRecord(id));
        return item;
    }

    /**
     * Drops the singleton so the next getInstance builds one with default fields, and clears the
     * static scene lists and roles, which a new instance would not reset by itself. The script
     * variables are reset through progress. This object keeps its other fields, so callers must
     * fetch the instance again afterwards.
     */
    public final void resetGame() {
        instance = null;
        mapScreen = null;
        triggers.removeAllElements();
        sprites.removeAllElements();
        roles = null;
        progress.resetVars();
    }

    /**
     * Requires mapScreen to be non-null. The actors are released before the lists are cleared,
     * because once cleared they can no longer be reached.
     */
    public final void cleanupMapScreen() {
        // The screen is unloaded before the effect flags are cleared and the actors released.
        mapScreen.unload();
        snowEffect = false;
        flowerEffect = false;
        leafEffect = false;
        stormEffect = false;
        tintEffect = false;
        fogEffect = false;
        int spriteCount = sprites.size();
        for (int i = 0; i < spriteCount; i++) {
            Actor actor = (Actor) sprites.elementAt(i);
            actor.release();
        }
        sprites.removeAllElements();
        triggers.removeAllElements();
        System.gc();
    }

    /**
     * Switches to scene 7, the loading screen, and hands it the scene it moves on to.
     */
    public final void changeScene(byte nextScene) {
        // The cast expects switchScene(7) to make a LoadingScreen the current scene at once.
        engine.state.switchScene(7);
        ((LoadingScreen) engine.state.getCurrentScene()).nextScreen = nextScene;
    }

    /**
     * Fills the summary of slot with flag 1, the name of roles[0], the level of
     * roles[mainRoleIndex] and the current time in the GMT+8 zone. Calendar months count from 0,
     * hence the +1, so March is stored as 3. The year is narrowed to a short and the other parts
     * to bytes, which all fit. slot must be 0, 1 or 2.
     */
    private void createRmsInfo(byte slot) {
        rmsFlags[slot] = 1;
        System.out.println(new StringBuffer().append("createRmsInfo flag[rmsNum]=").append(rmsFlags[slot]).toString());
        rmsNames[slot] = roles[0].roleName;
        rmsLevels[slot] = (short) roles[mainRoleIndex].level;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        System.out.println(new StringBuffer().append("calendar.getTime=").append(cal.getTime()).toString());
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        rmsYears[slot] = (short) year;
        rmsMonths[slot] = (byte) (month + 1);
        rmsDays[slot] = (byte) day;
        rmsHours[slot] = (byte) hour;
        rmsMinutes[slot] = (byte) minute;
        rmsSeconds[slot] = (byte) second;
        System.out.println(new StringBuffer().append("names[rmsNum]=").append(rmsNames[slot]).toString());
        System.out.println(new StringBuffer().append("levels[rmsNum]=").append((int) rmsLevels[slot]).toString());
        // Debug output of the stored creation time as year/month/day hour:minute:second.
        System.out.println(new StringBuffer().append("生成时间=").append((int) rmsYears[slot]).append("/").append((int) rmsMonths[slot]).append("/").append((int) rmsDays[slot]).append(" ").append((int) rmsHours[slot]).append(":").append((int) rmsMinutes[slot]).append(":").append((int) rmsSeconds[slot]).toString());
    }

    /**
     * Opens the sms store and reads the sms record only to close it; nothing from it is kept. If a
     * failure occurs after the reader exists, needReload is cleared on the singleton before the
     * reader is closed. The store reference is dropped on exit in both cases.
     */
    public final void loadSmsRecord() {
        DataInputStream reader = null;
        try {
            recordStore = new SaveStore();
            recordStore.open(smsStoreName);
            reader = recordStore.readRecord(smsRecordName);
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (reader != null) {
                    getInstance().needReload = false;
                    reader.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        recordStore = null;
    }

    /**
     * Updates the summary of slot index, then rewrites all three summaries as one record. Each
     * slot gets a flag byte; used slots add the name as UTF, level and year as shorts, then month,
     * day, hour, minute and second as bytes. loadRmsInfo reads back in the same order.
     */
    public final void saveRmsInfo(byte index) {
        createRmsInfo(index);
        DataOutputStream writer = null;
        try {
            recordStore = new SaveStore();
            recordStore.open(rmsInfoName);
            writer = recordStore.openWrite(contentRecordName, false);
            for (int i = 0; i < 3; i++) {
                System.out.println(new StringBuffer().append("saveRmsInfo flag[").append(i).append("]=").append((int) rmsFlags[i]).toString());
                writer.writeByte(rmsFlags[i]);
                if (rmsFlags[i] == 1) {
                    writer.writeUTF(rmsNames[i]);
                    writer.writeShort(rmsLevels[i]);
                    writer.writeShort(rmsYears[i]);
                    writer.writeByte(rmsMonths[i]);
                    writer.writeByte(rmsDays[i]);
                    writer.writeByte(rmsHours[i]);
                    writer.writeByte(rmsMinutes[i]);
                    writer.writeByte(rmsSeconds[i]);
                    System.out.println(new StringBuffer().append("names[").append(i).append("]=").append(rmsNames[i]).toString());
                    System.out.println(new StringBuffer().append("levels[").append(i).append("]=").append((int) rmsLevels[i]).toString());
                    System.out.println(new StringBuffer().append("years[").append(i).append("]=").append((int) rmsYears[i]).toString());
                    System.out.println(new StringBuffer().append("months[").append(i).append("]=").append((int) rmsMonths[i]).toString());
                    System.out.println(new StringBuffer().append("days[").append(i).append("]=").append((int) rmsDays[i]).toString());
                    System.out.println(new StringBuffer().append("hours[").append(i).append("]=").append((int) rmsHours[i]).toString());
                    System.out.println(new StringBuffer().append("minutes[").append(i).append("]=").append((int) rmsMinutes[i]).toString());
                    System.out.println(new StringBuffer().append("seconds[").append(i).append("]=").append((int) rmsSeconds[i]).toString());
                }
            }
            // The record is committed only after all three slots were written; a failure skips the
            // commit and closes the writer.
            recordStore.commitWrite(contentRecordName);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        recordStore = null;
    }

    /**
     * Reads the three summaries in saveRmsInfo's order; unused slots keep their current values.
     * recordLoaded is set as soon as the record opens, before any field is read, so it stays true
     * even if a later read fails.
     */
    public final void loadRmsInfo() {
        DataInputStream reader = null;
        try {
            recordStore = new SaveStore();
            recordStore.open(rmsInfoName);
            reader = recordStore.readRecord(contentRecordName);
            recordLoaded = true;
            for (int i = 0; i < 3; i++) {
                rmsFlags[i] = reader.readByte();
                System.out.println(new StringBuffer().append("loadRmsInfo flag[").append(i).append("]=").append((int) rmsFlags[i]).toString());
                if (rmsFlags[i] == 1) {
                    // These prints run before the reads below, so they show the values held before
                    // loading.
                    System.out.println(new StringBuffer().append("names[").append(i).append("]=").append(rmsNames[i]).toString());
                    System.out.println(new StringBuffer().append("levels[").append(i).append("]=").append((int) rmsLevels[i]).toString());
                    System.out.println(new StringBuffer().append("years[").append(i).append("]=").append((int) rmsYears[i]).toString());
                    System.out.println(new StringBuffer().append("months[").append(i).append("]=").append((int) rmsMonths[i]).toString());
                    System.out.println(new StringBuffer().append("days[").append(i).append("]=").append((int) rmsDays[i]).toString());
                    System.out.println(new StringBuffer().append("hours[").append(i).append("]=").append((int) rmsHours[i]).toString());
                    System.out.println(new StringBuffer().append("minutes[").append(i).append("]=").append((int) rmsMinutes[i]).toString());
                    System.out.println(new StringBuffer().append("seconds[").append(i).append("]=").append((int) rmsSeconds[i]).toString());
                    rmsNames[i] = reader.readUTF();
                    rmsLevels[i] = reader.readShort();
                    rmsYears[i] = reader.readShort();
                    rmsMonths[i] = reader.readByte();
                    rmsDays[i] = reader.readByte();
                    rmsHours[i] = reader.readByte();
                    rmsMinutes[i] = reader.readByte();
                    rmsSeconds[i] = reader.readByte();
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (reader != null) {
                    getInstance().needReload = false;
                    reader.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        recordStore = null;
    }

    /**
     * Writes activated as one boolean to the record "active" in the store "legameActive1", then
     * calls commitWrite with the store name on both success and failure. Errors from that final
     * call are swallowed, and recordStore stays set afterwards.
     */
    public final void saveActiveFlag() {
        DataOutputStream writer = null;
        recordStore = null;
        recordStore = new SaveStore();
        try {
            recordStore.open("legameActive1");
            writer = recordStore.openWrite("active", false);
            writer.writeBoolean(activated);
            recordStore.commitWrite("active");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (writer != null) {
                    writer.close();
                }
                if (recordStore != null) {
                    recordStore.commitWrite("legameActive1");
                }
            } catch (Exception e2) {
            }
            return;
        }
        try {
            if (recordStore != null) {
                recordStore.commitWrite("legameActive1");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads activated back from the same record. If the read fails, activated keeps its current
     * value, which is false on a new instance; resetMapScreen calls this once on first entry.
     */
    public final void loadActiveFlag() {
        DataInputStream reader = null;
        recordStore = null;
        recordStore = new SaveStore();
        try {
            recordStore.open("legameActive1");
            reader = recordStore.readRecord("active");
            activated = reader.readBoolean();
            reader.close();
        } catch (Exception e) {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (recordStore != null) {
                    recordStore.commitWrite("legameActive1");
                }
            } catch (Exception e2) {
            }
            return;
        }
        try {
            if (recordStore != null) {
                recordStore.commitWrite("legameActive1");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes a full save as the record recordPrefix plus slot in storeName. The order is: 256
     * script variables, the scene id, roles, money and flags, energy values, party roles and their
     * skills, items, weapons and their slots, equips and their slots, accessories and their slots,
     * each active role's skills, missions, then pushable positions. Counts come before their
     * entries. Most values are written as shorts, so they read back unchanged only inside the
     * signed 16-bit range.
     */
    public final void saveGame(int slot) {
        DataOutputStream writer = null;
        try {
            recordStore = new SaveStore();
            recordStore.open(storeName);
            writer = recordStore.openWrite(new StringBuffer().append(recordPrefix).append(slot).toString(), false);
            // progress.vars must hold at least 256 entries.
            for (int i = 0; i < 256; i++) {
                writer.writeShort(progress.vars[i]);
            }
            // Written from mapScreen.sceneId but read back into mapIndex, which resetMapScreen
            // copies into the new screen's sceneId when needReload is set; mapScreen must be non-null
            // here.
            writer.writeShort(mapScreen.sceneId);
            // Written as a short, but loadGame narrows the count to a byte, so at most 127 roles
            // read back.
            writer.writeShort(roles.length);
            for (int i2 = 0; i2 < roles.length; i2++) {
                writeRole(roles[i2], writer);
            }
            writer.writeInt(money);
            writer.writeBoolean(autoSaveOn);
            writer.writeBoolean(riding);
            writer.writeBoolean(hintShown);
            writer.writeInt(energy);
            writer.writeInt(maxEnergy);
            writer.writeInt(energyRegen);
            writer.writeInt(bonus);
            writer.writeBoolean(critHintSeen);
            writer.writeBoolean(dodgeHintSeen);
            writer.writeBoolean(skillHintSeen);
            writer.writeBoolean(flagU);
            writer.writeShort(partyRoles.size());
            for (int i3 = 0; i3 < partyRoles.size(); i3++) {
                writeRole((Actor) partyRoles.elementAt(i3), writer);
            }
            // A flag follows the party roles. loadGame reads it to decide whether per-role skill
            // lists follow; with no party roles, none are written.
            if (partyRoles.size() == 0) {
                writer.writeBoolean(false);
            } else {
                writer.writeBoolean(true);
                for (int i4 = 0; i4 < partyRoles.size(); i4++) {
                    writer.writeShort(((Actor) partyRoles.elementAt(i4)).skills.size());
                    for (int i5 = 0; i5 < ((Actor) partyRoles.elementAt(i4)).skills.size(); i5++) {
                        writeMagic((Skill) ((Actor) partyRoles.elementAt(i4)).skills.elementAt(i5), writer);
                    }
                }
            }
            writer.writeShort(itemList.size());
            for (int i6 = 0; i6 < itemList.size(); i6++) {
                writeItem((ObjectDef) itemList.elementAt(i6), writer);
            }
            writer.writeShort(weaponList.size());
            for (int i7 = 0; i7 < weaponList.size(); i7++) {
                writeWeapon((ItemData2) weaponList.elementAt(i7), writer);
            }
            // Slot arrays are written with their length so loadGame can size the new arrays; an
            // empty slot is stored as -1.
            writer.writeShort(weapons.length);
            for (int i8 = 0; i8 < weapons.length; i8++) {
                writeWeaponSlot(weapons[i8], writer);
            }
            writer.writeShort(equipList.size());
            for (int i9 = 0; i9 < equipList.size(); i9++) {
                writeEquip((Consumable) equipList.elementAt(i9), writer);
            }
            writer.writeShort(equips.length);
            for (int i10 = 0; i10 < equips.length; i10++) {
                writeEquipSlot(equips[i10], writer);
            }
            writer.writeShort(accessoryList.size());
            for (int i11 = 0; i11 < accessoryList.size(); i11++) {
                writeAccessory((ItemData) accessoryList.elementAt(i11), writer);
            }
            writer.writeShort(accessories.length);
            for (int i12 = 0; i12 < accessories.length; i12++) {
                writeAccessorySlot(accessories[i12], writer);
            }
            // Active roles' skills come after the slots, in roles order, so loadGame reads them
            // only once the roles array exists again.
            for (int i13 = 0; i13 < roles.length; i13++) {
                System.out.println(roles[i13].roleName);
                writer.writeShort(roles[i13].skills.size());
                for (int i14 = 0; i14 < roles[i13].skills.size(); i14++) {
                    System.out.println(new StringBuffer().append("save").append(((Skill) roles[i13].skills.elementAt(i14)).name).toString());
                    writeMagic((Skill) roles[i13].skills.elementAt(i14), writer);
                }
            }
            writer.writeShort(missionList.size());
            for (int i15 = 0; i15 < missionList.size(); i15++) {
                writeMission((ChatEntry) missionList.elementAt(i15), writer);
            }
            // The count comes from pushableCount, counted while loading the scene, but the positions
            // written are for mapScreen.actors of kind 7; if the two ever differ, loadGame's
            // fixed-count read of triples will misalign.
            writer.writeInt(pushableCount);
            if (pushableCount > 0) {
                // Each kind-7 actor is saved as a triple of hitBox.eventId, posX and posY;
                // applyPushablePositions matches on the first value.
                for (int i16 = 0; i16 < mapScreen.actors.length; i16++) {
                    if (mapScreen.actors[i16].moveType == 7) {
                        writer.writeInt(mapScreen.actors[i16].hitBox.eventId);
                        System.out.println(new StringBuffer().append("type ").append(mapScreen.actors[i16].hitBox.eventId).toString());
                        writer.writeInt(mapScreen.actors[i16].posX);
                        System.out.println(new StringBuffer().append("x ").append(mapScreen.actors[i16].posX).toString());
                        writer.writeInt(mapScreen.actors[i16].posY);
                        System.out.println(new StringBuffer().append("x ").append(mapScreen.actors[i16].posY).toString());
                    }
                }
            }
            // The record is committed only after every section was written; a failure skips the
            // commit and closes the writer.
            recordStore.commitWrite(new StringBuffer().append(recordPrefix).append(slot).toString());
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        recordStore = null;
    }

    /**
     * Writes one role as id, position, facing, stage and level as shorts, experience, hp and mp
     * values as ints, four base stats as shorts, walk animation and face names as UTF, and the
     * joined flag. readRole and readRoleEntry read the same layout. writeUTF throws on a null
     * string, so both names must be set.
     */
    private static void writeRole(Actor role, DataOutputStream writer) throws IOException {
        writer.writeShort(role.id);
        writer.writeShort(role.posX);
        writer.writeShort(role.posY);
        writer.writeShort(role.dir);
        writer.writeShort(role.stage);
        writer.writeShort(role.level);
        writer.writeInt(role.exp);
        writer.writeInt(role.expNext);
        writer.writeInt(role.hp);
        writer.writeInt(role.hpBase);
        writer.writeInt(role.mp);
        writer.writeInt(role.mpBase);
        writer.writeShort(role.attackBase);
        writer.writeShort(role.defenseBase);
        writer.writeShort(role.spiritBase);
        writer.writeShort(role.magicBase);
        writer.writeUTF(role.animPath);
        writer.writeUTF(role.faceName);
        writer.writeBoolean(role.joined);
    }

    /**
     * Only the row id and stack count are kept; loadGame rebuilds the rest from item.bin.
     */
    private static void writeItem(ObjectDef item, DataOutputStream writer) throws IOException {
        writer.writeShort(item.typeId);
        writer.writeShort(item.count);
    }

    private static void writeWeapon(ItemData2 weapon, DataOutputStream writer) throws IOException {
        writer.writeShort(weapon.index);
        writer.writeShort(weapon.amount);
    }

    /**
     * A null slot is written as -1, which loadGame skips instead of loading a row.
     */
    private static void writeWeaponSlot(ItemData2 weapon, DataOutputStream writer) throws IOException {
        if (weapon != null) {
            writer.writeShort(weapon.index);
            System.out.println(new StringBuffer().append("weapon").append(weapon.title).toString());
            return;
        }
        writer.writeShort(-1);
    }

    private static void writeEquip(Consumable equip, DataOutputStream writer) throws IOException {
        writer.writeShort(equip.index);
        writer.writeShort(equip.amount);
    }

    private static void writeEquipSlot(Consumable equip, DataOutputStream writer) throws IOException {
        if (equip != null) {
            writer.writeShort(equip.index);
        } else {
            writer.writeShort(-1);
        }
    }

    private static void writeAccessory(ItemData accessory, DataOutputStream writer) throws IOException {
        writer.writeShort(accessory.typeId);
        writer.writeShort(accessory.amount);
    }

    private static void writeAccessorySlot(ItemData accessory, DataOutputStream writer) throws IOException {
        if (accessory != null) {
            writer.writeShort(accessory.typeId);
        } else {
            writer.writeShort(-1);
        }
    }

    /**
     * Only the skill id is stored. loadGame rebuilds each skill from Magic.bin with a count of 1,
     * so any other state the skill held is not restored.
     */
    private static void writeMagic(Skill skill, DataOutputStream writer) throws IOException {
        System.out.println(new StringBuffer().append("sssssssssssssssssssss ").append(skill.id).toString());
        writer.writeShort(skill.id);
    }

    /**
     * Only the mission id is stored; addMission reloads the row on load.
     */
    private static void writeMission(ChatEntry mission, DataOutputStream writer) throws IOException {
        writer.writeShort(mission.index);
    }

    /**
     * Reads a slot written by saveGame in the same order. roles is rebuilt through readRole and
     * addRole, and the lists are cleared and refilled with the add methods in accumulating mode,
     * so duplicate ids in a save merge into one stack. The map screen is not touched here;
     * resetMapScreen rebuilds the scene from mapIndex when needReload is set. If a read fails part
     * way, the fields already read keep their new values.
     */
    public final void loadGame(int slot) {
        DataInputStream reader = null;
        try {
            recordStore = new SaveStore();
            recordStore.open(storeName);
            reader = recordStore.readRecord(new StringBuffer().append(recordPrefix).append(slot).toString());
            for (int i = 0; i < 256; i++) {
                progress.vars[i] = reader.readShort();
            }
            // The scene id is only stored here; resetMapScreen applies it when needReload is
            // true.
            mapIndex = reader.readShort();
            // Narrowed to a byte, so a count above 127 reads as negative and no roles are added.
            byte roleCount = (byte) reader.readShort();
            // Cleared so that addRole starts a new array. readRole restores joined, so roles that
            // had joined get no second set of starting gear.
            roles = null;
            for (int i2 = 0; i2 < roleCount; i2++) {
                readRole(reader);
            }
            money = reader.readInt();
            autoSaveOn = reader.readBoolean();
            riding = reader.readBoolean();
            hintShown = reader.readBoolean();
            energy = reader.readInt();
            maxEnergy = reader.readInt();
            energyRegen = reader.readInt();
            bonus = reader.readInt();
            critHintSeen = reader.readBoolean();
            dodgeHintSeen = reader.readBoolean();
            skillHintSeen = reader.readBoolean();
            flagU = reader.readBoolean();
            byte partyCount = (byte) reader.readShort();
            partyRoles.removeAllElements();
            for (int i3 = 0; i3 < partyCount; i3++) {
                readRoleEntry(reader);
            }
            // The flag written after the party roles; only when it is true do their skill lists
            // follow.
            if (reader.readBoolean()) {
                for (int i4 = 0; i4 < partyRoles.size(); i4++) {
                    ((Actor) partyRoles.elementAt(i4)).skills.removeAllElements();
                    int skillCount = reader.readShort();
                    for (int i5 = 0; i5 < skillCount; i5++) {
                        ((Actor) partyRoles.elementAt(i4)).skills.addElement(addMagic(readMagicId(reader), 1, false));
                    }
                }
            }
            int itemCount = reader.readShort();
            itemList.removeAllElements();
            for (int i6 = 0; i6 < itemCount; i6++) {
                // Java evaluates arguments left to right, so the id is read before the count,
                // matching writeItem's order.
                addItem(readItemId(reader), readItemCount(reader), true);
            }
            int weaponCount = reader.readShort();
            weaponList.removeAllElements();
            for (int i7 = 0; i7 < weaponCount; i7++) {
                addWeapon(readWeaponId(reader), readWeaponCount(reader), true);
            }
            int weaponSlotCount = reader.readShort();
            // The slot array takes the saved length; slots saved as -1 stay null.
            weapons = new ItemData2[weaponSlotCount];
            for (int i8 = 0; i8 < weaponSlotCount; i8++) {
                int weaponIndex = readWeaponIndex(reader);
                if (weaponIndex != -1) {
                    loadWeapon(i8, weaponIndex);
                }
            }
            int equipCount = reader.readShort();
            equipList.removeAllElements();
            for (int i9 = 0; i9 < equipCount; i9++) {
                addEquip(readEquipId(reader), readEquipCount(reader), true);
            }
            int equipSlotCount = reader.readShort();
            equips = new Consumable[equipSlotCount];
            for (int i10 = 0; i10 < equipSlotCount; i10++) {
                int equipIndex = readEquipIndex(reader);
                if (equipIndex != -1) {
                    loadEquip(i10, equipIndex);
                }
            }
            int accessoryCount = reader.readShort();
            accessoryList.removeAllElements();
            for (int i11 = 0; i11 < accessoryCount; i11++) {
                addAccessory(readAccessoryId(reader), readAccessoryCount(reader), true);
            }
            int accessorySlotCount = reader.readShort();
            accessories = new ItemData[accessorySlotCount];
            for (int i12 = 0; i12 < accessorySlotCount; i12++) {
                int accessoryIndex = readAccessoryIndex(reader);
                if (accessoryIndex != -1) {
                    loadAccessory(i12, accessoryIndex);
                }
            }
            for (int i13 = 0; i13 < roles.length; i13++) {
                System.out.println(new StringBuffer().append("          ").append(roles[i13].roleName).toString());
                roles[i13].skills.removeAllElements();
                int skillCount2 = reader.readShort();
                for (int i14 = 0; i14 < skillCount2; i14++) {
                    // Rebuilt with accumulate false, so each Skill goes only into the role's list
                    // and magicList is left as it is.
                    Skill skill = addMagic(readMagicId(reader), 1, false);
                    System.out.println(new StringBuffer().append("          ").append(skill.name).toString());
                    roles[i13].skills.addElement(skill);
                }
            }
            int missionCount = reader.readShort();
            missionList.removeAllElements();
            for (int i15 = 0; i15 < missionCount; i15++) {
                addMission(readMissionId(reader));
            }
            // Positions are only kept in pushablePositions here; loadSceneObjects applies them to kind-7
            // actors when needReload is set. When the count is 0 the previous array is left
            // unchanged.
            pushableCount = reader.readInt();
            if (pushableCount > 0) {
                pushablePositions = new int[pushableCount][3];
                for (int i16 = 0; i16 < pushableCount; i16++) {
                    for (int i17 = 0; i17 < 3; i17++) {
                        pushablePositions[i16][i17] = reader.readInt();
                    }
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        recordStore = null;
    }

    /**
     * Copies the saved position onto a kind-7 actor whose bounds id matches a saved triple. It
     * requires pushablePositions to be non-null, which holds only if loadGame read a positive count.
     */
    private void applyPushablePositions(Actor actor) {
        // Every triple is checked, so if two share an id, the later one decides the position.
        for (int i = 0; i < pushablePositions.length; i++) {
            if (actor.hitBox.eventId == pushablePositions[i][0]) {
                actor.posX = pushablePositions[i][1];
                actor.posY = pushablePositions[i][2];
            }
        }
    }

    /**
     * Rebuilds a role from role.bin by the saved id, overwrites it with the saved fields in
     * writeRole's order, then appends it through addRole. Only id 0 updates mainRoleWalkAni, and
     * it uses the table's walk animation before the saved animPath is applied.
     */
    private void readRole(DataInputStream reader) throws IOException {
        int id = reader.readShort();
        Actor role = loadRole(id);
        if (id == 0) {
            mainRoleWalkAni = role.animPath;
        }
        System.out.println(new StringBuffer().append("recordMainRoleWalkAni222 ").append(mainRoleWalkAni).toString());
        role.id = id;
        role.posX = reader.readShort();
        role.posY = reader.readShort();
        role.dir = reader.readShort();
        role.stage = reader.readShort();
        role.level = reader.readShort();
        role.exp = reader.readInt();
        role.expNext = reader.readInt();
        role.hp = reader.readInt();
        role.hpBase = reader.readInt();
        role.mp = reader.readInt();
        role.mpBase = reader.readInt();
        role.attackBase = reader.readShort();
        role.defenseBase = reader.readShort();
        role.spiritBase = reader.readShort();
        role.magicBase = reader.readShort();
        role.animPath = reader.readUTF();
        role.faceName = reader.readUTF();
        role.joined = reader.readBoolean();
        addRole(role);
    }

    /**
     * Reads the same layout as writeRole. Like readRole, it rebuilds the role from role.bin by id
     * first, then overwrites it with the saved fields.
     */
    private void readRoleEntry(DataInputStream reader) throws IOException {
        Actor role = loadRole(reader.readShort());
        role.posX = reader.readShort();
        role.posY = reader.readShort();
        role.dir = reader.readShort();
        role.stage = reader.readShort();
        role.level = reader.readShort();
        role.exp = reader.readInt();
        role.expNext = reader.readInt();
        role.hp = reader.readInt();
        role.hpBase = reader.readInt();
        role.mp = reader.readInt();
        role.mpBase = reader.readInt();
        role.attackBase = reader.readShort();
        role.defenseBase = reader.readShort();
        role.spiritBase = reader.readShort();
        role.magicBase = reader.readShort();
        role.animPath = reader.readUTF();
        role.faceName = reader.readUTF();
        role.joined = reader.readBoolean();
        // Party roles go straight into partyRoles without addRole, so here they get no map, hit
        // box or starting gear.
        partyRoles.addElement(role);
    }

    /**
     * Each of these readers takes one signed short; the separate names let each read in loadGame
     * be matched to the field its writer stored.
     */
    private static int readItemId(DataInputStream reader) throws IOException {
        return reader.readShort();
    }

    private static int readItemCount(DataInputStream reader) throws IOException {
        return reader.readShort();
    }

    private static int readWeaponId(DataInputStream reader) throws IOException {
        return reader.readShort();
    }

    private static int readWeaponCount(DataInputStream reader) throws IOException {
        return reader.readShort();
    }

    private static int readWeaponIndex(DataInputStream reader) throws IOException {
        return reader.readShort();
    }

    private static int readEquipId(DataInputStream reader) throws IOException {
        return reader.readShort();
    }

    private static int readEquipCount(DataInputStream reader) throws IOException {
        return reader.readShort();
    }

    private static int readEquipIndex(DataInputStream reader) throws IOException {
        return reader.readShort();
    }

    private static int readAccessoryId(DataInputStream reader) throws IOException {
        return reader.readShort();
    }

    private static int readAccessoryCount(DataInputStream reader) throws IOException {
        return reader.readShort();
    }

    private static int readAccessoryIndex(DataInputStream reader) throws IOException {
        return reader.readShort();
    }

    private static int readMagicId(DataInputStream reader) throws IOException {
        return reader.readShort();
    }

    private static int readMissionId(DataInputStream reader) throws IOException {
        return reader.readShort();
    }

    /**
     * Appends a role to roles through a copy one entry longer. If partyRoles holds a role with the
     * same id, that stored object replaces the argument and leaves partyRoles, so a returning
     * member keeps its state. The role is attached to mapScreen, reset, and set to control mode 0
     * if it is the only role, mode 2 otherwise. Starting weapon, equip and skill are given only
     * while needReload is false and joined is unset.
     */
    public final void addRole(Actor role) {
        if (roles == null) {
            roles = new Actor[1];
        } else {
            Actor[] newRoles = new Actor[roles.length + 1];
            System.arraycopy(roles, 0, newRoles, 0, roles.length);
            roles = newRoles;
        }
        for (int i = 0; i < partyRoles.size(); i++) {
            if (((Actor) partyRoles.elementAt(i)).id == role.id) {
                role = (Actor) partyRoles.elementAt(i);
                partyRoles.removeElementAt(i);
                break;
            }
        }
        role.map = mapScreen;
        role.animated = true;
        role.visible = false;
        role.active = true;
        role.moveState = 0;
        role.resName = rolePath;
        role.resetStats();
        // The role is stored only after resetStats, so the slot holds it in its reset state.
        roles[roles.length - 1] = role;
        // The hit box spans 14 by 14 pixels, centred horizontally on the anchor and extending
        // upward: from (-7,-14) to (7,0).
        role.hitBox = new Event(-7, -14, 14, 14);
        if (roles.length > 1) {
            roles[roles.length - 1].controlMode = 2;
        } else {
            roles[roles.length - 1].controlMode = 0;
        }
        if (needReload || role.joined) {
        } else {
            if (role.weaponId != -1) {
                // Starting gear goes into the slot numbered by role.id, so ids must be below the
                // slot array length, which is 3 unless loadGame resized it.
                loadWeapon(role.id, role.weaponId);
            }
            if (role.equipId != -1) {
                loadEquip(role.id, role.equipId);
            }
            if (role.learnMagicId != -1) {
                role.skills.addElement(addMagic(role.learnMagicId, 1, false));
            }
            role.joined = true;
        }
        // Every added role starts hidden, and then the lead is shown again, so only roles[0] is
        // visible after any call.
        roles[0].visible = true;
    }

    private void addPartyRole(Actor role) {
        partyRoles.addElement(role);
    }

    /**
     * Moves a role out of roles into partyRoles and shifts it out of mapScreen.actors. The last actor
     * is then dropped, so the role must be present in mapScreen.actors, or an unrelated last actor is
     * lost.
     */
    public final void removeRole(int roleId) {
        int i = 0;
        while (true) {
            // If no role has the id, the method returns without changing anything.
            if (i >= roles.length) {
                return;
            }
            if (roles[i].id == roleId) {
                boolean removed = false;
                for (int j = 0; j < mapScreen.actors.length; j++) {
                    if (mapScreen.actors[j] == roles[i]) {
                        removed = true;
                    }
                    if (removed && j < mapScreen.actors.length - 1) {
                        mapScreen.actors[j] = mapScreen.actors[j + 1];
                    }
                }
                // Both calls read roles[i] before removeRoleFromList replaces the array, so the
                // same object is moved to the party and removed.
                addPartyRole(roles[i]);
                removeRoleFromList(roles[i]);
                Actor[] actors = new Actor[(mapScreen.actors.length - 1)];
                System.arraycopy(mapScreen.actors, 0, actors, 0, mapScreen.actors.length - 1);
                mapScreen.actors = actors;
                return;
            }
            i++;
        }
    }

    /**
     * Shifts the entries after the matching one down by one and drops the last slot; removing B
     * from [A, B, C] gives [A, C]. The role must be in roles for the right entry to go, and roles
     * must not be null.
     */
    private static void removeRoleFromList(Actor role) {
        boolean removed = false;
        for (int i = 0; roles != null && i < roles.length; i++) {
            if (roles[i] == role) {
                removed = true;
            }
            if (removed && i < roles.length - 1) {
                roles[i] = roles[i + 1];
            }
        }
        Actor[] temp = new Actor[(roles.length - 1)];
        System.arraycopy(roles, 0, temp, 0, roles.length - 1);
        roles = temp;
    }

    /**
     * A restore amount is the item's flat part plus the part that Combat scales by the role.
     */
    public static int itemMpRestore(ObjectDef item, Actor role) {
        return Combat.getFlatMp(item) + Combat.getPercentMp(item, role);
    }

    public static int itemHpRestore(ObjectDef item, Actor role) {
        return Combat.getFlatHp(item) + Combat.getPercentHp(item, role);
    }

    /**
     * These four are pass-throughs to Combat, so callers can reach skill values through GameState.
     */
    public static int magicPower(Skill skill) {
        return Combat.getDamage(skill);
    }

    public static int magicCost(Skill skill) {
        return Combat.getMpCost(skill);
    }

    public static int magicGuard(Skill skill) {
        return Combat.getGuard(skill);
    }

    public static int magicHeal(Skill skill) {
        return Combat.getHeal(skill);
    }

    /**
     * Weapon attack plus accessory attack, both taken from the slots numbered by role.id.
     */
    public final int attackBonus(Actor role) {
        return weaponBonus(role) + accessoryAttack(role);
    }

    /**
     * The attack adds the full attackBonus, both the weapon and the accessory bonus, on top of
     * attackBase.
     */
    public final int totalAttack(Actor role) {
        return role.attackBase + attackBonus(role);
    }

    /**
     * The slot whose index equals role.id supplies the bonus, and the result is 0 when that slot
     * is empty or out of range. For example, role 1 with a weapon of attack bonus 8 in weapons[1]
     * gets 8.
     */
    private int weaponBonus(Actor role) {
        int bonus = 0;
        for (int i = 0; i < getInstance().weapons.length; i++) {
            if (weapons[i] != null && role.id == i) {
                bonus = getInstance().weapons[i].attackBonus;
            }
        }
        return bonus;
    }

    /**
     * Same slot lookup as weaponBonus, applied to the accessory's attack bonus.
     */
    private int accessoryAttack(Actor role) {
        int bonus = 0;
        for (int i = 0; i < getInstance().accessories.length; i++) {
            if (accessories[i] != null && role.id == i) {
                bonus = getInstance().accessories[i].attackBonus;
            }
        }
        return bonus;
    }

    /**
     * Base defense plus the equip and accessory bonuses for the role's slot.
     */
    public final int totalDefense(Actor role) {
        return role.defenseBase + defenseBonus(role);
    }

    public final int defenseBonus(Actor role) {
        return equipDefense(role) + accessoryDefense(role);
    }

    /**
     * Same slot lookup, applied to equips, whose defenseBonus is the only gear defense apart from
     * accessories.
     */
    private int equipDefense(Actor role) {
        int bonus = 0;
        for (int i = 0; i < getInstance().equips.length; i++) {
            if (equips[i] != null && role.id == i) {
                bonus = getInstance().equips[i].defenseBonus;
            }
        }
        return bonus;
    }

    private int accessoryDefense(Actor role) {
        int bonus = 0;
        for (int i = 0; i < getInstance().accessories.length; i++) {
            if (accessories[i] != null && role.id == i) {
                bonus = getInstance().accessories[i].defenseBonus;
            }
        }
        return bonus;
    }

    /**
     * Base magic plus the accessory's magic bonus; weapons and equips add nothing here.
     */
    public final int totalMagic(Actor role) {
        return role.magicBase + accessoryMagic(role);
    }

    private int accessoryMagic(Actor role) {
        int bonus = 0;
        for (int i = 0; i < getInstance().accessories.length; i++) {
            if (accessories[i] != null && role.id == i) {
                bonus = getInstance().accessories[i].magicBonus;
            }
        }
        return bonus;
    }

    /**
     * Base spirit plus the accessory's spirit bonus.
     */
    public final int totalSpirit(Actor role) {
        return role.spiritBase + accessorySpirit(role);
    }

    private int accessorySpirit(Actor role) {
        int bonus = 0;
        for (int i = 0; i < getInstance().accessories.length; i++) {
            if (accessories[i] != null && role.id == i) {
                bonus = getInstance().accessories[i].spiritBonus;
            }
        }
        return bonus;
    }

    /**
     * levelUp fills hp to this value, so accessory hp counts toward the refill.
     */
    public final int maxHp(Actor role) {
        return role.hpBase + accessoryHp(role);
    }

    private int accessoryHp(Actor role) {
        int bonus = 0;
        for (int i = 0; i < getInstance().accessories.length; i++) {
            if (accessories[i] != null && role.id == i) {
                bonus = getInstance().accessories[i].hpBonus;
            }
        }
        return bonus;
    }

    /**
     * levelUp fills mp to this value, so accessory mp counts toward the refill.
     */
    public final int maxMp(Actor role) {
        return role.mpBase + accessoryMp(role);
    }

    private int accessoryMp(Actor role) {
        int bonus = 0;
        for (int i = 0; i < getInstance().accessories.length; i++) {
            if (accessories[i] != null && role.id == i) {
                bonus = getInstance().accessories[i].mpBonus;
            }
        }
        return bonus;
    }

    /**
     * Returns every icon.bin name with its first "png" rewritten to "ps", indexed by row number.
     */
    public static String[] loadIconNames() {
        ResourceTable shipinData = new ResourceTable("/data/icon.bin");
        String[] names = new String[shipinData.recordCount];
        for (int i = 0; i < shipinData.recordCount; i++) {
            PackedData record = shipinData.readRecord(i);
            String name = record.getString(0);
            int idx = name.indexOf("png");
            if (idx != -1) {
                String tempName = name.substring(0, idx);
                name = new StringBuffer().append(tempName).append("ps").toString();
            }
            names[i] = name;
        }
        return names;
    }

    /**
     * The name is stored first and then rewritten if it contains "png", so "scene.png" is stored
     * as "scene.ps".
     */
    public final void setStory(String imageName, int id) {
        storyImageName = imageName;
        int idx = imageName.indexOf("png");
        if (idx != -1) {
            String temp = imageName.substring(0, idx);
            storyImageName = new StringBuffer().append(temp).append("ps").toString();
        }
        storyId = id;
    }

    /**
     * Adds and caps at maxEnergy; with max 100, energy 90 plus 20 gives 100. A negative amount is
     * applied without a floor.
     */
    public final void addEnergy(int amount) {
        energy += amount;
        if (energy > maxEnergy) {
            energy = maxEnergy;
        }
    }

    /**
     * Repeats while exp covers expNext, so one large gain can raise several levels. Each pass
     * subtracts the threshold, raises it by ten times the level before levelUp, then levels up.
     * For example, level 2, exp 150 and expNext 100 give exp 50, expNext 120 and level 3, and the
     * loop stops because 50 < 120.
     */
    public final void checkLevelUp(Actor role) {
        while (role.exp >= role.expNext) {
            role.exp -= role.expNext;
            role.expNext += role.level * 10;
            levelUp(role);
            role.leveled = true;
        }
    }

    /**
     * Raises the level, hpBase by 50 and mpBase by 15, refills hp and mp to the new maxima
     * including accessory bonuses, then adds 2 attack and 1 defense. The skill check runs last, so
     * it sees the new level.
     */
    public final void levelUp(Actor role) {
        role.level++;
        role.hpBase += 50;
        role.mpBase += 15;
        role.hp = maxHp(role);
        role.mp = maxMp(role);
        role.attackBase += 2;
        role.defenseBase++;
        addLevelMagic(role);
    }

    /**
     * Roles 0, 2 and 1 each own nine consecutive Magic.bin rows, starting at rows 0, 9 and 18; any
     * other id uses the block at 0. The first row in the block whose ownerId matches the role and
     * whose requiredLevel equals the new level is added, so each level-up adds at most one skill.
     * For example, role 2 reaching level 5 scans rows 9 to 17.
     */
    private static void addLevelMagic(Actor role) {
        ResourceTable mData = new ResourceTable("/data/Magic.bin");
        int offset = 0;
        if (role.id == 0) {
            offset = 0;
        }
        if (role.id == 2) {
            offset = 9;
        }
        if (role.id == 1) {
            offset = 18;
        }
        for (int i = 0; i < 9; i++) {
            Skill skill = new Skill();
            skill.readFrom(mData.readRecord(offset + i));
            skill.id = offset + i;
            if (skill.ownerId == role.id && skill.requiredLevel == role.level) {
                role.skills.addElement(skill);
                return;
            }
        }
    }
}
