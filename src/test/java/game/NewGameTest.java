/*
 * Plays a new game through the real MIDlet. The class setup waits for the music prompt and answers
 * it with the left soft key. Test a presses fire, waits through the story screen onto the village
 * map, and checks the scene, hero position, map name and music. Test b runs after it because
 * methods run in name order, and it walks the hero from where test a left him.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game from the title menu through the story to the village map, and the hero walking it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    /**
     * Shared by both tests; the second one depends on the game state the first leaves behind.
     */
    static Phone phone;

    @BeforeClass
    public static void start() {
        phone = Phone.start();
        phone.awaitScene("MusicOptionScreen", 30000);
        phone.press(Phone.LEFT_SOFT);
    }

    static int hero(String field) {
        // Reads the hero as element 0 of GameState's static roles array, since Phone.get on a
        // Class reads a static field.
        return phone.getInt(((Object[]) Phone.get(phone.type("unnamed.GameState"), "roles"))[0], field);
    }

    static int camera(String field) {
        // The camera offsets live in the current scene's tileMap, so the field name is prefixed
        // with that path.
        return phone.getInt(phone.scene(), "tileMap." + field);
    }

    @Test
    public void a_newGameShowsTheStoryThenTheHeroAtTheStartOfTheVillage() {
        phone.press(Phone.FIRE);
        phone.awaitScene("StoryScreen", 10000);
        // Up to a minute is allowed for the story to play out on its own, with no key pressed.
        phone.awaitScene("GameScreen", 60000);
        phone.await("the map name", new Phone.Check() {
            public boolean holds() {
                return Phone.get(phone.scene(), "textLines") != null;
            }
        }, 5000);
        assertEquals(0, phone.getInt(phone.scene(), "sceneId"));
        assertEquals(240, hero("posX"));                      // startmap.bin row 0
        assertEquals(240, hero("posY"));
        assertEquals("青石村", new String(((char[][]) Phone.get(phone.scene(), "textLines"))[0]));
        assertEquals("/music/map3.mid", Phone.get(phone.state(), "musicPath"));
    }

    @Test
    public void b_arrowsAndNumberKeysWalkTheHeroUntilTheRockStopsHimAndTheCameraFollows() {
        // Keys would not move the hero while the map name box shows or the player is locked, so
        // the test waits for both to clear.
        phone.await("the map name to go", new Phone.Check() {
            public boolean holds() {
                return Phone.get(phone.scene(), "textLines") == null && !phone.getBool(phone.state(), "playerLocked");
            }
        }, 10000);
        phone.hold(Phone.RIGHT, 1500);
        assertEquals(264, hero("posX"));                      // the rock's left side is x 272
        assertEquals(4, hero("dir"));
        // A number key is sent as its character code; the 8 key moves the hero toward a larger
        // posY and sets dir 2.
        phone.hold('8', 300);
        assertTrue(hero("posY") > 240);
        assertEquals(2, hero("dir"));
        // The camera keeps the hero 120 pixels from the view's left edge and 160 from its top, so
        // with posX 264 scrollX must be 144.
        assertEquals(hero("posX") - 120, camera("scrollX"));
        assertEquals(hero("posY") - 160, camera("scrollY"));
    }
}
