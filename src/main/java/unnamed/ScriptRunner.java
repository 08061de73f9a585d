/*
 * Runs an event script one frame per call to step, acting on map actors, the party, dialogue,
 * battles, shops, the camera and the inventory through the shared GameState singleton. load picks
 * the script, and it must come before run, because run, step and setupScene all read frames and
 * arguments through reader. run loads the frames for an entry, records the label positions, locks
 * player control and marks the runner running and ready. Each later step takes a pending jump
 * target, the next loop frame or the next frame, and executes that opcode. Opcodes that finish at
 * once set ready again; the rest leave it false, so later steps go to checkWait, which polls the
 * flag the opcode raised until it clears. The 256 short variables in vars feed the conditional
 * jump opcodes, and opcodes 41 and 42 change them and then call applyFlags to enable the triggers
 * and sprites tied to a matching value.
 */
package unnamed;

/**
 * A single shared interpreter. Its fields are public and are changed by the opcodes themselves, so
 * running, ready, pc and the loop fields together describe where the script is and whether it is
 * waiting.
 */
public final class ScriptRunner {

    /**
     * Created eagerly when the class loads. The constructor is private, so getInstance always
     * hands out this one object.
     */
    private static ScriptRunner instance = new ScriptRunner();
    /**
     * The script source chosen by load. It stays null until load is called, and run, step,
     * setupScene and applyFlags all dereference it.
     */
    private SpriteSet reader;
    /**
     * True while a script is in progress. step does nothing while it is false, so opcodes such as
     * 24, 61 and 79 stop the script by clearing it.
     */
    public boolean running;
    /**
     * True when the current opcode has finished. While it is false, step only calls checkWait and
     * fetches no new frame.
     */
    public boolean ready;
    /**
     * Set by opcode 48. While it is set, step fetches through nextLoop, does not advance pc, and
     * keeps the player locked.
     */
    public boolean looping;
    /**
     * Counts the loop-body opcodes that add to it (1, 4, 13, 20 and 32). When it reaches
     * loopCount, step ends the loop.
     */
    public int loopCounter;
    /**
     * The opcode last fetched by step. checkWait switches on it to know what to poll, and run sets
     * it to -1.
     */
    public int opcode;
    /**
     * The frame position of the script. It goes up by one per fetched frame outside a loop and is
     * compared against countFrames to detect the end.
     */
    public int pc;
    /**
     * A frame position that step seeks to before its next fetch. Zero means no jump is pending,
     * and step clears it back to zero once the jump is taken.
     */
    private int pendingJump;
    /**
     * The countdown used by opcode 53. checkWait decrements it once per poll.
     */
    private int waitFrames;
    /**
     * Script variables indexed by frame arguments. They keep their values across runs until
     * resetVars replaces them.
     */
    public short[] vars;
    /**
     * The entry id last passed to run. Opcode 47 uses it to find the map actor with that event id.
     */
    public int argument;
    /**
     * Paired with labelIds slot by slot. It is built by collectLabels and set to null when a
     * script reaches its end, so the next run rebuilds it.
     */
    public byte[] labelPositions;
    public byte[] labelIds;
    /**
     * The loop length read by opcode 48. It is both the number of counted opcodes that end the
     * loop and the number of body frames that pc skips when the loop ends.
     */
    public byte loopCount;

    /**
     * Returns the eagerly created shared runner and never creates a new one.
     */
    public static ScriptRunner getInstance() {
        return instance;
    }

    /**
     * Starts with 256 zeroed variables. reader stays null until load is called.
     */
    private ScriptRunner() {
        vars = new short[256];
    }

    /**
     * Only the script source is replaced. vars, the label tables and the running flags carry over
     * unchanged.
     */
    public final void load(int scriptId) {
        reader = null;
        reader = new SpriteSet(scriptId);
    }

    /**
     * Gives every one of the 256 variables the value zero again by putting a fresh array in place
     * of the old one.
     */
    public final void resetVars() {
        vars = null;
        vars = new short[256];
    }

    /**
     * Returns -1 without any effect while a script is already running, 0 when the entry has no
     * frames, and otherwise the frame count. For example, an entry with 12 frames starts a run at
     * pc 0 and returns 12.
     */
    public final int run(int arg) {
        if (running) {
            return -1;
        }
        // Opcode 47 later matches this id against actor event ids.
        argument = arg;
        // Clears the previous opcode so that no earlier wait case is tied to the new run.
        opcode = -1;
        // Loading the frames happens before any state is committed, so an empty entry leaves
        // running false and playerLocked unchanged.
        int frameCount = reader.loadFrames(arg);
        int result;
        if (frameCount <= 0) {
            result = 0;
        } else {
            // Setting both running and ready means the first step fetches a frame immediately
            // instead of polling checkWait.
            pc = 0;
            running = true;
            ready = true;
            // playerLocked is raised before input is reset, so player input stays suspended while
            // the script drives the scene.
            GameState.getInstance().playerLocked = true;
            GameEngine.clearFlags();
            // Labels are collected before the first step, so any jump opcode can resolve a label
            // even if the label comes later in the script.
            collectLabels(frameCount);
            result = frameCount;
        }
        return result;
    }

    // Remembers the positions of the label opcodes (54-58) so jumps can find them.
    private void collectLabels(int frameCount) {
        // The five slots are filled with -1 so that unused slots never match a label id, since
        // label opcodes are 54 to 58.
        if (labelPositions == null) {
            labelPositions = new byte[5];
            labelIds = new byte[5];
            for (int i = 0; i < 5; i++) {
                labelPositions[i] = -1;
                labelIds[i] = -1;
            }
        }
        // idx counts the labels found so far. For frames 10, 54, 2, 55 this gives positions 1 and
        // 3 with ids 54 and 55.
        int idx = 0;
        // The label table holds bytes, so label positions beyond 127 cannot be represented.
        for (int j = 0; j < frameCount; j++) {
            if (reader.frameAt(j) == 54 || reader.frameAt(j) == 55 || reader.frameAt(j) == 56
                    || reader.frameAt(j) == 57 || reader.frameAt(j) == 58) {
                // labelPositions holds the frame position and labelIds holds the label opcode
                // itself; the lookups in step search labelIds and take the paired position.
                labelPositions[idx] = (byte) j;
                labelIds[idx] = (byte) reader.frameAt(j);
                idx++;
            }
        }
    }

    // Polls whether the current opcode has finished waiting; a break sets ready.
    private void checkWait() {
        // Each case either returns to keep waiting, with ready still false, or breaks to reach the
        // final ready = true. Cases that stop the script or decide on their own set the flags
        // themselves and return.
        GameState ws = GameState.getInstance();
        switch (opcode) {
            case 2: {
                // Waits for the dialogue that opcode 2 opened on the HUD.
                if (ws.mapScreen.hud.textActive) {
                    return;
                }
                break;
            }
            case 3: {
                // Waits until the battle set up by opcode 3 is over.
                if (GameState.getInstance().inBattle) {
                    return;
                }
                break;
            }
            case 10: {
                // Waits until the text shown by opcode 10 has been dismissed.
                if (ws.mapScreen.textLines != null) {
                    return;
                }
                break;
            }
            case 12: {
                // setupScene only acts once the fade flag is clear. Either way, this poll stops
                // the script.
                setupScene(ws);
                ready = true;
                running = false;
                return;
            }
            case 14: {
                if (GameState.getInstance().npcPathMoving) {
                    return;
                }
                break;
            }
            case 15: {
                if (GameState.getInstance().npcGoalMoving) {
                    return;
                }
                break;
            }
            case 16: {
                if (GameState.getInstance().npcGroupMoving) {
                    return;
                }
                break;
            }
            case 19: {
                // After the ending text from opcode 19 is dismissed, the script stops, storyEnded
                // is set, and the scene changes to 3.
                if (ws.mapScreen.textLines == null) {
                    ready = true;
                    running = false;
                    ws.storyEnded = true;
                    ws.changeScene((byte) 3);
                }
                return;
            }
            case 22: {
                if (ws.mapScreen.textLines != null) {
                    return;
                }
                break;
            }
            case 24: {
                // Finishes when the shop that opcode 24 opened has closed, and stops the script
                // rather than going on to the next frame.
                if (!ws.shopOpen) {
                    ready = true;
                    running = false;
                }
                return;
            }
            case 29: {
                if (ws.shopOpen) {
                    return;
                }
                break;
            }
            case 30: {
                // Waits on the first animation in the list. If triggerFrame is positive,
                // completion means triggerFrame has reached endAniFrame; otherwise it means the
                // effect stopped playing. While looping it never completes here.
                SpriteEffect effect = (SpriteEffect) ws.mapScreen.animations.elementAt(0);
                if (!looping && (effect.triggerFrame > 0 ? effect.triggerFrame == effect.endAniFrame : !effect.playing)) {
                    break;
                }
                return;
            }
            // This case never completes the wait itself. In step, opcode 32 sets ready on its own
            // before any poll happens.
            case 32: {
                return;
            }
            case 33: {
                // Waits while the archive menu opened by opcode 33 is still active.
                if (ws.mapScreen.archiveMenu.active) {
                    return;
                }
                break;
            }
            case 38: {
                // When the choice menu from opcode 38 finishes, the value of the chosen entry
                // becomes the jump target, and the next step seeks to it.
                if (ws.mapScreen.hud.finished) {
                    pendingJump = ws.mapScreen.hud.selectedValue;
                    break;
                }
                return;
            }
            case 49: {
                if (GameState.getInstance().playerPathMoving) {
                    return;
                }
                break;
            }
            case 50: {
                if (GameState.getInstance().playerGoalMoving) {
                    return;
                }
                break;
            }
            case 51: {
                if (GameState.getInstance().playerShiftMoving) {
                    return;
                }
                break;
            }
            case 53: {
                // The wait lasts waitFrames + 1 polls. With 3, the polls take it to 2, 1 and 0,
                // and the fourth poll breaks and sets ready.
                if (waitFrames > 0) {
                    waitFrames--;
                    return;
                }
                waitFrames = 0;
                break;
            }
            case 62: {
                // Waits until the camera move started by opcode 62 has ended.
                if (ws.mapScreen.cameraTweening) {
                    return;
                }
                break;
            }
            case 63: {
                // Once panning stops, camera control goes back from the map screen to the lead
                // role.
                if (!ws.mapScreen.cameraPanning) {
                    ws.mapScreen.cameraFollowing = false;
                    GameState.roles[0].cameraFollow = true;
                    break;
                }
                return;
            }
            case 65: {
                // When the scroll text from opcode 65 is gone, its content is cleared from the map
                // screen.
                if (!ws.scrollTextShowing) {
                    ws.mapScreen.clearScrollText();
                    break;
                }
                return;
            }
            case 68: {
                // Waits until flagG, raised by opcode 68, is cleared. It then unlocks the player,
                // saves the active flag if activated is set, and drops the recorder.
                if (!GameState.getInstance().flagG) {
                    ws.playerLocked = false;
                    System.out.println(new StringBuffer().append("mainRoleNotCanMove").append(ws.playerLocked).toString());
                    if (ws.activated) {
                        ws.saveActiveFlag();
                        System.out.println(new StringBuffer().append("save    00").append(ws.activated).toString());
                    }
                    ws.mapScreen.recorder = null;
                    break;
                }
                return;
            }
            case 72: {
                int cnt = 0;
                // Counts the followers (roles 1 to length-1) that are no longer approaching. With
                // 3 roles, both followers must be clear for cnt to reach 2 and end the wait.
                for (int i = 0; i < GameState.roles.length - 1; i++) {
                    if (!GameState.roles[1 + i].approaching) {
                        cnt++;
                        if (cnt == GameState.roles.length - 1) {
                            ready = true;
                            ws.playerLocked = false;
                        }
                    }
                }
                return;
            }
            case 73: {
                int cnt = 0;
                // Same count as opcode 72, but for followers whose returning flag is clear; all of
                // them must be clear for the wait to end.
                for (int i = 0; i < GameState.roles.length - 1; i++) {
                    // With only the lead role in the party, cnt and length-1 are both 0, so the
                    // wait ends on the first poll.
                    if (!GameState.roles[1 + i].returning) {
                        cnt++;
                    }
                }
                if (cnt == GameState.roles.length - 1) {
                    ready = true;
                    ws.playerLocked = false;
                }
                return;
            }
            case 80: {
                // Ends when the fishing game from opcode 80 is over and releases it. playerLocked
                // is left as it was.
                if (!ws.fishing) {
                    ready = true;
                    ws.mapScreen.fishing = null;
                }
                return;
            }
            default: {
                break;
            }
        }
        // Reached by every break, including the default case. An opcode with no wait case
        // therefore resumes on the very next poll.
        ready = true;
    }

    public final void step() {
        // An idle runner ignores steps, so the game loop may call this every frame.
        if (!running) {
            return;
        }
        // While an opcode is still in progress, this step only polls its completion and fetches
        // nothing.
        if (!ready) {
            checkWait();
            return;
        }
        GameState ws = GameState.getInstance();
        // At the end of the script, player control is released and the label tables are dropped,
        // so the next run rebuilds them from its own frames.
        if (pc == reader.countFrames()) {
            pc = 0;
            ws.playerLocked = false;
            labelPositions = null;
            labelIds = null;
            running = false;
            ready = true;
            return;
        }
        // Ends a loop once enough counted opcodes have run. With loopCount 3, pc moves forward 2
        // here and 1 more on the fetch below, which covers the 3 body frames read without
        // advancing pc.
        if (loopCounter >= loopCount && loopCount != 0) {
            looping = false;
            ready = true;
            ws.playerLocked = false;
            pc += loopCount - 1;
            loopCounter = 0;
            reader.resetLoop();
        }
        // A pending jump takes priority over the loop, and the loop over normal order. pc is moved
        // to the jump target so the end check stays in step with the reader.
        if (pendingJump != 0) {
            opcode = reader.seekFrame(pendingJump);
            pc = pendingJump;
            pendingJump = 0;
        } else if (looping) {
            opcode = reader.nextLoop(loopCount);
            ws.playerLocked = true;
        } else {
            opcode = reader.nextFrame();
        }
        // By default the fetched opcode counts as in progress. Each case that completes at once
        // sets ready back to true, and the others wait in checkWait.
        ready = false;
        if (!looping) {
            pc++;
        }
        switch (opcode) {
            // Nothing is run, but ready stays false. The next step's checkWait reaches its default
            // case and sets ready, so this costs one extra step.
            case -1: {
                return;
            }
            case 1: {
                // Places the lead role at x and y with direction dir. Any exception from that is
                // printed and does not stop the script.
                int x = reader.getValue(1);
                int y = reader.getValue(2);
                int dir = reader.getValue(3);
                try {
                    GameState.roles[0].posX = x;
                    GameState.roles[0].posY = y;
                    GameState.roles[0].dir = dir;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (looping) {
                    loopCounter++;
                }
                ready = true;
                return;
            }
            case 2: {
                ws.playerLocked = false;
                // Argument 2 chooses between looking in the party by role id and looking among map
                // actors by event id. If nothing matches, rx and ry stay 0.
                boolean party = reader.hasFlag(2);
                int typeId = reader.getValue(3);
                int delay = reader.getValue(4);
                int rx = 0;
                int ry = 0;
                if (!party) {
                    // Targets the first live actor (controlMode not 0 and not 2) with the given type;
                    // positions are turned into screen coordinates by subtracting the map origin.
                    for (int i = 0, count = ws.mapScreen.actors.length; i < count; i++) {
                        Actor r;
                        if ((r = ws.mapScreen.actors[i]).controlMode != 0 && r.controlMode != 2 && r.hitBox.eventId == typeId) {
                            rx = r.posX - ws.mapScreen.tileMap.scrollX;
                            ry = r.posY - ws.mapScreen.tileMap.scrollY;
                            break;
                        }
                    }
                } else {
                    // Unlike the actor search, this loop has no break, so the last party member
                    // with a matching id sets the position.
                    for (int i = 0; i < GameState.roles.length; i++) {
                        if (GameState.roles[i].id == typeId) {
                            rx = GameState.roles[i].posX - ws.mapScreen.tileMap.scrollX;
                            ry = GameState.roles[i].posY - ws.mapScreen.tileMap.scrollY;
                        }
                    }
                }
                // The dialogue is positioned relative to the speaker's screen position. For
                // example, posX 340 with scrollX 100 gives rx 240. checkWait 2 then waits for
                // textActive to clear.
                ws.mapScreen.hud.open(reader.getValue(0), reader.getString(1), reader.hasFlag(5), delay, rx, ry);
                return;
            }
            case 3: {
                ws.escapeBlocked = reader.hasFlag(4);
                // With riding and autoSaveOn set and escapeBlocked clear, this grants experience of
                // 10 per unit of energyRegen to every role instead of starting a battle. An
                // energyRegen of 3 gives 30 each.
                if (ws.riding && ws.autoSaveOn && !ws.escapeBlocked) {
                    ws.mapScreen.player.isEffect = true;
                    ws.mapScreen.player.startEffect(new StringBuffer().append(GameState.rolePath).append("E_jineng3.ani").toString(), GameState.rolePath, 0, 0, 0, 1);
                    int expAmt = 10 * ws.energyRegen;
                    ws.addEnergy(1);
                    ready = true;
                    for (int k = 0; k < GameState.roles.length; k++) {
                        GameState.roles[k].exp += expAmt;
                        ws.checkLevelUp(GameState.roles[k]);
                    }
                    // Only the lead role's leveled flag is checked, but the flags of all roles are
                    // cleared before the level-up text is shown.
                    if (GameState.roles[0].leveled) {
                        ws.mapScreen.setText("人物等级提升", false);
                        for (int k = 0; k < GameState.roles.length; k++) {
                            GameState.roles[k].leveled = false;
                        }
                        return;
                    }
                    ws.mapScreen.showMessage = true;
                    ws.mapScreen.message = new StringBuffer().append("获得经验").append(expAmt).toString();
                    return;
                }
                // A new battle is set up only when none is in progress. For a count of 2, enemies
                // are loaded from arguments 1 and 2.
                if (!GameState.getInstance().inBattle) {
                    int count = reader.getValue(0);
                    ws.enemies = new RecordData[count];
                    for (int k = 0; k < count; k++) {
                        GameState.getInstance().enemies[k] = GameState.loadEnemy(reader.getValue(1 + k));
                    }
                    ws.inBattle = true;
                }
                return;
            }
            case 4: {
                // Marks every map actor whose event id is in the list as invincible. Only when no
                // actor matched are map regions with those ids disabled instead.
                int[] targetTypes = reader.getIntArray(0);
                try {
                    boolean matched = false;
                    for (int i2 = 0, count = ws.mapScreen.actors.length; i2 < count; i2++) {
                        Actor r = ws.mapScreen.actors[i2];
                        for (int k = 0; k < targetTypes.length; k++) {
                            if (r.controlMode != 0 && r.controlMode != 2 && r.hitBox.eventId == targetTypes[k]) {
                                matched = true;
                                r.invincible = true;
                            }
                        }
                    }
                    if (!matched) {
                        for (int i2 = 0, count = ws.mapScreen.tileMap.regions.length; i2 < count; i2++) {
                            Event c = ws.mapScreen.tileMap.regions[i2];
                            for (int k = 0; k < targetTypes.length; k++) {
                                if (c.eventId == targetTypes[k]) {
                                    c.enabled = false;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (looping) {
                    loopCounter++;
                }
                ready = true;
                return;
            }
            case 5: {
                // Opcodes 5 to 8 and 83 each pass one id (plus a count or level for 6 and 7) to
                // GameState and finish at once.
                int weaponId = reader.getValue(0);
                GameState.getInstance().addWeapon(weaponId, 1, true);
                ready = true;
                return;
            }
            case 6: {
                int itemId = reader.getValue(0);
                int amount = reader.getValue(1);
                GameState.getInstance().addItem(itemId, amount, true);
                ready = true;
                return;
            }
            case 7: {
                int magicId = reader.getValue(0);
                int level = reader.getValue(1);
                GameState.getInstance().addMagic(magicId, level, false);
                ready = true;
                return;
            }
            case 8: {
                int equipId = reader.getValue(0);
                GameState.getInstance().addEquip(equipId, 1, true);
                ready = true;
                return;
            }
            case 10: {
                // checkWait 10 holds the script until this text has been dismissed.
                ws.mapScreen.setText(reader.getString(0), reader.hasFlag(1));
                return;
            }
            case 11: {
                // Sets each role's hp and mp back to its base values.
                for (int i = 0; i < GameState.roles.length; i++) {
                    GameState.roles[i].hp = GameState.roles[i].hpBase;
                    GameState.roles[i].mp = GameState.roles[i].mpBase;
                }
                ready = true;
                return;
            }
            case 12: {
                // The fade is created only once and then reused on later scene changes. checkWait
                // 12 calls setupScene.
                if (ws.mapScreen.fade == null) {
                    ws.mapScreen.fade = new FadeTransition();
                    ws.mapScreen.fade.init(0x20000000, 1);
                }
                ws.mapScreen.fading = true;
                return;
            }
            case 13: {
                int[] tids = reader.getIntArray(0);
                int facing = reader.getValue(1);
                // Resets moveState and sets the facing of every map actor whose event id is in the
                // list, not just the first one.
                for (int i2 = 0, count = ws.mapScreen.actors.length; i2 < count; i2++) {
                    Actor r;
                    if ((r = ws.mapScreen.actors[i2]).controlMode != 0 && r.controlMode != 2) {
                        for (int k = 0; k < tids.length; k++) {
                            if (r.hitBox.eventId == tids[k]) {
                                r.moveState = 0;
                                r.dir = facing;
                            }
                        }
                    }
                }
                if (looping) {
                    loopCounter++;
                }
                ready = true;
                return;
            }
            case 14: {
                int typeId = reader.getValue(0);
                int speed = reader.getValue(1);
                boolean converge = reader.hasFlag(2);
                boolean blocking = reader.hasFlag(3);
                if (!blocking) {
                    ws.playerLocked = false;
                }
                // Path points come in pairs starting at argument 5. With 2 targets, the points are
                // arguments 5 and 6, then 7 and 8.
                int targets = reader.getValue(4);
                int[] px = new int[targets];
                int[] py = new int[targets];
                for (int i2 = 0; i2 < targets; i2++) {
                    px[i2] = reader.getValue(5 + i2 * 2);
                    py[i2] = reader.getValue(6 + i2 * 2);
                }
                for (int i2 = 0, count = ws.mapScreen.actors.length; i2 < count; i2++) {
                    Actor r;
                    // Only the first matching actor gets the path. It is moved to controlMode 3,
                    // so later searches that skip modes 0 and 2 still find it.
                    if ((r = ws.mapScreen.actors[i2]).controlMode != 0 && r.controlMode != 2 && r.hitBox.eventId == typeId) {
                        r.controlMode = 3;
                        r.setPath(px, py, speed, blocking, converge);
                        break;
                    }
                }
                // The flag is raised even when no actor matched, and checkWait 14 waits for it to
                // clear. Inside a loop, ready is set at once so the loop does not stall.
                GameState.getInstance().npcPathMoving = true;
                if (looping) {
                    ready = true;
                }
                return;
            }
            case 15: {
                int typeId = reader.getValue(0);
                boolean converge = reader.hasFlag(1);
                boolean blocking = reader.hasFlag(2);
                if (!blocking) {
                    ws.playerLocked = false;
                }
                int tx = reader.getValue(3);
                int ty = reader.getValue(4);
                int duration = reader.getValue(5);
                int speed = reader.getValue(6);
                // Like opcode 14, but the first matching actor moves toward one goal for the given
                // duration, and engaged is also set.
                for (int i2 = 0, count = ws.mapScreen.actors.length; i2 < count; i2++) {
                    Actor r;
                    if ((r = ws.mapScreen.actors[i2]).controlMode != 0 && r.controlMode != 2 && r.hitBox.eventId == typeId) {
                        r.controlMode = 3;
                        r.engaged = true;
                        r.setGoal(tx, ty, speed, duration, blocking, converge);
                        break;
                    }
                }
                GameState.getInstance().npcGoalMoving = true;
                if (looping) {
                    ready = true;
                }
                return;
            }
            case 16: {
                int[] typeIds = reader.getIntArray(0);
                int tx = reader.getValue(1);
                int ty = reader.getValue(2);
                int speed = reader.getValue(3);
                int delay = reader.getValue(4);
                boolean converge = reader.hasFlag(5);
                boolean blocking = reader.hasFlag(6);
                boolean canChangeDir = reader.hasFlag(7);
                System.out.println(new StringBuffer().append("canChangeDirddd ").append(canChangeDir).toString());
                // Unlike opcodes 14 and 15, every actor with one of the listed ids gets the
                // scripted move.
                for (int i2 = 0, count = ws.mapScreen.actors.length; i2 < count; i2++) {
                    Actor r;
                    if ((r = ws.mapScreen.actors[i2]).controlMode != 0 && r.controlMode != 2) {
                        for (int k = 0; k < typeIds.length; k++) {
                            if (r.hitBox.eventId == typeIds[k]) {
                                r.controlMode = 3;
                                r.engaged = true;
                                r.setScriptMove(tx, ty, speed, delay, converge, blocking, canChangeDir);
                                break;
                            }
                        }
                    }
                }
                // groupSizes grows by one slot per group move, and the new last slot holds this
                // group's size. For example, [2] followed by a 3-id group becomes [2, 3].
                if (GameState.getInstance().groupSizes == null) {
                    GameState.getInstance().groupSizes = new int[1];
                    GameState.getInstance().groupSizes[0] = typeIds.length;
                } else {
                    int[] grown = new int[GameState.getInstance().groupSizes.length + 1];
                    System.arraycopy(GameState.getInstance().groupSizes, 0, grown, 0, GameState.getInstance().groupSizes.length);
                    GameState.getInstance().groupSizes = grown;
                }
                GameState.getInstance().groupSizes[GameState.getInstance().groupSizes.length - 1] = typeIds.length;
                GameState.getInstance().npcGroupMoving = true;
                if (looping) {
                    ready = true;
                }
                return;
            }
            case 17: {
                int typeId = reader.getValue(0);
                int amount = reader.getValue(1);
                // If the amount meets or exceeds an entry's count, the entry is removed; otherwise
                // the count is reduced. For example, count 5 with amount 2 leaves 3.
                for (int i2 = 0; i2 < ws.itemList.size(); i2++) {
                    if (((ObjectDef) ws.itemList.elementAt(i2)).typeId == typeId) {
                        if (amount >= ((ObjectDef) ws.itemList.elementAt(i2)).count) {
                            ws.itemList.removeElementAt(i2);
                        } else {
                            ((ObjectDef) ws.itemList.elementAt(i2)).count -= amount;
                        }
                    }
                }
                ready = true;
                return;
            }
            case 18: {
                // Moving pc to the frame count makes the next step take the end-of-script branch.
                pc = reader.countFrames();
                ready = true;
                return;
            }
            case 19: {
                ws.mapScreen.setText("故事完...，下部关注wap.gamesite.example", false);
                return;
            }
            case 20: {
                // shakeTimer comes from argument 0. Opcode 21 clears shaking, and so does
                // setupScene.
                ws.mapScreen.shaking = true;
                ws.mapScreen.shakeTimer = reader.getValue(0);
                if (looping) {
                    loopCounter++;
                }
                ready = true;
                return;
            }
            case 21: {
                ws.mapScreen.shaking = false;
                ready = true;
                return;
            }
            case 22: {
                // Adds the role to the party, loads its resources, and appends it as a map actor.
                Actor r = GameState.loadRole(reader.getValue(0));
                ws.addRole(r);
                // addRole may put the member who left earlier (partyRoles) in place of r.
                GameState.roles[GameState.roles.length - 1].loadResource();
                // The newly added party role is appended to the map screen's actor array as well, so
                // both lists refer to it.
                Actor[] arr = new Actor[ws.mapScreen.actors.length + 1];
                System.arraycopy(ws.mapScreen.actors, 0, arr, 0, ws.mapScreen.actors.length);
                ws.mapScreen.actors = arr;
                ws.mapScreen.actors[ws.mapScreen.actors.length - 1] = GameState.roles[GameState.roles.length - 1];
                ready = true;
                return;
            }
            case 23: {
                int roleId = reader.getValue(0);
                int typeId = reader.getValue(1);
                int mx = 0;
                int my = 0;
                int mz = 0;
                for (int i2 = 0; i2 < GameState.roles.length; i2++) {
                    // The position of party member roleId is copied to the first map actor of
                    // type typeId, and member roleId is then removed from the party.
                    if (GameState.roles[i2].id == roleId) {
                        mx = GameState.roles[i2].posX;
                        my = GameState.roles[i2].posY;
                        mz = GameState.roles[i2].dir;
                        break;
                    }
                }
                // This search checks only event ids and does not skip any controlMode, unlike most
                // actor searches here. If no party member matched, the actor is placed at 0, 0
                // facing 0.
                for (int i2 = 0, count2 = ws.mapScreen.actors.length; i2 < count2; i2++) {
                    Actor r;
                    if ((r = ws.mapScreen.actors[i2]).hitBox.eventId == typeId) {
                        r.posX = mx;
                        r.posY = my;
                        r.dir = mz;
                        r.visible = true;
                        break;
                    }
                }
                ws.removeRole(roleId);
                ready = true;
                return;
            }
            case 24: {
                // Opens the shop for the row in argument 0 and sets mapScreen.state to 2. Clearing
                // running stops further steps until something starts a script again.
                ws.mapScreen.shopScreen = new ShopScreen();
                ws.mapScreen.shopScreen.shopRow = reader.getValue(0);
                ws.shopOpen = true;
                ws.loadShop(ws.mapScreen.shopScreen.shopRow);
                ws.mapScreen.shopScreen.enter();
                ws.mapScreen.state = 2;
                ws.flagY = true;
                running = false;
                return;
            }
            case 29: {
                boolean party = reader.hasFlag(0);
                int typeId = reader.getValue(1);
                int rx = reader.getValue(2);
                int ry = reader.getValue(3);
                if (!party) {
                    for (int j = 0, count = ws.mapScreen.actors.length; j < count; j++) {
                        Actor r;
                        if ((r = ws.mapScreen.actors[j]).controlMode != 0 && r.controlMode != 2 && r.hitBox.eventId == typeId) {
                            r.defaultAction = r.action;
                            r.queueAction(rx, ry);
                            break;
                        }
                    }
                } else {
                    for (int j = 0; j < GameState.roles.length; j++) {
                        if (GameState.roles[j].id == typeId) {
                            GameState.roles[j].defaultAction = GameState.roles[j].action;
                            GameState.roles[j].queueAction(rx, ry);
                        }
                    }
                }
                // When looping, this falls through to the closing ready = true; otherwise it waits
                // for shopOpen to clear.
                if (looping) {
                    break;
                }
                return;
            }
            // repeat -1 finishes at once; otherwise checkWait 30 waits on the first animation in
            // the list. In a loop, it always breaks to ready.
            case 30: {
                String aniFile = reader.getString(0);
                int posX = reader.getValue(1);
                int posY = reader.getValue(2);
                int repeat = reader.getValue(3);
                boolean flipH = reader.hasFlag(4);
                boolean flipV = reader.hasFlag(5);
                int offsetX = reader.getValue(6);
                int offsetY = reader.getValue(7);
                int width = reader.getValue(8);
                int height = reader.getValue(9);
                boolean blocking = reader.hasFlag(10);
                int layer = reader.getValue(11);
                if (!blocking) {
                    ws.playerLocked = false;
                }
                ws.mapScreen.addAnimation(aniFile, posX, posY, repeat, flipH, flipV, offsetX, offsetY, width, height, layer);
                if (repeat == -1) {
                    ready = true;
                }
                if (looping) {
                    break;
                }
                return;
            }
            case 32: {
                int[] typeIds = reader.getIntArray(0);
                for (int i2 = 0, count = ws.mapScreen.actors.length; i2 < count; i2++) {
                    Actor r;
                    // Makes every matching actor visible. Like opcode 4, it counts toward the
                    // loop.
                    if ((r = ws.mapScreen.actors[i2]).controlMode != 0 && r.controlMode != 2) {
                        for (int j = 0; j < typeIds.length; j++) {
                            if (r.hitBox.eventId == typeIds[j]) {
                                r.visible = true;
                                break;
                            }
                        }
                    }
                }
                if (looping) {
                    loopCounter++;
                }
                ready = true;
                return;
            }
            case 33: {
                // Releases player control so the archive menu can take input. checkWait 33 waits
                // until the menu closes.
                ws.playerLocked = false;
                ws.archiveOpen = true;
                ws.mapScreen.archiveMenu = new ArchiveMenu();
                ws.mapScreen.archiveMenu.open((byte) 0, 3, true);
                return;
            }
            case 34: {
                // Nothing happens here, and ready stays false. The next poll falls to checkWait's
                // default case, so the only effect is a one-step pause.
                return;
            }
            case 35: {
                // Compares two variables, but only when argument 0 is 1 and only with operator 1.
                // The target is a raw frame position, not a label.
                if (reader.getValue(0) == 1) {
                    int varIndex = reader.getValue(1);
                    int op = reader.getValue(2);
                    int otherVar = reader.getValue(3);
                    int target = reader.getValue(4);
                    switch (op) {
                        case 1:
                            if (vars[varIndex] != vars[otherVar]) {
                                pendingJump = target;
                            }
                            break;
                        default:
                            break;
                    }
                }
                ready = true;
                return;
            }
            case 36: {
                // Same as opcode 35, except vars[varIndex] is compared against a constant from the
                // frame.
                if (reader.getValue(0) == 1) {
                    int varIndex = reader.getValue(1);
                    int op = reader.getValue(2);
                    int compVal = reader.getValue(3);
                    int target = reader.getValue(4);
                    switch (op) {
                        case 1:
                            if (vars[varIndex] != compVal) {
                                pendingJump = target;
                            }
                            break;
                        default:
                            break;
                    }
                }
                ready = true;
                return;
            }
            case 37: {
                if (reader.getValue(0) == 1) {
                    int varIndex = reader.getValue(1);
                    int op = reader.getValue(2);
                    int compVal = reader.getValue(3);
                    int valKey = reader.getValue(4);
                    byte target = 0;
                    // Label lookup by id: the last slot whose id matches gives the position. With
                    // no match, target stays 0, so no jump is queued.
                    for (int idx = 0; idx < labelIds.length; idx++) {
                        if (labelIds[idx] == valKey) {
                            target = labelPositions[idx];
                        }
                    }
                    // Each comparison operator jumps when vars[varIndex] relates to compVal as
                    // named: 1 not equal, 2 equal, 3 greater or equal, 4 greater, 5 less or equal,
                    // 6 less.
                    switch (op) {
                        case 1:
                            if (vars[varIndex] != compVal) {
                                pendingJump = target;
                            }
                            break;
                        case 2:
                            if (vars[varIndex] == compVal) {
                                pendingJump = target;
                            }
                            break;
                        case 3:
                            if (vars[varIndex] >= compVal) {
                                pendingJump = target;
                            }
                            break;
                        case 4:
                            if (vars[varIndex] > compVal) {
                                pendingJump = target;
                            }
                            break;
                        case 5:
                            if (vars[varIndex] <= compVal) {
                                pendingJump = target;
                            }
                            break;
                        case 6:
                            if (vars[varIndex] < compVal) {
                                pendingJump = target;
                            }
                            break;
                        default:
                            break;
                    }
                }
                ready = true;
                return;
            }
            case 38: {
                ws.playerLocked = false;
                // Choice texts and values take turns. For 2 choices, the texts are arguments 1 and
                // 3 and the values are arguments 2 and 4.
                int choiceCount = reader.getValue(0);
                String[] choices = new String[choiceCount];
                int[] choiceValues = new int[choiceCount];
                for (int idx = 0; idx < choiceCount; idx++) {
                    choices[idx] = reader.getString(idx * 2 + 1);
                    choiceValues[idx] = reader.getValue(idx * 2 + 2);
                }
                ws.mapScreen.hud.showChoices(choices, choiceCount, pendingJump, choiceValues);
                return;
            }
            case 41: {
                // The value is cast to short, so values outside the short range wrap. applyFlags
                // then checks whether the new value unlocks anything.
                vars[reader.getValue(0)] = (short) reader.getValue(1);
                applyFlags(ws);
                break;
            }
            case 42: {
                // Compound assignment on a short wraps, so 32767 plus 1 gives -32768.
                vars[reader.getValue(0)] += reader.getValue(1);
                applyFlags(ws);
                break;
            }
            case 47: {
                for (int i2 = 0, count = ws.mapScreen.actors.length; i2 < count; i2++) {
                    Actor r;
                    // Finds the actor bound to the entry that started this run and puts it into
                    // controlMode 4 with action 1 at frame 0.
                    if ((r = ws.mapScreen.actors[i2]).controlMode != 0 && r.controlMode != 2 && r.hitBox.eventId == argument) {
                        r.controlMode = 4;
                        r.action = 1;
                        r.animation.setFrame(r.action, 0);
                        break;
                    }
                }
                ready = true;
                return;
            }
            case 48: {
                // Starts a loop. From the next step on, frames come from nextLoop, and pc stays
                // put until loopCount counted opcodes have run.
                looping = true;
                loopCount = (byte) reader.getValue(0);
                break;
            }
            case 49: {
                // Points come in pairs from argument 2. checkWait 49 waits until playerPathMoving
                // clears.
                int speed = reader.getValue(0);
                int pointCount = reader.getValue(1);
                int[] rx = new int[pointCount];
                int[] ry = new int[pointCount];
                for (int idx = 0; idx < pointCount; idx++) {
                    rx[idx] = reader.getValue(2 + idx * 2);
                    ry[idx] = reader.getValue(3 + idx * 2);
                }
                ws.mapScreen.player.logicState = 1;
                ws.mapScreen.player.moveState = 1;
                ws.mapScreen.player.setPath(rx, ry, speed, false, false);
                GameState.getInstance().playerPathMoving = true;
                return;
            }
            case 50: {
                int tx = reader.getValue(0);
                int ty = reader.getValue(1);
                int duration = reader.getValue(2);
                int speed = reader.getValue(3);
                // Moves the player toward one goal, and checkWait 50 waits on playerGoalMoving.
                ws.mapScreen.player.logicState = 2;
                ws.mapScreen.player.setGoal(tx, ty, speed, duration, false, false);
                GameState.getInstance().playerGoalMoving = true;
                return;
            }
            case 51: {
                int tx = reader.getValue(0);
                int ty = reader.getValue(1);
                int speed = reader.getValue(2);
                int delay = reader.getValue(3);
                boolean converge = reader.hasFlag(4);
                // Starts a scripted move for the player, and checkWait 51 waits on
                // playerShiftMoving.
                ws.mapScreen.player.logicState = 3;
                ws.mapScreen.player.setScriptMove(tx, ty, speed, delay, converge, false, false);
                GameState.getInstance().playerShiftMoving = true;
                return;
            }
            case 52: {
                int facing = reader.getValue(0);
                // ready stays false, so the turn costs one step before checkWait's default case
                // resumes the script.
                ws.mapScreen.player.dir = facing;
                return;
            }
            case 53: {
                // checkWait 53 counts this value down before the script resumes.
                waitFrames = reader.getValue(0);
                return;
            }
            // Label opcodes do nothing at run time; they only mark jump targets for collectLabels.
            case 54: {
                ready = true;
                return;
            }
            case 55: {
                ready = true;
                return;
            }
            case 56: {
                ready = true;
                return;
            }
            case 57: {
                ready = true;
                return;
            }
            case 58: {
                // Breaking reaches the final ready = true, which has the same effect as the
                // returns of labels 54 to 57.
                break;
            }
            case 59: {
                int missionId = reader.getValue(0);
                GameState.getInstance().addMission(missionId);
                ready = true;
                return;
            }
            case 60: {
                GameState.getInstance().removeMission(reader.getValue(0));
                ready = true;
                return;
            }
            case 61: {
                int label1 = reader.getValue(0);
                int label2 = reader.getValue(1);
                byte target1 = 0;
                byte target2 = 0;
                // Both label ids are resolved in one pass. A label that is not found gives target
                // 0, which means no jump.
                for (int i2 = 0; i2 < labelIds.length; i2++) {
                    if (labelIds[i2] == label1) {
                        target1 = labelPositions[i2];
                    }
                    if (labelIds[i2] == label2) {
                        target2 = labelPositions[i2];
                    }
                }
                // If the branch was confirmed, the jump to label1 is queued and the script stops;
                // the jump is taken when the script next runs. If it was cancelled, the script
                // goes on; otherwise it jumps to label2.
                if (GameState.getInstance().branchConfirmed) {
                    pendingJump = target1;
                    GameState.getInstance().branchConfirmed = false;
                    running = false;
                    ready = true;
                    return;
                }
                if (GameState.getInstance().branchCancelled) {
                    ready = true;
                } else {
                    pendingJump = target2;
                    ready = true;
                }
                GameState.getInstance().branchCancelled = false;
                return;
            }
            case 62: {
                // Every actor stops following with the camera while the map screen tweens to the
                // target. checkWait 62 waits for the tween to end.
                for (int i = 0, count = ws.mapScreen.actors.length; i < count; i++) {
                    Actor r = ws.mapScreen.actors[i];
                    r.cameraFollow = false;
                }
                int tx = reader.getValue(0);
                int ty = reader.getValue(1);
                ws.mapScreen.cameraTweening = true;
                ws.mapScreen.cameraFollowing = true;
                ws.mapScreen.setMoveTarget(tx, ty, 6);
                return;
            }
            case 63: {
                // checkWait 63 waits until panning stops and then gives the camera back to the
                // lead role.
                ws.mapScreen.cameraPanning = true;
                return;
            }
            case 64: {
                // With autoSaveOn set, opcode 3 may grant experience instead of starting a battle.
                GameState.getInstance().autoSaveOn = true;
                ready = true;
                return;
            }
            case 65: {
                String txt = reader.getString(0);
                ws.mapScreen.setScrollText(txt);
                ws.scrollTextShowing = true;
                return;
            }
            case 66: {
                // Ids 0 to 6 each turn on one weather or effect flag, except 2, which sets
                // nothing. Other ids are ignored.
                int flagId = reader.getValue(0);
                if (flagId == 0) {
                    ws.snowEffect = true;
                } else if (flagId == 1) {
                    ws.stormEffect = true;
                } else if (flagId != 2) {
                    if (flagId == 3) {
                        ws.tintEffect = true;
                    } else if (flagId == 4) {
                        ws.flowerEffect = true;
                    } else if (flagId == 5) {
                        ws.leafEffect = true;
                    } else if (flagId == 6) {
                        ws.fogEffect = true;
                    }
                }
                ready = true;
                return;
            }
            case 67: {
                // Calls the map screen's clearFlags and finishes at once. setupScene calls the
                // same method after a scene change.
                ws.mapScreen.clearFlags();
                ready = true;
                return;
            }
            case 68: {
                // If activated is clear, a SceneLoader is started with 9 and flagG is raised, and
                // checkWait 68 waits for flagG to clear. If activated is set, the script goes
                // straight on.
                if (!ws.activated) {
                    ws.playerLocked = false;
                    ws.mapScreen.recorder = new SceneLoader();
                    ws.mapScreen.recorder.start(9);
                    ws.playerLocked = true;
                    ws.flagG = true;
                    return;
                }
                ready = true;
                return;
            }
            case 69: {
                // If activated is set, the script goes on; otherwise it jumps to the label in
                // argument 0.
                if (ws.activated) {
                    ready = true;
                    return;
                }
                int key = reader.getValue(0);
                System.out.println(new StringBuffer().append("relseseGoTo1").append(key).toString());
                byte target = 0;
                for (int i2 = 0; i2 < labelIds.length; i2++) {
                    if (labelIds[i2] == key) {
                        target = labelPositions[i2];
                    }
                }
                pendingJump = target;
                ready = true;
                return;
            }
            case 70: {
                boolean party = reader.hasFlag(0);
                int typeId = reader.getValue(1);
                String aniFile = reader.getString(2);
                // A name holding "xml" is cut before the first "xml" and has "ani" added. For
                // example, "boom.xml" becomes "boom.ani".
                int idx = aniFile.indexOf("xml");
                if (idx != -1) {
                    String aniName = aniFile.substring(0, idx);
                    aniFile = new StringBuffer().append(aniName).append("ani").toString();
                }
                int cols = reader.getValue(3);
                int rows = reader.getValue(4);
                int startF = reader.getValue(5);
                int endF = reader.getValue(6);
                if (!party) {
                    for (int i2 = 0, count2 = ws.mapScreen.actors.length; i2 < count2; i2++) {
                        Actor r;
                        if ((r = ws.mapScreen.actors[i2]).controlMode != 0 && r.controlMode != 2 && r.hitBox.eventId == typeId) {
                            r.isEffect = true;
                            r.startEffect(new StringBuffer().append(GameState.rolePath).append(aniFile).toString(), GameState.rolePath, cols, rows, startF, endF);
                            break;
                        }
                    }
                } else {
                    // In the party branch, typeId is used as an index into roles, not as a role
                    // id.
                    GameState.roles[typeId].isEffect = true;
                    GameState.roles[typeId].startEffect(new StringBuffer().append(GameState.rolePath).append(aniFile).toString(), GameState.rolePath, cols, rows, startF, endF);
                }
                ready = true;
                return;
            }
            case 71: {
                boolean party = reader.hasFlag(0);
                int typeId = reader.getValue(1);
                if (!party) {
                    for (int i2 = 0, count3 = ws.mapScreen.actors.length; i2 < count3; i2++) {
                        Actor r;
                        if ((r = ws.mapScreen.actors[i2]).controlMode != 0 && r.controlMode != 2 && r.hitBox.eventId == typeId) {
                            r.stopEffect();
                            break;
                        }
                    }
                } else {
                    // As in opcode 70, the party branch indexes roles directly by typeId.
                    GameState.roles[typeId].stopEffect();
                }
                ready = true;
                return;
            }
            case 72: {
                ws.playerLocked = true;
                // Each follower's approach uses three arguments. With 2 followers, these are
                // arguments 0 to 2 and 3 to 5. checkWait 72 waits for all of them.
                for (int i2 = 0; i2 < GameState.roles.length - 1; i2++) {
                    GameState.roles[1 + i2].visible = true;
                    GameState.roles[1 + i2].startApproach(reader.getValue(0 + i2 * 3), reader.getValue(1 + i2 * 3), reader.getValue(2 + i2 * 3));
                }
                return;
            }
            case 73: {
                ws.playerLocked = true;
                // Starts every follower returning, and checkWait 73 waits until all of them have
                // finished.
                for (int i = 0; i < GameState.roles.length - 1; i++) {
                    GameState.roles[1 + i].returning = true;
                }
                return;
            }
            case 74: {
                boolean party = reader.hasFlag(0);
                int typeId = reader.getValue(1);
                // Every actor loses camera follow first, so only the chosen target ends up
                // followed. In the party branch, the role is also marked active.
                for (int i = 0, count = ws.mapScreen.actors.length; i < count; i++) {
                    Actor r = ws.mapScreen.actors[i];
                    r.cameraFollow = false;
                }
                if (party) {
                    for (int j = 0; j < GameState.roles.length; j++) {
                        if (GameState.roles[j].id == typeId) {
                            ws.mapScreen.cameraFollowing = true;
                            GameState.roles[j].active = true;
                            GameState.roles[j].cameraFollow = true;
                        }
                    }
                } else {
                    for (int j = 0, count = ws.mapScreen.actors.length; j < count; j++) {
                        Actor r;
                        if ((r = ws.mapScreen.actors[j]).controlMode != 0 && r.controlMode != 2 && r.hitBox.eventId == typeId) {
                            ws.mapScreen.cameraFollowing = true;
                            r.cameraFollow = true;
                        }
                    }
                }
                ready = true;
                return;
            }
            case 76: {
                // Chains to another entry. running must be cleared first, because run returns -1
                // while running. If the new entry has no frames, run returns 0 and the runner
                // stays stopped.
                ready = true;
                int entry = reader.getValue(0);
                running = false;
                run(entry);
                return;
            }
            case 77: {
                int amount = reader.getValue(0);
                GameState.getInstance().money += amount;
                ready = true;
                return;
            }
            case 78: {
                // Experience is split with integer division, so 100 among 3 roles gives 33 each
                // and the remainder is lost.
                int share = reader.getValue(0) / GameState.roles.length;
                for (int j = 0; j < GameState.roles.length; j++) {
                    GameState.roles[j].exp += share;
                    // At most one level per role per opcode. For example, exp 90 plus 33 with
                    // expNext 100 gives exp 23, level 2 and expNext 100 + 100 + 20 = 220, along
                    // with higher bases and full hp and mp.
                    if (GameState.roles[j].exp >= GameState.roles[j].expNext) {
                        GameState.roles[j].exp -= GameState.roles[j].expNext;
                        GameState.roles[j].level++;
                        GameState.roles[j].expNext += GameState.roles[j].expNext + GameState.roles[j].level * 10;
                        GameState.roles[j].hpBase += 50;
                        GameState.roles[j].mpBase += 15;
                        GameState.roles[j].hp = GameState.roles[j].hpBase;
                        GameState.roles[j].mp = GameState.roles[j].mpBase;
                    }
                }
                ready = true;
                return;
            }
            case 79: {
                ws.storyInterlude = true;
                // Arguments 6 and 7 set the story, the scene changes to 3, and the script stops.
                ws.setStory(reader.getString(6), reader.getValue(7));
                ws.changeScene((byte) 3);
                ready = true;
                running = false;
                return;
            }
            case 80: {
                int typeId = reader.getValue(0);
                // Leaves riding and goes back to the walking animation before the item check.
                if (ws.riding) {
                    ws.riding = false;
                    ws.mapScreen.player.changeAnimation(ws.mainRoleWalkAni);
                }
                boolean found = false;
                // Uses up one unit of every matching item entry and removes entries that reach
                // zero.
                for (int j = 0; j < ws.itemList.size(); j++) {
                    if (((ObjectDef) ws.itemList.elementAt(j)).typeId == typeId) {
                        found = true;
                        ((ObjectDef) ws.itemList.elementAt(j)).count--;
                        if (((ObjectDef) ws.itemList.elementAt(j)).count <= 0) {
                            ws.itemList.removeElementAt(j);
                        }
                    }
                }
                // With the item, fishing starts, and checkWait 80 waits until it ends. Without it,
                // the script jumps to the label in argument 1 and breaks to ready.
                if (found) {
                    ws.fishing = true;
                    ws.fishCaught = false;
                    ws.mapScreen.fishing = new FishingGame();
                    ws.playerLocked = false;
                    return;
                }
                int key = reader.getValue(1);
                byte target = 0;
                for (int j = 0; j < labelIds.length; j++) {
                    if (labelIds[j] == key) {
                        target = labelPositions[j];
                    }
                }
                pendingJump = target;
                break;
            }
            case 81: {
                int key = reader.getValue(0);
                byte target = 0;
                for (int i2 = 0; i2 < labelIds.length; i2++) {
                    if (labelIds[i2] == key) {
                        target = labelPositions[i2];
                    }
                }
                // If a fish was caught, the script goes on; otherwise it jumps to the label in
                // argument 0.
                if (GameState.getInstance().fishCaught) {
                    break;
                }
                pendingJump = target;
                break;
            }
            case 82: {
                int price = reader.getValue(0);
                int key = reader.getValue(1);
                // Money must be strictly greater than the price. With money 50 and price 50,
                // nothing is paid and the script jumps to the label.
                if (ws.money > price) {
                    ws.money -= price;
                } else {
                    byte finalKey = 0;
                    for (int i2 = 0; i2 < labelIds.length; i2++) {
                        if (labelIds[i2] == key) {
                            finalKey = labelPositions[i2];
                        }
                    }
                    pendingJump = finalKey;
                }
                ready = true;
                return;
            }
            case 83: {
                int accessoryId = reader.getValue(0);
                GameState.getInstance().addAccessory(accessoryId, 1, true);
                ready = true;
                return;
            }
            default: {
                // An unknown opcode leaves ready false. The next poll reaches checkWait's default
                // case and sets ready, so the opcode only pauses the script for one step.
                return;
            }
        }
        // Only the cases that break arrive here and finish at once.
        ready = true;
    }

    // Enables events and actors bound to the variable that was just changed.
    private void applyFlags(GameState ws) {
        // When the changed variable is one of the condition variables and its value equals the
        // paired condition value, the triggers and sprites whose id equals that pair's index are
        // enabled.
        for (int i = 0; i < GameState.getInstance().conditionVars.length; i++) {
            // Argument 0 is the index of the variable just written by opcode 41 or 42. A condition
            // matches only if that index and the variable's new value both equal the pair at index
            // i.
            if (reader.getValue(0) == ws.conditionVars[i] && vars[reader.getValue(0)] == ws.conditionValues[i]) {
                for (int j = 0; j < GameState.triggers.size(); j++) {
                    Event c;
                    if ((c = (Event) GameState.triggers.elementAt(j)).index == i) {
                        c.enabled = true;
                        // Enabling a trigger of kind 1, or showing a sprite on team 1, also sets
                        // the map screen's eventRunning flag.
                        if (c.kind == 1) {
                            ws.mapScreen.eventRunning = true;
                        }
                    }
                }
                for (int j = 0; j < GameState.sprites.size(); j++) {
                    Actor r;
                    if ((r = (Actor) GameState.sprites.elementAt(j)).id == i) {
                        r.visible = true;
                        if (r.team == 1) {
                            ws.mapScreen.eventRunning = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Called from checkWait 12 with the frame of that opcode still current in reader, so arguments
     * 0 to 5 are the scene's map, start position, facing and camera point.
     */
    public final void setupScene(GameState ws) {
        // Does nothing while the fade is still in progress.
        if (!ws.mapScreen.fading) {
            // Empties the shared trigger and sprite lists before the scene change.
            GameState.triggers.removeAllElements();
            GameState.sprites.removeAllElements();
            int mapId = reader.getValue(0);
            ws.mapScreen.sceneId = mapId;
            int startX = reader.getValue(1);
            int startY = reader.getValue(2);
            int facing = reader.getValue(3);
            GameState.roles[0].posX = startX;
            GameState.roles[0].posY = startY;
            int camX = reader.getValue(4);
            int camY = reader.getValue(5);
            // If the start matches the camera point, the lead role is marked active and the start
            // is stored. Otherwise the start is stored and the lead role is marked inactive.
            if (startX == camX && startY == camY) {
                GameState.roles[0].active = true;
                ws.startX = camX;
                ws.startY = camY;
            } else {
                ws.startX = startX;
                ws.startY = startY;
                GameState.roles[0].active = false;
            }
            GameState.roles[0].dir = facing;
            // Shaking and the map screen's flags are reset after the change to scene 4.
            ws.changeScene((byte) 4);
            ws.mapScreen.shaking = false;
            ws.mapScreen.clearFlags();
        }
    }
}
