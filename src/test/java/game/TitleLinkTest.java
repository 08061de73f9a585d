/*
 * Drives one running MIDlet through the opening music prompt with the right soft key, then picks
 * the title menu entry with value -1 and waits for the game loop to stop. Tests run in name order
 * and share the static phone, so the second test relies on the first having left the title menu
 * showing.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The music prompt answered "off", then the add-on link entry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleLinkTest {

    static Phone phone;

    @BeforeClass
    public static void start() {
        phone = Phone.start();
        phone.awaitScene("MusicOptionScreen", 30000);
    }

    @Test
    public void a_musicPromptRightSoftKeyLeavesTheMusicOff() {
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, phone.getInt(phone.scene(), "screenState"));
        assertFalse(phone.getBool(phone.state(), "musicOn"));
    }

    @Test
    public void b_addOnLinkEntryHandsTheLinkOnAndExits() {
        assertEquals("http://localhost/", Phone.get(phone.scene(), "addMenuLink"));
        // choose reads TitleMenuTest's static phone, so it must point at this class's phone before
        // the call.
        TitleMenuTest.phone = phone;
        TitleMenuTest.choose(-1);
        final Object engine = phone.engine();
        // engine is captured once, before the wait, for the anonymous Check to read; the wait
        // lasts up to 10000 ms.
        phone.await("the game loop to stop", new Phone.Check() {
            public boolean holds() {
                return !phone.getBool(engine, "running");
            }
        }, 10000);
    }
}
