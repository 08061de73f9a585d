/*
 * Drives the running game through Phone by key presses and by reading and writing fields, and
 * checks battle results: damage, MP, HP, money, drops, experience and the return to the map. Tests
 * run in name order and each picks up where the last one stopped: a to ea act in one sparring
 * battle opened by battleFrom, f wins it, g opens a second one that h and i carry on until i
 * escapes, ia fights a third with two members, and j loses on the hill. Waits poll a Phone.Check
 * and press keys inside it to answer hints and dialogue.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles opened by op3 from the game's own scripts: the village master's sparring (scene 0, entry
 * 3: two training dummies, enemy 3) and the hill bandit (scene 1, entry 1), fought with keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    /**
     * 53 is the character code of the digit 5, the key pressed for the crit, the dodge and the
     * timing bar.
     */
    static final int KEY5 = 53;
    static Phone phone;
    /**
     * The player's {posX, posY} taken by battleFrom just before a battle opens, compared by
     * backOnTheMap after it.
     */
    static int[] startedAt;

    @BeforeClass
    public static void start() {
        phone = Phone.start();
        phone.awaitScene("MusicOptionScreen", 30000);
        phone.press(Phone.LEFT_SOFT);   // music on
        phone.press(Phone.FIRE);        // new game
        // With -1, run only waits for the map to go idle, so the first test starts from a free
        // village map.
        run(-1);
    }

    /**
     * The current scene; while a battle is on it is the BattleScreen whose fields the helpers
     * below read.
     */
    static Object bs() {
        return phone.scene();
    }

    static int state() {
        return phone.getInt(bs(), "battleState");
    }

    static Object hero() {
        // roles is read from the GameState class itself, so it is a static array; index 0 is the
        // hero.
        return ((Object[]) Phone.get(phone.type("unnamed.GameState"), "roles"))[0];
    }

    static int gs(String field) {
        return phone.getInt(phone.state(), field);
    }

    static int call(Object target, String method, Object arg) {
        // A null target calls a static method of GameState, as with magicCost and magicPower; the
        // method must return an Integer.
        Class c = target == null ? phone.type("unnamed.GameState") : target.getClass();
        return ((Integer) Phone.call(target, c, method, arg)).intValue();
    }

    /** The enemy under the target cursor. */
    static Object target() {
        // enemyIndex is a position in enemyOrder, whose byte picks the slot in enemies: with order
        // {1, 0} and index 0 the cursor is on enemies[1].
        byte[] order = (byte[]) Phone.get(bs(), "enemyOrder");
        return ((Object[]) Phone.get(bs(), "enemies"))[order[phone.getInt(bs(), "enemyIndex")]];
    }

    /** Waits, dismissing the first-time hints with ok as a player would. */
    static void until(String what, final Phone.Check check) {
        phone.await(what, new Phone.Check() {
            public boolean holds() {
                // Each poll first presses fire on a showing hint, so a first-time hint cannot hold
                // the battle still until the 30 second limit runs out.
                if (phone.at("BattleScreen") && phone.getBool(bs(), "showHint")) {
                    phone.press(Phone.FIRE);
                }
                return check.holds();
            }
        }, 30000);
    }

    static void untilState(final int s) {
        until("battle state " + s, new Phone.Check() {
            public boolean holds() {
                return phone.at("BattleScreen") && state() == s;
            }
        });
    }

    static boolean idleMap() {
        // Idle means the map screen is active with neither the script runner nor a scene event
        // running.
        return phone.at("GameScreen") && phone.getBool(phone.engine(), "active")
                && !phone.getBool(phone.single("unnamed.ScriptRunner"), "running")
                && !phone.getBool(phone.scene(), "eventRunning");
    }

    /** Once the map is idle (ok answers any text), runs script entry k of the scene (k >= 0). */
    static void run(int entry) {
        phone.await("the idle map", new Phone.Check() {
            public boolean holds() {
                // Fire while not idle answers any text or choice; once idle no key is pressed, so
                // nothing extra reaches the map.
                if (!idleMap()) {
                    phone.press(Phone.FIRE);
                }
                return idleMap();
            }
        }, 40000);
        if (entry >= 0) {
            phone.callBetweenFrames(phone.single("unnamed.ScriptRunner"), "run", entry);
        }
    }

    /** Runs a script entry holding op3 and answers its dialogue until the battle opens. */
    static void battleFrom(int entry) {
        run(entry);
        // Taken before the script's dialogue is answered, so backOnTheMap can check that the
        // battle puts the player back on this spot.
        startedAt = new int[] {phone.getInt(phone.state(), "mapScreen.player.posX"), phone.getInt(phone.state(), "mapScreen.player.posY")};
        phone.await("the battle", new Phone.Check() {
            public boolean holds() {
                if (phone.at("GameScreen")) {
                    // Fire answers the script's dialogue until op3 switches to the battle.
                    phone.press(Phone.FIRE);
                }
                return phone.at("BattleScreen") && phone.getBool(phone.engine(), "active");
            }
        }, 30000);
    }

    static void untilMenu() {
        until("the command menu", new Phone.Check() {
            public boolean holds() {
                // command presses DOWN only after this, once slideDone shows the menu has slid
                // fully in.
                return phone.getBool(bs(), "slideDone");
            }
        });
    }

    /** On the heroes' turn: ok on the hero, then the command menu row. */
    static void command(int row) {
        untilState(0);
        phone.press(Phone.FIRE);
        untilMenu();
        // Rows as the tests use them: 0 attack, 1 skill, 2 item, 3 shop, 4 escape, 5 instant kill;
        // DOWN is pressed until menuIndex reaches the row.
        while (phone.getInt(bs(), "menuIndex") != row) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    /** Back (right soft key) out of lists and the menu to picking a hero. */
    static void backToPicking() {
        until("back to picking a hero", new Phone.Check() {
            public boolean holds() {
                // Right soft backs out one level per poll, from a list to the menu and from the
                // menu to picking a hero.
                if (phone.getBool(bs(), "inSubMenu") || phone.getBool(bs(), "slideDone")) {
                    phone.press(Phone.RIGHT_SOFT);
                }
                return state() == 0;
            }
        });
    }

    /** Back on the map, where the battle began, with the script that opened it going on. */
    static void backOnTheMap(int scene) {
        phone.await("the map", new Phone.Check() {
            public boolean holds() {
                if (phone.at("BattleScreen")) {
                    // Fire dismisses the win, escape or result screens until the map is active
                    // again.
                    phone.press(Phone.FIRE);
                }
                return phone.at("GameScreen") && phone.getBool(phone.engine(), "active");
            }
        }, 30000);
        assertEquals(scene, gs("mapScreen.sceneId"));
        assertEquals(startedAt[0], gs("mapScreen.player.posX"));
        assertEquals(startedAt[1], gs("mapScreen.player.posY"));
        assertFalse(phone.getBool(phone.state(), "inBattle"));
        // Text on the HUD shows that the script which opened the battle has gone on past op3.
        phone.await("the master's closing words", new Phone.Check() {
            public boolean holds() {
                return phone.getBool(phone.state(), "mapScreen.hud.textActive");
            }
        }, 5000);
    }

    @Test
    public void a_attackWithFiveInsideTheCritWindowHitsDouble() {
        // Entry 3 opens the sparring with the two dummies; the battle music must be playing.
        battleFrom(3);
        assertEquals("/music/zhandou.mid", Phone.get(phone.state(), "musicPath"));
        command(0);
        // Attack leads straight to picking a target, state 2.
        assertEquals(2, state());
        Object dummy = target();
        int hp = phone.getInt(dummy, "hp");
        int energy = gs("energy");
        // The plain damage is worked out before the hit, from the same dummy and hero the attack
        // uses.
        int plain = ((Integer) Phone.call(null, phone.type("unnamed.Combat"), "getDamageToEnemy", dummy, hero())).intValue();
        phone.press(Phone.FIRE);
        // The press waits until critTime is below full - 2, e.g. below 18 when totalMagic plus
        // critBonus is 20.
        final int full = call(phone.state(), "totalMagic", hero()) + phone.getInt(bs(), "critBonus");
        until("the crit window", new Phone.Check() {
            public boolean holds() {
                return phone.getBool(bs(), "waitingForPress") && phone.getInt(hero(), "critTime") < full - 2;
            }
        });
        phone.press(KEY5);
        assertTrue(phone.getBool(bs(), "showCritText"));
        // State 7 comes after the hit has landed, so hp and energy are final there.
        untilState(7);
        // twice the plain hit; while the pet has energy (4 spent) a quarter of power is added (BS:1478,1490)
        assertEquals(energy - 4, gs("energy"));
        assertEquals(hp - 2 * plain - phone.getInt(hero(), "power") / 4, phone.getInt(dummy, "hp"));
    }

    @Test
    public void b_damageSkillCostsMpAndHitsByTheTimingBar() {
        // Fire picks the first skill, which leads to picking a target, state 2; the next fire
        // chooses the dummy.
        command(1);
        Object skill = ((Vector) Phone.get(hero(), "skills")).elementAt(0);
        int mp = phone.getInt(hero(), "mp");
        phone.press(Phone.FIRE);
        assertEquals(2, state());
        Object dummy = target();
        int hp = phone.getInt(dummy, "hp");
        phone.press(Phone.FIRE);
        // MP is taken when the target is chosen, before the bar is played.
        assertEquals(mp - call(null, "magicCost", skill), phone.getInt(hero(), "mp"));
        until("the timing bar", new Phone.Check() {
            public boolean holds() {
                // barPos past 20 with the hint gone shows the bar is running and ready for the
                // press.
                return !phone.getBool(bs(), "showHint") && phone.getInt(bs(), "barPos") > 20;
            }
        });
        phone.press(KEY5);
        int pos = phone.getInt(bs(), "barPos");
        // edge is the distance to the nearer end: pos 40 on a bar of length 100 gives edge 40 and
        // share 70, so a skill of power 30 takes 21 hp.
        int edge = Math.min(pos, phone.getInt(bs(), "barLength") - pos);
        int share = edge < 25 ? 50 : edge < 55 ? 70 : edge < 70 ? 30 : 100;   // bar zones, middle best
        untilState(7);
        assertEquals(hp - call(null, "magicPower", skill) * share / 100, phone.getInt(dummy, "hp"));
    }

    @Test
    public void c_skillShortOfMpIsRefused() {
        untilState(0);
        // The test relies on the first skill costing more than 1 MP.
        Phone.set(hero(), "mp", Integer.valueOf(1));
        command(1);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals("\u6cd5\u529b\u4e0d\u8db3", Phone.get(bs(), "messageText"));   // 法力不足
        // The refusal keeps the hero at the menu, state 1, with mp untouched.
        assertEquals(1, state());
        assertEquals(1, phone.getInt(hero(), "mp"));
        // Leaves the battle at picking a hero for the next test.
        backToPicking();
    }

    @Test
    public void d_itemHealsTheHeroAndOneIsUsedUp() {
        untilState(0);
        // 30 plus the potion's 50 gives 80, which needs maxHp of at least 80 so the cap does not
        // cut it.
        Phone.set(hero(), "hp", Integer.valueOf(30));
        command(2);
        Object potion = ((Vector) Phone.get(bs(), "battleItems")).elementAt(0);   // 金创药 +50 HP
        int count = phone.getInt(potion, "count");
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        untilState(7);
        assertEquals(80, phone.getInt(hero(), "hp"));
        // The count is checked once the turn has passed to state 4, where the next test waits for
        // the enemy's hit.
        untilState(4);
        assertEquals(count - 1, phone.getInt(potion, "count"));
    }

    @Test
    public void e_enemyHitIsDodgedWithFiveInsideTheWindow() {
        untilState(4);
        final Object hero = hero();
        // Same window as the crit, built from totalSpirit and dodgeBonus and read from dodgeTime.
        final int full = call(phone.state(), "totalSpirit", hero) + phone.getInt(bs(), "dodgeBonus");
        int hp = phone.getInt(hero, "hp");
        until("the dodge window", new Phone.Check() {
            public boolean holds() {
                return phone.getBool(bs(), "waitingForPress") && phone.getInt(hero, "dodgeTime") < full - 2;
            }
        });
        phone.press(KEY5);
        assertTrue(phone.getBool(bs(), "showDodgeText"));
        untilState(7);
        // A dodged hit leaves hp where it was.
        assertEquals(hp, phone.getInt(hero, "hp"));
    }

    @Test
    public void ea_aHealCutToTheMissingHpEndsAtMaxHp() {
        untilState(0);
        int max = call(phone.state(), "maxHp", hero());
        // 12 below max, so the 50 point potion is cut to the missing 12.
        Phone.set(hero(), "hp", Integer.valueOf(max - 12));
        command(2);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        untilState(7);
        assertEquals(max, phone.getInt(hero(), "hp"));   // 12 in steps of 2, no remainder on top
        untilState(4);                                          // the potion is used up
    }

    static int potions() {
        // Count of the item with typeId 0, the potion the dummies drop; 0 when the list holds
        // none.
        Vector items = (Vector) Phone.get(phone.state(), "itemList");
        for (int i = 0; i < items.size(); i++) {
            if (phone.getInt(items.elementAt(i), "typeId") == 0) {
                return phone.getInt(items.elementAt(i), "count");
            }
        }
        return 0;
    }

    @Test
    public void f_freeInstantKillWinsWithDropsMoneyExpAndLevelUp() {
        int money = gs("money");
        int potions = potions();
        // flagU is still false, so this instant kill is the free one; h relies on its being set
        // here.
        assertFalse(phone.getBool(phone.state(), "flagU"));
        command(5);
        untilState(8);
        assertEquals("/music/win.mid", Phone.get(phone.state(), "musicPath"));
        assertTrue(phone.getBool(phone.state(), "flagU"));
        assertEquals(money + 2000 + 2 * 15, gs("money"));   // the kill's 2000 and the dummies' gold
        backOnTheMap(0);
        assertEquals(potions + 2, potions());               // each dummy drops one at 100 %
        assertEquals(2, phone.getInt(hero(), "level"));     // 2 x 60 exp, 100 to the next level
        assertEquals(20, phone.getInt(hero(), "exp"));
    }

    @Test
    public void g_shopSellsForMoneyAndRefusesWhenShort() {
        // A second sparring battle opens, entry 3 again.
        battleFrom(3);
        command(3);
        Object potion = ((Vector) Phone.get(bs(), "battleItems")).elementAt(0);
        int count = phone.getInt(potion, "count");
        int money = gs("money");
        // Price of the first shop entry, the one bought; the first battle item's count rising
        // shows it is the same potion.
        int price = phone.getInt(((Object[]) Phone.get(phone.state(), "shopItems"))[0], "price");
        phone.press(Phone.FIRE);
        assertTrue(phone.getBool(bs(), "buyMode"));
        phone.press(Phone.FIRE);
        assertEquals(money - price, gs("money"));
        assertEquals(count + 1, phone.getInt(potion, "count"));
        // One coin short of the price, so the next purchase must be refused with money and count
        // unchanged.
        Phone.set(phone.state(), "money", Integer.valueOf(price - 1));
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals("\u91d1\u5e01\u4e0d\u591f", Phone.get(bs(), "messageText"));   // 金币不够
        assertEquals(price - 1, gs("money"));
        assertEquals(count + 1, phone.getInt(potion, "count"));
        // Right soft leaves buy mode before backToPicking takes the battle back to picking a hero.
        phone.press(Phone.RIGHT_SOFT);
        backToPicking();
    }

    @Test
    public void h_instantKillOnceUsedIsAnSmsPurchaseAndUnpaidIsRefused() {
        // flagU was set by f, so instant kill now asks for an SMS purchase.
        untilState(0);
        int money = gs("money");
        int hp = phone.getInt(((Object[]) Phone.get(bs(), "enemies"))[0], "hp");
        command(5);
        until("the SMS answer", new Phone.Check() {
            public boolean holds() {
                // The popup closing is the SMS answer; unpaid, it leaves state 1 with money and
                // the first enemy's hp as they were.
                return Phone.get(bs(), "popup") == null;
            }
        });
        assertEquals(1, state());
        assertFalse(phone.getBool(bs(), "inSubMenu"));
        assertEquals(money, gs("money"));
        assertEquals(hp, phone.getInt(((Object[]) Phone.get(bs(), "enemies"))[0], "hp"));
    }

    /** Every roll of the battle's dice comes up 0. */
    static class Dice extends Random {
        /**
         * Only the no-argument nextInt is replaced.
         */
        public int nextInt() {
            return 0;
        }
    }

    @Test
    public void i_escapeByChanceLeavesTheBattleAndTheScriptGoesOn() {
        // h left the battle at the menu, state 1, so the menu is awaited directly rather than
        // through command.
        untilMenu();
        Phone.set(bs(), "random", new Dice());   // 0 < 30: the escape roll succeeds
        while (phone.getInt(bs(), "menuIndex") != 4) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        // Escaping also returns the player to where the battle opened, and the script goes on.
        backOnTheMap(0);
    }

    @Test
    public void ia_aMemberDownAtNoHpGetsNoExpFromAWin() {
        run(7);                                  // Xicheng's offer: ok takes "一起走吧", he joins
        run(-1);
        // roles[1] is the member who has just joined.
        Object xicheng = ((Object[]) Phone.get(phone.type("unnamed.GameState"), "roles"))[1];
        Phone.set(xicheng, "hp", Integer.valueOf(0));   // as left by a win he fell in
        int exp = phone.getInt(xicheng, "exp");
        battleFrom(3);
        Object[] dummies = (Object[]) Phone.get(bs(), "enemies");
        // Each dummy gets 1 hp so one attack fells it: two attacks, then state 8, the win.
        for (int i = 0; i < dummies.length; i++) {
            Phone.set(dummies[i], "hp", Integer.valueOf(1));  // one blow each
        }
        command(0);
        phone.press(Phone.FIRE);
        untilState(7);
        command(0);
        phone.press(Phone.FIRE);
        untilState(8);
        backOnTheMap(0);
        // A member at 0 hp gets none of the win's experience.
        assertEquals(exp, phone.getInt(xicheng, "exp"));
        run(8);                                  // he leaves again at the well
        run(-1);
    }

    @Test
    public void j_defeatWithTheReviveUnpaidShowsTheLoseScreenThenTheTitle() {
        run(1);                                  // to the hill
        phone.await("the hill", new Phone.Check() {
            public boolean holds() {
                return idleMap() && gs("mapScreen.sceneId") == 1;
            }
        }, 30000);
        // At 1 hp the hero falls to the bandit and the battle reaches state 9, the defeat.
        Phone.set(hero(), "hp", Integer.valueOf(1));
        battleFrom(1);                           // the bandit
        untilState(9);
        until("the lose screen", new Phone.Check() {
            public boolean holds() {
                // The revive is left unpaid: once its popup is gone and the lose image is loaded,
                // fire goes back to the title.
                return Phone.get(bs(), "popup") == null && Phone.get(bs(), "loseImage1") != null;
            }
        });
        phone.press(Phone.FIRE);
        phone.awaitScene("MusicOptionScreen", 30000);
    }
}
