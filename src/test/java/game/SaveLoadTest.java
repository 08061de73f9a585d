/*
 * Checks the save slots through key presses: loading from the title with no save, saving and
 * loading from the in-game menu, the save stone (script op 33) saving to slot 1 while its script
 * waits, and loading that slot from the title after exiting. Tests run in name order, and each
 * continues the game the previous one left. snapshot() turns what a save keeps into one string, so
 * a load is checked by comparing two snapshots. The setup answers the music prompt with the right
 * soft key.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Three save slots in the record store: the game menu, the save stone (op33) and the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {

    static Phone phone;
    /**
     * The snapshot test c takes just after the stone saves to slot 1; test d compares it after
     * loading that slot from the title.
     */
    static String stoneSave;

    @BeforeClass
    public static void start() {
        phone = Phone.start();
        phone.awaitScene("MusicOptionScreen", 30000);
        phone.press(Phone.RIGHT_SOFT);
        // Gives TitleMenuTest this running Phone, so that the TitleMenuTest.choose calls below act
        // on it.
        TitleMenuTest.phone = phone;
    }

    static Object gs() {
        return phone.state();
    }

    static Object hero() {
        // The hero is element 0 of GameState's static roles array.
        return ((Object[]) Phone.get(phone.type("unnamed.GameState"), "roles"))[0];
    }

    static short[] vars() {
        return (short[]) Phone.get(gs(), "progress.vars");
    }

    /**
     * Skips a story screen with fire, then waits until the given scene's map is active with no
     * fade, event or text box.
     */
    static void awaitMap(final int sceneId) {
        phone.await("the map of scene " + sceneId, new Phone.Check() {
            public boolean holds() {
                if (phone.at("StoryScreen")) {
                    phone.press(Phone.FIRE);
                }
                Object m = phone.scene();
                return phone.at("GameScreen") && phone.getBool(phone.engine(), "active") && !phone.getBool(m, "fading")
                        && !phone.getBool(m, "eventRunning") && Phone.get(m, "textLines") == null
                        && phone.getInt(m, "sceneId") == sceneId;
            }
        }, 60000);
    }

    /** Opens the game menu's system tab and confirms its entry at row (0 save, 1 load). */
    static void systemEntry(int row) {
        // Left soft opens the game menu, left moves to the system tab, and fire enters it. Each
        // down press moves the cursor one entry from the first, and the last fire confirms.
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN, row);
        phone.press(Phone.FIRE);
    }

    /** What a save keeps: scene, position, party, stats, items, gear, skills, money, a variable, missions. */
    static String snapshot() {
        Object h = hero();
        // Being a string, the snapshot shows both states in full when an assertEquals fails.
        StringBuffer s = new StringBuffer().append(Phone.get(phone.scene(), "sceneId")).append(" at ")
                .append(Phone.get(h, "posX")).append(',').append(Phone.get(h, "posY"))
                .append(" party ").append(((Object[]) Phone.get(phone.type("unnamed.GameState"), "roles")).length)
                .append(" lv ").append(Phone.get(h, "level")).append(" hp ").append(Phone.get(h, "hp"))
                .append(" skills ").append(((Vector) Phone.get(h, "skills")).size())
                .append(" $").append(Phone.get(gs(), "money")).append(" v9=").append(vars()[9])
                .append(" missions ").append(((Vector) Phone.get(gs(), "missionList")).size()).append(" items");
        Vector items = (Vector) Phone.get(gs(), "itemList");
        // Items are listed in list order, so a load must restore them in the same order to match.
        for (int i = 0; i < items.size(); i++) {
            s.append(' ').append(Phone.get(items.elementAt(i), "typeId")).append('x').append(Phone.get(items.elementAt(i), "count"));
        }
        // The first weapon slot may be empty, as test b empties it before loading.
        Object weapon = ((Object[]) Phone.get(gs(), "weapons"))[0];
        return s.append(" weapon ").append(weapon == null ? null : Phone.get(weapon, "title")).toString();
    }

    @Test
    public void a_anEmptySlotCannotBeLoadedFromTheTitle() {
        TitleMenuTest.choose(1);
        // Choosing load with no saved slot leaves the title in screenState 4. Fire then returns to
        // the music prompt with no archive menu, and right soft shows the title menu again
        // (screenState 2).
        assertEquals(4, phone.getInt(phone.scene(), "screenState"));
        phone.press(Phone.FIRE);
        assertTrue(phone.at("MusicOptionScreen"));
        assertFalse(phone.getBool(phone.scene(), "archiveMenu.active"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, phone.getInt(phone.scene(), "screenState"));
    }

    @Test
    public void b_saveChangeTheGameAndLoadFromTheGameMenu() {
        TitleMenuTest.choose(0);
        awaitMap(0);
        // Moves the hero off his start and adds an item, a mission and vars[9] = 5, so the save
        // differs from a fresh game.
        phone.hold(Phone.DOWN, 300);
        Phone.call(gs(), "addItem", 0, 3, true);
        Phone.call(gs(), "addMission", 0);
        vars()[9] = 5;
        String saved = snapshot();
        systemEntry(0);
        // Fire saves into the first slot of the list; the slot's flag, hero name and year are then
        // checked.
        phone.press(Phone.FIRE);
        assertEquals(1, ((byte[]) Phone.get(gs(), "rmsFlags"))[0]);
        assertEquals(Phone.get(hero(), "roleName"), ((String[]) Phone.get(gs(), "rmsNames"))[0]);
        // The saved year is compared with the current year in GMT+8.
        assertEquals(Calendar.getInstance(TimeZone.getTimeZone("GMT+8")).get(Calendar.YEAR), ((short[]) Phone.get(gs(), "rmsYears"))[0]);
        // Three right soft presses back out of the save list and the menu to the map.
        phone.press(Phone.RIGHT_SOFT, 3);

        // Each field that snapshot() reads is changed here, so the load below has to restore every
        // one of them.
        phone.hold(Phone.UP, 500);
        Phone.call(gs(), "addItem", 1, 1, true);
        Phone.set(gs(), "money", 999);
        Phone.set(hero(), "level", 7);
        Phone.set(hero(), "hp", 1);
        ((Vector) Phone.get(hero(), "skills")).removeAllElements();
        ((Vector) Phone.get(gs(), "missionList")).removeAllElements();
        ((Object[]) Phone.get(gs(), "weapons"))[0] = null;
        vars()[9] = 0;
        // Run between frames so that no script on the map starts beside the exit script, which
        // leads to scene 1.
        phone.callBetweenFrames(Phone.get(phone.scene(), "script"), "run", 1); // the village exit: to the hill
        awaitMap(1);
        assertNotEquals(saved, snapshot());

        // Load entry, first slot; awaitMap(0) because the save was made in scene 0.
        systemEntry(1);
        phone.press(Phone.FIRE);
        awaitMap(0);
        assertEquals(saved, snapshot());
    }

    @Test
    public void c_theSaveStoneOpensTheSaveListAndItsScriptGoesOnWhenItCloses() {
        // Puts the hero beside the save stone, facing it with dir 2, so that fire examines it.
        Phone.set(hero(), "posX", 152);
        Phone.set(hero(), "posY", 318);
        Phone.set(hero(), "dir", 2);
        phone.press(Phone.FIRE);
        Object map = phone.scene();
        Object script = Phone.get(map, "script");
        assertTrue(phone.getBool(map, "archiveMenu.active"));
        // The open save list belongs to the stone's script, which is stopped at op 33.
        assertEquals(33, phone.getInt(script, "opcode"));
        // Down moves to the second slot and fire saves there, so flag 1 is set.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(1, ((byte[]) Phone.get(gs(), "rmsFlags"))[1]);
        stoneSave = snapshot();
        // The script stays running while the list is open and continues only after right soft
        // closes the list.
        assertTrue(phone.getBool(script, "running"));
        phone.press(Phone.RIGHT_SOFT);
        assertFalse(phone.getBool(map, "archiveMenu.active"));
        // Three frames let the script step past op 33 to op 10, which opens a text box.
        phone.awaitFrames(phone.frames() + 3);
        assertEquals(10, phone.getInt(script, "opcode"));
        assertTrue(Phone.get(map, "textLines") != null);
    }

    @Test
    public void d_aSlotSavedInTheGameLoadsFromTheTitle() {
        // Waits until the stone's script from test c has finished and the map is idle again.
        awaitMap(0);
        // Moves the hero away from where the stone save put him, so the load has to restore his
        // position.
        phone.hold(Phone.UP, 500);
        systemEntry(5); // exit to the title
        phone.await("the title menu", new Phone.Check() {
            public boolean holds() {
                return phone.at("MusicOptionScreen") && phone.getInt(phone.scene(), "screenState") == 2;
            }
        }, 20000);
        // The title's load entry; down and fire pick slot 1, the one the stone wrote.
        TitleMenuTest.choose(1);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        awaitMap(0);
        assertEquals(stoneSave, snapshot());
    }
}
