/*
 * Walks the title menu's entries on one MIDlet, started once in start and shared through the
 * static phone. Tests run in name order: the first needs the fresh music prompt (state 0), each
 * later one returns to the title menu (state 2) so choose can find menuItems, and the last ends
 * the MIDlet. The shown states are 5 for sound, 6 for help and 7 for about.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu's own entries, on one running MIDlet, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    static Phone phone;

    @BeforeClass
    public static void start() {
        phone = Phone.start();
        phone.awaitScene("MusicOptionScreen", 30000);
    }

    static int screenState() {
        return phone.getInt(phone.scene(), "screenState");
    }

    /** Moves the title cursor to the entry with the given menu value and presses fire. */
    static void choose(int item) {
        // Finds the last index whose byte equals item, so a duplicate value picks its later entry,
        // and a value absent from the list leaves target at 0, the first entry; with menuItems
        // {1,2,3,4,5}, choose(3) gives target 2.
        byte[] items = (byte[]) Phone.get(phone.scene(), "menuItems");
        int target = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                target = i;
            }
        }
        // Only DOWN presses are sent, so reaching target depends on DOWN moving selectedIndex
        // until it matches.
        while (phone.getInt(phone.scene(), "selectedIndex") != target) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    @Test
    public void a_musicPromptLeftSoftKeyTurnsTheTitleMusicOn() {
        // State 0 holds only before any key reaches this MIDlet, which is why this test sorts
        // first.
        assertEquals(0, screenState());
        phone.press(Phone.LEFT_SOFT);
        assertEquals(2, screenState());
        assertTrue(phone.getBool(phone.state(), "musicOn"));
        assertEquals("/music/piantou.mid", Phone.get(phone.state(), "musicPath"));
    }

    @Test
    public void b_soundPageTurnsTheMusicOffAndOn() {
        choose(2);
        assertEquals(5, screenState());
        // On the sound page DOWN then FIRE must clear musicOn, and UP then FIRE must set it again.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertFalse(phone.getBool(phone.state(), "musicOn"));
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertTrue(phone.getBool(phone.state(), "musicOn"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, screenState());
    }

    @Test
    public void c_helpShowsTheHelpTextAndScrolls() {
        choose(3);
        assertEquals(6, screenState());
        String[] lines = (String[]) Phone.get(phone.scene(), "helpLines");
        assertTrue(lines.length > 2);
        phone.press(Phone.DOWN);
        // One DOWN press must raise helpScroll above zero, which the earlier check of more than
        // two help lines makes possible.
        assertTrue(phone.getInt(phone.scene(), "helpScroll") > 0);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, screenState());
        // Leaving help resets helpScroll to 0.
        assertEquals(0, phone.getInt(phone.scene(), "helpScroll"));
    }

    @Test
    public void d_aboutShowsTheAboutText() {
        choose(4);
        assertEquals(7, screenState());
        String[] lines = (String[]) Phone.get(phone.scene(), "aboutLines");
        assertTrue(lines.length > 0 && lines[0].length() > 0);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, screenState());
    }

    @Test
    public void e_pauseShowsTheSplashAndAKeyResumes() {
        Object engine = phone.engine();
        // The lifecycle methods are called by name on the MIDlet: pauseApp must set both
        // showSplash and paused, while startApp clears only paused, so the splash stays until the
        // FIRE press.
        Phone.call(phone.midlet, "pauseApp");
        assertTrue(phone.getBool(engine, "showSplash"));
        assertTrue(phone.getBool(engine, "paused"));
        Phone.call(phone.midlet, "startApp");
        assertFalse(phone.getBool(engine, "paused"));
        phone.press(Phone.FIRE);
        assertFalse(phone.getBool(engine, "showSplash"));
        assertEquals(2, screenState());
    }

    @Test
    public void f_exitEndsTheMidlet() {
        choose(5);
        final Object engine = phone.engine();
        // Passes once running turns false within 10000 ms.
        phone.await("the game loop to stop", new Phone.Check() {
            public boolean holds() {
                return !phone.getBool(engine, "running");
            }
        }, 10000);
    }
}
