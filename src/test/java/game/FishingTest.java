/*
 * Tests the pond's fishing in name order on one new game: the two starting baits are spent by the
 * first two casts, so the third finds none. Each cast places the hero at the bank and presses
 * fire; the marker is then stopped by setting its speed to 0 and its position directly, and the
 * result is read from GameState flags, the item counts and the first line of the text box.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The village pond (scene 0, zone row 2, script entry 2): op80 bait check and fishing game, op81. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FishingTest {

    /**
     * typeIds of bait and fish in itemList.
     */
    static final int BAIT = 3, FISH = 5;
    static Phone phone;

    @BeforeClass
    public static void start() {
        phone = Phone.start();
        phone.awaitScene("MusicOptionScreen", 30000);
        phone.newGame();
    }

    static int count(int id) {
        Vector items = (Vector) Phone.get(phone.state(), "itemList");
        for (int i = 0; i < items.size(); i++) {
            if (phone.getInt(items.elementAt(i), "typeId") == id) {
                return phone.getInt(items.elementAt(i), "count");
            }
        }
        // 0 when the item is not in the list at all.
        return 0;
    }

    /** Faces the pond from above and presses fire, as a player standing at its bank. */
    static void castAtThePond() {
        Object hero = ((Object[]) Phone.get(phone.type("unnamed.GameState"), "roles"))[0];
        // The hero is placed at (368, 318) facing direction 2 instead of walking there.
        Phone.set(hero, "posX", 368);
        Phone.set(hero, "posY", 318);
        Phone.set(hero, "dir", 2);
        phone.press(Phone.FIRE);
    }

    /** Lets the marker rest at x and stops it with fire, as a player's well-timed press would. */
    static void stopMarkerAt(int position) {
        Object game = Phone.get(phone.scene(), "fishing");
        // Speed 0 keeps the marker at the set position until fire stops it.
        Phone.set(game, "speed", 0);
        Phone.set(game, "position", position);
        phone.press(Phone.FIRE);
    }

    static String shownText() {
        phone.await("a text box", new Phone.Check() {
            public boolean holds() {
                return Phone.get(phone.scene(), "textLines") != null;
            }
        }, 5000);
        return new String(((char[][]) Phone.get(phone.scene(), "textLines"))[0]);
    }

    static void closeText() {
        phone.press(Phone.FIRE);
        phone.await("the script to end", new Phone.Check() {
            public boolean holds() {
                // A test ends only once the pond script has finished, so the next cast starts it
                // afresh.
                return !phone.getBool(phone.scene(), "script.running");
            }
        }, 5000);
    }

    @Test
    public void a_baitAndAStopInTheZoneCatchesAFish() {
        assertEquals(2, count(BAIT));
        castAtThePond();
        assertTrue(phone.getBool(phone.state(), "fishing"));
        // The bait is taken as soon as the cast starts.
        assertEquals(1, count(BAIT));
        // 45 lies inside the catch zone.
        stopMarkerAt(45);
        assertTrue(phone.getBool(phone.state(), "fishCaught"));
        assertTrue(shownText().startsWith("钓到"));
        assertEquals(1, count(FISH));
        closeText();
    }

    @Test
    public void b_aStopOutsideTheZoneCatchesNothing() {
        castAtThePond();
        assertEquals(0, count(BAIT));
        // Position 0 lies outside the zone, so the fish count stays at 1.
        stopMarkerAt(0);
        assertFalse(phone.getBool(phone.state(), "fishCaught"));
        assertTrue(shownText().startsWith("鱼跑"));
        assertEquals(1, count(FISH));
        closeText();
    }

    @Test
    public void c_withoutBaitTheScriptTakesTheOtherBranch() {
        castAtThePond();
        assertTrue(shownText().startsWith("没有鱼饵"));
        // Without bait no fishing game is made.
        assertFalse(phone.getBool(phone.state(), "fishing"));
        assertNull(Phone.get(phone.scene(), "fishing"));
        closeText();
    }
}
