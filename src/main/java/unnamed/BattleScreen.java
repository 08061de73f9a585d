package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements GameScene {
    /**
     * Shared GameState singleton. Weather and companion switches, hint-seen flags, money, energy
     * and the scene change are read and written directly on it, so whatever the battle changes
     * there outlasts the scene.
     */
    public GameState gameData = GameState.getInstance();
    /**
     * Engine singleton. It supplies testFlag for key input, frameCount for blink, flash and shake
     * timing, and sound playback.
     */
    public GameEngine engine = GameEngine.getInstance();

    // Hero side
    private Actor[] heroes;
    /**
     * Counts every party slot, dead or alive, and is fixed in load from GameState.roles.length.
     * Loops over heroPositions, heroStates and heroAnims use it, while turn logic uses
     * heroOrder.length.
     */
    public byte heroCount;
    /**
     * In state 6 this counts the targets of a whole-party or all-enemy effect whose stepped change
     * has finished. The state moves on when it matches the target count, and the counter is zeroed
     * at that point.
     */
    public byte finishedCount;              // targets whose number animation has finished
    /**
     * Holds an animation sequence for each hero slot, passed straight to SpriteAnimation. The code
     * sets 0 for idle, 6 for idle below a fifth of max hp, 7 for dead, 8 while running in, 1 for
     * an attack, 5 for a critical attack, 2 when hit, 3 for casting and 4 for using an item.
     */
    public byte[] heroStates;               // animation index per hero
    /**
     * Rebuilt in loadRoles, trimmed in state 6 when a hero reaches 0 hp, and widened when one is
     * revived. A value here is a slot into heroes, heroPositions and heroStates.
     */
    public byte[] heroOrder;                // indices of living heroes
    private Image[] heroFaces;
    private SpriteAnimation[] heroAnims;
    /**
     * Points at one of the three layouts below, picked by heroCount in load. The attack code moves
     * the entries in place and puts them back from lockedHeroX and lockedHeroY, so the layout
     * arrays themselves change during a battle.
     */
    private int[][] heroPositions;
    /**
     * Positions are indexed by party slot. The x values of 180 to 200 keep heroes on the right of
     * the 240-wide screen, facing enemies placed at x 40 to 55.
     */
    private int[][] heroPositionsThree = {{200, 150}, {185, 210}, {200, 270}};
    private int[][] heroPositionsTwo = {{180, 160}, {185, 240}};
    private int[][] heroPositionsOne = {{185, 180}};
    /**
     * While this is set, state 0 moves itemTarget between heroes instead of choosing who acts, and
     * the turn countdown in reset is paused.
     */
    private boolean itemInUse;              // an item is being targeted or used
    /**
     * While this is set, state 0 moves magicTarget between heroes for a heal or guard skill.
     * States 6 and 7 also read it to tell a hero's skill apart from an enemy action.
     */
    private boolean skillInUse;             // a skill is being targeted or used
    /**
     * Set when an offensive skill is confirmed in state 2. reset then bounces barPos, and the next
     * confirm in update reads barPos to pick the damage share.
     */
    private boolean skillBarActive;         // timing bar for an offensive skill is shown

    // Enemy side
    private RecordData[] enemies;
    /**
     * Fixed in load from gameData.enemies.length. load assigns enemyPositions only for counts 1, 2
     * and 3, so an encounter needs between one and three foes.
     */
    public byte enemyCount;
    /**
     * Holds an animation sequence for each enemy slot: 0 idle, 1 attack, 2 hurt, 3 casting. The
     * literal length of 3 matches the largest enemy layout.
     */
    public byte[] enemyStates = {0, 0, 0};
    private SpriteAnimation[] enemyAnims;
    /**
     * Starts as 0..enemyCount-1 in loadEnemies and loses an entry when an enemy's hp reaches 0 in
     * state 6. enemyIndex is a position in this list.
     */
    public byte[] enemyOrder;               // indices of living enemies
    /**
     * Points at one of the layouts below, picked by enemyCount in load. Approach moves change it
     * in place, and lockedEnemyX and lockedEnemyY restore it.
     */
    private int[][] enemyPositions;
    private int[][] enemyPositionsOne = {{55, 180}};
    private int[][] enemyPositionsTwo = {{50, 160}, {55, 240}};
    private int[][] enemyPositionsThree = {{40, 150}, {55, 210}, {40, 270}};
    /**
     * A value from 0 to 99, drawn once when an enemy's action begins in state 4. Below 30 with a
     * skill list, the enemy casts; otherwise it attacks. The value goes back to -1 after the
     * action so the next enemy rolls again.
     */
    private int enemyRoll = -1;             // -1 = not rolled yet this action
    /**
     * The id taken from the acting enemy's skillIds. It is passed to addMagic to get the Skill
     * that becomes currentSkill.
     */
    private int chosenSkill;
    /**
     * Tells state 6 that a whole-party enemy skill is pending, so damage is stepped on every
     * living hero. Cleared in state 7.
     */
    private boolean enemySkillChosen;

    // State machine
    private byte nextState;
    /**
     * Starts at 0, hero selection, unless load lets the enemies go first with 4. update and reset
     * both switch on it.
     */
    private byte battleState;
    /**
     * Chooses what states 6 and 7 resolve. 0 means changes to heroes (enemy attacks, hero heals,
     * items); 1 means damage to enemies.
     */
    private byte resultState;
    /**
     * Counts reset calls for three things: how long messageText stays up, the 15-call pause in
     * state 7, and the wait after a failed escape.
     */
    private int messageTimer;

    // Images
    private Image smallNumbers;
    /**
     * Size of one glyph in the smallNumbers sheet. drawEnemyCard takes the glyph at x = 10 *
     * digitWidth as the separator between the current and maximum hp.
     */
    public int digitWidth = 6;
    public int digitHeight = 7;
    private Image bigNumbers;
    private Image battleBackground;
    private Image menuButton;
    private Image menuLabels;
    private Image critText;
    private Image dodgeText;
    private Image skillBar;
    private Image skillBarMarker;
    private Image hpBarImage;
    private Image mpBarImage;
    private Image digitSheet;
    private Image smallDigitSheet;
    private Image barFrame;
    private Image winImage;
    private Image loseImage1;
    private Image loseImage2;
    private Image lvUpImage;
    private Image weaponIcons;
    private Image equipIcons;
    private Image itemIcons;
    private Image skillIcons;
    private Image expIcon;
    private Image moneyIcon;
    private Image secondKillImage;
    /**
     * Filled by GameState.loadIconNames. Its first four entries name the weapon, equipment, item
     * and skill icon sheets, in that order.
     */
    public String[] iconNames;
    /**
     * Price of the shop entry under the cursor. reset refreshes it while the shop list is open,
     * and drawActionPanel prints it.
     */
    private int itemPrice;
    /**
     * drawRoles and drawEnemies test this flag before drawing numbers, so a FloatingText anchor
     * means a hero slot while it is true and an enemy slot while it is false.
     */
    public boolean effectsOnHeroes;         // numbers are drawn over heroes (true) or enemies (false)

    // Turn timer
    private int turnTimerMax = 50;
    private int turnTimer = 50;

    /**
     * Holds the FloatingText numbers of the current action. Single-target hit code reveals
     * elementAt(0). Whole-side code reveals elementAt(i) next to enemyOrder[i] or heroOrder[i], so
     * entries must be added in that same order.
     */
    public Vector effects = new Vector();
    /**
     * While true, state 1 works on the open skill, item or shop list, or waits on the popup,
     * instead of the command column.
     */
    public boolean inSubMenu;

    // Menu cursors
    private byte menuChoice;
    /**
     * Arrow drawn beside the selected hero in state 0 and the selected enemy in state 2.
     */
    private Image cursorImage;
    /**
     * A position in heroOrder. In state 4 it is set at random to the hero the enemy attacks, which
     * is why state 7 walks it forward again before the heroes act.
     */
    private byte activeHeroIndex;
    /**
     * A party slot, not a heroOrder position. It wraps over 0..heroCount-1, dead slots included.
     */
    private byte itemTarget;
    /**
     * A party slot, like itemTarget. A single-target heal or guard skill lands here.
     */
    private byte magicTarget;
    /**
     * The highlighted row of the six-row command column (0 to 5). On confirm it is copied to
     * menuChoice: row 4 is handled by the escape code in reset, and row 5 by the second-kill path.
     */
    private byte menuIndex;
    /**
     * A position in enemyOrder. It is the chosen target while heroes act and the acting enemy in
     * state 4.
     */
    private byte enemyIndex;
    /**
     * Makes the start of an enemy action in state 4 run once: choosing the enemy and its random
     * hero target. Cleared in state 6 and on a failed escape.
     */
    private boolean enemyTargetChosen;
    /**
     * Actions finished in the current half-round. State 7 compares it with enemyOrder.length in
     * the enemy phase and with heroOrder.length in the hero phase, then zeroes it when the phase
     * changes.
     */
    private byte actedCount;
    /**
     * For an item that restores both hp and mp (kind 2), mpDoneCount and hpDoneCount count
     * finished targets. State 7 is entered when their sum reaches 2 for one target or 2 *
     * heroCount for the party.
     */
    private byte mpDoneCount;
    private byte hpDoneCount;
    /**
     * Draws the framed panels behind the command column, lists, result page and hint box. Created
     * in load if not already present.
     */
    public Backdrop backdrop;

    // Scrolling list
    private short scrollOffset;
    /**
     * Index of the selected entry in the full list. It picks currentSkill, currentItem or the shop
     * entry in reset.
     */
    private byte cursorRow;
    /**
     * Row of the cursor on screen, from 0 to maxVisibleRows - 1.
     */
    private byte visibleCursor;
    /**
     * Size of the open list. reset rereads it while the list is open from the acting hero's
     * skills, battleItems or shopItems.
     */
    private int listCount;
    /**
     * Name of the entry under the cursor, drawn in a highlight colour over that row. Any key press
     * nulls it so reset fills it for the new row.
     */
    private String listTitle;
    /**
     * Raw description of the selected entry. It is nulled together with descLines so the text is
     * wrapped again for the new row.
     */
    private String descText = null;
    private char[][] descLines = null;
    /**
     * Created when a list opens and nulled when the player backs out. drawActionPanel uses it to
     * animate the wrapped description.
     */
    private TextLayout textLayout;

    // Skill animations
    private SpriteAnimation sparkAnim;
    private boolean sparkVisible;
    /**
     * The skill's own effect animation. It is created when a skill starts and released when it
     * reaches its last frame, which ends the action.
     */
    private SpriteAnimation hitAnim;
    /**
     * Sequence index passed to hitAnim for advance, draw and frame tests.
     */
    private int animFrame;
    private boolean hitAnimActive;
    /**
     * Where hitAnim is drawn: the target position plus offsetX1/offsetY1 or offsetX2/offsetY2 of
     * the skill. Whole-side effects use y 160 plus the offset.
     */
    private int effectX;
    private int effectY;
    /**
     * The Skill in progress for a hero cast, an enemy cast, the revive and the second kill. Damage
     * zones may replace it with a lower level in state 3.
     */
    private Skill currentSkill;
    /**
     * The battle item selected in the item list, consumed through consumeItem in state 7.
     */
    private ObjectDef currentItem;
    /**
     * Key-prompt animation shown while a timed press is awaited.
     */
    private SpriteAnimation buttonAnim;
    /**
     * Burst played once after a successful timed press. It stops itself when it reaches its last
     * frame.
     */
    private SpriteAnimation pressEffect;

    // Timed key press (critical hit / dodge)
    private boolean pressActive;
    /**
     * True while the attacker runs in and the press window is counting down. It is cleared once
     * the window closes, and that starts the attack pose.
     */
    private boolean approaching;
    /**
     * Opens the press window that update checks. Also drives the ring and prompt drawing.
     */
    private boolean waitingForPress;
    /**
     * Set when a press lands inside the window: a critical hit for a hero's attack, or a dodge
     * against an enemy's attack. updateTigerAttack also reads it to know whether the tiger is
     * joining a critical hit.
     */
    private boolean actionSucceeded;

    // Messages
    private boolean showMessage;
    /**
     * These raise the crit and dodge captions, which float up in drawRoles and switch themselves
     * off.
     */
    private boolean showCritText;
    private boolean showDodgeText;
    private String messageText;

    // Tiger companion
    public SpriteAnimation tigerAnim;
    private int tigerX;
    private int tigerY;
    /**
     * Animation sequence of the companion: 0 while moving or idle, 1 while striking.
     */
    private int tigerAction;
    /**
     * True while updateTigerAttack runs. update's state 0 ignores input until it clears.
     */
    private boolean tigerAttacking;
    /**
     * Set when a companion strike ends outside state 3, so the next resultState-1 pass in state 7
     * does not count it as a hero action.
     */
    private boolean skipActCount;

    /**
     * The entries of gameData.itemList that are usable in battle, gathered in loadMenuImages. They
     * are the same ObjectDef objects, so count changes show in both lists.
     */
    public Vector battleItems = new Vector();
    /**
     * SceneLoader prompt started with 7 on defeat and 8 before the second kill. reset polls
     * running and finished to decide what follows.
     */
    public SceneLoader popup;
    /**
     * One revive animation per party slot, created by startRevive and released in state 7 when the
     * revive ends.
     */
    public SpriteAnimation[] reviveAnims;
    /**
     * Ten extra ticks added to the crit window until the crit hint has been dismissed once;
     * dodgeBonus does the same for dodging.
     */
    public int critBonus = 0;
    public int dodgeBonus = 0;

    // Weather effects
    private Image loadedSheet;
    private Image[] effectFrames;
    /**
     * Snow, flower or leaf overlay drawn over the battle. It is created once in load.
     */
    private EffectPlayer battleEffect;
    private Fog fog;

    // Positions saved while attackers move
    private int lockedHeroX = -1;
    private int lockedHeroY = -1;
    private int lockedEnemyX = -1;
    private int lockedEnemyY = -1;
    /**
     * Stays -1 until a hero attack's damage is worked out in reset. It makes that block run once
     * per attack and is reset when the attack ends.
     */
    private int attackRoll = -1;

    // Command menu slide-in
    public int slideX = 10;
    public int slideY = -140;
    public int slideGap;
    public boolean slideDone;

    // Victory screen
    public int rewardCount;
    public boolean rewardTick;
    /**
     * Result page phase: 0 banner, 1 reward cards, 2 experience for each hero.
     */
    private byte resultPhase;
    private boolean levelStepDone;
    /**
     * bannerX slides the banner strip in from x 240. winReveal opens the win image from the
     * centre. barReveal closes the strip.
     */
    private int bannerX = 240;
    private int winReveal;
    private int barReveal;
    public int rewardSpacing = 160;
    public int rewardScroll = 0;
    public int rewardY = 50;
    /**
     * The party slot whose experience is being counted in phase 2.
     */
    public int rewardIndex;

    // Defeat screen
    public int loseY1 = 0;
    public int loseY2 = 0;

    /**
     * Number of list rows drawn at once. Scrolling uses it to clamp visibleCursor.
     */
    public int maxVisibleRows = 4;
    /**
     * Labels of the buy prompt: index 0 buys and index 1 cancels, as buyChoice is read in update.
     */
    public String[] buyLabels = {"\u8d2d\u4e70", "\u8fd4\u56de"};
    public byte buyChoice;
    public boolean buyMode;
    public int panelWidth = 164;
    public int panelHeight = 184;
    /**
     * How far the hero cards have risen from the bottom of the screen, from 0 to 56.
     */
    public int panelSlide;

    // Skill timing bar
    public int barPos;
    public int barSpeed = 15;
    public boolean barReverse;
    public int barLength = 160;

    /**
     * Rise of the crit or dodge caption. One value serves both captions.
     */
    public int floatOffset = 0;
    public int floatLimit = 20;
    /**
     * Grows by 2 per tick of the press window, so the white ring around the prompt widens as time
     * passes.
     */
    public int pressRing;
    /**
     * Counts draws of dead enemies. One counter serves every dead enemy.
     */
    public int blinkCount;
    public Random random;

    // Screen shake and flash
    public boolean shaking;
    public int shakeX;
    public int shakeY;
    public int shakeDuration = 2;
    public int shakeTimer = 2;
    public int shakeAmount = 5;
    /**
     * Full-screen flash, counted down by flashTimer from flashDuration.
     */
    public boolean flashing;
    public int flashDuration = 2;
    public int flashTimer = 2;

    // Rewards
    public Vector rewards = new Vector();
    public int rewardItemCount;
    public int rewardWeaponCount;
    public int rewardEquipCount;
    public int rewardGold = 0;
    public int rewardExp = 0;
    /**
     * rewardExp is counted into one hero at a time; rewardExpTotal refills it for the next hero.
     */
    public int rewardExpTotal = 0;
    /**
     * Text shown under a hero's experience when set. awardExp allocates it, one entry per party
     * slot.
     */
    public String[] learnedSkills;

    /**
     * Companion position saved before its strike and restored after. tigerTargetIndex is an
     * enemyOrder position chosen at random.
     */
    public int savedTigerX = -1;
    public int savedTigerY = -1;
    public int tigerTargetIndex = -1;
    public boolean tigerHit;
    /**
     * True from startRevive until state 7 finishes the revive. While set, state 6 keeps the press
     * windows as they are and reset draws reviveAnims.
     */
    public boolean reviveMode;
    /**
     * Raises the help box and makes update swallow the next confirm. The three arrays hold the
     * hint texts and their wrapped lines.
     */
    public boolean showHint;
    public String[] hintTexts;
    public String[] hintLines;

    /**
     * Sets up the battle before update, reset or paint run, since those index heroes, heroOrder
     * and the positions built here. It chooses the layouts for the counts, then loads images,
     * party and enemies through loadMenuImages, starts the music and may let the enemies open.
     */
    public final void load() {
        // The weather overlay is built once. Snow alone uses the frameless EffectPlayer form;
        // flowers and leaves cut a sprite sheet into frames first.
        if ((this.gameData.snowEffect || this.gameData.flowerEffect || this.gameData.leafEffect) && battleEffect == null) {
            if (!this.gameData.flowerEffect && !this.gameData.leafEffect) {
                battleEffect = new EffectPlayer(200, false, null, 240, 320);
            } else {
                String sheetName = null;
                if (this.gameData.flowerEffect) {
                    sheetName = "flower.ps";
                } else if (this.gameData.leafEffect) {
                    sheetName = "leaf.ps";
                }
                loadedSheet = ResourceUtil.loadImage(new StringBuffer().append("/role/").append(sheetName).toString());
                // The sheet is cut into a 3 by 3 grid, walking columns in the outer loop, so
                // frameIndex = col * 3 + row. For example, column 1, row 2 becomes frame 5.
                effectFrames = new Image[9];
                int frameIndex = 0;
                for (int col = 0; col < 3; col++) {
                    for (int row = 0; row < 3; row++) {
                        effectFrames[frameIndex] = Image.createImage(loadedSheet, col * (loadedSheet.getHeight() / 3),
                                row * (loadedSheet.getHeight() / 3), loadedSheet.getWidth() / 3,
                                loadedSheet.getHeight() / 3, 0);
                        frameIndex++;
                    }
                }
                battleEffect = new EffectPlayer(20, true, effectFrames, 240, 320);
                // The sheet reference is dropped once the nine cells have been copied out with
                // Image.createImage.
                loadedSheet = null;
            }
        }
        if (this.gameData.fogEffect && fog == null) {
            fog = new Fog();
        }
        // Counts come from the shared party and the encounter list. The position layouts below
        // exist only for 1 to 3 fighters per side.
        heroCount = (byte) GameState.roles.length;
        enemyCount = (byte) this.gameData.enemies.length;
        if (heroCount == 1) {
            heroPositions = heroPositionsOne;
        }
        if (heroCount == 2) {
            heroPositions = heroPositionsTwo;
        }
        if (heroCount == 3) {
            heroPositions = heroPositionsThree;
        }
        if (enemyCount == 1) {
            enemyPositions = enemyPositionsOne;
        }
        if (enemyCount == 2) {
            enemyPositions = enemyPositionsTwo;
        }
        if (enemyCount == 3) {
            enemyPositions = enemyPositionsThree;
        }
        // The companion starts 10 px above the first hero slot.
        if (this.gameData.autoSaveOn) {
            tigerAnim = new SpriteAnimation("/role/B_xbh.ani", "/role/");
            tigerX = heroPositions[0][0];
            tigerY = heroPositions[0][1] - 10;
        }
        // Extra reaction time until the player has seen the hint once
        if (this.gameData.dodgeHintSeen) {
            // Seeds the value added to each hero's dodge window in loadRoles and in state 6, so
            // the first window is 10 ticks longer.
            dodgeBonus = 0;
        } else {
            dodgeBonus = 10;
        }
        if (this.gameData.critHintSeen) {
            critBonus = 0;
        } else {
            critBonus = 10;
        }
        // Must run after the counts and the bonuses are set, because loadRoles sizes its arrays by
        // heroCount and seeds the windows with critBonus and dodgeBonus.
        loadMenuImages();
        if (this.gameData.musicSupported && this.gameData.musicOn) {
            this.gameData.musicPath = "/music/zhandou.mid";
            this.gameData.musicLoops = -1;
            engine.playSound(this.gameData.musicPath, this.gameData.musicLoops);
        }
        // Enemies strike first half of the time
        if (randomRange(0, 100) > 50) {
            battleState = 4;
        }
        if (backdrop == null) {
            backdrop = new Backdrop();
        }
        // A garbage collection request after the large image loads.
        System.gc();
        engine.active = true;
    }

    /**
     * Loads the menu, number and icon images, collects the battle items, then loads the
     * background, party and enemies, in that order.
     */
    private void loadMenuImages() {
        cursorImage = ResourceUtil.loadImage("/battle/battlebackground/xuanze.ps");
        smallNumbers = ResourceUtil.loadImage("/sys/menuElements/number_1.ps");
        bigNumbers = ResourceUtil.loadImage("/sys/menuElements/number_big.ps");
        menuButton = ResourceUtil.loadImage("/sys/menuElements/anniu_2.ps");
        menuLabels = ResourceUtil.loadImage("/sys/menuElements/zi_5.ps");
        critText = ResourceUtil.loadImage("/sys/menuElements/zi_7.ps");
        dodgeText = ResourceUtil.loadImage("/sys/menuElements/zi_8.ps");
        secondKillImage = ResourceUtil.loadImage("/battle/battlebackground/secondkill.ps");
        ResourceUtil.loadImage("/sys/menuElements/k_5.ps");
        ResourceUtil.loadImage("/sys/menuElements/k_4.ps");
        buttonAnim = new SpriteAnimation("/sys/menuElements/anniu.ani", "/sys/menuElements/");
        pressEffect = new SpriteAnimation("/sys/menuElements/pressEffect.ani", "/sys/menuElements/");
        skillBar = ResourceUtil.loadImage("/battle/battlebackground/sklv.ps");
        skillBarMarker = ResourceUtil.loadImage("/battle/battlebackground/baizi.ps");
        barFrame = ResourceUtil.loadImage("/sys/menuElements/ditiao.ps");
        digitSheet = ResourceUtil.loadImage("/sys/menuElements/number_5.ps");
        smallDigitSheet = ResourceUtil.loadImage("/sys/menuElements/number_1.ps");
        hpBarImage = ResourceUtil.loadImage("/sys/menuElements/ui_hp.ps");
        mpBarImage = ResourceUtil.loadImage("/sys/menuElements/ui_mp.ps");
        expIcon = ResourceUtil.loadImage("/sys/menuElements/zi_6.ps");
        GameState.getInstance();
        // The icon sheet names come from GameState and are joined to the menu folder below.
        iconNames = GameState.loadIconNames();
        String resPath = "/sys/menuElements/";
        weaponIcons = ResourceUtil.loadImage(new StringBuffer().append(resPath).append(iconNames[0]).toString());
        equipIcons = ResourceUtil.loadImage(new StringBuffer().append(resPath).append(iconNames[1]).toString());
        itemIcons = ResourceUtil.loadImage(new StringBuffer().append(resPath).append(iconNames[2]).toString());
        skillIcons = ResourceUtil.loadImage(new StringBuffer().append(resPath).append(iconNames[3]).toString());
        moneyIcon = ResourceUtil.loadImage("/sys/menuElements/money.ps");
        // Only items flagged usableInBattle enter the battle list, keeping their order from
        // itemList.
        for (int i = 0; i < gameData.itemList.size(); i++) {
            ObjectDef item;
            if ((item = (ObjectDef) gameData.itemList.elementAt(i)).usableInBattle) {
                battleItems.addElement(item);
            }
        }
        loadBattleBackground();
        loadRoles();
        loadEnemies();
    }

    private void loadBattleBackground() {
        // The background file name is picked by whatever started the battle and stored on
        // gameData.
        battleBackground = ResourceUtil.loadImage(new StringBuffer().append("/battle/battlebackground/")
                .append(gameData.battleBackgroundName).toString());
    }

    /**
     * heroes is the shared GameState.roles array, so hp, mp, acted and the other changes here are
     * written onto the party itself.
     */
    private void loadRoles() {
        heroes = GameState.roles;
        heroFaces = new Image[heroCount];
        heroStates = new byte[heroCount];
        int alive = 0;
        for (int i = 0; i < heroCount; i++) {
            // The press windows are counted in reset calls: total magic for crits and total spirit
            // for dodges, plus the bonus. For example, magic 12 with bonus 10 gives a window of 22
            // ticks.
            heroes[i].critTime = gameData.totalMagic(heroes[i]) + critBonus;
            heroes[i].dodgeTime = gameData.totalSpirit(heroes[i]) + dodgeBonus;
            if (heroes[i].hp > 0) {
                // Integer division sets the low-hp threshold. For max hp 103 it is 20, so hp 19
                // uses pose 6 and hp 20 uses pose 0.
                if (heroes[i].hp < gameData.maxHp(heroes[i]) / 5) {
                    heroStates[i] = 6;
                } else {
                    heroStates[i] = 0;
                }
                alive++;
            } else {
                // Heroes who start at 0 hp are marked as acted, so the selection loops that skip
                // acted heroes pass over them.
                heroes[i].dead = true;
                heroes[i].acted = true;
                heroStates[i] = 7;
            }
        }
        // Living slots go into heroOrder in slot order. For example, slots 0 and 2 alive with slot
        // 1 dead gives {0, 2}.
        heroOrder = new byte[alive];
        int slot = 0;
        for (byte i = 0; i < heroCount; i++) {
            if (heroes[i].hp > 0) {
                heroOrder[slot] = i;
                slot++;
            }
        }
        heroAnims = new SpriteAnimation[heroCount];
        for (int i = 0; i < heroCount; i++) {
            // Each hero's battle animation and portrait load from the shared role folder.
            heroAnims[i] = new SpriteAnimation(heroes[i].battleAniPath, GameState.rolePath);
            heroFaces[i] = ResourceUtil.loadImage(new StringBuffer().append(GameState.rolePath)
                    .append(GameState.roles[i].faceName).toString());
        }
    }

    /**
     * Every enemy goes into enemyOrder without an hp check, so encounters are expected to start
     * with living foes.
     */
    private void loadEnemies() {
        enemies = gameData.enemies;
        String[] paths = new String[enemyCount];
        enemyOrder = new byte[enemyCount];
        for (int i = 0; i < enemyCount; i++) {
            enemyOrder[i] = (byte) i;
            int xmlIndex;
            // An animation path naming an xml file is cut at "xml" and "ani" is appended:
            // "wolf.xml" becomes "wolf.ani". The record is changed in place, so a later load finds
            // the ani name at once.
            if ((xmlIndex = gameData.enemies[i].animPath.indexOf("xml")) != -1) {
                gameData.enemies[i].animPath = gameData.enemies[i].animPath.substring(0, xmlIndex);
                RecordData enemy = gameData.enemies[i];
                enemy.animPath = new StringBuffer().append(enemy.animPath).append("ani").toString();
            }
            paths[i] = new StringBuffer().append("/role/").append(gameData.enemies[i].animPath).toString();
        }
        enemyAnims = new SpriteAnimation[enemyCount];
        for (int i = 0; i < enemyCount; i++) {
            enemyAnims[i] = new SpriteAnimation(paths[i], "/role/");
        }
    }

    /**
     * Handles one call's key flags. Control passes through the popup, then the hint, then the
     * current battleState, and the flags are cleared at the end so a press acts once.
     */
    public final void update() {
        // A running popup gets flags 262144 and 131072 passed on, but the battle switch below
        // still sees the same flags this call.
        if (popup != null && popup.running) {
            if (engine.testFlag(262144)) {
                popup.handleKey(262144);
            }
            if (engine.testFlag(131072)) {
                popup.handleKey(131072);
            }
        }
        // A hint swallows the next press of 65536 or 32: it records which hint was seen, wipes the
        // text and returns, so that press cannot also count as a timed press. Once seen, the
        // window's bonus ticks stop being added on later refills.
        if (showHint && (engine.testFlag(65536) || engine.testFlag(32))) {
            if (battleState == 3 && heroes[heroOrder[activeHeroIndex]].actionType == 1) {
                gameData.critHintSeen = true;
                showHint = false;
            }
            if (battleState == 4 && enemies[enemyOrder[enemyIndex]].actionType == 1) {
                gameData.dodgeHintSeen = true;
                showHint = false;
            }
            if (skillBarActive) {
                gameData.skillHintSeen = true;
                showHint = false;
            }
            clearHelpText();
            GameEngine.clearFlags();
            return;
        }
        switch (battleState) {
            case 0:
                // While the companion is striking, hero selection ignores input.
                if (gameData.autoSaveOn && tigerAttacking) {
                    return;
                }
                // Hero targeting for a heal or guard skill chosen in the skill list.
                if (skillInUse) {
                    if (engine.testFlag(262144)) {
                        // Flag 262144 drops the target, puts the cursor back on the caster and
                        // returns to the command column with its slide replayed.
                        magicTarget = heroOrder[activeHeroIndex];
                        battleState = 1;
                        resetSlide();
                        skillInUse = false;
                    }
                    // Targets wrap over every party slot. With heroCount 3, stepping back from 0
                    // gives 2.
                    if (engine.testFlag(4096) || engine.testFlag(4)) {
                        if (magicTarget > 0) {
                            magicTarget--;
                        } else {
                            magicTarget = (byte) (heroCount - 1);
                        }
                    }
                    if (engine.testFlag(8192) || engine.testFlag(256)) {
                        if (magicTarget < heroCount - 1) {
                            magicTarget++;
                        } else {
                            magicTarget = 0;
                        }
                    }
                    if (!engine.testFlag(65536) && !engine.testFlag(32)) {
                        break;
                    }
                    // Heal and guard skills pay their mp cost here, at the final confirm. Damage
                    // skills pay in state 2.
                    int cost = GameState.magicCost(currentSkill);
                    if (heroes[heroOrder[activeHeroIndex]].mp >= cost) {
                        heroes[heroOrder[activeHeroIndex]].mp -= cost;
                        effects.removeAllElements();
                        effectsOnHeroes = true;
                        // A whole-party skill is applied to every slot, dead ones included. A heal
                        // is clamped to the missing hp: hp 80 of 100 with a heal of 35 stores a
                        // change of 20.
                        if (currentSkill.scope == 1) {
                            effectX = heroPositions[heroOrder[activeHeroIndex]][0] + currentSkill.offsetX2;
                            // Party-wide effects are centred on y 160 and on the caster's x,
                            // shifted by the skill's second offset.
                            effectY = 160 + currentSkill.offsetY2;
                            int amount = 0;
                            for (int i = 0; i < heroCount; i++) {
                                int x = heroPositions[i][0];
                                int y = heroPositions[i][1];
                                if (currentSkill.kind == 1) {
                                    heroes[i].hpChange = GameState.magicHeal(currentSkill);
                                    if (heroes[i].hpChange + heroes[i].hp > gameData.maxHp(heroes[i])) {
                                        heroes[i].hpChange = gameData.maxHp(heroes[i]) - heroes[i].hp;
                                    }
                                    amount = heroes[i].hpChange;
                                } else if (currentSkill.kind == 2) {
                                    heroes[i].guard = GameState.magicGuard(currentSkill);
                                    amount = heroes[i].guard;
                                }
                                FloatingText text;
                                (text = new FloatingText()).start(0, amount, x, y, 90, 1, 40);
                                text.anchor = i;
                                effects.addElement(text);
                            }
                        } else {
                            int x = heroPositions[magicTarget][0];
                            int y = heroPositions[magicTarget][1];
                            effectX = heroPositions[magicTarget][0] + currentSkill.offsetX1;
                            effectY = heroPositions[magicTarget][1] + currentSkill.offsetY1;
                            int amount = 0;
                            if (currentSkill.kind == 1) {
                                heroes[magicTarget].hpChange = GameState.magicHeal(currentSkill);
                                if (heroes[magicTarget].hpChange + heroes[magicTarget].hp >= gameData.maxHp(heroes[magicTarget])) {
                                    heroes[magicTarget].hpChange = gameData.maxHp(heroes[magicTarget]) - heroes[magicTarget].hp;
                                }
                                amount = heroes[magicTarget].hpChange;
                            } else if (currentSkill.kind == 2) {
                                // Guard cannot target a dead hero. The caster keeps the mp and the
                                // targeting stays open.
                                if (heroes[magicTarget].dead) {
                                    showMessage = true;
                                    messageText = "\u4e0d\u80fd\u4f7f\u7528";
                                    return;
                                }
                                heroes[magicTarget].guard = GameState.magicGuard(currentSkill);
                                amount = heroes[magicTarget].guard;
                            }
                            FloatingText text;
                            (text = new FloatingText()).start(0, amount, x, y, 90, 1, 40);
                            text.anchor = magicTarget;
                            effects.addElement(text);
                        }
                        // The caster is marked as acted and put in cast pose 3. At the end of
                        // reset, that pose keeps the spark showing and rewound until the pose
                        // changes.
                        heroes[heroOrder[activeHeroIndex]].acted = true;
                        heroStates[heroOrder[activeHeroIndex]] = 3;
                        String animFile;
                        int xmlIndex;
                        // An xml animation name is turned into its ani twin, as in loadEnemies.
                        if ((xmlIndex = (animFile = currentSkill.animFile).indexOf("xml")) != -1) {
                            String base = animFile.substring(0, xmlIndex);
                            animFile = new StringBuffer().append(base).append("ani").toString();
                        }
                        hitAnim = new SpriteAnimation(new StringBuffer().append("/role/").append(animFile).toString(), "/role/");
                        sparkAnim = new SpriteAnimation("/role/shanguang.ani", "/role/");
                        // nextState was set to 3 when the skill list opened, so the cast continues
                        // in state 3. nextState is cleared so paint can show the hero cards later.
                        battleState = nextState;
                        menuChoice = 0;
                        menuIndex = 0;
                        nextState = 0;
                        inSubMenu = false;
                        break;
                    }
                    // Short of mp: a message is raised and the player returns to the command
                    // column.
                    showMessage = true;
                    messageText = "\u6cd5\u529b\u4e0d\u8db3";
                    System.out.println("MP\u4e0d\u8db3");
                    battleState = 1;
                    resetSlide();
                    break;
                }
                // Hero targeting for a battle item. There is no cost check; the item is used up in
                // state 7 through consumeItem.
                if (itemInUse) {
                    if (engine.testFlag(262144)) {
                        itemTarget = heroOrder[activeHeroIndex];
                        battleState = 1;
                        resetSlide();
                        itemInUse = false;
                    }
                    if (engine.testFlag(4096) || engine.testFlag(4)) {
                        if (itemTarget > 0) {
                            itemTarget--;
                        } else {
                            itemTarget = (byte) (heroCount - 1);
                        }
                    }
                    if (engine.testFlag(8192) || engine.testFlag(256)) {
                        if (itemTarget < heroCount - 1) {
                            itemTarget++;
                        } else {
                            itemTarget = 0;
                        }
                    }
                    if (!engine.testFlag(65536) && !engine.testFlag(32)) {
                        break;
                    }
                    effects.removeAllElements();
                    effectsOnHeroes = true;
                    if (currentItem.scope == 1) {
                        for (int i = 0; i < heroCount; i++) {
                            int x = heroPositions[i][0];
                            int y = heroPositions[i][1];
                            // Restore amounts come from GameState for each hero and are clamped so
                            // neither hp nor mp passes its maximum. Kinds 0 and 2 show the hp
                            // number; other kinds show mp.
                            heroes[i].hpChange = GameState.itemHpRestore(currentItem, heroes[i]);
                            heroes[i].mpChange = GameState.itemMpRestore(currentItem, heroes[i]);
                            if (heroes[i].hpChange + heroes[i].hp > gameData.maxHp(heroes[i])) {
                                heroes[i].hpChange = gameData.maxHp(heroes[i]) - heroes[i].hp;
                            }
                            if (heroes[i].mpChange + heroes[i].mp > gameData.maxMp(heroes[i])) {
                                heroes[i].mpChange = gameData.maxMp(heroes[i]) - heroes[i].mp;
                            }
                            int amount;
                            if (currentItem.kind != 0 && currentItem.kind != 2) {
                                amount = heroes[i].mpChange;
                            } else {
                                amount = heroes[i].hpChange;
                            }
                            FloatingText text;
                            (text = new FloatingText()).start(0, amount, x, y, 90, 1, 40);
                            text.anchor = i;
                            effects.addElement(text);
                        }
                    } else {
                        int x = heroPositions[itemTarget][0];
                        int y = heroPositions[itemTarget][1];
                        heroes[itemTarget].hpChange = GameState.itemHpRestore(currentItem, heroes[itemTarget]);
                        heroes[itemTarget].mpChange = GameState.itemMpRestore(currentItem, heroes[itemTarget]);
                        if (heroes[itemTarget].hpChange + heroes[itemTarget].hp > gameData.maxHp(heroes[itemTarget])) {
                            heroes[itemTarget].hpChange = gameData.maxHp(heroes[itemTarget]) - heroes[itemTarget].hp;
                        }
                        if (heroes[itemTarget].mpChange + heroes[itemTarget].mp > gameData.maxMp(heroes[itemTarget])) {
                            heroes[itemTarget].mpChange = gameData.maxMp(heroes[itemTarget]) - heroes[itemTarget].mp;
                        }
                        int amount;
                        if (currentItem.kind != 0 && currentItem.kind != 2) {
                            amount = heroes[itemTarget].mpChange;
                        } else {
                            amount = heroes[itemTarget].hpChange;
                        }
                        FloatingText text;
                        (text = new FloatingText()).start(0, amount, x, y, 90, 1, 40);
                        text.anchor = heroOrder[activeHeroIndex];
                        effects.addElement(text);
                    }
                    heroes[heroOrder[activeHeroIndex]].acted = true;
                    // Item pose 4. battleState becomes nextState, which the item menu set to 5, so
                    // reset waits for the pose before resolving.
                    heroStates[heroOrder[activeHeroIndex]] = 4;
                    battleState = nextState;
                    menuChoice = 0;
                    menuIndex = 0;
                    nextState = 0;
                    inSubMenu = false;
                    break;
                }
                // With nothing pending, flags 4096, 4, 16384 or 16 step back through heroOrder and
                // 8192, 256, 32768 or 64 step forward, passing over heroes who have acted. The
                // loops end only while some living hero has not acted.
                if (engine.testFlag(4096) || engine.testFlag(4) || engine.testFlag(16384) || engine.testFlag(16)) {
                    if (activeHeroIndex > 0) {
                        activeHeroIndex--;
                    } else {
                        activeHeroIndex = (byte) (heroOrder.length - 1);
                    }
                    while (heroes[heroOrder[activeHeroIndex]].acted) {
                        if (activeHeroIndex > 0) {
                            activeHeroIndex--;
                            continue;
                        }
                        activeHeroIndex = (byte) (heroOrder.length - 1);
                    }
                }
                if (engine.testFlag(8192) || engine.testFlag(256) || engine.testFlag(32768) || engine.testFlag(64)) {
                    if (activeHeroIndex < heroOrder.length - 1) {
                        activeHeroIndex++;
                    } else {
                        activeHeroIndex = 0;
                    }
                    while (heroes[heroOrder[activeHeroIndex]].acted) {
                        if (activeHeroIndex < heroOrder.length - 1) {
                            activeHeroIndex++;
                            continue;
                        }
                        activeHeroIndex = 0;
                    }
                }
                if (!engine.testFlag(65536) && !engine.testFlag(32)) {
                    break;
                }
                // Confirming skips any acted hero once more before opening the command column.
                while (heroes[heroOrder[activeHeroIndex]].acted) {
                    if (activeHeroIndex < heroOrder.length - 1) {
                        activeHeroIndex++;
                        continue;
                    }
                    activeHeroIndex = 0;
                }
                battleState = 1;
                resetSlide();
                break;
            case 1:
                if (inSubMenu) {
                    if (!buyMode) {
                        // Backing out is ignored while sound is on and a popup exists. Otherwise
                        // it closes the list, clears the cursor and description, and sets the
                        // hero's actionType back to 0.
                        if (engine.testFlag(262144)) {
                            if (gameData.soundEnabled && popup != null) {
                                return;
                            }
                            skillInUse = false;
                            itemInUse = false;
                            scrollOffset = 0;
                            cursorRow = 0;
                            visibleCursor = 0;
                            descText = null;
                            descLines = null;
                            inSubMenu = false;
                            nextState = 0;
                            heroes[heroOrder[activeHeroIndex]].actionType = 0;
                            textLayout = null;
                        }
                        if (listCount > 0) {
                            // Moving up past the top wraps to the last entry. With 6 entries and 4
                            // rows this gives cursorRow 5, scrollOffset 2 and visibleCursor 3.
                            if (engine.testFlag(4096) || engine.testFlag(4)) {
                                if (cursorRow > 0) {
                                    cursorRow--;
                                    if (visibleCursor > 0) {
                                        visibleCursor--;
                                    } else {
                                        visibleCursor = 0;
                                        if (scrollOffset > 0) {
                                            scrollOffset--;
                                        }
                                    }
                                } else if (listCount < maxVisibleRows) {
                                    cursorRow = (byte) (listCount - 1);
                                    scrollOffset = 0;
                                    visibleCursor = (byte) (listCount - 1);
                                } else {
                                    cursorRow = (byte) (listCount - 1);
                                    scrollOffset = (short) (byte) (listCount - 1 - (maxVisibleRows - 1));
                                    visibleCursor = (byte) (maxVisibleRows - 1);
                                }
                            }
                            // Moving down scrolls once the cursor is on the bottom row. With 6
                            // entries, going from row 3 of the view (cursorRow 3, scrollOffset 0)
                            // gives cursorRow 4 and scrollOffset 1. Going down from the last entry
                            // wraps to the top.
                            if (engine.testFlag(8192) || engine.testFlag(256)) {
                                if (cursorRow < listCount - 1) {
                                    cursorRow++;
                                    if (visibleCursor < maxVisibleRows - 1) {
                                        visibleCursor++;
                                    } else {
                                        visibleCursor = (byte) (maxVisibleRows - 1);
                                        if (cursorRow > maxVisibleRows - 1 && scrollOffset < listCount - maxVisibleRows) {
                                            scrollOffset++;
                                        }
                                    }
                                } else {
                                    cursorRow = 0;
                                    scrollOffset = 0;
                                    visibleCursor = 0;
                                }
                            }
                        }
                    }
                    switch (menuChoice) {
                        case 1:
                            if (listCount > 0 && (engine.testFlag(65536) || engine.testFlag(32))) {
                                // A damage skill (type 0) goes on to enemy targeting. Heal and
                                // guard skills go to hero targeting. The skillInUse flag tells
                                // later phases that a skill is in use.
                                if (currentSkill.scope == 0) {
                                    // A scope-0 heal or guard starts targeting on the caster.
                                    if (currentSkill.kind == 0) {
                                        battleState = 2;
                                    }
                                    if (currentSkill.kind == 1 || currentSkill.kind == 2) {
                                        battleState = 0;
                                        magicTarget = heroOrder[activeHeroIndex];
                                    }
                                }
                                if (currentSkill.scope == 1) {
                                    if (currentSkill.kind == 0) {
                                        battleState = 2;
                                    }
                                    if (currentSkill.kind == 1 || currentSkill.kind == 2) {
                                        battleState = 0;
                                    }
                                }
                                skillInUse = true;
                            }
                            break;
                        case 2:
                            if (listCount > 0 && (engine.testFlag(65536) || engine.testFlag(32))) {
                                // Kinds 3 and 4 are refused with a message. Other kinds open hero
                                // targeting, starting on the acting hero.
                                if (currentItem.kind != 3 && currentItem.kind != 4) {
                                    battleState = 0;
                                    itemTarget = heroOrder[activeHeroIndex];
                                    itemInUse = true;
                                    break;
                                }
                                showMessage = true;
                                messageText = "\u4e0d\u80fd\u4f7f\u7528";
                            }
                            break;
                        case 3:
                            if (listCount > 0) {
                                // In the buy prompt, flags 16384, 16 or 262144 close it. Flags
                                // 4096 or 4 select Buy and 8192 or 256 select Cancel.
                                if (buyMode) {
                                    if (engine.testFlag(16384) || engine.testFlag(16) || engine.testFlag(262144)) {
                                        buyMode = false;
                                    }
                                    if (engine.testFlag(65536) || engine.testFlag(32)) {
                                        if (buyChoice == 0) {
                                            // A purchase needs enough money. The ObjectDef
                                            // returned by addItem joins battleItems only when no
                                            // listed entry has its typeId, so an item already in
                                            // the list is not added twice.
                                            if (gameData.money >= GameState.getInstance().shopItems[cursorRow].price) {
                                                ObjectDef purchased = gameData.addItem(GameState.getInstance().shopItems[cursorRow].typeId, 1, true);
                                                boolean owned = false;
                                                for (int i = 0; i < battleItems.size(); i++) {
                                                    if (((ObjectDef) battleItems.elementAt(i)).typeId == purchased.typeId) {
                                                        owned = true;
                                                        break;
                                                    }
                                                }
                                                if (!owned) {
                                                    battleItems.addElement(purchased);
                                                }
                                                gameData.money -= GameState.getInstance().shopItems[cursorRow].price;
                                                buyMode = false;
                                            } else {
                                                showMessage = true;
                                                messageText = "\u91d1\u5e01\u4e0d\u591f";
                                            }
                                        }
                                        if (buyChoice == 1) {
                                            buyMode = false;
                                        }
                                    }
                                    if (engine.testFlag(4096) || engine.testFlag(4)) {
                                        buyChoice = 0;
                                    }
                                    if (!engine.testFlag(8192) && !engine.testFlag(256)) {
                                        break;
                                    }
                                    buyChoice = 1;
                                    break;
                                }
                                // Flags 65536, 32, 32768 or 64 on a shop entry open the buy
                                // prompt.
                                if (!engine.testFlag(65536) && !engine.testFlag(32) && !engine.testFlag(32768) && !engine.testFlag(64)) {
                                    break;
                                }
                                buyMode = true;
                            }
                            break;
                        default:
                            break;
                    }
                    // Any key clears the description and title so reset reloads them for whatever
                    // row is now selected.
                    if (engine.hasKeyFlag()) {
                        descLines = null;
                        descText = null;
                        listTitle = null;
                    }
                    break;
                }
                // The command column takes input only after its slide has finished. Flag 262144
                // goes back to choosing a hero, and the row index wraps over 0 to 5.
                if (slideDone) {
                    if (engine.testFlag(262144)) {
                        battleState = 0;
                    }
                    if (engine.testFlag(4096) || engine.testFlag(4)) {
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            menuIndex = 5;
                        }
                    }
                    if (engine.testFlag(8192) || engine.testFlag(256)) {
                        if (menuIndex < 5) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }
                    }
                    if (!engine.testFlag(65536) && !engine.testFlag(32)) {
                        break;
                    }
                    menuChoice = menuIndex;
                    switch (menuChoice) {
                        // Attack: actionType 1 with nextState 3, then enemy targeting.
                        case 0:
                            heroes[heroOrder[activeHeroIndex]].actionType = 1;
                            nextState = 3;
                            battleState = 2;
                            break;
                        case 1:
                            // Skill list: actionType 2 and nextState 3. The item list sets
                            // nextState 5, and the shop calls loadShop before the list fills.
                            inSubMenu = true;
                            heroes[heroOrder[activeHeroIndex]].actionType = 2;
                            nextState = 3;
                            textLayout = new TextLayout();
                            break;
                        case 2:
                            inSubMenu = true;
                            nextState = 5;
                            textLayout = new TextLayout();
                            break;
                        case 3:
                            inSubMenu = true;
                            textLayout = new TextLayout();
                            gameData.loadShop(4);
                            break;
                        // The last row leads to startSecondKill. With sound on and flagU set,
                        // popup 8 runs first, and reset starts the strike only if that popup
                        // finishes.
                        case 5:
                            inSubMenu = true;
                            if (gameData.soundEnabled) {
                                if (gameData.flagU) {
                                    popup = new SceneLoader();
                                    popup.start(8);
                                    break;
                                }
                                startSecondKill();
                                break;
                            }
                            startSecondKill();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 2:
                // Flag 262144 leaves targeting and replays the command slide.
                if (engine.testFlag(262144)) {
                    battleState = 1;
                    resetSlide();
                }
                if (engine.testFlag(4096) || engine.testFlag(4)) {
                    if (enemyIndex > 0) {
                        enemyIndex--;
                    } else {
                        enemyIndex = (byte) (enemyOrder.length - 1);
                    }
                }
                if (engine.testFlag(8192) || engine.testFlag(256)) {
                    if (enemyIndex < enemyOrder.length - 1) {
                        enemyIndex++;
                    } else {
                        enemyIndex = 0;
                    }
                }
                // Confirmation only proceeds when nextState is 3, the value set by the attack and
                // skill choices.
                if (!engine.testFlag(65536) && !engine.testFlag(32) || nextState != 3) {
                    break;
                }
                if (heroes[heroOrder[activeHeroIndex]].actionType == 2) {
                    // Offensive skills pay mp here. Single-target casts aim at the chosen enemy
                    // with the second offsets; whole-side casts aim at the first living enemy with
                    // the first offsets at y 160. Either way the timing bar opens.
                    int cost = GameState.magicCost(currentSkill);
                    if (heroes[heroOrder[activeHeroIndex]].mp >= cost) {
                        heroes[heroOrder[activeHeroIndex]].mp -= cost;
                        battleState = nextState;
                        menuChoice = 0;
                        menuIndex = 0;
                        inSubMenu = false;
                        nextState = 0;
                        heroStates[heroOrder[activeHeroIndex]] = 3;
                        if (currentSkill.scope == 0) {
                            if (currentSkill.kind == 0) {
                                if (!gameData.skillHintSeen) {
                                    showHint = true;
                                }
                                skillBarActive = true;
                                waitingForPress = true;
                                effectX = enemyPositions[enemyOrder[enemyIndex]][0] + currentSkill.offsetX2;
                                effectY = enemyPositions[enemyOrder[enemyIndex]][1] + currentSkill.offsetY2;
                            }
                            break;
                        }
                        if (currentSkill.kind == 0) {
                            skillBarActive = true;
                            waitingForPress = true;
                            if (!gameData.skillHintSeen) {
                                showHint = true;
                            }
                            effectX = enemyPositions[enemyOrder[0]][0] + currentSkill.offsetX1;
                            effectY = 160 + currentSkill.offsetY1;
                        }
                        break;
                    }
                    showMessage = true;
                    messageText = "\u6cd5\u529b\u4e0d\u8db3";
                    System.out.println("MP\u4e0d\u8db3");
                    battleState = 1;
                    resetSlide();
                    break;
                }
                // A plain attack goes straight to state 3, where reset runs the approach and the
                // press window.
                battleState = nextState;
                nextState = 0;
                menuIndex = 0;
                break;
            case 3:
                // Flag 1 puts the bar speed back to its starting 15.
                if (engine.testFlag(1)) {
                    barSpeed = 15;
                }
                if (heroes[heroOrder[activeHeroIndex]].actionType == 1 && waitingForPress
                        && (engine.testFlag(65536) || engine.testFlag(32))) {
                    // A crit needs critTime above 0 and below its starting value minus 1, so at
                    // least two ticks must have passed. For a start of 12, the first tick gives
                    // 11, which fails, and the second gives 10, which succeeds; anything from 10
                    // down to 1 counts.
                    if (heroes[heroOrder[activeHeroIndex]].critTime > 0 && heroes[heroOrder[activeHeroIndex]].critTime
                            < gameData.totalMagic(heroes[heroOrder[activeHeroIndex]]) + critBonus - 1) {
                        actionSucceeded = true;
                        // A crit with more than 4 energy spends 4 and sends the companion in as
                        // well, adding a quarter of the hero's power to the blow.
                        if (gameData.energy > 4) {
                            gameData.energy -= 4;
                            tigerAttacking = true;
                        }
                        pressActive = true;
                        showCritText = true;
                    } else {
                        actionSucceeded = false;
                    }
                    pressRing = 0;
                    approaching = false;
                    waitingForPress = false;
                    // Zeroing the window lets reset end the approach phase on its next call.
                    heroes[heroOrder[activeHeroIndex]].critTime = 0;
                }
                if (heroes[heroOrder[activeHeroIndex]].actionType == 2
                        && (engine.testFlag(65536) || engine.testFlag(32)) && waitingForPress) {
                    // The bar stops where it is and the damage share is read from barPos.
                    waitingForPress = false;
                    String animName = null;
                    effectsOnHeroes = false;
                    int damage = 0;
                    if (skillBarActive) {
                        barSpeed = 0;
                        skillBarActive = false;
                        pressActive = true;
                        String animFile;
                        int xmlIndex;
                        // Only ".xml" is cut here, and ".ani" is appended below.
                        if ((xmlIndex = (animFile = currentSkill.animFile).indexOf(".xml")) != -1) {
                            animFile = animFile.substring(0, xmlIndex);
                        }
                        // The marker position on the bar picks the damage share and may lower the skill level
                        if (barPos >= 0 && barPos < 25 || barPos <= barLength && barPos > barLength - 25) {
                            System.out.println("Pos1");
                            // The share is taken from the skill as cast: power 40 gives 20 here.
                            // The lower level is chosen afterwards and does not change this
                            // damage.
                            damage = GameState.magicPower(currentSkill) * 50 / 100;
                            currentSkill.name.endsWith("1");
                            int levelIndex;
                            // The animation name is cut at its first "2" and "1" appended, so
                            // "fire2" becomes "fire1". currentSkill becomes what addMagic returns
                            // for the id one lower.
                            if (currentSkill.name.endsWith("2") && (levelIndex = animFile.indexOf("2")) != -1) {
                                String base = animFile.substring(0, levelIndex);
                                animFile = new StringBuffer().append(base).append("1").toString();
                                currentSkill = gameData.addMagic(((Skill) heroes[heroOrder[activeHeroIndex]].skills.elementAt(cursorRow)).id - 1, 1, false);
                            }
                            int levelIndex2;
                            if (currentSkill.name.endsWith("3") && (levelIndex2 = animFile.indexOf("3")) != -1) {
                                String base = animFile.substring(0, levelIndex2);
                                animFile = new StringBuffer().append(base).append("2").toString();
                                currentSkill = gameData.addMagic(((Skill) heroes[heroOrder[activeHeroIndex]].skills.elementAt(cursorRow)).id - 2, 1, false);
                            }
                        }
                        if (barPos >= 25 && barPos < 55 || barPos <= barLength - 25 && barPos > barLength - 55) {
                            System.out.println("Pos2");
                            damage = GameState.magicPower(currentSkill) * 70 / 100;
                            currentSkill.name.endsWith("1");
                            currentSkill.name.endsWith("2");
                            // At 70 %, a level 3 skill falls to level 2, both its animation and
                            // its Skill.
                            if (currentSkill.name.endsWith("3")) {
                                int levelIndex;
                                if ((levelIndex = animFile.indexOf("3")) != -1) {
                                    String base = animFile.substring(0, levelIndex);
                                    animFile = new StringBuffer().append(base).append("2").toString();
                                    System.out.println(new StringBuffer().append("skillPath1\t     ").append(animFile)
                                            .toString());
                                }
                                currentSkill = gameData.addMagic(((Skill) heroes[heroOrder[activeHeroIndex]].skills.elementAt(cursorRow)).id - 1, 1, false);
                            }
                        }
                        if (barPos >= 55 && barPos < 70 || barPos <= barLength - 55 && barPos > barLength - 70) {
                            System.out.println("Pos3");
                            damage = GameState.magicPower(currentSkill) * 30 / 100;
                            currentSkill.name.endsWith("1");
                            // At 30 %, level 2 falls to 1 (id - 1), and level 3 falls straight to
                            // 1 (id - 2).
                            if (currentSkill.name.endsWith("2")) {
                                int levelIndex;
                                if ((levelIndex = animFile.indexOf("2")) != -1) {
                                    String base = animFile.substring(0, levelIndex);
                                    animFile = new StringBuffer().append(base).append("1").toString();
                                }
                                currentSkill = gameData.addMagic(((Skill) heroes[heroOrder[activeHeroIndex]].skills.elementAt(cursorRow)).id - 1, 1, false);
                            }
                            if (currentSkill.name.endsWith("3")) {
                                int levelIndex;
                                if ((levelIndex = animFile.indexOf("3")) != -1) {
                                    String base = animFile.substring(0, levelIndex);
                                    animFile = new StringBuffer().append(base).append("1").toString();
                                }
                                currentSkill = gameData.addMagic(((Skill) heroes[heroOrder[activeHeroIndex]].skills.elementAt(cursorRow)).id - 2, 1, false);
                            }
                        }
                        if (barPos >= 70 && barPos <= barLength - 70) {
                            System.out.println("Pos4");
                            damage = GameState.magicPower(currentSkill);
                        }
                        animName = new StringBuffer().append(animFile).append(".ani").toString();
                    }
                    // hitAnim and the spark are built from the chosen name. The spark plays first,
                    // as reset shows.
                    hitAnim = new SpriteAnimation(new StringBuffer().append("/role/").append(animName).toString(), "/role/");
                    sparkAnim = new SpriteAnimation("/role/shanguang.ani", "/role/");
                    System.out.println("--------------------------------------------1");
                    effects.removeAllElements();
                    // A single target's pending damage is capped at its hp, so damage 70 against
                    // hp 45 stores 45.
                    if (currentSkill.scope == 0) {
                        FloatingText text = new FloatingText();
                        int x = enemyPositions[enemyOrder[enemyIndex]][0];
                        int y = enemyPositions[enemyOrder[enemyIndex]][1];
                        if (damage >= enemies[enemyOrder[enemyIndex]].hp) {
                            enemies[enemyOrder[enemyIndex]].damage = enemies[enemyOrder[enemyIndex]].hp;
                        } else {
                            enemies[enemyOrder[enemyIndex]].damage = damage;
                        }
                        text.start(currentSkill.hitFrames.length, enemies[enemyOrder[enemyIndex]].damage, x, y, 90, 0, 0);
                        text.anchor = enemyOrder[enemyIndex];
                        effects.addElement(text);
                        break;
                    }
                    // Whole-side casts add one number per living enemy, in enemyOrder order,
                    // matching elementAt(i) in the hit code.
                    for (int i = 0; i < enemyOrder.length; i++) {
                        if (damage >= enemies[enemyOrder[i]].hp) {
                            enemies[enemyOrder[i]].damage = enemies[enemyOrder[i]].hp;
                        } else {
                            enemies[enemyOrder[i]].damage = damage;
                        }
                        FloatingText text = new FloatingText();
                        int x = enemyPositions[enemyOrder[i]][0];
                        int y = enemyPositions[enemyOrder[i]][1];
                        text.start(currentSkill.hitFrames.length, enemies[enemyOrder[i]].damage, x, y, 90, 0, 0);
                        text.anchor = enemyOrder[i];
                        effects.addElement(text);
                    }
                }
                break;
            case 4:
                // The dodge press uses the same rule as the crit, on the attacked hero's dodgeTime
                // and total spirit. Success does not cancel the hit here; reset zeroes the damage
                // when the enemy's attack pose ends.
                if (enemies[enemyOrder[enemyIndex]].actionType == 1 && waitingForPress
                        && (engine.testFlag(65536) || engine.testFlag(32))) {
                    if (heroes[heroOrder[activeHeroIndex]].dodgeTime > 0 && heroes[heroOrder[activeHeroIndex]].dodgeTime
                            < gameData.totalSpirit(heroes[heroOrder[activeHeroIndex]]) - 1 + dodgeBonus) {
                        actionSucceeded = true;
                        pressActive = true;
                        showDodgeText = true;
                    } else {
                        actionSucceeded = false;
                    }
                    pressRing = 0;
                    approaching = false;
                    waitingForPress = false;
                    heroes[heroOrder[activeHeroIndex]].dodgeTime = 0;
                }
                break;
            case 8:
                if (!engine.testFlag(65536) && !engine.testFlag(32)) {
                    break;
                }
                // Victory confirmations: phase 1 steps through the cards, phase 2 through the
                // heroes.
                switch (resultPhase) {
                    case 1:
                        // There are rewards.size() + 2 cards, the extra two being gold and
                        // experience. With one drop, confirms advance until rewardCount reaches 3.
                        // Each step needs rewardTick, set once the scroll has caught up.
                        if (rewardCount < rewards.size() + 2) {
                            if (rewardTick) {
                                rewardCount++;
                                rewardTick = false;
                            }
                            break;
                        }
                        resultPhase = 2;
                        levelStepDone = false;
                        break;
                    case 2:
                        // The first confirm for a hero adds all experience not yet counted in and
                        // checks for a level. The next confirm moves to the following hero with
                        // the full total again, and after the last hero the battle closes into
                        // scene 4.
                        if (!levelStepDone) {
                            levelStepDone = true;
                            heroes[rewardIndex].exp += rewardExp;
                            gameData.checkLevelUp(heroes[rewardIndex]);
                            break;
                        }
                        if (rewardIndex < heroes.length - 1) {
                            rewardIndex++;
                            rewardExp = rewardExpTotal;
                            levelStepDone = false;
                            break;
                        }
                        gameData.inBattle = false;
                        gameData.changeScene((byte) 4);
                        gameData.battleOver = true;
                        gameData.flagY = true;
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                if (!engine.testFlag(65536) && !engine.testFlag(32)) {
                    break;
                }
                // A defeat confirmation waits while the popup runs, then resets the game and
                // changes to scene 2.
                if (popup != null && popup.running) {
                    return;
                }
                gameData.inBattle = false;
                ScriptRunner.getInstance().running = false;
                gameData.resetGame();
                gameData.changeScene((byte) 2);
                gameData.battleOver = false;
                gameData.flagY = false;
                break;
            default:
                break;
        }
        // Clearing here makes a press act once. The return paths above leave the flags as they
        // are.
        GameEngine.clearFlags();
    }

    /**
     * Advances everything that moves without input: message timer, numbers, companion, the current
     * state's logic, then the animations, panel slide and shake.
     */
    public final void reset() {
        if (showMessage) {
            // messageTimer runs 0 to 10 while the text shows, so a message stays up for 11 calls.
            if (messageTimer < 10) {
                messageTimer++;
            } else {
                showMessage = false;
                messageTimer = 0;
            }
        }
        // Only visible numbers are advanced, so hidden ones wait at their start until a hit frame
        // reveals them.
        if (effects.size() > 0) {
            for (int i = 0; i < effects.size(); i++) {
                if (((FloatingText) effects.elementAt(i)).visible) {
                    ((FloatingText) effects.elementAt(i)).update();
                }
            }
        }
        if (this.gameData.autoSaveOn && tigerAttacking) {
            updateTigerAttack();
        }
        switch (battleState) {
            case 0:
                // Moves the selection off any hero who has acted. At least one living hero must be
                // unacted or this loop does not end.
                while (heroes[heroOrder[activeHeroIndex]].acted) {
                    if (activeHeroIndex < heroOrder.length - 1) {
                        activeHeroIndex++;
                        continue;
                    }
                    activeHeroIndex = 0;
                }
                // The countdown runs only while no target is being chosen. At zero the heroes lose
                // the rest of the round: the enemies start from the first in order and the timer
                // refills.
                if (!itemInUse && !skillInUse) {
                    turnTimer--;
                    if (turnTimer <= 0) {
                        actedCount = 0;
                        battleState = 4;
                        enemyIndex = 0;
                        activeHeroIndex = 0;
                        turnTimer = turnTimerMax;
                    }
                }
                break;
            case 1:
                if (inSubMenu) {
                    switch (menuChoice) {
                        case 1:
                            // The list is reread for each call, and the selected entry is
                            // refreshed from cursorRow, which must stay below the list size.
                            listCount = heroes[heroOrder[activeHeroIndex]].skills.size();
                            if (listCount > 0) {
                                currentSkill = (Skill) heroes[heroOrder[activeHeroIndex]].skills.elementAt(cursorRow);
                                if (listTitle == null) {
                                    listTitle = currentSkill.name;
                                }
                                if (descText == null) {
                                    descText = currentSkill.description;
                                }
                            }
                            // Wrapping runs once per description; the input handler nulls
                            // descLines to force a new wrap.
                            if (descLines == null && descText != null) {
                                textLayout.reset();
                                descLines = textLayout.wrapColored(descText, 7);
                            }
                            break;
                        case 2:
                            listCount = battleItems.size();
                            if (listCount > 0) {
                                currentItem = (ObjectDef) battleItems.elementAt(cursorRow);
                                if (listTitle == null) {
                                    listTitle = currentItem.name;
                                }
                                if (descText == null) {
                                    descText = currentItem.desc;
                                }
                            }
                            if (descLines == null && descText != null) {
                                textLayout.reset();
                                descLines = textLayout.wrapColored(descText, 7);
                            }
                            break;
                        case 3:
                            listCount = GameState.getInstance().shopItems.length;
                            if (listCount > 0) {
                                if (listTitle == null) {
                                    listTitle = GameState.getInstance().shopItems[cursorRow].name;
                                }
                                itemPrice = GameState.getInstance().shopItems[cursorRow].price;
                                if (descText == null) {
                                    descText = GameState.getInstance().shopItems[cursorRow].desc;
                                }
                            }
                            if (descLines == null && descText != null) {
                                textLayout.reset();
                                descLines = textLayout.wrapColored(descText, 7);
                            }
                            break;
                        case 5:
                            // The popup result is taken once: finished leads to startSecondKill,
                            // anything else closes the sub-menu. The popup is then dropped.
                            if (popup != null && !popup.running) {
                                if (popup.finished) {
                                    startSecondKill();
                                } else {
                                    inSubMenu = false;
                                }
                                popup = null;
                            }
                            break;
                        default:
                            break;
                    }
                    // Keeping the slide reset while a list is open makes the command column slide
                    // in again when the list closes.
                    resetSlide();
                    break;
                }
                // Slide the command menu in
                if (slideX < 170) {
                    // slideX grows 10, 44, 78, 112, 146 and then clamps to 170. slideY then climbs
                    // -140, -106, -72, -38, -4, 30 and is set to 0. slideGap grows on three of
                    // those steps and is then fixed at 3.
                    slideX += 34;
                } else {
                    slideX = 170;
                    if (slideY < 0) {
                        slideY += 34;
                        if (0 - slideY > 15) {
                            slideGap++;
                        }
                    } else {
                        slideY = 0;
                        slideGap = 3;
                        slideDone = true;
                    }
                }
                if (menuChoice == 4) {
                    // When escape is blocked, the failure message shows, and once messageTimer
                    // passes 8 the round goes to the enemies.
                    if (this.gameData.escapeBlocked) {
                        if (messageTimer == 0) {
                            showMessage = true;
                            messageText = "\u9003\u8dd1\u5931\u8d25";
                        }
                        if (messageTimer > 8) {
                            battleState = 4;
                            menuIndex = 0;
                            menuChoice = menuIndex;
                            enemyTargetChosen = false;
                            enemyRoll = -1;
                        }
                        break;
                    }
                    // The escape roll is kept on gameData so it is drawn once per attempt. Values
                    // 0 to 29, 30 in 100, end the battle into scene 4.
                    if (this.gameData.escapeRoll == -1) {
                        this.gameData.escapeRoll = randomRange(0, Integer.MAX_VALUE) % 100;
                    }
                    if (this.gameData.escapeRoll < 30) {
                        this.gameData.inBattle = false;
                        this.gameData.changeScene((byte) 4);
                        this.gameData.battleOver = true;
                        this.gameData.flagY = true;
                        this.gameData.escapeRoll = -1;
                        return;
                    }
                    if (messageTimer == 0) {
                        showMessage = true;
                        messageText = "\u9003\u8dd1\u5931\u8d25";
                    }
                    // A failed escape hands the turn to the enemies after the message has shown
                    // for more than 8 calls.
                    if (messageTimer > 8) {
                        battleState = 4;
                        this.gameData.escapeRoll = -1;
                        menuIndex = 0;
                        menuChoice = menuIndex;
                        enemyRoll = -1;
                    }
                }
                break;
            case 3:
                switch (heroes[heroOrder[activeHeroIndex]].actionType) {
                    case 1:
                        {
                            // The hero and target positions are saved once, so they can be
                            // restored when the attack ends.
                            if (lockedHeroX == -1 && lockedHeroY == -1) {
                                lockedHeroX = heroPositions[heroOrder[activeHeroIndex]][0];
                                lockedHeroY = heroPositions[heroOrder[activeHeroIndex]][1];
                            }
                            if (lockedEnemyX == -1 && lockedEnemyY == -1) {
                                lockedEnemyX = enemyPositions[enemyOrder[enemyIndex]][0];
                                lockedEnemyY = enemyPositions[enemyOrder[enemyIndex]][1];
                            }
                            int distance;
                            // How far the hero stops from the enemy depends on hero id: 80, 60 or
                            // 70.
                            if (heroes[heroOrder[activeHeroIndex]].id == 0) {
                                distance = 80;
                            } else if (heroes[heroOrder[activeHeroIndex]].id == 1) {
                                distance = 60;
                            } else {
                                distance = 70;
                            }
                            // The hero runs 15 px left per call and 8 px toward the enemy's y.
                            // From x 200 to an enemy at 40 with distance 80 it passes 185, 170,
                            // 155, 140, 125 and 110, then is placed at 120.
                            if (heroPositions[heroOrder[activeHeroIndex]][0] > lockedEnemyX + distance) {
                                heroPositions[heroOrder[activeHeroIndex]][0] -= 15;
                                if (heroPositions[heroOrder[activeHeroIndex]][1] > lockedEnemyY) {
                                    heroPositions[heroOrder[activeHeroIndex]][1] -= 8;
                                } else if (heroPositions[heroOrder[activeHeroIndex]][1] < lockedEnemyY) {
                                    heroPositions[heroOrder[activeHeroIndex]][1] += 8;
                                }
                                heroStates[heroOrder[activeHeroIndex]] = 8;
                                approaching = true;
                            } else {
                                heroPositions[heroOrder[activeHeroIndex]][0] = lockedEnemyX + distance;
                                heroPositions[heroOrder[activeHeroIndex]][1] = lockedEnemyY;
                                // In range with the window open: each call takes one tick off
                                // critTime and widens the ring by 2. While the hint is unseen,
                                // time stands still and the hint is shown. At 0 the window closes.
                                if (approaching) {
                                    if (heroes[heroOrder[activeHeroIndex]].critTime <= 0) {
                                        approaching = false;
                                        waitingForPress = false;
                                        pressRing = 0;
                                    } else {
                                        if (!this.gameData.critHintSeen) {
                                            System.out.println("\u653b\u51fb*************************");
                                            showHint = true;
                                        } else {
                                            heroes[heroOrder[activeHeroIndex]].critTime--;
                                            pressRing += 2;
                                        }
                                        waitingForPress = true;
                                    }
                                } else if (attackRoll == -1) {
                                    // This runs once per attack, after the window, and decides the
                                    // pose and damage.
                                    attackRoll = randomRange(0, Integer.MAX_VALUE) % 100;
                                    if (actionSucceeded) {
                                        heroStates[heroOrder[activeHeroIndex]] = 5;
                                        effectsOnHeroes = false;
                                        int bonus = 0;
                                        if (tigerAttacking) {
                                            bonus = heroes[heroOrder[activeHeroIndex]].power / 4;
                                        }
                                        // A crit deals twice the Combat damage plus a quarter of
                                        // the hero's power when the companion joins. Base 30 with
                                        // power 40 gives 70, capped at the enemy's hp.
                                        enemies[enemyOrder[enemyIndex]].damage = bonus + 2 * Combat.getDamageToEnemy(enemies[enemyOrder[enemyIndex]], heroes[heroOrder[activeHeroIndex]]);
                                        if (enemies[enemyOrder[enemyIndex]].damage >= enemies[enemyOrder[enemyIndex]].hp) {
                                            enemies[enemyOrder[enemyIndex]].damage = enemies[enemyOrder[enemyIndex]].hp;
                                        }
                                        int x = enemyPositions[enemyOrder[enemyIndex]][0];
                                        int y = enemyPositions[enemyOrder[enemyIndex]][1];
                                        System.out.println("--------------------------------------------------2");
                                        effects.removeAllElements();
                                        FloatingText text;
                                        (text = new FloatingText())
                                                .start(heroes[heroOrder[activeHeroIndex]].critHitFrames.length, enemies[enemyOrder[enemyIndex]].damage, x, y, 90, 0, 0);
                                        text.anchor = enemyOrder[enemyIndex];
                                        effects.addElement(text);
                                    } else {
                                        heroStates[heroOrder[activeHeroIndex]] = 1;
                                        effectsOnHeroes = false;
                                        enemies[enemyOrder[enemyIndex]].damage = Combat.getDamageToEnemy(enemies[enemyOrder[enemyIndex]], heroes[heroOrder[activeHeroIndex]]);
                                        if (enemies[enemyOrder[enemyIndex]].damage >= enemies[enemyOrder[enemyIndex]].hp) {
                                            enemies[enemyOrder[enemyIndex]].damage = enemies[enemyOrder[enemyIndex]].hp;
                                        }
                                        int x = enemyPositions[enemyOrder[enemyIndex]][0];
                                        int y = enemyPositions[enemyOrder[enemyIndex]][1];
                                        System.out.println("--------------------------------------------------3");
                                        effects.removeAllElements();
                                        FloatingText text;
                                        (text = new FloatingText())
                                                .start(heroes[heroOrder[activeHeroIndex]].hitFrames.length, enemies[enemyOrder[enemyIndex]].damage, x, y, 90, 0, 0);
                                        text.anchor = enemyOrder[enemyIndex];
                                        effects.addElement(text);
                                    }
                                }
                            }
                            // Until an attack pose reaches its last frame, each frame listed in
                            // hitFrames or critHitFrames lands one hit: the enemy flinches, the
                            // number shows and its count grows. hitCount tracks which entry comes
                            // next and goes back to 0 after the last.
                            if (!heroAnims[heroOrder[activeHeroIndex]].isLastFrame(1) && !heroAnims[heroOrder[activeHeroIndex]].isLastFrame(5)) {
                                if (heroAnims[heroOrder[activeHeroIndex]].getFrame(heroStates[heroOrder[activeHeroIndex]]) >= 0) {
                                    if (heroStates[heroOrder[activeHeroIndex]] == 1) {
                                        if (heroes[heroOrder[activeHeroIndex]].hitFrames != null
                                                && enemies[enemyOrder[enemyIndex]].hitCount < heroes[heroOrder[activeHeroIndex]].hitFrames.length) {
                                            if (heroAnims[heroOrder[activeHeroIndex]].getFrame(heroStates[heroOrder[activeHeroIndex]])
                                                    == heroes[heroOrder[activeHeroIndex]].hitFrames[enemies[enemyOrder[enemyIndex]].hitCount]) {
                                                enemyStates[enemyOrder[enemyIndex]] = 2;
                                                enemyAnims[enemyOrder[enemyIndex]].setFrame(enemyStates[enemyOrder[enemyIndex]], 0);
                                                ((FloatingText) effects.elementAt(0)).visible = true;
                                                flashing = true;
                                                enemies[enemyOrder[enemyIndex]].hitCount++;
                                                ((FloatingText) effects.elementAt(0)).count++;
                                            }
                                        } else {
                                            enemies[enemyOrder[enemyIndex]].hitCount = 0;
                                        }
                                    }
                                    if (heroStates[heroOrder[activeHeroIndex]] == 5) {
                                        if (heroes[heroOrder[activeHeroIndex]].critHitFrames != null
                                                && enemies[enemyOrder[enemyIndex]].hitCount < heroes[heroOrder[activeHeroIndex]].critHitFrames.length) {
                                            if (heroAnims[heroOrder[activeHeroIndex]].getFrame(heroStates[heroOrder[activeHeroIndex]])
                                                    == heroes[heroOrder[activeHeroIndex]].critHitFrames[enemies[enemyOrder[enemyIndex]].hitCount]) {
                                                enemyStates[enemyOrder[enemyIndex]] = 2;
                                                enemyAnims[enemyOrder[enemyIndex]].setFrame(enemyStates[enemyOrder[enemyIndex]], 0);
                                                shaking = true;
                                                flashing = true;
                                                ((FloatingText) effects.elementAt(0)).visible = true;
                                                enemies[enemyOrder[enemyIndex]].hitCount++;
                                                ((FloatingText) effects.elementAt(0)).count++;
                                            }
                                        } else {
                                            enemies[enemyOrder[enemyIndex]].hitCount = 0;
                                        }
                                    }
                                    // The enemy returns to idle when its hurt animation ends.
                                    if (enemyAnims[enemyOrder[enemyIndex]].isLastFrame(2)) {
                                        enemyAnims[enemyOrder[enemyIndex]].setFrame(enemyStates[enemyOrder[enemyIndex]], 0);
                                        enemyStates[enemyOrder[enemyIndex]] = 0;
                                    }
                                }
                                break;
                            }
                            // When the attack ends, the hero returns to its saved place, is marked
                            // as acted, and state 6 resolves enemy damage (resultState 1).
                            actionSucceeded = false;
                            heroes[heroOrder[activeHeroIndex]].actionType = 0;
                            attackRoll = -1;
                            heroAnims[heroOrder[activeHeroIndex]].setFrame(1, 0);
                            heroAnims[heroOrder[activeHeroIndex]].setFrame(5, 0);
                            heroAnims[heroOrder[activeHeroIndex]].setFrame(8, 0);
                            if (lockedHeroX != -1 && lockedHeroY != -1) {
                                heroPositions[heroOrder[activeHeroIndex]][0] = lockedHeroX;
                                heroPositions[heroOrder[activeHeroIndex]][1] = lockedHeroY;
                            }
                            if (lockedEnemyX != -1 && lockedEnemyY != -1) {
                                enemyPositions[enemyOrder[enemyIndex]][0] = lockedEnemyX;
                                enemyPositions[enemyOrder[enemyIndex]][1] = lockedEnemyY;
                            }
                            heroes[heroOrder[activeHeroIndex]].acted = true;
                            if (heroes[heroOrder[activeHeroIndex]].hp < this.gameData.maxHp(heroes[heroOrder[activeHeroIndex]]) / 5) {
                                heroStates[heroOrder[activeHeroIndex]] = 6;
                            } else {
                                heroStates[heroOrder[activeHeroIndex]] = 0;
                            }
                            enemyStates[enemyOrder[enemyIndex]] = 0;
                            battleState = 6;
                            resultState = 1;
                            break;
                        }
                    case 2:
                        // The bar bounces between both ends while it is active.
                        if (skillBarActive) {
                            // Marker bounces between both ends of the timing bar
                            if (barPos >= barLength - 10) {
                                // With barLength 160 and speed 15 the marker reaches 150, turns
                                // back, and returns to 0, so it covers 0 to 150.
                                barReverse = true;
                            }
                            if (barPos <= 0) {
                                barReverse = false;
                            }
                            if (barReverse) {
                                barPos -= barSpeed;
                                break;
                            }
                            barPos += barSpeed;
                            break;
                        }
                        // After the cast pose the hero goes back to idle and the bar speed is
                        // restored.
                        if (heroAnims[heroOrder[activeHeroIndex]].isLastFrame(3)) {
                            heroAnims[heroOrder[activeHeroIndex]].setFrame(3, 0);
                            if (heroes[heroOrder[activeHeroIndex]].hp < this.gameData.maxHp(heroes[heroOrder[activeHeroIndex]]) / 5) {
                                heroStates[heroOrder[activeHeroIndex]] = 6;
                            } else {
                                heroStates[heroOrder[activeHeroIndex]] = 0;
                            }
                            barSpeed = 15;
                        }
                        // When the spark ends, the effect animation starts from its first frame.
                        if (sparkAnim != null && sparkAnim.isLastFrame(0)) {
                            hitAnimActive = true;
                            sparkAnim.setFrame(0, 0);
                            hitAnim.setFrame(animFrame, 0);
                            sparkAnim.release();
                            sparkAnim = null;
                            sparkVisible = false;
                        }
                        // The end of the effect ends the action. Heal and guard kinds resolve on
                        // the heroes (resultState 0); damage resolves on the enemies (1).
                        if (hitAnim != null) {
                            if (hitAnim.isLastFrame(animFrame)) {
                                hitAnim.release();
                                hitAnim = null;
                                hitAnimActive = false;
                                heroes[heroOrder[activeHeroIndex]].actionType = 0;
                                heroes[heroOrder[activeHeroIndex]].acted = true;
                                if (currentSkill.scope == 0) {
                                    enemyStates[enemyOrder[enemyIndex]] = 0;
                                } else {
                                    for (int i = 0; i < enemyOrder.length; i++) {
                                        enemyStates[enemyOrder[i]] = 0;
                                    }
                                }
                                if (currentSkill.kind != 1 && currentSkill.kind != 2) {
                                    battleState = 6;
                                    resultState = 1;
                                } else {
                                    battleState = 6;
                                    resultState = 0;
                                }
                            } else if (hitAnimActive && currentSkill.kind == 0) {
                                if (currentSkill.scope == 0) {
                                    if (currentSkill.hitFrames != null && enemies[enemyOrder[enemyIndex]].hitCount < currentSkill.hitFrames.length) {
                                        if (hitAnim.getFrame(animFrame) == currentSkill.hitFrames[enemies[enemyOrder[enemyIndex]].hitCount]) {
                                            enemyStates[enemyOrder[enemyIndex]] = 2;
                                            enemyAnims[enemyOrder[enemyIndex]].setFrame(enemyStates[enemyOrder[enemyIndex]], 0);
                                            shaking = true;
                                            flashing = true;
                                            ((FloatingText) effects.elementAt(0)).visible = true;
                                            enemies[enemyOrder[enemyIndex]].hitCount++;
                                            ((FloatingText) effects.elementAt(0)).count++;
                                        }
                                    } else {
                                        enemies[enemyOrder[enemyIndex]].hitCount = 0;
                                    }
                                    if (enemyAnims[enemyOrder[enemyIndex]].isLastFrame(2)) {
                                        enemyAnims[enemyOrder[enemyIndex]].setFrame(enemyStates[enemyOrder[enemyIndex]], 0);
                                        enemyStates[enemyOrder[enemyIndex]] = 0;
                                    }
                                } else {
                                    if (currentSkill.hitFrames != null && enemies[enemyOrder[enemyIndex]].hitCount < currentSkill.hitFrames.length) {
                                        if (hitAnim.getFrame(animFrame) == currentSkill.hitFrames[enemies[enemyOrder[enemyIndex]].hitCount]) {
                                            for (int i = 0; i < enemyOrder.length; i++) {
                                                enemyStates[enemyOrder[i]] = 2;
                                                enemyAnims[enemyOrder[i]].setFrame(enemyStates[enemyOrder[i]], 0);
                                                ((FloatingText) effects.elementAt(i)).visible = true;
                                                enemies[enemyOrder[i]].hitCount++;
                                                ((FloatingText) effects.elementAt(i)).count++;
                                            }
                                            shaking = true;
                                            flashing = true;
                                        }
                                    } else {
                                        for (int i = 0; i < enemyOrder.length; i++) {
                                            enemies[enemyOrder[i]].hitCount = 0;
                                        }
                                    }
                                    if (enemyAnims[enemyOrder[enemyIndex]].isLastFrame(2)) {
                                        for (int i = 0; i < enemyOrder.length; i++) {
                                            enemyAnims[enemyOrder[i]].setFrame(enemyStates[enemyOrder[i]], 0);
                                            enemyStates[enemyOrder[i]] = 0;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                // The acting enemy is found by walking back from enemyIndex past those who have
                // acted, wrapping to the end. A random living hero is chosen as its target.
                if (!enemyTargetChosen) {
                    while (enemies[enemyOrder[enemyIndex]].acted) {
                        if (enemyIndex > 0) {
                            enemyIndex--;
                            continue;
                        }
                        enemyIndex = (byte) (enemyOrder.length - 1);
                    }
                    if (heroOrder.length > 1) {
                        activeHeroIndex = (byte) (randomRange(0, Integer.MAX_VALUE) % heroOrder.length);
                    } else {
                        activeHeroIndex = 0;
                    }
                    enemyTargetChosen = true;
                }
                if (enemyRoll == -1) {
                    enemyRoll = randomRange(0, Integer.MAX_VALUE) % 100;
                    int skillIndex = 0;
                    // With skills and a roll of 0 to 29, the enemy casts a skill picked uniformly
                    // from skillIds.
                    if (enemies[enemyOrder[enemyIndex]].skillIds != null && enemies[enemyOrder[enemyIndex]].skillIds.length > 0 && enemyRoll < 30) {
                        enemies[enemyOrder[enemyIndex]].actionType = 2;
                        enemyStates[enemyOrder[enemyIndex]] = 3;
                        if (enemies[enemyOrder[enemyIndex]].skillIds.length > 1) {
                            skillIndex = randomRange(0, Integer.MAX_VALUE) % enemies[enemyOrder[enemyIndex]].skillIds.length;
                        } else if (enemies[enemyOrder[enemyIndex]].skillIds.length == 1) {
                            skillIndex = 0;
                        }
                        enemySkillChosen = true;
                        chosenSkill = enemies[enemyOrder[enemyIndex]].skillIds[skillIndex];
                        currentSkill = this.gameData.addMagic(chosenSkill, 1, true);
                        String animFile;
                        int xmlIndex;
                        if ((xmlIndex = (animFile = currentSkill.animFile).indexOf("xml")) != -1) {
                            String base = animFile.substring(0, xmlIndex);
                            animFile = new StringBuffer().append(base).append("ani").toString();
                        }
                        // A single-target damage skill stores its power as the hero's pending
                        // loss, capped at the hero's hp. Other kinds store the heal amount in the
                        // enemy's damage field.
                        if (currentSkill.scope == 0) {
                            if (currentSkill.kind == 0) {
                                effectX = heroPositions[heroOrder[activeHeroIndex]][0] + currentSkill.offsetX1;
                                effectY = heroPositions[heroOrder[activeHeroIndex]][1] + currentSkill.offsetY1;
                                effectsOnHeroes = true;
                                if (GameState.magicPower(currentSkill) >= heroes[heroOrder[activeHeroIndex]].hp) {
                                    heroes[heroOrder[activeHeroIndex]].hpChange = heroes[heroOrder[activeHeroIndex]].hp;
                                } else {
                                    heroes[heroOrder[activeHeroIndex]].hpChange = GameState.magicPower(currentSkill);
                                }
                                int x = heroPositions[heroOrder[activeHeroIndex]][0];
                                int y = heroPositions[heroOrder[activeHeroIndex]][1];
                                System.out.println("--------------------------------------------------4");
                                effects.removeAllElements();
                                FloatingText text;
                                (text = new FloatingText()).start(currentSkill.hitFrames.length, heroes[heroOrder[activeHeroIndex]].hpChange, x, y, 70, 0, 0);
                                text.anchor = heroOrder[activeHeroIndex];
                                effects.addElement(text);
                            } else {
                                effectX = enemyPositions[enemyOrder[enemyIndex]][0] + currentSkill.offsetX2;
                                effectY = enemyPositions[enemyOrder[enemyIndex]][1] + currentSkill.offsetY2;
                                enemies[enemyOrder[enemyIndex]].damage = GameState.magicHeal(currentSkill);
                            }
                        } else if (currentSkill.kind == 0) {
                            // Party-wide enemy damage gives one number per living hero in
                            // heroOrder order.
                            effectsOnHeroes = true;
                            effectX = heroPositions[heroOrder[activeHeroIndex]][0] + currentSkill.offsetX2;
                            effectY = 160 + currentSkill.offsetY2;
                            System.out.println("--------------------------------------------------6");
                            effects.removeAllElements();
                            for (int i = 0; i < heroOrder.length; i++) {
                                if (GameState.magicPower(currentSkill) >= heroes[heroOrder[i]].hp) {
                                    heroes[heroOrder[i]].hpChange = heroes[heroOrder[i]].hp;
                                } else {
                                    heroes[heroOrder[i]].hpChange = GameState.magicPower(currentSkill);
                                }
                                heroes[heroOrder[i]].hpChange = GameState.magicPower(currentSkill);
                                FloatingText text = new FloatingText();
                                int x = heroPositions[heroOrder[i]][0];
                                int y = heroPositions[heroOrder[i]][1];
                                text.start(currentSkill.hitFrames.length, heroes[heroOrder[i]].hpChange, x, y, 70, 0, 0);
                                text.anchor = heroOrder[i];
                                effects.addElement(text);
                            }
                        } else {
                            // A whole-side enemy heal stores the amount on every living enemy.
                            effectX = enemyPositions[enemyOrder[0]][0] + currentSkill.offsetX1;
                            effectY = 160 + currentSkill.offsetY1;
                            for (int i = 0; i < enemyOrder.length; i++) {
                                enemies[enemyOrder[i]].damage = GameState.magicHeal(currentSkill);
                            }
                        }
                        System.out.println("-----------------------------------------------------------------qq");
                        hitAnim = new SpriteAnimation(new StringBuffer().append("/role/").append(animFile).toString(), "/role/");
                        sparkAnim = new SpriteAnimation("/role/shanguang.ani", "/role/");
                    } else {
                        // An attack takes the Combat damage minus the hero's guard, capped at hp,
                        // with a floor of 1. Damage 25 with guard 8 gives 17; damage 5 gives 1;
                        // damage 50 against hp 30 gives 30.
                        enemies[enemyOrder[enemyIndex]].actionType = 1;
                        effectsOnHeroes = true;
                        if (Combat.getDamageToHero(heroes[heroOrder[activeHeroIndex]], enemies[enemyOrder[enemyIndex]]) - heroes[heroOrder[activeHeroIndex]].guard >= heroes[heroOrder[activeHeroIndex]].hp) {
                            heroes[heroOrder[activeHeroIndex]].hpChange = heroes[heroOrder[activeHeroIndex]].hp;
                        } else if (Combat.getDamageToHero(heroes[heroOrder[activeHeroIndex]], enemies[enemyOrder[enemyIndex]]) - heroes[heroOrder[activeHeroIndex]].guard > 0) {
                            heroes[heroOrder[activeHeroIndex]].hpChange = Combat.getDamageToHero(heroes[heroOrder[activeHeroIndex]], enemies[enemyOrder[enemyIndex]]) - heroes[heroOrder[activeHeroIndex]].guard;
                        } else {
                            heroes[heroOrder[activeHeroIndex]].hpChange = 1;
                        }
                        int x = heroPositions[heroOrder[activeHeroIndex]][0];
                        int y = heroPositions[heroOrder[activeHeroIndex]][1];
                        System.out.println("--------------------------------------------------5");
                        effects.removeAllElements();
                        FloatingText text;
                        (text = new FloatingText()).start(enemies[enemyOrder[enemyIndex]].hitFrames.length, heroes[heroOrder[activeHeroIndex]].hpChange, x, y, 70, 0, 0);
                        text.anchor = heroOrder[activeHeroIndex];
                        effects.addElement(text);
                    }
                }
                // The enemy's action type picks the movement and hit logic below.
                switch (enemies[enemyOrder[enemyIndex]].actionType) {
                    case 1:
                        if (lockedEnemyX == -1 && lockedEnemyY == -1) {
                            lockedEnemyX = enemyPositions[enemyOrder[enemyIndex]][0];
                            lockedEnemyY = enemyPositions[enemyOrder[enemyIndex]][1];
                        }
                        if (lockedHeroX == -1 && lockedHeroY == -1) {
                            lockedHeroX = heroPositions[heroOrder[activeHeroIndex]][0];
                            lockedHeroY = heroPositions[heroOrder[activeHeroIndex]][1];
                        }
                        // The enemy runs right 16 px per call until 60 px short of the hero. From
                        // x 40 toward a hero at 200 it passes 56 up to 136 and then 152, and is
                        // placed at 140.
                        if (enemyPositions[enemyOrder[enemyIndex]][0] < lockedHeroX - 60) {
                            enemyPositions[enemyOrder[enemyIndex]][0] += 16;
                            if (enemyPositions[enemyOrder[enemyIndex]][1] > lockedHeroY) {
                                enemyPositions[enemyOrder[enemyIndex]][1] -= 8;
                            } else if (enemyPositions[enemyOrder[enemyIndex]][1] < lockedHeroY) {
                                enemyPositions[enemyOrder[enemyIndex]][1] += 8;
                            }
                            approaching = true;
                        } else {
                            enemyPositions[enemyOrder[enemyIndex]][0] = lockedHeroX - 60;
                            enemyPositions[enemyOrder[enemyIndex]][1] = lockedHeroY;
                            // The dodge window counts down like the crit window, on dodgeTime.
                            if (approaching) {
                                if (heroes[heroOrder[activeHeroIndex]].dodgeTime <= 0) {
                                    approaching = false;
                                    waitingForPress = false;
                                    pressRing = 0;
                                } else {
                                    if (!this.gameData.dodgeHintSeen) {
                                        System.out.println("\u9632\u5fa1*************************");
                                        showHint = true;
                                    } else {
                                        heroes[heroOrder[activeHeroIndex]].dodgeTime--;
                                        pressRing += 2;
                                    }
                                    waitingForPress = true;
                                }
                            } else {
                                // After the window the enemy plays attack pose 1.
                                enemyStates[enemyOrder[enemyIndex]] = 1;
                            }
                        }
                        // At the end of the attack a dodge cancels the pending loss. Positions are
                        // restored and state 6 resolves the hero side.
                        if (enemyAnims[enemyOrder[enemyIndex]].isLastFrame(1)) {
                            if (actionSucceeded) {
                                heroes[heroOrder[activeHeroIndex]].hpChange = 0;
                            }
                            enemyAnims[enemyOrder[enemyIndex]].setFrame(1, 0);
                            if (lockedEnemyX != -1 && lockedEnemyY != -1) {
                                enemyPositions[enemyOrder[enemyIndex]][0] = lockedEnemyX;
                                enemyPositions[enemyOrder[enemyIndex]][1] = lockedEnemyY;
                            }
                            if (lockedHeroX != -1 && lockedHeroY != -1) {
                                heroPositions[heroOrder[activeHeroIndex]][0] = lockedHeroX;
                                heroPositions[heroOrder[activeHeroIndex]][1] = lockedHeroY;
                            }
                            enemies[enemyOrder[enemyIndex]].acted = true;
                            if (heroes[heroOrder[activeHeroIndex]].hp < this.gameData.maxHp(heroes[heroOrder[activeHeroIndex]]) / 5) {
                                heroStates[heroOrder[activeHeroIndex]] = 6;
                            } else {
                                heroStates[heroOrder[activeHeroIndex]] = 0;
                            }
                            enemyStates[enemyOrder[enemyIndex]] = 0;
                            battleState = 6;
                            resultState = 0;
                            break;
                        }
                        if (actionSucceeded) {
                            // Dodged: the hero steps aside
                            heroPositions[heroOrder[activeHeroIndex]][0] = lockedHeroX + 10;
                            heroPositions[heroOrder[activeHeroIndex]][1] = lockedHeroY - 10;
                            break;
                        }
                        // Hit frames of the enemy's attack flinch the hero and reveal the number.
                        if (enemyAnims[enemyOrder[enemyIndex]].getFrame(enemyStates[enemyOrder[enemyIndex]]) >= 0) {
                            if (enemyStates[enemyOrder[enemyIndex]] == 1) {
                                if (enemies[enemyOrder[enemyIndex]].hitFrames != null && heroes[heroOrder[activeHeroIndex]].hitCount < enemies[enemyOrder[enemyIndex]].hitFrames.length) {
                                    if (enemyAnims[enemyOrder[enemyIndex]].getFrame(enemyStates[enemyOrder[enemyIndex]]) == enemies[enemyOrder[enemyIndex]].hitFrames[heroes[heroOrder[activeHeroIndex]].hitCount]) {
                                        heroStates[heroOrder[activeHeroIndex]] = 2;
                                        heroAnims[heroOrder[activeHeroIndex]].setFrame(heroStates[heroOrder[activeHeroIndex]], 0);
                                        ((FloatingText) effects.elementAt(0)).visible = true;
                                        heroes[heroOrder[activeHeroIndex]].hitCount++;
                                        ((FloatingText) effects.elementAt(0)).count++;
                                    }
                                } else {
                                    heroes[heroOrder[activeHeroIndex]].hitCount = 0;
                                }
                            }
                            if (heroAnims[heroOrder[activeHeroIndex]].isLastFrame(heroStates[heroOrder[activeHeroIndex]])) {
                                if (heroes[heroOrder[activeHeroIndex]].hp < this.gameData.maxHp(heroes[heroOrder[activeHeroIndex]]) / 5) {
                                    heroStates[heroOrder[activeHeroIndex]] = 6;
                                } else {
                                    heroStates[heroOrder[activeHeroIndex]] = 0;
                                }
                            }
                        }
                        break;
                    case 2:
                        // After the cast pose the spark is shown. The result mapping is the
                        // reverse of the hero cast: damage resolves on heroes (0), heals on
                        // enemies (1).
                        if (enemyAnims[enemyOrder[enemyIndex]].isLastFrame(3)) {
                            sparkVisible = true;
                            enemyAnims[enemyOrder[enemyIndex]].setFrame(enemyStates[enemyOrder[enemyIndex]], 0);
                            enemyStates[enemyOrder[enemyIndex]] = 0;
                        }
                        if (sparkAnim != null && sparkAnim.isLastFrame(0)) {
                            hitAnimActive = true;
                            sparkAnim.setFrame(0, 0);
                            sparkAnim.release();
                            sparkAnim = null;
                            sparkVisible = false;
                        }
                        if (hitAnim != null) {
                            if (hitAnim.isLastFrame(animFrame)) {
                                hitAnim.release();
                                hitAnim = null;
                                hitAnimActive = false;
                                enemies[enemyOrder[enemyIndex]].actionType = 0;
                                enemies[enemyOrder[enemyIndex]].acted = true;
                                if (currentSkill.kind != 1 && currentSkill.kind != 2) {
                                    battleState = 6;
                                    resultState = 0;
                                } else {
                                    battleState = 6;
                                    resultState = 1;
                                }
                                enemyRoll = -1;
                            } else if (hitAnimActive && currentSkill.kind == 0) {
                                if (currentSkill.scope == 0) {
                                    if (currentSkill.hitFrames != null && heroes[heroOrder[activeHeroIndex]].hitCount < currentSkill.hitFrames.length) {
                                        if (hitAnim.getFrame(animFrame) == currentSkill.hitFrames[heroes[heroOrder[activeHeroIndex]].hitCount]) {
                                            heroStates[heroOrder[activeHeroIndex]] = 2;
                                            heroAnims[heroOrder[activeHeroIndex]].setFrame(heroStates[heroOrder[activeHeroIndex]], 0);
                                            shaking = true;
                                            flashing = true;
                                            ((FloatingText) effects.elementAt(0)).visible = true;
                                            heroes[heroOrder[activeHeroIndex]].hitCount++;
                                            ((FloatingText) effects.elementAt(0)).count++;
                                        }
                                    } else {
                                        heroes[heroOrder[activeHeroIndex]].hitCount = 0;
                                    }
                                    if (heroAnims[heroOrder[activeHeroIndex]].isLastFrame(2)) {
                                        heroAnims[heroOrder[activeHeroIndex]].setFrame(heroStates[heroOrder[activeHeroIndex]], 0);
                                        heroStates[heroOrder[activeHeroIndex]] = 0;
                                    }
                                } else {
                                    if (currentSkill.hitFrames != null && heroes[heroOrder[activeHeroIndex]].hitCount < currentSkill.hitFrames.length) {
                                        if (hitAnim.getFrame(animFrame) == currentSkill.hitFrames[heroes[heroOrder[activeHeroIndex]].hitCount]) {
                                            for (int i = 0; i < heroOrder.length; i++) {
                                                heroStates[heroOrder[i]] = 2;
                                                heroAnims[heroOrder[i]].setFrame(heroStates[heroOrder[i]], 0);
                                                ((FloatingText) effects.elementAt(i)).visible = true;
                                                heroes[heroOrder[i]].hitCount++;
                                                ((FloatingText) effects.elementAt(i)).count++;
                                            }
                                            shaking = true;
                                            flashing = true;
                                        }
                                    } else {
                                        for (int i = 0; i < heroOrder.length; i++) {
                                            heroes[heroOrder[i]].hitCount = 0;
                                        }
                                    }
                                    if (heroAnims[heroOrder[activeHeroIndex]].isLastFrame(2)) {
                                        for (int i = 0; i < heroOrder.length; i++) {
                                            heroAnims[heroOrder[i]].setFrame(heroStates[heroOrder[i]], 0);
                                            heroStates[heroOrder[i]] = 0;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                // The item is resolved once the item pose ends: its number is revealed and state 6
                // works on the hero side.
                if (heroAnims[heroOrder[activeHeroIndex]].isLastFrame(4)) {
                    heroAnims[heroOrder[activeHeroIndex]].setFrame(4, 0);
                    if (heroes[heroOrder[activeHeroIndex]].hp < this.gameData.maxHp(heroes[heroOrder[activeHeroIndex]]) / 5) {
                        heroStates[heroOrder[activeHeroIndex]] = 6;
                    } else {
                        heroStates[heroOrder[activeHeroIndex]] = 0;
                    }
                    ((FloatingText) effects.elementAt(0)).visible = true;
                    battleState = 6;
                    resultState = 0;
                }
                break;
            case 6:
                // After an ordinary action the acting hero's crit and dodge windows are refilled
                // and the enemy setup flags are cleared. During a revive this is skipped.
                if (!reviveMode) {
                    enemyTargetChosen = false;
                    enemyRoll = -1;
                    heroes[heroOrder[activeHeroIndex]].critTime = this.gameData.totalMagic(heroes[heroOrder[activeHeroIndex]]) + critBonus;
                    heroes[heroOrder[activeHeroIndex]].dodgeTime = this.gameData.totalSpirit(heroes[heroOrder[activeHeroIndex]]) + dodgeBonus;
                }
                switch (resultState) {
                    case 0:
                        // Heroes receive healing or damage, counted up in steps
                        if (skillInUse) {
                            // For a hero skill, only heal and guard kinds are resolved on heroes.
                            if (currentSkill.kind != 1 && currentSkill.kind != 2) {
                                break;
                            }
                            for (int i = 0; i < heroCount; i++) {
                                if (currentSkill.scope == 1) {
                                    magicTarget = (byte) i;
                                }
                                // For a whole-party skill magicTarget follows the loop, so every
                                // slot takes the stepped change.
                                if (i == magicTarget) {
                                    // Healing counts up in steps of a fifth of the change, or 2 at
                                    // a time when the change is below 10. The remainder that the
                                    // steps leave is added once at the end. Example: a change of
                                    // 23 adds 4 five times and then the remaining 3; a change of
                                    // 12 adds 2 six times and nothing more.
                                    if (heroes[i].hpChange >= 10) {
                                        heroes[i].hpShown += heroes[i].hpChange / 5;
                                    } else {
                                        heroes[i].hpShown += 2;
                                    }
                                    if (heroes[i].hpShown <= heroes[i].hpChange) {
                                        if (heroes[i].hpChange >= 10) {
                                            heroes[i].hp += heroes[i].hpChange / 5;
                                        } else {
                                            heroes[i].hp += 2;
                                        }
                                    } else if (!heroes[i].hpDone) {
                                        if (heroes[i].hpChange >= 10) {
                                            heroes[i].hp += heroes[i].hpChange % (heroes[i].hpChange / 5);
                                        } else {
                                            heroes[i].hp += heroes[i].hpChange % 2;
                                        }
                                        heroes[i].hpShown = 0;
                                        heroes[i].hpChange = 0;
                                        if (heroes[i].dead) {
                                            // Revived hero rejoins the turn order
                                            byte[] order = new byte[heroOrder.length + 1];
                                            // A revived slot is put back in slot order. heroOrder
                                            // {0, 2} with slot 1 revived becomes {0, 1, 2}.
                                            // heroOrder {0} with slot 2 revived uses the
                                            // last-position branch and gives {0, 2}.
                                            int source = 0;
                                            for (int j = 0; j < order.length; j++) {
                                                if (i < order.length) {
                                                    if (j == i) {
                                                        order[j] = (byte) i;
                                                    } else {
                                                        order[j] = heroOrder[source];
                                                        source++;
                                                    }
                                                } else if (j == order.length - 1) {
                                                    order[j] = (byte) i;
                                                } else {
                                                    System.out.println(new StringBuffer().append("role_Queue  ")
                                                            .append(source).toString());
                                                    order[j] = heroOrder[source];
                                                    source++;
                                                }
                                            }
                                            heroOrder = new byte[order.length];
                                            System.arraycopy(order, 0, heroOrder, 0, order.length);
                                            // The revived hero counts as having acted, so it waits
                                            // for the next round.
                                            actedCount++;
                                            heroes[i].dead = false;
                                            heroes[i].acted = true;
                                        }
                                        if (currentSkill.kind == 1 || currentSkill.kind == 2) {
                                            if (currentSkill.scope == 0) {
                                                ((FloatingText) effects.elementAt(0)).visible = true;
                                            } else {
                                                ((FloatingText) effects.elementAt(i)).visible = true;
                                            }
                                        }
                                        // A living target is finished: its pose is set and hpDone
                                        // keeps this block from running again. A whole-party cast
                                        // waits until every slot is finished.
                                        if (heroes[i].hp > 0) {
                                            if (heroes[i].hp < this.gameData.maxHp(heroes[i]) / 5) {
                                                heroStates[i] = 6;
                                            } else {
                                                heroStates[i] = 0;
                                            }
                                            if (currentSkill.scope == 1) {
                                                finishedCount++;
                                                if (finishedCount == heroCount) {
                                                    battleState = 7;
                                                    System.out.println("STATE_WAITTING12");
                                                    finishedCount = 0;
                                                }
                                            } else {
                                                battleState = 7;
                                                System.out.println("STATE_WAITTING13");
                                            }
                                            heroes[i].hpDone = true;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // Items: kinds 1 and 2 step mp and kinds 0 and 2 step hp, using the same
                        // fifth-sized steps as the skill heal above.
                        if (itemInUse) {
                            System.out.println(new StringBuffer()
                                    .append("bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb ").append(currentItem.name)
                                    .append("   ").append(currentItem.kind).toString());
                            for (int i = 0; i < heroCount; i++) {
                                if (currentItem.scope == 1) {
                                    itemTarget = (byte) i;
                                }
                                if (i == itemTarget) {
                                    if (currentItem.kind == 1 || currentItem.kind == 2) {
                                        if (heroes[i].mpChange >= 10) {
                                            heroes[i].mpShown += heroes[i].mpChange / 5;
                                        } else {
                                            heroes[i].mpShown += 2;
                                        }
                                        if (heroes[i].mpShown <= heroes[i].mpChange) {
                                            if (heroes[i].mpChange >= 10) {
                                                heroes[i].mp += heroes[i].mpChange / 5;
                                            } else {
                                                heroes[i].mp += 2;
                                            }
                                        } else {
                                            if (heroes[i].mpChange >= 10) {
                                                heroes[i].mp += heroes[i].mpChange % (heroes[i].mpChange / 5);
                                            } else {
                                                heroes[i].mp += heroes[i].mpChange % 2;
                                            }
                                            heroes[i].mpShown = 0;
                                            heroes[i].mpChange = 0;
                                            // A kind 1 item, mp only, ends like the hp case: one
                                            // target, or finishedCount reaching heroCount.
                                            if (currentItem.kind == 1) {
                                                if (!heroes[i].mpDone) {
                                                    heroes[i].mpDone = true;
                                                    if (currentItem.scope == 1) {
                                                        finishedCount++;
                                                        if (finishedCount == heroCount) {
                                                            battleState = 7;
                                                            System.out.println("STATE_WAITTING3");
                                                            finishedCount = 0;
                                                        }
                                                    } else {
                                                        battleState = 7;
                                                        System.out.println("STATE_WAITTING20");
                                                    }
                                                }
                                            } else if (!heroes[i].mpDone) {
                                                heroes[i].mpDone = true;
                                                if (currentItem.scope == 1) {
                                                    if (mpDoneCount < heroCount) {
                                                        mpDoneCount++;
                                                    }
                                                    if (mpDoneCount + hpDoneCount == 2 * heroCount) {
                                                        battleState = 7;
                                                        System.out.println("STATE_WAITTING1");
                                                        mpDoneCount = 0;
                                                        hpDoneCount = 0;
                                                    }
                                                } else {
                                                    if (mpDoneCount < 1) {
                                                        mpDoneCount++;
                                                    }
                                                    if (mpDoneCount + hpDoneCount == 2) {
                                                        battleState = 7;
                                                        System.out.println("STATE_WAITTING2");
                                                        mpDoneCount = 0;
                                                        hpDoneCount = 0;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (currentItem.kind == 0 || currentItem.kind == 2) {
                                        if (heroes[i].hpChange >= 10) {
                                            heroes[i].hpShown += heroes[i].hpChange / 5;
                                        } else {
                                            heroes[i].hpShown += 2;
                                        }
                                        if (heroes[i].hpShown <= heroes[i].hpChange) {
                                            if (heroes[i].hpChange >= 10) {
                                                heroes[i].hp += heroes[i].hpChange / 5;
                                            } else {
                                                heroes[i].hp += 2;
                                            }
                                        } else if (currentItem.kind == 0) {
                                            // A kind 0 item, hp only, finishes through
                                            // finishHeroAction, which also revives a dead target.
                                            if (!heroes[i].hpDone) {
                                                finishHeroAction(i);
                                                heroes[i].hpDone = true;
                                                if (currentItem.scope == 1) {
                                                    finishedCount++;
                                                    if (finishedCount == heroCount) {
                                                        battleState = 7;
                                                        System.out.println("STATE_WAITTING6");
                                                        finishedCount = 0;
                                                    }
                                                } else {
                                                    battleState = 7;
                                                    System.out.println("STATE_WAITTING7");
                                                }
                                            }
                                        } else if (!heroes[i].hpDone) {
                                            finishHeroAction(i);
                                            heroes[i].hpDone = true;
                                            if (currentItem.kind == 2) {
                                                if (hpDoneCount < heroCount) {
                                                    hpDoneCount++;
                                                }
                                                if (currentItem.scope == 1) {
                                                    if (hpDoneCount + mpDoneCount == 2 * heroCount) {
                                                        battleState = 7;
                                                        System.out.println("STATE_WAITTING4");
                                                        hpDoneCount = 0;
                                                        mpDoneCount = 0;
                                                    }
                                                } else {
                                                    if (hpDoneCount < 1) {
                                                        hpDoneCount++;
                                                    }
                                                    if (hpDoneCount + mpDoneCount == 2) {
                                                        battleState = 7;
                                                        hpDoneCount = 0;
                                                        mpDoneCount = 0;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // Whole-party enemy damage is stepped on every living hero.
                        if (enemySkillChosen && currentSkill.scope == 1) {
                            if (currentSkill.kind == 0) {
                                for (int i = 0; i < heroOrder.length; i++) {
                                    // The part below a multiple of 10 is taken at once; the rest
                                    // goes in tenths. A loss of 47 removes 7, then 4 per call ten
                                    // times. A loss of 7 removes 7 at once, leaving 0, and ends on
                                    // the next check.
                                    if (heroes[heroOrder[i]].hpChange % 10 > 0) {
                                        heroes[heroOrder[i]].hp -= heroes[heroOrder[i]].hpChange % 10;
                                        heroes[heroOrder[i]].hpChange -= heroes[heroOrder[i]].hpChange % 10;
                                    }
                                    if (heroes[heroOrder[i]].hpChange >= 10) {
                                        heroes[heroOrder[i]].hpShown += heroes[heroOrder[i]].hpChange / 10;
                                    } else {
                                        heroes[heroOrder[i]].hpShown += 2;
                                    }
                                    if (heroes[heroOrder[i]].hpShown <= heroes[heroOrder[i]].hpChange) {
                                        if (heroes[heroOrder[i]].hpChange >= 10) {
                                            heroes[heroOrder[i]].hp -= heroes[heroOrder[i]].hpChange / 10;
                                        } else {
                                            heroes[heroOrder[i]].hp -= 2;
                                        }
                                    } else if (!heroes[heroOrder[i]].mpDone) {
                                        heroes[heroOrder[i]].hpShown = 0;
                                        heroes[heroOrder[i]].hpChange = 0;
                                        // A hero at 0 hp leaves heroOrder, and i is stepped back
                                        // so the hero shifted into this position is checked too.
                                        if (heroes[heroOrder[i]].hp <= 0) {
                                            heroes[heroOrder[i]].dead = true;
                                            heroes[heroOrder[i]].hp = 0;
                                            int kept = 0;
                                            byte[] order = new byte[heroOrder.length - 1];
                                            for (int j = 0; j < heroOrder.length; j++) {
                                                if (j != i) {
                                                    order[kept] = heroOrder[j];
                                                    kept++;
                                                }
                                            }
                                            heroOrder = order;
                                            i--;
                                            activeHeroIndex = 0;
                                        } else {
                                            // mpDone marks a surviving hero as finished for this
                                            // pass. State 7 comes when finishedCount matches the
                                            // heroes left.
                                            heroes[heroOrder[i]].mpDone = true;
                                            finishedCount++;
                                        }
                                        if (finishedCount == heroOrder.length) {
                                            battleState = 7;
                                            System.out.println("STATE_WAITTING8");
                                            finishedCount = 0;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        actionSucceeded = false;
                        // A single hero's loss is stepped the same way. For 47: the first call
                        // takes 7, and then 4 per call until hpShown passes 40. A dodge leaves 0,
                        // which ends at once.
                        if (heroes[heroOrder[activeHeroIndex]].hpChange % 10 > 0) {
                            heroes[heroOrder[activeHeroIndex]].hp -= heroes[heroOrder[activeHeroIndex]].hpChange % 10;
                            heroes[heroOrder[activeHeroIndex]].hpChange -= heroes[heroOrder[activeHeroIndex]].hpChange % 10;
                        }
                        if (heroes[heroOrder[activeHeroIndex]].hpChange >= 10) {
                            heroes[heroOrder[activeHeroIndex]].hpShown += heroes[heroOrder[activeHeroIndex]].hpChange / 10;
                        } else {
                            heroes[heroOrder[activeHeroIndex]].hpShown += 2;
                        }
                        if (heroes[heroOrder[activeHeroIndex]].hpShown <= heroes[heroOrder[activeHeroIndex]].hpChange) {
                            if (heroes[heroOrder[activeHeroIndex]].hpChange >= 10) {
                                heroes[heroOrder[activeHeroIndex]].hp -= heroes[heroOrder[activeHeroIndex]].hpChange / 10;
                                break;
                            }
                            heroes[heroOrder[activeHeroIndex]].hp -= 2;
                            break;
                        }
                        heroes[heroOrder[activeHeroIndex]].hpShown = 0;
                        heroes[heroOrder[activeHeroIndex]].hpChange = 0;
                        // A hero at 0 hp is removed by shifting heroOrder left from the acting
                        // entry and dropping the last slot. {0, 1, 2} with position 1 gives {0,
                        // 2}.
                        if (heroes[heroOrder[activeHeroIndex]].hp <= 0) {
                            heroes[heroOrder[activeHeroIndex]].dead = true;
                            heroes[heroOrder[activeHeroIndex]].hp = 0;
                            boolean found = false;
                            for (int i = 0; i < heroOrder.length; i++) {
                                if (heroOrder[activeHeroIndex] == heroOrder[i]) {
                                    found = true;
                                }
                                if (found && i < heroOrder.length - 1) {
                                    heroOrder[i] = heroOrder[i + 1];
                                }
                            }
                            byte[] order = new byte[heroOrder.length - 1];
                            System.arraycopy(heroOrder, 0, order, 0, heroOrder.length - 1);
                            heroOrder = order;
                            activeHeroIndex = 0;
                        } else if (heroes[heroOrder[activeHeroIndex]].hp < this.gameData.maxHp(heroes[heroOrder[activeHeroIndex]]) / 5) {
                            heroStates[heroOrder[activeHeroIndex]] = 6;
                        } else {
                            heroStates[heroOrder[activeHeroIndex]] = 0;
                        }
                        battleState = 7;
                        System.out.println("STATE_WAITTING9");
                        break;
                    case 1:
                        // Enemies take damage, counted down in steps
                        for (int i = 0; i < enemyOrder.length; i++) {
                            // Hit counters are cleared for both sides so the next action starts
                            // from its first hit frame.
                            enemies[enemyOrder[i]].hitCount = 0;
                        }
                        for (int i = 0; i < heroOrder.length; i++) {
                            heroes[heroOrder[i]].hitCount = 0;
                        }
                        // A whole-side hero skill steps damage on every living enemy, in tenths
                        // after taking the part below a multiple of 10. Dead enemies are removed,
                        // and damageDone keeps finished ones from counting twice.
                        if (skillInUse && currentSkill.scope == 1) {
                            if (currentSkill.kind == 0) {
                                for (int i = 0; i < enemyOrder.length; i++) {
                                    if (enemies[enemyOrder[i]].damage % 10 > 0) {
                                        enemies[enemyOrder[i]].hp -= enemies[enemyOrder[i]].damage % 10;
                                        enemies[enemyOrder[i]].damage -= enemies[enemyOrder[i]].damage % 10;
                                    }
                                    if (enemies[enemyOrder[i]].damage >= 10) {
                                        enemies[enemyOrder[i]].damageShown += enemies[enemyOrder[i]].damage / 10;
                                    } else {
                                        enemies[enemyOrder[i]].damageShown += 2;
                                    }
                                    if (enemies[enemyOrder[i]].damageShown <= enemies[enemyOrder[i]].damage) {
                                        if (enemies[enemyOrder[i]].damage >= 10) {
                                            enemies[enemyOrder[i]].hp -= enemies[enemyOrder[i]].damage / 10;
                                        } else {
                                            enemies[enemyOrder[i]].hp -= 2;
                                        }
                                    } else if (!enemies[enemyOrder[i]].damageDone) {
                                        enemies[enemyOrder[i]].damageShown = 0;
                                        enemies[enemyOrder[i]].damage = 0;
                                        if (enemies[enemyOrder[i]].hp <= 0) {
                                            enemies[enemyOrder[i]].dead = true;
                                            enemies[enemyOrder[i]].hp = 0;
                                            int kept = 0;
                                            byte[] order = new byte[enemyOrder.length - 1];
                                            for (int j = 0; j < enemyOrder.length; j++) {
                                                if (j != i) {
                                                    order[kept] = enemyOrder[j];
                                                    kept++;
                                                }
                                            }
                                            enemyOrder = order;
                                            i--;
                                            enemyIndex = 0;
                                        } else {
                                            enemies[enemyOrder[i]].damageDone = true;
                                            finishedCount++;
                                        }
                                        // The state moves on when all surviving enemies have
                                        // finished or none remain. damageDone flags are cleared
                                        // for the next cast.
                                        if (finishedCount == enemyOrder.length || enemyOrder.length <= 0) {
                                            battleState = 7;
                                            System.out.println("STATE_WAITTING10");
                                            finishedCount = 0;
                                            for (int j = 0; j < enemyOrder.length; j++) {
                                                enemies[enemyOrder[j]].damageDone = false;
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // A single enemy's damage is stepped the same way: 70 goes in 7 per call
                        // over ten calls.
                        if (enemies[enemyOrder[enemyIndex]].damage % 10 > 0) {
                            enemies[enemyOrder[enemyIndex]].hp -= enemies[enemyOrder[enemyIndex]].damage % 10;
                            enemies[enemyOrder[enemyIndex]].damage -= enemies[enemyOrder[enemyIndex]].damage % 10;
                        }
                        if (enemies[enemyOrder[enemyIndex]].damage >= 10) {
                            enemies[enemyOrder[enemyIndex]].damageShown += enemies[enemyOrder[enemyIndex]].damage / 10;
                        } else {
                            enemies[enemyOrder[enemyIndex]].damageShown += 2;
                        }
                        if (enemies[enemyOrder[enemyIndex]].damageShown <= enemies[enemyOrder[enemyIndex]].damage) {
                            if (enemies[enemyOrder[enemyIndex]].damage >= 10) {
                                enemies[enemyOrder[enemyIndex]].hp -= enemies[enemyOrder[enemyIndex]].damage / 10;
                                break;
                            }
                            enemies[enemyOrder[enemyIndex]].hp -= 2;
                            break;
                        }
                        enemies[enemyOrder[enemyIndex]].damageShown = 0;
                        enemies[enemyOrder[enemyIndex]].damage = 0;
                        // An enemy at 0 hp is removed from enemyOrder by shifting left and
                        // trimming, and enemyIndex goes back to 0.
                        if (enemies[enemyOrder[enemyIndex]].hp <= 0) {
                            enemies[enemyOrder[enemyIndex]].dead = true;
                            enemies[enemyOrder[enemyIndex]].hp = 0;
                            boolean found = false;
                            for (int i = 0; i < enemyOrder.length; i++) {
                                if (enemyOrder[enemyIndex] == enemyOrder[i]) {
                                    found = true;
                                }
                                if (found && i < enemyOrder.length - 1) {
                                    enemyOrder[i] = enemyOrder[i + 1];
                                }
                            }
                            byte[] order = new byte[enemyOrder.length - 1];
                            System.arraycopy(enemyOrder, 0, order, 0, enemyOrder.length - 1);
                            enemyOrder = order;
                            enemyIndex = 0;
                        }
                        battleState = 7;
                        System.out.println("STATE_WAITTING11");
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                // The pause lasts until messageTimer reaches 15. Then the saved positions and
                // numbers are cleared and the next actor is chosen.
                messageTimer++;
                if (messageTimer < 15) {
                    break;
                }
                lockedHeroX = -1;
                lockedHeroY = -1;
                lockedEnemyX = -1;
                lockedEnemyY = -1;
                effects.removeAllElements();
                messageTimer = 0;
                switch (resultState) {
                    case 0:
                        // Hero-side results clear the per-target done flags and count one action.
                        for (int i = 0; i < heroOrder.length; i++) {
                            heroes[heroOrder[i]].mpDone = false;
                            heroes[heroOrder[i]].hpDone = false;
                        }
                        actedCount++;
                        System.out.println(new StringBuffer().append("havenActNum7               ").append(actedCount)
                                .toString());
                        // Without a hero skill or item, the action was an enemy's. Enemies
                        // continue until actedCount reaches enemyOrder.length. Then a new round
                        // clears every acted flag and, with the companion, energy above 2 and a
                        // roll of 0 to 49, starts a companion strike before the heroes choose.
                        if (!itemInUse && !skillInUse) {
                            System.out.println(new StringBuffer().append("havenActNum1               ").append(actedCount)
                                    .toString());
                            if (actedCount < enemyOrder.length) {
                                battleState = 4;
                            } else {
                                for (int i = 0; i < enemyOrder.length; i++) {
                                    enemies[enemyOrder[i]].acted = false;
                                }
                                for (int i = 0; i < heroOrder.length; i++) {
                                    heroes[heroOrder[i]].acted = false;
                                }
                                if (this.gameData.autoSaveOn) {
                                    if (heroOrder.length > 0) {
                                        if (this.gameData.energy > 2) {
                                            if (randomRange(0, Integer.MAX_VALUE) % 100 < 50) {
                                                this.gameData.energy -= 2;
                                                tigerAttacking = true;
                                            } else {
                                                battleState = 0;
                                                turnTimer = turnTimerMax;
                                            }
                                        } else {
                                            battleState = 0;
                                            turnTimer = turnTimerMax;
                                        }
                                    }
                                } else {
                                    battleState = 0;
                                    turnTimer = turnTimerMax;
                                }
                                actedCount = 0;
                                activeHeroIndex = 0;
                            }
                            // With no living heroes the battle is lost: with sound on, popup 7
                            // runs and its outcome is handled in reset state 9.
                            if (heroOrder.length <= 0) {
                                if (this.gameData.soundEnabled) {
                                    popup = new SceneLoader();
                                    popup.start(7);
                                } else {
                                    prepareDefeat();
                                }
                                battleState = 9;
                            }
                        } else {
                            // A hero heal or item: the item is used up, and either the next
                            // unacted hero is selected or, once all have acted, the round passes
                            // to the enemies.
                            if (itemInUse) {
                                consumeItem();
                            }
                            if (actedCount < heroOrder.length) {
                                while (heroes[heroOrder[activeHeroIndex]].acted) {
                                    if (activeHeroIndex < heroOrder.length - 1) {
                                        activeHeroIndex++;
                                        continue;
                                    }
                                    activeHeroIndex = 0;
                                }
                                turnTimer = turnTimerMax;
                                battleState = 0;
                            } else {
                                actedCount = 0;
                                System.out.println(new StringBuffer().append("havenActNum8               ").append(actedCount)
                                        .toString());
                                for (int i = 0; i < enemyOrder.length; i++) {
                                    enemies[enemyOrder[i]].acted = false;
                                }
                                for (int i = 0; i < heroOrder.length; i++) {
                                    heroes[heroOrder[i]].acted = false;
                                }
                                // A revive ends here: its animations are released and the heroes
                                // get a fresh turn instead of the enemies.
                                if (!reviveMode) {
                                    battleState = 4;
                                    enemyIndex = 0;
                                } else {
                                    reviveMode = false;
                                    for (int i = 0; i < heroCount; i++) {
                                        reviveAnims[i].release();
                                    }
                                    reviveAnims = null;
                                    battleState = 0;
                                    turnTimer = turnTimerMax;
                                }
                            }
                            enemySkillChosen = false;
                            skillInUse = false;
                            itemInUse = false;
                        }
                        enemySkillChosen = false;
                        skillInUse = false;
                        break;
                    case 1:
                        // Enemy damage caused by the heroes counts one hero action, unless the
                        // companion's strike before the round already took its place.
                        if (!skipActCount) {
                            actedCount++;
                        }
                        System.out.println(new StringBuffer().append("havenActNum3               ").append(actedCount)
                                .toString());
                        skipActCount = false;
                        if (actedCount < heroOrder.length) {
                            while (heroes[heroOrder[activeHeroIndex]].acted) {
                                if (activeHeroIndex < heroOrder.length - 1) {
                                    activeHeroIndex++;
                                    continue;
                                }
                                activeHeroIndex = 0;
                            }
                            turnTimer = turnTimerMax;
                            battleState = 0;
                        } else {
                            actedCount = 0;
                            for (int i = 0; i < heroOrder.length; i++) {
                                heroes[heroOrder[i]].acted = false;
                            }
                            battleState = 4;
                            enemyIndex = 0;
                        }
                        // When no enemies are left, rewards are rolled and the victory page
                        // starts.
                        if (enemyOrder.length <= 0) {
                            loadRewards();
                            battleState = 8;
                        }
                        enemySkillChosen = false;
                        skillInUse = false;
                        break;
                    default:
                        break;
                }
                // The list cursor goes back to the top for the next list.
                scrollOffset = 0;
                cursorRow = 0;
                visibleCursor = 0;
                break;
            case 8:
                switch (resultPhase) {
                    case 0:
                        // The banner slides in 20 px per call from 240, in 12 calls. Then the win
                        // image opens 4 px per call, and then the strip closes 2 px per call per
                        // side.
                        if (bannerX > 0) {
                            bannerX -= 20;
                            break;
                        }
                        bannerX = 0;
                        if (winReveal < winImage.getHeight()) {
                            winReveal += 4;
                            break;
                        }
                        if (barReveal < barFrame.getHeight() >> 1) {
                            barReveal += 2;
                            break;
                        }
                        resultPhase = 1;
                        break;
                    case 1:
                        // Cards are 160 px apart, so the scroll advances 20 per call: 8 calls per
                        // card. Reaching the card sets rewardTick for the confirm.
                        if (rewardScroll < rewardSpacing * rewardCount) {
                            rewardScroll += 20;
                            break;
                        }
                        rewardTick = true;
                        break;
                    case 2:
                        // Experience is counted in one point per call until awardExp reports the
                        // hero finished.
                        if (!levelStepDone) {
                            awardExp(heroes[rewardIndex]);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                // The popup outcome is taken once: finished starts the revive, anything else shows
                // the defeat images.
                if (popup != null && !popup.running) {
                    if (popup.finished) {
                        startRevive();
                    } else {
                        battleState = 9;
                        prepareDefeat();
                    }
                    popup = null;
                    break;
                }
                // The first defeat image falls 20 px per call. The second starts once the first
                // passes 100, which happens on the sixth call, at 120.
                if (loseY1 < 160) {
                    loseY1 += 20;
                }
                if (loseY1 > 100 && loseY2 < 160) {
                    loseY2 += 20;
                }
                break;
            default:
                break;
        }
        // Dead heroes are held in pose 7 whatever the state logic set.
        for (int i = 0; i < heroCount; i++) {
            if (heroes[i].dead) {
                heroStates[i] = 7;
            }
            // While the acting hero holds cast pose 3 without the bar, the spark is shown and
            // rewound to frame 0 on every call, so it plays only once the pose changes.
            if (heroOrder.length > 0 && i == heroOrder[activeHeroIndex] && heroStates[i] == 3) {
                if (skillBarActive) {
                    // Hold the casting pose while the timing bar runs
                    if (heroes[i].id == 0 && heroAnims[i].getFrame(heroStates[i]) == 3) {
                        heroAnims[i].setFrame(heroStates[i], 0);
                    }
                    if (heroes[i].id == 1 && heroAnims[i].getFrame(heroStates[i]) == 0) {
                        heroAnims[i].setFrame(heroStates[i], 0);
                    }
                    if (heroes[i].id == 2 && heroAnims[i].getFrame(heroStates[i]) == 7) {
                        heroAnims[i].setFrame(heroStates[i], 4);
                    }
                } else {
                    sparkVisible = true;
                    sparkAnim.setFrame(0, 0);
                }
            }
            // Every hero slot and enemy slot advances its current sequence on each call.
            heroAnims[i].advance(heroStates[i]);
        }
        for (int i = 0; i < enemyCount; i++) {
            enemyAnims[i].advance(enemyStates[i]);
        }
        // The spark advances on even frameCount values only, at half speed.
        if (sparkVisible && sparkAnim != null && engine.frameCount % 2 == 0) {
            sparkAnim.advance(0);
        }
        // The hero cards rise 14 px per call to 56 in states 0, 6 and 7. They drop at once in
        // other states and while enemy damage resolves.
        if (battleState != 0 && battleState != 6 && battleState != 7) {
            panelSlide = 0;
        } else if (battleState == 6 && resultState == 1) {
            panelSlide = 0;
        } else if (panelSlide < 56) {
            panelSlide += 14;
        } else {
            panelSlide = 56;
        }
        // The prompt and press burst animate only while they are shown.
        if (waitingForPress) {
            buttonAnim.advance(1);
        }
        if (pressActive) {
            pressEffect.advance(0);
            if (pressEffect.isLastFrame(0)) {
                pressActive = false;
            }
        }
        if (reviveMode) {
            for (int i = 0; i < heroCount; i++) {
                reviveAnims[i].advance(0);
            }
        }
        if (this.gameData.autoSaveOn) {
            tigerAnim.advance(tigerAction);
        }
        if (hitAnim != null) {
            hitAnim.advance(animFrame);
        }
        // Shake offsets are updated last so paint uses this call's values.
        updateShake();
    }

    /**
     * Clears the battle fields written on the shared party Actors and releases the animations.
     * Because enemies is the gameData.enemies array itself, nulling its entries clears the
     * encounter on gameData too.
     */
    public final void unload() {
        for (int i = 0; i < heroCount; i++) {
            heroes[i].acted = false;
            heroes[i].dead = false;
            heroAnims[i].release();
            heroes[i].hpChange = 0;
            heroes[i].hpShown = 0;
            heroes[i].actionType = 0;
            heroes[i].leveled = false;
            heroes[i].guard = 0;
        }
        if (tigerAnim != null) {
            tigerAnim.release();
        }
        for (int i = 0; i < enemyCount; i++) {
            enemyAnims[i].release();
            enemies[i] = null;
        }
        battleEffect = null;
        fog = null;
        ResourceUtil.releaseBackBuffer();
    }

    /**
     * Draws a 48 by 40 portrait card with hp and mp bars under the frame strip. The portrait crop
     * is offset by hero id; slot indexes heroFaces.
     */
    private void drawHeroCard(Graphics graphics, Actor hero, int slot, int x, int y) {
        graphics.setColor(0);
        graphics.fillRoundRect(x, y, 48, 40, 6, 6);
        int faceX = 0;
        int faceY = 0;
        if (hero.id == 0) {
            faceX = 0;
            faceY = 15;
        } else if (hero.id == 1) {
            faceX = 10;
            faceY = 15;
        } else if (hero.id == 2) {
            faceX = 20;
            faceY = 25;
        }
        // The portrait sheet is indexed by party position, as loadRoles fills it.
        ResourceUtil.drawImageRegion(graphics, heroFaces[slot], faceX, faceY, 48, 40, 0, x, y, 20);
        graphics.setColor(14782721);
        graphics.drawRoundRect(x, y, 48, 40, 6, 6);
        int hp = hero.hp;
        int maxHp = gameData.maxHp(hero);
        int hpWidth;
        // The bar width is hp out of 50 px: hp 37 of 120 gives 37 * 50 / 120 = 15 px. A full bar
        // is set straight to 50.
        if (hp == maxHp) {
            hpWidth = 50;
        } else {
            hpWidth = hp * 50 / maxHp;
        }
        graphics.setColor(0);
        graphics.fillRect(x + 6, y + 6 + barFrame.getHeight(), 50, hpBarImage.getHeight());
        // The clip shows only the filled width of the bar image, over a black 50 px base. The full
        // 240 by 320 clip is set back afterwards.
        graphics.setClip(x + 6, y + 6 + barFrame.getHeight(), hpWidth, hpBarImage.getHeight());
        ResourceUtil.drawImage(graphics, hpBarImage, x + 6, y + 6 + barFrame.getHeight(), 20);
        graphics.setClip(0, 0, 240, 320);
        // The glyph at x 60 of digitSheet, the eleventh 6 px glyph, is the separator. The current
        // value is drawn 2 px to its left and the maximum 2 px to its right.
        ResourceUtil.drawImageRegion(graphics, digitSheet, 60, 0, 6, 7, 0, x + 6 + 25, y + 7 + barFrame.getHeight(), 33);
        ResourceUtil.drawNumber(graphics, hp, x + 6 - 2 + 25, y + 1 + barFrame.getHeight(), digitSheet, 6, 7, 40);
        ResourceUtil.drawNumber(graphics, maxHp, x + 6 + 2 + 25, y + 1 + barFrame.getHeight(), digitSheet, 6, 7, 36);
        int mp = hero.mp;
        int maxMp = gameData.maxMp(hero);
        int mpWidth;
        if (mp == maxMp) {
            mpWidth = 50;
        } else {
            mpWidth = mp * 50 / maxMp;
        }
        graphics.setColor(0);
        // The mp bar sits 10 px lower and 6 px further right than the hp bar.
        graphics.fillRect(x + 12, y + 16 + barFrame.getHeight(), 50, mpBarImage.getHeight());
        graphics.setClip(x + 12, y + 16 + barFrame.getHeight(), mpWidth, mpBarImage.getHeight());
        ResourceUtil.drawImage(graphics, mpBarImage, x + 12, y + 16 + barFrame.getHeight(), 20);
        graphics.setClip(0, 0, 240, 320);
        ResourceUtil.drawImageRegion(graphics, digitSheet, 60, 0, 6, 7, 0, x + 12 + 25, y + 17 + barFrame.getHeight(), 33);
        ResourceUtil.drawNumber(graphics, mp, x + 12 - 2 + 25, y + 11 + barFrame.getHeight(), digitSheet, 6, 7, 40);
        ResourceUtil.drawNumber(graphics, maxMp, x + 12 + 2 + 25, y + 11 + barFrame.getHeight(), digitSheet, 6, 7, 36);
    }

    /**
     * Lays out a card for every party slot and draws them above the strip at height y.
     */
    private void drawHeroCards(Graphics graphics, int y) {
        int startX = 0;
        int gap = 0;
        // Cards sit at startX + i * (48 + gap). One hero gives 96; two give 48 and 144; three give
        // 14, 86 and 158.
        if (heroes.length == 1) {
            startX = 96;
            gap = 0;
        }
        if (heroes.length == 2) {
            startX = 48;
            gap = 48;
        }
        if (heroes.length == 3) {
            startX = 14;
            gap = 24;
        }
        // The strip image is tiled six times across the screen.
        for (int i = 0; i < 6; i++) {
            ResourceUtil.drawImage(graphics, barFrame, 0 + i * barFrame.getWidth(), y + 6, 20);
        }
        for (int i = 0; i < heroes.length; i++) {
            // The acting hero's card outline shows on one frameCount in three, so it blinks.
            if (heroOrder.length > 0 && i == heroOrder[activeHeroIndex]) {
                graphics.setColor(16771588);
                if (GameEngine.getInstance().frameCount % 3 == 0) {
                    graphics.drawRoundRect(startX - 1 + i * (48 + gap), y - 1, 50, 42, 6, 6);
                }
            }
            drawHeroCard(graphics, heroes[i], i, startX + i * (48 + gap), y);
        }
    }

    /**
     * Puts the command column back to its start so the next visit to state 1 slides it in again.
     */
    private void resetSlide() {
        slideX = 10;
        slideY = -140;
        slideGap = 0;
        slideDone = false;
    }

    /**
     * Draws six buttons. The lower half of the button image is the plain face; the upper half is
     * laid over menuIndex. Rows 0 to 4 take a fifth of the label image each, and row 5 uses its
     * own picture.
     */
    private void drawMenu(Graphics graphics) {
        if (backdrop != null) {
            backdrop.drawPanel(graphics, 90, 75, slideX, 60, 170, true, false);
        }
        int buttonHeight = menuButton.getHeight() / 2;
        int labelHeight = menuLabels.getHeight() / 5;
        // Clipping to y 85..245 hides buttons while they slide down from above.
        graphics.setClip(0, 85, 240, 160);
        for (int i = 0; i < 6; i++) {
            ResourceUtil.drawImageRegion(graphics, menuButton, 0, buttonHeight, menuButton.getWidth(), buttonHeight, 0, 120,
                    90 + slideY + i * (buttonHeight + slideGap), 17);
            if (i == menuIndex) {
                ResourceUtil.drawImageRegion(graphics, menuButton, 0, 0, menuButton.getWidth(), buttonHeight, 0, 120,
                        90 + slideY + i * (buttonHeight + slideGap), 17);
            }
            if (i < 5) {
                ResourceUtil.drawImageRegion(graphics, menuLabels, 0, i * labelHeight, menuLabels.getWidth(), labelHeight, 0,
                        120, 92 + slideY + i * (buttonHeight + slideGap), 17);
            } else {
                ResourceUtil.drawImage(graphics, secondKillImage, 120, 92 + slideY + i * (buttonHeight + slideGap), 17);
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private void drawSkillPanel(Graphics graphics) {
        // The skill, item and shop lists share one panel; drawActionPanel picks the content from
        // menuChoice.
        drawActionPanel(graphics);
    }

    private void drawShopPanel(Graphics graphics) {
        drawActionPanel(graphics);
    }

    private void drawItemPanel(Graphics graphics) {
        drawActionPanel(graphics);
    }

    /**
     * Draws the victory page for the current resultPhase over a backdrop panel, which phase 0
     * skips.
     */
    private void drawResultPage(Graphics graphics) {
        if (resultPhase != 0 && backdrop != null) {
            backdrop.drawPanel(graphics, 32, 40, 0, panelWidth, panelHeight, false, true);
        }
        switch (resultPhase) {
            case 0:
                // The strip's clip starts at full height and narrows by barReveal from both sides.
                // The win image's clip opens from y 160 by winReveal each way.
                graphics.setClip(0, 160 + barReveal, 240, barFrame.getHeight() - barReveal * 2);
                for (int i = 0; i < 6; i++) {
                    ResourceUtil.drawImage(graphics, barFrame, bannerX + i * barFrame.getWidth(), 160, 20);
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setClip(0, 160 - winReveal, 240, winReveal * 2);
                ResourceUtil.drawImage(graphics, winImage, 120, 160, 3);
                graphics.setClip(0, 0, 240, 320);
                return;
            case 1:
                {
                    // Reward cards are laid 160 px apart to the right of the panel and moved left
                    // by rewardScroll. The clip shows only the one in the window.
                    graphics.setColor(0);
                    graphics.fillRect(42, 70 + rewardY - 5, panelWidth - 9, 55);
                    graphics.setColor(16771588);
                    graphics.drawRect(42, 70 + rewardY - 5, panelWidth - 9, 55);
                    Image icons = null;
                    int iconIndex = 0;
                    String name = null;
                    graphics.setClip(42, 70 + rewardY - 5, panelWidth - 9, 55);
                    for (int i = 0; i < rewards.size(); i++) {
                        // The rewards vector holds items, then weapons, then equipment, as
                        // loadRewards adds them, so the counts decide the type to cast to.
                        if (i < rewardItemCount) {
                            icons = itemIcons;
                            iconIndex = ((ObjectDef) rewards.elementAt(i)).iconIndex;
                            name = ((ObjectDef) rewards.elementAt(i)).name;
                        } else if (i >= rewardItemCount && i < rewardItemCount + rewardWeaponCount) {
                            icons = weaponIcons;
                            iconIndex = ((ItemData2) rewards.elementAt(i)).iconIndex;
                            name = ((ItemData2) rewards.elementAt(i)).title;
                        } else if (i >= rewardItemCount + rewardWeaponCount && i < rewardItemCount + rewardWeaponCount + rewardEquipCount) {
                            icons = equipIcons;
                            iconIndex = ((Consumable) rewards.elementAt(i)).iconIndex;
                            name = ((Consumable) rewards.elementAt(i)).title;
                        }
                        graphics.setColor(16771588);
                        graphics.fillRoundRect(32 - rewardScroll + 72 + panelWidth + i * rewardSpacing, 70 + rewardY, 21, 21, 6, 6);
                        graphics.drawRoundRect(32 - rewardScroll + 72 + panelWidth + i * rewardSpacing, 70 + rewardY, 21, 21, 6, 6);
                        ResourceUtil.drawImageRegion(graphics, icons, iconIndex * 18, 0, 18, 18, 0,
                                32 - rewardScroll + panelWidth + 72 + i * rewardSpacing + 2, 70 + rewardY + 2, 20);
                        graphics.drawString(new StringBuffer().append("\u83b7\u5f97\uff1a").append(name).toString(),
                                32 - rewardScroll + panelWidth + 72 + i * rewardSpacing + 8, 70 + rewardY + 24 + GameFonts.textOffsetY, 17);
                    }
                    graphics.setColor(16771588);
                    // The gold card follows the last drop card and the experience card comes one
                    // spacing after it.
                    for (int i = 0; i < 2; i++) {
                        graphics.drawString("\u83b7\u5f97\u91d1\u5e01\uff1a",
                                32 - rewardScroll + rewards.size() * rewardSpacing + panelWidth + 102 + 2, 70 + rewardY + 12 + GameFonts.textOffsetY, 24);
                        ResourceUtil.drawNumber(graphics, rewardGold, 32 - rewardScroll + rewards.size() * rewardSpacing + panelWidth + 100,
                                70 + rewardY + 14, bigNumbers, 10, 14, 20);
                        graphics.drawString("\u83b7\u5f97\u7ecf\u9a8c\uff1a",
                                32 - rewardScroll + (rewards.size() + 1) * rewardSpacing + panelWidth + 102 + 2, 70 + rewardY + 12 + GameFonts.textOffsetY, 24);
                        ResourceUtil.drawNumber(graphics, rewardExp, 32 - rewardScroll + (rewards.size() + 1) * rewardSpacing + panelWidth + 100,
                                70 + rewardY + 14, bigNumbers, 10, 14, 20);
                    }
                    return;
                }
            case 2:
                {
                    // Labels and numbers line up at five glyph widths from x 62.
                    int labelWidth = ResourceUtil.smallFont.stringWidth("\u7ecf") * 5;
                    drawHeroCard(graphics, heroes[rewardIndex], rewardIndex, 52, 90);
                    ResourceUtil.drawOutlinedString(graphics, heroes[rewardIndex].roleName, 112, 90, 16771588, 0, 20);
                    ResourceUtil.drawImage(graphics, expIcon, 62, 140, 20);
                    ResourceUtil.drawOutlinedString(graphics, "\u7ecf\u9a8c\u503c\uff1a", 62, 165, 16777215, 0, 20);
                    ResourceUtil.drawNumber(graphics, heroes[rewardIndex].level, 62 + labelWidth, 140, bigNumbers, 10, 14, 4);
                    ResourceUtil.drawNumber(graphics, heroes[rewardIndex].exp, 62 + labelWidth, 171, smallDigitSheet, 6, 7, 4);
                    ResourceUtil.drawOutlinedString(graphics, "\u4e0b\u4e00\u7ea7\uff1a", 62, 190, 16777215, 0, 20);
                    ResourceUtil.drawNumber(graphics, heroes[rewardIndex].expNext, 62 + labelWidth, 196, smallDigitSheet, 6, 7, 4);
                    if (learnedSkills[rewardIndex] != null) {
                        graphics.setColor(5133803);
                        graphics.fillRect(42, 213, 154, ResourceUtil.fontHeight + 4);
                        ResourceUtil.drawOutlinedString(graphics, "\u4e60\u5f97\uff1a", 52, 215, 16777215, 0, 20);
                        ResourceUtil.drawOutlinedString(graphics, learnedSkills[rewardIndex], 62 + ResourceUtil.smallFont.stringWidth("\u7ecf") * 3, 215, 16771588, 0, 20);
                    }
                    // The level-up badge appears once the hero's count is finished and the Actor's
                    // leveled flag is set.
                    if (heroes[rewardIndex].leveled && levelStepDone) {
                        ResourceUtil.drawImage(graphics, lvUpImage, 62 + labelWidth - 10, 155, 3);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Black screen with two falling defeat images, positioned by loseY1 and loseY2.
     */
    private void drawGameOver(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        ResourceUtil.drawImage(graphics, loseImage1, 100, loseY1, 40);
        ResourceUtil.drawImage(graphics, loseImage2, 140, loseY2, 36);
    }

    /**
     * Draws the list panel: four 23 px rows from y 83 with the cursor box on visibleCursor, the
     * buy prompt when open, the wrapped description, and the price and money in the shop.
     */
    private void drawActionPanel(Graphics graphics) {
        if (backdrop != null) {
            backdrop.drawPanel(graphics, 32, 48, 0, panelWidth, panelHeight, false, true);
        }
        if (!buyMode) {
            for (int i = 0; i < maxVisibleRows; i++) {
                graphics.setColor(13817087);
                graphics.fillRoundRect(47, 83 + i * 23, 21, 21, 3, 3);
                graphics.drawRoundRect(47, 83 + i * 23, 21, 21, 3, 3);
                graphics.setColor(5133803);
                graphics.fillRoundRect(72, 83 + i * 23, 120, 20, 3, 3);
                graphics.setColor(13817087);
                graphics.drawRoundRect(72, 83 + i * 23, 120, 20, 3, 3);
            }
            if (listCount > 0) {
                graphics.setColor(16771588);
                graphics.drawRoundRect(47, 83 + visibleCursor * 23, 21, 21, 3, 3);
                graphics.drawRoundRect(48, 83 + visibleCursor * 23 + 1, 19, 19, 3, 3);
            }
            drawSkillList(graphics, 75, 85, 23, maxVisibleRows);
        }
        // The buy prompt draws the chosen item's icon in the cursor box and highlights buyChoice,
        // 23 px per option.
        if (menuChoice == 3 && buyMode) {
            graphics.setColor(13817087);
            graphics.fillRoundRect(47, 83 + visibleCursor * 23, 21, 21, 3, 3);
            graphics.setColor(16771588);
            graphics.drawRoundRect(47, 83 + visibleCursor * 23, 21, 21, 3, 3);
            graphics.drawRoundRect(48, 83 + visibleCursor * 23 + 1, 19, 19, 3, 3);
            ResourceUtil.drawImageRegion(graphics, itemIcons, GameState.getInstance().shopItems[cursorRow].iconIndex * 18, 0, 18, 18, 0, 49,
                    85 + visibleCursor * 23, 20);
            graphics.setColor(5133803);
            graphics.fillRoundRect(85, 83, 70, 84, 6, 6);
            graphics.setColor(16771588);
            graphics.drawRoundRect(85, 83, 70, 84, 6, 6);
            graphics.drawRoundRect(86, 84, 68, 82, 6, 6);
            graphics.setColor(6697932);
            graphics.fillRoundRect(87, 102 + buyChoice * 23, 66, 23, 6, 6);
            graphics.setColor(13817087);
            graphics.drawRoundRect(87, 102 + buyChoice * 23, 66, 23, 6, 6);
            graphics.setColor(16777215);
            for (int i = 0; i < 2; i++) {
                // Anchor 17 is TOP | HCENTER in Graphics, so both labels centre on x 120.
                graphics.drawString(buyLabels[i], 120, 104 + i * 23 + GameFonts.textOffsetY, 17);
            }
        }
        graphics.setColor(5133803);
        graphics.fillRoundRect(47, 180, 145, 45, 6, 6);
        graphics.setColor(16771588);
        graphics.drawRoundRect(47, 180, 145, 45, 6, 6);
        graphics.drawRoundRect(46, 179, 147, 47, 6, 6);
        if (descLines != null) {
            textLayout.drawAnimated(graphics, descLines, 47, 181, 20, 2);
        }
        graphics.setColor(2296148);
        graphics.drawLine(43, 227, 196, 227);
        graphics.setColor(9672959);
        graphics.drawLine(43, 228, 196, 228);
        graphics.setColor(16777215);
        graphics.drawLine(43, 229, 196, 229);
        graphics.setColor(9672959);
        graphics.drawLine(43, 230, 196, 230);
        graphics.setColor(5133803);
        graphics.fillRect(43, 231, 154, 13);
        graphics.fillRect(45, 244, 150, 5);
        if (menuChoice == 3) {
            ResourceUtil.drawNumber(graphics, itemPrice, 72, 237, smallNumbers, 6, 7, 20);
            // drawHalfImage takes the right half of the money image.
            drawHalfImage(graphics, 127, 239, moneyIcon, 3);
            ResourceUtil.drawNumber(graphics, gameData.money, 142, 237, smallNumbers, 6, 7, 20);
        }
    }

    /**
     * Draws the countdown while heroes choose, the companion, the enemies, the heroes and the
     * whole-side effect. Heroes are drawn after enemies and so appear over them.
     */
    private void drawHud(Graphics graphics) {
        if (battleState == 0 && !itemInUse && !skillInUse) {
            ResourceUtil.drawOutlinedString(graphics, "\u5012\u8ba1\u65f6\uff1a", 15, 15, 16711680, 16777215, 20);
            ResourceUtil.drawNumber(graphics, turnTimer, 15 + ResourceUtil.smallFont.stringWidth("\u5012\u8ba1\u65f6\uff1a") + 2, 17, bigNumbers, 10, 14, 20);
        }
        if (gameData.autoSaveOn) {
            tigerAnim.draw(graphics, tigerAction, tigerX, tigerY, true);
        }
        drawEnemies(graphics);
        drawRoles(graphics);
        if (hitAnimActive && currentSkill.scope == 1) {
            // Whole-side effects are mirrored when an enemy casts, so they face the heroes.
            boolean flip = false;
            if (battleState == 3 && heroes[heroOrder[activeHeroIndex]].actionType == 2) {
                flip = false;
            } else if (battleState == 4 && enemies[enemyOrder[enemyIndex]].actionType == 2) {
                flip = true;
            }
            if (hitAnim != null) {
                hitAnim.draw(graphics, animFrame, effectX, effectY, flip);
            }
        }
        // The press prompt for the skill bar is centred on screen.
        if (skillBarActive && waitingForPress) {
            buttonAnim.draw(graphics, 1, 120, 160, false);
        }
    }

    /**
     * Translates by the shake offsets first, so every draw after it shakes together.
     */
    public final void paint(Graphics graphics) {
        graphics.translate(shakeX, shakeY);
        // The background is not drawn while the spark is showing.
        if (!sparkVisible) {
            ResourceUtil.drawImage(graphics, battleBackground, 120, 160, 3);
        }
        drawFlash(graphics);
        drawHud(graphics);
        if ((gameData.snowEffect || gameData.flowerEffect || gameData.leafEffect) && battleEffect != null) {
            battleEffect.render(graphics, 0, 0);
        }
        if (gameData.fogEffect && fog != null) {
            fog.drawClouds(graphics);
        }
        // && binds tighter than ||: cards show in state 0, or in states 6 and 7 when no action is
        // pending.
        if (battleState == 0 || (battleState == 6 || battleState == 7) && nextState == 0) {
            drawHeroCards(graphics, 320 - panelSlide);
        }
        if (battleState == 1) {
            if (inSubMenu) {
                switch (menuChoice) {
                    case 1:
                        drawSkillPanel(graphics);
                        break;
                    case 2:
                        drawItemPanel(graphics);
                        break;
                    case 3:
                        drawShopPanel(graphics);
                        break;
                    default:
                        break;
                }
            } else {
                drawMenu(graphics);
            }
        }
        if (battleState == 8) {
            drawResultPage(graphics);
        }
        if (battleState == 9) {
            drawGameOver(graphics);
        }
        if (skillBarActive) {
            drawSkillBar(graphics, 190);
        }
        if (popup != null && popup.running) {
            popup.render(graphics);
        }
        if (showMessage) {
            ResourceUtil.drawOutlinedString(graphics, messageText, 120, 160, 16711680, 16777215, 17);
        }
        if (showHint) {
            drawHelpText(graphics);
        }
    }

    /**
     * The bar is drawn twice, once to the left of x 120 and once mirrored to the right. The marker
     * sits at barPos + (240 - barLength) / 2; the shift binds after the subtraction, so barPos 75
     * is drawn at x 115.
     */
    private void drawSkillBar(Graphics graphics, int y) {
        ResourceUtil.drawImage(graphics, skillBar, 120, y, 24);
        ResourceUtil.drawImageRegion(graphics, skillBar, 0, 0, skillBar.getWidth(), skillBar.getHeight(), 2, 120, y, 20);
        ResourceUtil.drawImage(graphics, skillBarMarker, barPos + (240 - barLength >> 1), y + 7, 36);
        ResourceUtil.drawImageRegion(graphics, skillBarMarker, 0, 0, skillBarMarker.getWidth(), skillBarMarker.getHeight(), 3,
                barPos + (240 - barLength >> 1), y + 13, 20);
    }

    /**
     * Draws each hero slot with its overlays: spark, revive glow, the attacking enemy, the cursor,
     * numbers, hit effects and bars. In state 3 the attacking hero is skipped here and drawn by
     * drawEnemies right after its target, so it appears in front of it.
     */
    private void drawRoles(Graphics graphics) {
        for (int i = 0; i < heroCount; i++) {
            if (battleState != 3 || i != heroOrder[activeHeroIndex] || heroes[heroOrder[activeHeroIndex]].actionType == 2) {
                heroAnims[i].draw(graphics, heroStates[i], heroPositions[i][0], heroPositions[i][1], false);
                if (battleState == 3 && i == heroOrder[activeHeroIndex] && heroes[i].actionType == 2 && sparkVisible && sparkAnim != null) {
                    sparkAnim.draw(graphics, 0, heroPositions[i][0] - 10, heroPositions[i][1] - 35, false);
                }
                if (reviveMode) {
                    reviveAnims[i].draw(graphics, 0, heroPositions[i][0], heroPositions[i][1], false);
                }
                // The attacking enemy is drawn right after its target hero, in front of it.
                if (battleState == 4 && i == heroOrder[activeHeroIndex]) {
                    enemyAnims[enemyOrder[enemyIndex]].draw(graphics, enemyStates[enemyOrder[enemyIndex]],
                            enemyPositions[enemyOrder[enemyIndex]][0], enemyPositions[enemyOrder[enemyIndex]][1], false);
                }
                if (battleState == 0) {
                    int selected;
                    // In state 0 the arrow follows the target being chosen, or the acting hero
                    // when no target is being chosen. A whole-party effect marks every slot.
                    if (skillInUse) {
                        if (currentSkill.scope == 1) {
                            selected = i;
                        } else {
                            selected = magicTarget;
                        }
                    } else if (itemInUse) {
                        if (currentItem.scope == 1) {
                            selected = i;
                        } else {
                            selected = itemTarget;
                        }
                    } else {
                        selected = heroOrder[activeHeroIndex];
                    }
                    if (i == selected) {
                        ResourceUtil.drawImageRegion(graphics, cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 2,
                                heroPositions[i][0] - 30 - getBlinkOffset(), heroPositions[i][1] - 35, 36);
                    }
                }
                // Hero-side numbers are drawn over the slot their anchor names.
                if (effects.size() > 0 && effectsOnHeroes) {
                    for (int j = 0; j < effects.size(); j++) {
                        if (i == ((FloatingText) effects.elementAt(j)).anchor && ((FloatingText) effects.elementAt(j)).visible) {
                            ((FloatingText) effects.elementAt(j)).render(graphics, bigNumbers);
                        }
                    }
                }
                if (hitAnimActive) {
                    if (battleState == 4 && enemies[enemyOrder[enemyIndex]].actionType == 2 && hitAnim != null && currentSkill.scope == 0 && currentSkill.kind == 0) {
                        hitAnim.draw(graphics, animFrame, effectX, effectY, true);
                        System.out.println("pos--------------------------------->2");
                    }
                    if (battleState == 3 && heroes[heroOrder[activeHeroIndex]].actionType == 2 && hitAnim != null && currentSkill.scope == 0
                            && (currentSkill.kind == 1 || currentSkill.kind == 2)) {
                        hitAnim.draw(graphics, animFrame, effectX, effectY, false);
                        System.out.println("pos--------------------------------->3");
                    }
                }
                // While state 6 resolves the hero side, the target's bars show the change as it is
                // counted. Nothing is drawn after a successful dodge. Items draw the bar that
                // matches their kind.
                if (battleState == 6 && resultState == 0 && !actionSucceeded) {
                    int target;
                    if (skillInUse) {
                        if (currentSkill.scope == 1) {
                            target = i;
                        } else {
                            target = magicTarget;
                        }
                    } else if (itemInUse) {
                        if (currentItem.scope == 1) {
                            target = i;
                        } else {
                            target = itemTarget;
                        }
                    } else if (enemySkillChosen && currentSkill.scope == 1) {
                        target = i;
                    } else {
                        target = heroOrder[activeHeroIndex];
                    }
                    if (i == target) {
                        if (itemInUse && currentItem != null) {
                            if (currentItem.kind != 0) {
                                if (currentItem.kind == 1) {
                                    drawMpBar(graphics, heroPositions[i][0], heroPositions[i][1] - 90, heroes[target]);
                                    continue;
                                }
                                if (currentItem.kind == 2) {
                                    drawHpBar(graphics, heroPositions[i][0], heroPositions[i][1] - 90, heroes[target]);
                                    drawMpBar(graphics, heroPositions[i][0], heroPositions[i][1] - 80, heroes[target]);
                                }
                                continue;
                            }
                        } else if (currentSkill != null && currentSkill.kind == 2) {
                            // A guard skill draws no hp bar for its target.
                            continue;
                        }
                        drawHpBar(graphics, heroPositions[i][0], heroPositions[i][1] - 90, heroes[target]);
                    }
                }
            }
        }
        // The ring, prompt and captions are placed around the hero in play, for crits and dodges
        // alike, but not while the skill bar is up.
        if (!skillBarActive) {
            if (waitingForPress) {
                graphics.setColor(16777215);
                graphics.fillArc(heroPositions[heroOrder[activeHeroIndex]][0] - 48 - pressRing, heroPositions[heroOrder[activeHeroIndex]][1] - 90,
                        14 + 2 * pressRing, 6, 0, 360);
                graphics.setColor(65535);
                graphics.drawArc(heroPositions[heroOrder[activeHeroIndex]][0] - 48 - pressRing, heroPositions[heroOrder[activeHeroIndex]][1] - 90,
                        14 + 2 * pressRing, 6, 0, 360);
                buttonAnim.draw(graphics, 1, heroPositions[heroOrder[activeHeroIndex]][0] - 40, heroPositions[heroOrder[activeHeroIndex]][1] - 82, false);
            }
            if (pressActive) {
                pressEffect.draw(graphics, 0, heroPositions[heroOrder[activeHeroIndex]][0] - 40, heroPositions[heroOrder[activeHeroIndex]][1] - 82, false);
            }
            if (showCritText) {
                int width = critText.getWidth();
                int height = critText.getHeight();
                // The caption rises 5 px per paint and hides when it passes floatLimit: after
                // offsets 5, 10, 15, 20 and 25.
                floatOffset += 5;
                ResourceUtil.drawImageRegion(graphics, critText, 0, 0, width, height, 0, heroPositions[heroOrder[activeHeroIndex]][0] - 40,
                        heroPositions[heroOrder[activeHeroIndex]][1] - 72 - floatOffset, 36);
                if (floatOffset > floatLimit) {
                    showCritText = false;
                    floatOffset = 0;
                }
            }
            if (showDodgeText) {
                int width = dodgeText.getWidth();
                int height = dodgeText.getHeight();
                floatOffset += 5;
                ResourceUtil.drawImageRegion(graphics, dodgeText, 0, 0, width, height, 0, heroPositions[heroOrder[activeHeroIndex]][0] - 40,
                        heroPositions[heroOrder[activeHeroIndex]][1] - 72 - floatOffset, 36);
                if (floatOffset > floatLimit) {
                    showDodgeText = false;
                    floatOffset = 0;
                }
            }
        }
    }

    /**
     * Draws each enemy still shown with its overlays: spark, the attacking hero, hp card, hit
     * effects, numbers and target arrow. The acting enemy in state 4 is drawn by drawRoles
     * instead.
     */
    private void drawEnemies(Graphics graphics) {
        for (int i = 0; i < enemyCount; i++) {
            if ((battleState != 4 || i != enemyOrder[enemyIndex] || enemies[enemyOrder[enemyIndex]].actionType == 2) && !enemies[i].removed) {
                fade: {
                    // Dead enemies blink a few times before they disappear
                    if (enemies[i].dead) {
                        // Dead enemies are drawn on even frames only. After 10 draws they are
                        // marked removed and are no longer drawn.
                        blinkCount++;
                        if (GameEngine.getInstance().frameCount % 2 != 0) {
                            break fade;
                        }
                        if (blinkCount >= 10) {
                            enemies[i].removed = true;
                            blinkCount = 0;
                            break fade;
                        }
                    }
                    enemyAnims[i].draw(graphics, enemyStates[i], enemyPositions[i][0], enemyPositions[i][1], false);
                }
                if (battleState == 4 && i == enemyOrder[enemyIndex] && enemies[i].actionType == 2 && sparkVisible && sparkAnim != null) {
                    sparkAnim.draw(graphics, 0, enemyPositions[i][0] + 10, enemyPositions[i][1] - 52, false);
                }
                // The attacking hero is drawn right after its target, in front of it.
                if (battleState == 3 && i == enemyOrder[enemyIndex]) {
                    heroAnims[heroOrder[activeHeroIndex]].draw(graphics, heroStates[heroOrder[activeHeroIndex]],
                            heroPositions[heroOrder[activeHeroIndex]][0], heroPositions[heroOrder[activeHeroIndex]][1], false);
                }
                // The enemy hp card shows during targeting and while enemy damage resolves. A
                // whole-side skill shows every card.
                if (battleState == 2 || battleState == 6 && resultState == 1) {
                    int selected;
                    if (skillInUse && currentSkill.scope == 1) {
                        selected = i;
                    } else {
                        selected = enemyOrder[enemyIndex];
                    }
                    if (i == selected) {
                        drawEnemyCard(graphics, enemyPositions[i][0], enemyPositions[i][1] - 70, enemies[i]);
                    }
                }
                if (hitAnimActive) {
                    if (battleState == 3 && heroes[heroOrder[activeHeroIndex]].actionType == 2 && hitAnim != null && currentSkill.scope == 0 && currentSkill.kind == 0) {
                        hitAnim.draw(graphics, animFrame, effectX, effectY, false);
                        System.out.println("pos--------------------------------->4");
                    }
                    if (battleState == 4 && enemies[enemyOrder[enemyIndex]].actionType == 2 && hitAnim != null && currentSkill.scope == 0
                            && (currentSkill.kind == 1 || currentSkill.kind == 2)) {
                        hitAnim.draw(graphics, animFrame, effectX, effectY, true);
                        System.out.println("pos--------------------------------->5");
                    }
                }
                // Numbers over enemies are skipped once the enemy is dead.
                if (effects.size() > 0 && !enemies[i].dead && !effectsOnHeroes) {
                    for (int j = 0; j < effects.size(); j++) {
                        if (i == ((FloatingText) effects.elementAt(j)).anchor && ((FloatingText) effects.elementAt(j)).visible) {
                            ((FloatingText) effects.elementAt(j)).render(graphics, bigNumbers);
                        }
                    }
                }
                if (battleState == 2) {
                    int selected;
                    if (skillInUse) {
                        if (currentSkill.scope == 1) {
                            selected = i;
                        } else {
                            selected = enemyOrder[enemyIndex];
                        }
                    } else {
                        selected = enemyOrder[enemyIndex];
                    }
                    if (i == selected) {
                        ResourceUtil.drawImage(graphics, cursorImage, enemyPositions[i][0] + 50 + getBlinkOffset(), enemyPositions[i][1] - 5, 40);
                    }
                }
            }
        }
    }

    /**
     * Returns min + |nextInt()| % range, so (0, 100) gives 0 to 99. The Random is created on first
     * use.
     */
    private int randomRange(int min, int range) {
        if (random == null) {
            random = new Random();
        }
        return min + Math.abs(random.nextInt()) % range;
    }

    /**
     * A 50 px bar centred on x, showing hp out of max: 60 of 80 gives 37 px.
     */
    private void drawHpBar(Graphics graphics, int x, int y, Actor hero) {
        int hp = hero.hp;
        int width;
        if (hp == gameData.maxHp(hero)) {
            width = 50;
        } else {
            width = hp * 50 / gameData.maxHp(hero);
        }
        graphics.setColor(0);
        graphics.fillRect(x - 25, y, 50, hpBarImage.getHeight());
        graphics.setClip(x - 25, y, width, hpBarImage.getHeight());
        ResourceUtil.drawImage(graphics, hpBarImage, x - 25, y, 20);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Same layout as drawHpBar for mp.
     */
    private void drawMpBar(Graphics graphics, int x, int y, Actor hero) {
        int mp = hero.mp;
        int width;
        if (mp == gameData.maxMp(hero)) {
            width = 50;
        } else {
            width = mp * 50 / gameData.maxMp(hero);
        }
        graphics.setColor(0);
        graphics.fillRect(x - 25, y, 50, mpBarImage.getHeight());
        graphics.setClip(x - 25, y, width, mpBarImage.getHeight());
        ResourceUtil.drawImage(graphics, mpBarImage, x - 25, y, 20);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * A maxHp of 0 means unset; the current hp is recorded as the maximum on the first draw. The
     * bar is drawn, then hp, a separator glyph and the maximum above it.
     */
    private void drawEnemyCard(Graphics graphics, int x, int y, RecordData enemy) {
        if (enemy.maxHp == 0) {
            enemy.maxHp = enemy.hp;
        }
        int hp = enemy.hp;
        int width;
        if (hp == enemy.maxHp) {
            width = 50;
        } else {
            width = hp * 50 / enemy.maxHp;
        }
        graphics.setColor(0);
        graphics.fillRect(x - 25, y, 50, hpBarImage.getHeight());
        graphics.setClip(x - 25, y, width, hpBarImage.getHeight());
        ResourceUtil.drawImage(graphics, hpBarImage, x - 25, y, 20);
        graphics.setClip(0, 0, 240, 320);
        ResourceUtil.drawNumber(graphics, enemy.hp, x - 3, y - 5, smallNumbers, digitWidth, digitHeight, 8);
        ResourceUtil.drawImageRegion(graphics, smallNumbers, 10 * digitWidth, 0, digitWidth, digitHeight, 0, x, y - 5, 17);
        ResourceUtil.drawNumber(graphics, enemy.maxHp, x + 3, y - 5, smallNumbers, digitWidth, digitHeight, 4);
    }

    /**
     * Walks from scrollOffset to the end of the list but draws only visibleRows rows, each with
     * its icon 26 px to the left. Items also show their count at the right. The selected name is
     * drawn again in the highlight colour on the cursor row.
     */
    private void drawSkillList(Graphics graphics, int x, int y, int lineHeight, int visibleRows) {
        if (listCount > 0) {
            String label = null;
            int count = 0;
            int iconIndex = 0;
            Image icons = null;
            graphics.setColor(6750207);
            int index = scrollOffset;
            int row = 0;
            while (index < listCount) {
                switch (menuChoice) {
                    case 1:
                        label = ((Skill) heroes[heroOrder[activeHeroIndex]].skills.elementAt(index)).name;
                        icons = skillIcons;
                        iconIndex = ((Skill) heroes[heroOrder[activeHeroIndex]].skills.elementAt(index)).iconIndex;
                        break;
                    case 2:
                        label = ((ObjectDef) battleItems.elementAt(index)).name;
                        icons = itemIcons;
                        iconIndex = ((ObjectDef) battleItems.elementAt(index)).iconIndex;
                        count = ((ObjectDef) battleItems.elementAt(index)).count;
                        break;
                    case 3:
                        label = GameState.getInstance().shopItems[index].name;
                        icons = itemIcons;
                        iconIndex = GameState.getInstance().shopItems[index].iconIndex;
                        break;
                    default:
                        break;
                }
                if (index < scrollOffset + visibleRows && row < visibleRows) {
                    graphics.drawString(label, x, y + row * lineHeight + GameFonts.textOffsetY, 20);
                    ResourceUtil.drawImageRegion(graphics, icons, iconIndex * 18, 0, 18, 18, 0, x - 26, y + row * lineHeight, 20);
                    if (menuChoice == 2) {
                        ResourceUtil.drawNumber(graphics, count, x + 110, y + 3 + row * lineHeight, smallNumbers, digitWidth, digitHeight, 24);
                    }
                }
                index++;
                row++;
            }
            graphics.setColor(16763904);
            graphics.drawString(listTitle, x, y + visibleCursor * lineHeight + GameFonts.textOffsetY, 20);
            return;
        }
        graphics.setColor(16763904);
        // An empty list shows a placeholder on the third row.
        graphics.drawString("\uff08\u7a7a\uff09", x + 25, y + 2 * lineHeight + GameFonts.textOffsetY, 20);
    }

    /**
     * Uses up one of the current item. The last one is removed from battleItems and from
     * gameData.itemList by typeId, and the cursor steps back so it stays in the list.
     */
    private void consumeItem() {
        if (currentItem.count > 1) {
            currentItem.count--;
        } else {
            battleItems.removeElementAt(cursorRow);
            for (int i = 0; i < gameData.itemList.size(); i++) {
                if (((ObjectDef) gameData.itemList.elementAt(i)).typeId == currentItem.typeId) {
                    GameState.getInstance().itemList.removeElementAt(i);
                }
            }
            // The cursor moves up one entry and scrollOffset stays where it was unless the cursor
            // was on the bottom row. From cursorRow 2 on row 2 the cursor moves to row 1; from
            // cursorRow 5 on row 3 with offset 2, the offset drops to 1 and the cursor stays on
            // row 3.
            if (cursorRow > 0) {
                cursorRow--;
                scrollOffset--;
                if (cursorRow < maxVisibleRows - 1) {
                    visibleCursor--;
                    scrollOffset++;
                }
            } else {
                cursorRow = 0;
            }
        }
        // Closing the sub-menu here means the next hero starts from the command column.
        inSubMenu = false;
    }

    /**
     * With shakeDuration 2, the shake holds for three calls (timer 2, 1, 0) and stops on the
     * third. A timer of -1 would keep it going.
     */
    private void updateShake() {
        if (shaking) {
            if (shakeTimer != -1) {
                if (shakeTimer > 0) {
                    shakeTimer--;
                } else {
                    shaking = false;
                }
            }
            // The offsets are picked by frameCount; a later test overrides an earlier one. At
            // frameCount 12 the result is (-5, 5); at 9 it is (5, -5); at 7 x is 5 and y keeps its
            // last value.
            if (GameEngine.getInstance().frameCount % 1 == 0) {
                shakeX = shakeAmount;
            }
            if (GameEngine.getInstance().frameCount % 2 == 0) {
                shakeX = -shakeAmount;
            }
            if (GameEngine.getInstance().frameCount % 3 == 0) {
                shakeX = shakeAmount;
                shakeY = -shakeAmount;
            }
            if (GameEngine.getInstance().frameCount % 4 == 0) {
                shakeX = -shakeAmount;
                shakeY = shakeAmount;
            }
        } else {
            // When the shake stops, both offsets are cleared and the timer is rearmed.
            shakeX = 0;
            shakeY = 0;
            shakeTimer = shakeDuration;
        }
    }

    /**
     * Fills the screen black on even frameCount values and white on odd ones, for flashDuration
     * paints. It is drawn after the background and before the fighters, which stay visible.
     */
    private void drawFlash(Graphics graphics) {
        if (flashing) {
            if (GameEngine.getInstance().frameCount % 2 == 0) {
                flashTimer--;
                graphics.setColor(0);
            } else {
                flashTimer--;
                graphics.setColor(16777215);
            }
            if (flashTimer == 0) {
                flashTimer = flashDuration;
                flashing = false;
            }
            graphics.fillRect(0, 0, 240, 320);
        }
    }

    /**
     * Plays the win music, loads the victory images, rolls the drops, sums gold and experience,
     * and credits the money at once. rewardCount starts at 1 so the first card scrolls in.
     */
    private void loadRewards() {
        if (gameData.musicSupported && gameData.musicOn) {
            gameData.musicPath = "/music/win.mid";
            gameData.musicLoops = 1;
            engine.playSound(gameData.musicPath, gameData.musicLoops);
        }
        winImage = ResourceUtil.loadImage("/battle/battlebackground/win.ps");
        lvUpImage = ResourceUtil.loadImage("/battle/battlebackground/lvUp.ps");
        for (int i = 0; i < enemyCount; i++) {
            // Each enemy rolls 0 to 99 against its drop rate for each of the three kinds, so a
            // rate of 25 succeeds on 25 values in 100.
            if (randomRange(0, Integer.MAX_VALUE) % 100 < enemies[i].itemDropRate) {
                ObjectDef item = gameData.addItem(enemies[i].itemDrop, 1, true);
                rewardItemCount++;
                rewards.addElement(item);
            }
        }
        for (int i = 0; i < enemyCount; i++) {
            if (randomRange(0, Integer.MAX_VALUE) % 100 < enemies[i].weaponDropRate) {
                ItemData2 weapon = gameData.addWeapon(enemies[i].weaponDrop, 1, true);
                rewardWeaponCount++;
                rewards.addElement(weapon);
            }
        }
        for (int i = 0; i < enemyCount; i++) {
            if (randomRange(0, Integer.MAX_VALUE) % 100 < enemies[i].equipDropRate) {
                Consumable equip = gameData.addEquip(enemies[i].equipDrop, 1, true);
                rewardEquipCount++;
                rewards.addElement(equip);
            }
        }
        for (int i = 0; i < enemyCount; i++) {
            rewardGold += enemies[i].gold;
            rewardExp += enemies[i].exp;
        }
        // Experience is multiplied by energyRegen: two enemies worth 12 and 8 with a factor of 2
        // give 40. Gold is multiplied by bonus only when it is positive.
        rewardExp *= gameData.energyRegen;
        rewardExpTotal = rewardExp;
        if (gameData.bonus > 0) {
            rewardGold *= gameData.bonus;
        }
        gameData.money += rewardGold;
        rewardCount = 1;
    }

    /**
     * Moves one experience point per call from rewardExp to the hero and checks for a level after
     * each. A dead hero is finished at once.
     */
    private void awardExp(Actor hero) {
        if (learnedSkills == null) {
            learnedSkills = new String[heroes.length];
        }
        if (hero.dead) {
            levelStepDone = true;
            return;
        }
        if (rewardExp > 0) {
            hero.exp++;
            rewardExp--;
        } else {
            levelStepDone = true;
        }
        gameData.checkLevelUp(hero);
    }

    /**
     * Stops the music and loads the two defeat images. The null check makes this run once.
     */
    private void prepareDefeat() {
        if (loseImage1 == null) {
            if (gameData.musicSupported && gameData.musicOn) {
                engine.stopSound();
            }
            loseImage1 = ResourceUtil.loadImage("/battle/battlebackground/lose_1.ps");
            loseImage2 = ResourceUtil.loadImage("/battle/battlebackground/lose_2.ps");
        }
    }

    /**
     * Draws the right half of an image at (x, y).
     */
    private static void drawHalfImage(Graphics graphics, int x, int y, Image image, int anchor) {
        int halfWidth = image.getWidth() / 2;
        int height = image.getHeight();
        if (image != null) {
            ResourceUtil.drawImageRegion(graphics, image, 1 * halfWidth, 0, halfWidth, height, 0, x, y, anchor);
        }
    }

    /**
     * Runs while the companion strikes. When it strikes alone, it picks a random living target and
     * deals half the first living hero's total attack. When joining a crit, it only plays the run
     * and swing, because the hero's damage already carries its bonus.
     */
    private void updateTigerAttack() {
        if (!actionSucceeded && tigerTargetIndex == -1) {
            tigerTargetIndex = randomRange(0, Integer.MAX_VALUE) % enemyOrder.length;
            System.out.println(new StringBuffer().append("tigerAttackIndex ").append(tigerTargetIndex).toString());
            enemyIndex = (byte) tigerTargetIndex;
        }
        if (savedTigerX == -1 && savedTigerY == -1) {
            savedTigerX = tigerX;
            savedTigerY = tigerY;
        }
        if (lockedEnemyX == -1 && lockedEnemyY == -1) {
            lockedEnemyX = enemyPositions[enemyOrder[enemyIndex]][0];
            lockedEnemyY = enemyPositions[enemyOrder[enemyIndex]][1];
        }
        // The companion runs 15 px left and 8 px toward the target per call until 60 px right of
        // it.
        if (tigerX > lockedEnemyX + 60) {
            tigerX -= 15;
            if (tigerY > lockedEnemyY) {
                tigerY -= 8;
            } else if (tigerY < lockedEnemyY) {
                tigerY += 8;
            }
            tigerAction = 0;
            return;
        }
        // On arrival the strike is set up once: it moves into place and switches to sequence 1.
        // Damage and its number are added only for a solo strike.
        if (!tigerHit) {
            tigerHit = true;
            tigerX = lockedEnemyX + 60;
            tigerY = lockedEnemyY;
            tigerAction = 1;
            effectsOnHeroes = false;
            int x = enemyPositions[enemyOrder[enemyIndex]][0];
            int y = enemyPositions[enemyOrder[enemyIndex]][1];
            if (!actionSucceeded) {
                enemies[enemyOrder[enemyIndex]].damage = gameData.totalAttack(heroes[heroOrder[0]]) / 2;
                if (enemies[enemyOrder[enemyIndex]].damage >= enemies[enemyOrder[enemyIndex]].hp) {
                    enemies[enemyOrder[enemyIndex]].damage = enemies[enemyOrder[enemyIndex]].hp;
                }
                effects.removeAllElements();
                FloatingText text;
                (text = new FloatingText()).start(1, enemies[enemyOrder[enemyIndex]].damage, x, y, 90, 0, 0);
                text.anchor = enemyOrder[enemyIndex];
                effects.addElement(text);
            }
        }
        // After the swing, positions are restored and the flags cleared. A solo strike then
        // resolves enemy damage in state 6, with the action count zeroed for the new round.
        if (tigerAnim.isLastFrame(1)) {
            tigerAnim.setFrame(1, 0);
            tigerAction = 0;
            if (savedTigerX != -1 && savedTigerY != -1) {
                tigerX = savedTigerX;
                tigerY = savedTigerY;
                savedTigerX = -1;
                savedTigerY = -1;
            }
            if (lockedEnemyX != -1 && lockedEnemyY != -1) {
                enemyPositions[enemyOrder[enemyIndex]][0] = lockedEnemyX;
                enemyPositions[enemyOrder[enemyIndex]][1] = lockedEnemyY;
                lockedEnemyX = -1;
                lockedEnemyY = -1;
            }
            tigerAttacking = false;
            tigerHit = false;
            enemyStates[enemyOrder[enemyIndex]] = 0;
            if (battleState != 3) {
                skipActCount = true;
            } else {
                skipActCount = false;
            }
            if (!actionSucceeded) {
                actedCount = 0;
                tigerTargetIndex = -1;
                System.out.println(new StringBuffer().append("havenActNum5               ").append(actedCount).toString());
                battleState = 6;
                resultState = 1;
            }
        } else if (!actionSucceeded) {
            if (tigerAction == 1) {
                // A solo strike lands one hit, on frame 2 of the swing.
                if (enemies[enemyOrder[enemyIndex]].hitCount < 1) {
                    if (tigerAnim.getFrame(tigerAction) == 2) {
                        enemyStates[enemyOrder[enemyIndex]] = 2;
                        enemyAnims[enemyOrder[enemyIndex]].setFrame(enemyStates[enemyOrder[enemyIndex]], 0);
                        ((FloatingText) effects.elementAt(0)).visible = true;
                        enemies[enemyOrder[enemyIndex]].hitCount++;
                        ((FloatingText) effects.elementAt(0)).count++;
                    }
                } else {
                    enemies[enemyOrder[enemyIndex]].hitCount = 0;
                }
            }
            if (enemyAnims[enemyOrder[enemyIndex]].isLastFrame(2)) {
                enemyAnims[enemyOrder[enemyIndex]].setFrame(enemyStates[enemyOrder[enemyIndex]], 0);
                enemyStates[enemyOrder[enemyIndex]] = 0;
            }
        }
    }

    /**
     * Revives the party after the defeat popup finishes. It applies the heal from skill 50 to
     * every slot, clamped to max hp, refills mp to mpBase and adds 2000 money. State 6 then
     * resolves it through the skill branch, which puts the dead back into heroOrder, and
     * reviveMode ends in state 7.
     */
    private void startRevive() {
        reviveAnims = new SpriteAnimation[heroCount];
        currentSkill = gameData.addMagic(50, 1, false);
        effectX = heroPositions[0][0] + currentSkill.offsetX2;
        effectY = 160 + currentSkill.offsetY2;
        String animFile;
        int xmlIndex;
        if ((xmlIndex = (animFile = currentSkill.animFile).indexOf(".xml")) != -1) {
            animFile = animFile.substring(0, xmlIndex);
        }
        String animName = new StringBuffer().append(animFile).append(".ani").toString();
        for (int i = 0; i < heroCount; i++) {
            reviveAnims[i] = new SpriteAnimation(new StringBuffer().append("/role/").append(animName).toString(), "/role/");
            int x = heroPositions[i][0];
            int y = heroPositions[i][1];
            heroes[i].hpChange = GameState.magicHeal(currentSkill);
            if (heroes[i].hpChange + heroes[i].hp > gameData.maxHp(heroes[i])) {
                heroes[i].hpChange = gameData.maxHp(heroes[i]) - heroes[i].hp;
            }
            heroes[i].mp = heroes[i].mpBase;
            int amount = heroes[i].hpChange;
            FloatingText text;
            (text = new FloatingText()).start(0, amount, x, y, 90, 1, 40);
            text.anchor = i;
            effects.addElement(text);
        }
        skillInUse = true;
        gameData.money += 2000;
        battleState = 6;
        resultState = 0;
        reviveMode = true;
    }

    /**
     * Starts the special strike of skill 49 on every living enemy. Pending damage is either the
     * enemy's hp or 999999, so state 6 leaves each at 0 hp and dead. It sets flagU, adds 2000
     * money and puts the acting hero into state 3 as a caster without the bar.
     */
    private void startSecondKill() {
        effectsOnHeroes = false;
        currentSkill = gameData.addMagic(49, 1, false);
        String animFile;
        int xmlIndex;
        if ((xmlIndex = (animFile = currentSkill.animFile).indexOf(".xml")) != -1) {
            animFile = animFile.substring(0, xmlIndex);
        }
        String animName = new StringBuffer().append(animFile).append(".ani").toString();
        int damage = GameState.magicPower(currentSkill);
        hitAnim = new SpriteAnimation(new StringBuffer().append("/role/").append(animName).toString(), "/role/");
        sparkAnim = new SpriteAnimation("/role/shanguang.ani", "/role/");
        effects.removeAllElements();
        // Numbers are added in enemyOrder order, as the whole-side hit code expects.
        for (int i = 0; i < enemyOrder.length; i++) {
            if (damage >= enemies[enemyOrder[i]].hp) {
                enemies[enemyOrder[i]].damage = enemies[enemyOrder[i]].hp;
            } else {
                enemies[enemyOrder[i]].damage = 999999;
            }
            FloatingText text = new FloatingText();
            int x = enemyPositions[enemyOrder[i]][0];
            int y = enemyPositions[enemyOrder[i]][1];
            text.start(currentSkill.hitFrames.length, enemies[enemyOrder[i]].damage, x, y, 90, 0, 0);
            text.anchor = enemyOrder[i];
            effects.addElement(text);
        }
        effectX = enemyPositions[enemyOrder[0]][0] + currentSkill.offsetX1;
        effectY = 160 + currentSkill.offsetY1;
        gameData.flagU = true;
        skillInUse = true;
        gameData.money += 2000;
        heroes[heroOrder[activeHeroIndex]].actionType = 2;
        heroStates[heroOrder[activeHeroIndex]] = 3;
        battleState = 3;
    }

    /**
     * Draws the hint for the current case in a panel sized to its wrapped lines: 30 px plus one
     * line height per line. The attack and dodge hints are wrapped once; the bar hint is wrapped
     * again on every draw.
     */
    private void drawHelpText(Graphics graphics) {
        if (hintTexts == null) {
            hintTexts = new String[]{"\u6309\u4e2d5\u952e\u89e6\u53d1\u66b4\u51fb\u6548\u679c,\u66b4\u51fb\u7b49\u5f85\u65f6\u95f4\u53ef\u4ee5\u901a\u8fc7\u88c5\u5907\u6765\u589e\u52a0",
                    "\u6309\u4e2d5\u952e\u8fdb\u884c\u8eb2\u907f\uff0c\u8eb2\u907f\u7b49\u5f85\u65f6\u95f4\u53ef\u4ee5\u901a\u8fc7\u88c5\u5907\u6765\u589e\u52a0",
                    "\u6309\u4e2d5\u952e\uff0c\u6839\u636e\u4e0d\u540c\u7684\u989c\u8272\u4ea7\u751f\u4e0d\u540c\u7684\u6253\u51fb\u6548\u679c\u53ca\u4f24\u5bb3\uff0c\u7ea2 100%\u4f24\u5bb3\uff0c\u9ec4 30%\u4f24\u5bb3\uff0c\u7eff 70%\u4f24\u5bb3\uff0c\u84dd 50%\u4f24\u5bb3"};
        }
        int lineHeight = ResourceUtil.fontHeight + 2;
        graphics.setColor(255, 204, 0);
        if (battleState == 3 && heroes[heroOrder[activeHeroIndex]].actionType == 1 && hintLines == null) {
            // Lines wrap at eight glyph widths and start four glyph widths left of centre.
            hintLines = ResourceUtil.splitAndWrap(hintTexts[0], "\r\n", ResourceUtil.smallFont.stringWidth("\u54c8") * 8);
        }
        if (skillBarActive) {
            hintLines = ResourceUtil.splitAndWrap(hintTexts[2], "\r\n", ResourceUtil.smallFont.stringWidth("\u54c8") * 8);
        }
        if (battleState == 4 && enemies[enemyOrder[enemyIndex]].actionType == 1 && hintLines == null) {
            hintLines = ResourceUtil.splitAndWrap(hintTexts[1], "\r\n", ResourceUtil.smallFont.stringWidth("\u54c8") * 8);
        }
        if (backdrop != null) {
            backdrop.drawPanel(graphics, 38, 50, 0, panelWidth, 30 + lineHeight * hintLines.length, false, false);
        }
        for (int i = 0; hintLines != null && i < hintLines.length; i++) {
            graphics.drawString(hintLines[i], 120 - ResourceUtil.smallFont.stringWidth("\u54c8") * 4, 70 + lineHeight * i + GameFonts.textOffsetY, 20);
        }
    }

    /**
     * Drops both arrays so the next hint is built afresh.
     */
    private void clearHelpText() {
        hintLines = null;
        hintTexts = null;
    }

    /**
     * Returns 6 on one frameCount in six, so the target arrows twitch.
     */
    private int getBlinkOffset() {
        if (engine.frameCount % 6 == 0) {
            return 6;
        }
        return 0;
    }

    /**
     * Ends a hero's stepped hp gain from an item: it adds the part the steps left out, puts a
     * revived hero back in heroOrder, and sets the pose. A gain of 37 steps 7 five times and adds
     * 37 % 7 = 2 here; a gain of 7 steps 2 three times and adds 1.
     */
    private void finishHeroAction(int index) {
        if (heroes[index].hpChange >= 10) {
            heroes[index].hp += heroes[index].hpChange % (heroes[index].hpChange / 5);
        } else {
            heroes[index].hp += heroes[index].hpChange % 2;
        }
        heroes[index].hpShown = 0;
        heroes[index].hpChange = 0;
        if (heroes[index].dead) {
            // Revived hero rejoins the turn order
            byte[] order = new byte[heroOrder.length + 1];
            // The same slot-order insertion as the skill revive: slot 1 into {0, 2} gives {0, 1,
            // 2}.
            int source = 0;
            for (int j = 0; j < order.length; j++) {
                if (index < order.length) {
                    if (j == index) {
                        order[j] = (byte) index;
                    } else {
                        order[j] = heroOrder[source];
                        source++;
                    }
                } else if (j == order.length - 1) {
                    order[j] = (byte) index;
                } else {
                    System.out.println(new StringBuffer().append("role_Queue  ").append(source).toString());
                    order[j] = heroOrder[source];
                    source++;
                }
            }
            heroOrder = new byte[order.length];
            System.arraycopy(order, 0, heroOrder, 0, order.length);
            actedCount++;
            heroes[index].dead = false;
            System.out.println(new StringBuffer().append(index).append("    j    ").append(heroes[index].hp).toString());
            heroes[index].acted = true;
        }
        // A hero still at 0 hp keeps its current pose.
        if (heroes[index].hp > 0) {
            if (heroes[index].hp < gameData.maxHp(heroes[index]) / 5) {
                heroStates[index] = 6;
                return;
            }
            heroStates[index] = 0;
        }
    }
}
