package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tiger, the SMS shop behind the billing stand-in, the merchant shop and the activation, on
 * one new game: village (scene 0) first, then the hill (scene 1).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    /**
     * One phone and one game are shared by every test, so the tests run in name order and each one
     * starts from where the previous one left the game.
     */
    static Phone phone;
    static Object state;

    @BeforeClass
    public static void start() {
        phone = Phone.start();
        phone.awaitScene("MusicOptionScreen", 30000);
        phone.newGame();
        // Read once, right after the new game; every later check and every direct field write goes
        // to this object.
        state = phone.state();
    }

    static Object map() {
        return phone.scene();
    }

    /** Waits until the map takes keys: no fade, event, script or text. */
    static void idle() {
        phone.await("the map to be idle", new Phone.Check() {
            public boolean holds() {
                Object m = map();
                return phone.at("GameScreen") && !phone.getBool(m, "fading") && !phone.getBool(m, "eventRunning")
                        && !phone.getBool(m, "script.running") && Phone.get(m, "textLines") == null;
            }
        }, 20000);
    }

    /** Runs script entry n of the current scene and presses fire until it ends or opens a screen. */
    static void run(int entry) {
        phone.callBetweenFrames(Phone.get(map(), "script"), "run", entry);
        // Capped at 40 presses so that a script which never ends cannot hang the test. It also
        // stops as soon as the script leaves the map for another screen.
        for (int i = 0; i < 40 && phone.at("GameScreen") && phone.getBool(map(), "script.running"); i++) {
            phone.press(Phone.FIRE);
        }
        idle();
    }

    static int mapState() {
        return phone.getInt(map(), "state");
    }

    /**
     * Sums the count field over every entry with that id, because one id can fill more than one
     * entry. It gives 0 when there is none.
     */
    static int countOf(String list, String idField, int id, String countField) {
        Vector v = (Vector) Phone.get(state, list);
        int n = 0;
        for (int i = 0; i < v.size(); i++) {
            if (phone.getInt(v.elementAt(i), idField) == id) {
                n += phone.getInt(v.elementAt(i), countField);
            }
        }
        return n;
    }

    static void answerPaid(boolean paid) {
        // A static call on the player type. The answer stays set until it is called again, which
        // is why test b resets it in a finally block.
        Phone.call(null, phone.type("unnamed.ScriptPlayer"), "answerPaid", paid);
    }

    @Test
    public void a_tigerScreenOpensOnceUnlockedAndFoodRaisesItsEnergy() {
        phone.press('*');
        // Before the hunter's script runs, '*' leaves the map in state 0.
        assertEquals(0, mapState());            // no tiger yet
        run(4);                                 // the hunter: op64, tiger food x3
        assertTrue(phone.getBool(state, "autoSaveOn"));
        phone.press('*');
        assertEquals(4, mapState());
        assertTrue(phone.getBool(Phone.get(map(), "tigerScreen"), "ready"));
        phone.press('*');
        assertEquals(0, mapState());

        // Starting below full means the feed visibly raises the energy, from 50 to 52.
        Phone.set(state, "energy", 50);         // a tired tiger
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.RIGHT, 2);            // item tab
        phone.press(Phone.FIRE);
        Vector items = (Vector) Phone.get(state, "itemList");
        // Steps down until the selected entry has kind 4. The loop has no cap, so it relies on the
        // food granted by run(4).
        while (phone.getInt(items.elementAt(phone.getInt(Phone.get(map(), "cutscene.itemsPage"), "selectedIndex")), "kind") != 4) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);                // 使用 / 丢弃
        phone.press(Phone.FIRE);                // use: the tiger is shown
        phone.press(Phone.FIRE);                // feed
        assertEquals(52, phone.getInt(state, "energy"));
        phone.press(Phone.FIRE);
        // Three were granted and one was eaten, which leaves 2.
        assertEquals(2, countOf("itemList", "typeId", 4, "count"));
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, mapState());
    }

    /** Buys the ride (SMS product 2) from the right-soft-key shop, unpaid and then paid. */
    static void buyRide() {
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.await("the purchase to end", new Phone.Check() {
            public boolean holds() {
                return Phone.get(Phone.get(map(), "shop"), "purchase") == null;
            }
        }, 5000);
    }

    @Test
    public void b_smsRideUnpaidGrantsNothingPaidLetsTheHeroRide() {
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, mapState());
        buyRide();
        // An unpaid purchase sets nothing, so the hint flag stays false.
        assertFalse(phone.getBool(state, "hintShown"));
        answerPaid(true);
        // The answer goes back to unpaid even if the paid purchase fails, because test d needs an
        // unpaid activation.
        try {
            phone.press(Phone.UP);
            buyRide();
        } finally {
            answerPaid(false);
        }
        assertTrue(phone.getBool(state, "hintShown"));
        Object canvas = Display.getDisplay(phone.midlet).getCurrent();
        // Calls keyPressed directly rather than press(), so the key stays down across the frames
        // being waited on.
        Phone.call(canvas, canvas.getClass(), "keyPressed", Phone.FIRE);   // held on the bought ride
        phone.awaitFrames(phone.frames() + 2);
        int keys = phone.getInt(phone.type("unnamed.GameCanvas"), "keyState");
        Phone.call(canvas, canvas.getClass(), "keyReleased", Phone.FIRE);
        // If the refusal cleared the key only once, keyState reads 0 here. A key that stayed set
        // would trigger the refusal again every frame.
        assertEquals(0, keys);                  // refused once, not again every frame
        phone.press(Phone.RIGHT_SOFT);          // leave; "save soon" text
        phone.press(Phone.FIRE);
        assertEquals(0, mapState());

        // Riding is refused in the village and allowed on the hill, so '0' is tried in both
        // places.
        phone.press('0');                       // the village does not allow riding
        assertFalse(phone.getBool(state, "riding"));
        run(1);                                 // to the hill
        phone.press('0');
        assertTrue(phone.getBool(state, "riding"));
        Object hero = Phone.get(map(), "player");
        assertEquals("/role/wentian03.ani", Phone.get(hero, "animPath"));
        phone.hold(Phone.UP, 300);
        assertEquals(1, phone.getInt(hero, "moveDist"));
        phone.press('0');
        assertFalse(phone.getBool(state, "riding"));
    }

    @Test
    public void c_merchantShopSellsForMoneyAndRefusesWhenShort() {
        run(3);                                 // the chest: +100 money
        assertEquals(100, phone.getInt(state, "money"));
        phone.callBetweenFrames(Phone.get(map(), "script"), "run", 2);   // the merchant
        // No cap here: fire is pressed through the merchant's lines until the map reaches shop
        // state 2.
        while (mapState() != 2) {
            phone.press(Phone.FIRE);
        }
        assertTrue(phone.getBool(state, "shopOpen"));
        int swords = countOf("weaponList", "index", 0, "amount");
        phone.press(Phone.FIRE);                // 木剑 (weapon 0), 30
        // 100 minus the sword's price of 30 leaves 70.
        assertEquals(70, phone.getInt(state, "money"));
        assertEquals(swords + 1, countOf("weaponList", "index", 0, "amount"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);                // 铁剑 (weapon 3), 120
        // The sword costs 120 against 70 held, so the money and the stock stay unchanged and the
        // short-money message shows.
        assertEquals(70, phone.getInt(state, "money"));
        assertEquals(0, countOf("weaponList", "index", 3, "amount"));
        assertEquals("金币不够", Phone.get(map(), "message"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, mapState());
        assertFalse(phone.getBool(state, "shopOpen"));
        assertFalse(phone.getBool(state, "playerLocked"));
    }

    @Test
    public void d_activationUnpaidKeepsTheWayShut() {
        run(6);                                 // the gatekeeper: op68 (SMS #9), op69 -> label
        assertFalse(phone.getBool(state, "activated"));
        assertFalse(phone.getBool(state, "playerLocked"));
        short[] vars = (short[]) Phone.get(Phone.get(map(), "script"), "vars");
        // The jump at op69 skips the lines that would set vars[31].
        assertEquals(0, vars[31]);              // the lines after op69 never ran
        Object[] actors = (Object[]) Phone.get(map(), "actors");
        boolean standing = false;
        for (int i = 0; i < actors.length; i++) {
            // The gatekeeper is the actor whose hit box starts event 6, the same entry passed to
            // run(6).
            standing |= phone.getInt(actors[i], "hitBox.eventId") == 6 && phone.getBool(actors[i], "visible");
        }
        assertTrue(standing);                   // the gatekeeper still bars the way
    }
}
