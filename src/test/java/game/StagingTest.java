package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Scripted staging at the temple fair (scene 2, reached through the village's top exit): each
 * waiting opcode lets its script go on once the motion ends, and the actor or camera ends where
 * the script said. Rows of /data/m2: 1 troupe master, 2 and 3 dancers, 4 stage, 5 drum,
 * 6 fortune teller, 7 Beimingxue, 8 wild dog.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StagingTest {

    static Phone phone;

    @BeforeClass
    public static void start() {
        phone = Phone.start();
        phone.awaitScene("MusicOptionScreen", 30000);
        phone.newGame();
        // walk up into the village's top exit
        place(hero(), 240, 48, 1);
        phone.hold(Phone.UP, 300);
        phone.await("the fair", new Phone.Check() {
            public boolean holds() {
                // The fair counts as reached only once scene 2 shows with no fade, no script and
                // no text. Otherwise the first test could press keys into the entrance event.
                return phone.at("GameScreen") && phone.getInt(phone.scene(), "sceneId") == 2
                        && !phone.getBool(phone.scene(), "fading") && !running()
                        && Phone.get(phone.scene(), "textLines") == null;
            }
        }, 20000);
        awaitIdle();
    }

    /** Gives the given rolls in turn. */
    static class Rolls extends Random {
        final int[] rolls;
        int next;

        Rolls(int[] rolls) {
            this.rolls = rolls;
        }

        public int nextInt() {
            // The index wraps, so the rolls repeat. With five rolls, the sixth call returns the
            // first again.
            return rolls[next++ % rolls.length];
        }
    }

    static Object runner() {
        return phone.single("unnamed.ScriptRunner");
    }

    static boolean running() {
        return phone.getBool(runner(), "running");
    }

    static Object hero() {
        // roles[0] is the hero; test d reads roles[1] as the follower.
        return ((Object[]) Phone.get(phone.type("unnamed.GameState"), "roles"))[0];
    }

    static Object row(int id) {
        Vector sprites = (Vector) Phone.get(phone.type("unnamed.GameState"), "sprites");
        for (int i = 0; i < sprites.size(); i++) {
            if (phone.getInt(sprites.elementAt(i), "id") == id) {
                return sprites.elementAt(i);
            }
        }
        // Throws instead of returning null, so a missing row fails at the lookup rather than
        // later.
        throw new AssertionError("no actor for row " + id);
    }

    static void place(Object actor, int x, int y, int dir) {
        Phone.set(actor, "posX", Integer.valueOf(x));
        Phone.set(actor, "posY", Integer.valueOf(y));
        Phone.set(actor, "dir", Integer.valueOf(dir));
    }

    static void assertAt(Object actor, int x, int y) {
        // Both coordinates are compared as one "x,y" string, so a failure shows the whole
        // position.
        assertEquals(x + "," + y, phone.getInt(actor, "posX") + "," + phone.getInt(actor, "posY"));
    }

    /** Stands the hero at (x,y) facing dir and presses ok: talks to / examines what is ahead. */
    static void examine(int x, int y, int dir, final int entry) {
        place(hero(), x, y, dir);
        phone.press(Phone.FIRE);
        phone.await("script " + entry, new Phone.Check() {
            public boolean holds() {
                // The argument identifies the entry the runner is on, so an earlier script still
                // running does not count.
                return running() && phone.getInt(runner(), "argument") == entry;
            }
        }, 5000);
    }

    /** Waits until the script stands waiting on opcode op (its motion or text not yet done). */
    static void until(final int op) {
        phone.await("opcode " + op, new Phone.Check() {
            public boolean holds() {
                // A false ready flag means the opcode is still waiting for its motion or text.
                return running() && phone.getInt(runner(), "opcode") == op && !phone.getBool(runner(), "ready");
            }
        }, 20000);
    }

    /** Waits for the script's next dialog or text and checks that it is the one at frame pc. */
    static void next(int pc) {
        phone.await("text at frame " + pc, new Phone.Check() {
            public boolean holds() {
                int op = phone.getInt(runner(), "opcode");
                // Opcodes 2 and 10 are the ones that show a dialog or a text.
                return (op == 2 || op == 10) && !phone.getBool(runner(), "ready");
            }
        }, 20000);
        assertEquals(pc, phone.getInt(runner(), "pc"));
    }

    /** Presses ok until the shown dialog or text is gone and the script has moved on. */
    static void close() {
        int pc = phone.getInt(runner(), "pc");
        // Stops once the pc moves past the text or the script ends. A text that needs several
        // pages takes several presses.
        while (running() && phone.getInt(runner(), "pc") == pc) {
            phone.press(Phone.FIRE);
        }
    }

    static void awaitIdle() {
        phone.await("the script to end", new Phone.Check() {
            public boolean holds() {
                // The player lock must also clear, not just the runner, before the next test can
                // move the hero.
                return !running() && !phone.getBool(phone.state(), "playerLocked");
            }
        }, 30000);
    }

    @Test
    public void a_dancerWalksHerPathAndBack() {
        Object a = row(2);
        examine(176, 168, 1, 2);
        next(1);
        close();
        next(3);                                // op14 done: the path ended at its last point
        assertAt(a, 224, 200);
        close();
        next(5);                                // op15 done: back at (176,152), facing down
        assertAt(a, 176, 152);
        assertEquals(2, phone.getInt(a, "dir"));
        close();
        awaitIdle();
    }

    @Test
    public void b_dancersSlideTogetherPlayAnActionAndFreeze() {
        Object a = row(2), b = row(3);
        examine(304, 168, 1, 3);
        next(1);
        close();
        // Waiting on op29 means op16 has finished: 152 + 32 = 184 for both dancers.
        until(29);                              // op16 done: both slid 32 px down
        assertAt(a, 176, 184);
        assertAt(b, 304, 184);
        assertEquals(4, phone.getInt(b, "action"));
        next(4);                                // op29 done: the action played twice, then restored
        assertEquals(0, phone.getInt(b, "action"));
        assertFalse(phone.getBool(phone.state(), "shopOpen"));
        close();
        next(7);                                // op16 back up, op47 froze dancer B
        assertAt(a, 176, 152);
        assertAt(b, 304, 152);
        assertEquals(4, phone.getInt(b, "controlMode"));
        close();
        awaitIdle();
    }

    @Test
    public void c_heroWalksTheStage() {
        examine(240, 128, 1, 4);
        next(4);                                // op49: path up to y 96, right to x 256
        assertAt(hero(), 256, 96);
        assertTrue(phone.getBool(hero(), "isEffect"));
        close();
        next(6);                                // op50: to (240,88), facing down
        assertAt(hero(), 240, 88);
        assertEquals(2, phone.getInt(hero(), "dir"));
        close();
        next(9);                                // op51 slid 16 px back, op52 turned left
        assertAt(hero(), 240, 72);
        assertEquals(3, phone.getInt(hero(), "dir"));
        close();
        awaitIdle();                            // op71 glow off, op50 back to (240,128) facing up
        assertFalse(phone.getBool(hero(), "isEffect"));
        assertAt(hero(), 240, 128);
        assertEquals(1, phone.getInt(hero(), "dir"));
    }

    @Test
    public void d_beimingxueJoinsStepsOutAndBack() {
        examine(416, 152, 3, 7);
        next(1);
        close();
        // 416 - 24 = 392.
        next(6);                                // op72: the follower stands 24 px left of the hero
        Object f = ((Object[]) Phone.get(phone.type("unnamed.GameState"), "roles"))[1];
        assertAt(f, 416 - 24, 152);
        assertEquals(4, phone.getInt(f, "dir"));
        assertTrue(phone.getBool(f, "visible"));
        close();
        awaitIdle();                            // op73: back on the hero and hidden
        assertAt(f, 416, 152);
        assertFalse(phone.getBool(f, "visible"));
    }

    @Test
    public void e_fortuneTellerWeatherEffectsAndCurtain() {
        Object map = phone.scene();
        examine(112, 264, 3, 6);
        next(1);
        close();
        next(5);                                // storm and fog on, a glow on the teller
        assertNotNull(Phone.get(map, "weather"));
        assertNotNull(Phone.get(map, "fog"));
        Object fog = Phone.get(map, "fog");             // two clouds next: at x 240 and x 340
        Phone.set(fog, "random", new Rolls(new int[] {1, 0, 0, 100, 0}));
        // Forces a respawn so that the new clouds draw their positions from these rolls.
        Phone.set(fog, "needsSpawn", Boolean.TRUE);
        final int[] x = (int[]) Phone.get(fog, "cloudX");
        final int w = ((Integer) Phone.call(((Object[]) Phone.get(fog, "cloudImages"))[0], "getWidth")).intValue();
        phone.await("the first cloud off the screen", new Phone.Check() {
            public boolean holds() {
                // True once the cloud's right edge has passed the left edge of the screen.
                return x[0] + w < 0;
            }
        }, 20000);
        int x1 = x[1];
        phone.awaitFrames(phone.frames() + 5);
        // The first cloud leaving must not stop the second one.
        assertTrue("the second cloud drifts on", x[1] < x1);
        int[] tint = new int[1];                // the tile is the tint colour, not black
        // Reads the single pixel at (0,0) into tint[0].
        Phone.call(Phone.get(map, "tintTile"), "getRGB", tint, 0, 1, 0, 0, 1, 1);
        // Compared as hex strings so that a failure shows both colours readably.
        assertEquals(Integer.toHexString(0x507966C0), Integer.toHexString(tint[0]));
        assertTrue(phone.getBool(row(6), "isEffect"));
        close();
        next(10);                               // all off, then leaves and tint
        assertNull(Phone.get(map, "weather"));
        assertNull(Phone.get(map, "fog"));
        assertFalse(phone.getBool(row(6), "isEffect"));
        assertNotNull(Phone.get(map, "particles"));
        assertNotNull(Phone.get(map, "tintTile"));
        close();
        until(30);                              // fireworks on the map; the script waits for them
        assertEquals(1, ((Vector) Phone.get(map, "animations")).size());
        until(65);                              // the curtain with its text
        assertTrue(phone.getBool(phone.state(), "scrollTextShowing"));
        next(16);
        assertFalse(phone.getBool(phone.state(), "scrollTextShowing"));
        assertNull(Phone.get(map, "particles"));
        close();
        awaitIdle();
    }

    static void assertCamera(int x, int y) {
        assertEquals(x + "," + y, phone.getInt(phone.scene(), "cameraX") + "," + phone.getInt(phone.scene(), "cameraY"));
    }

    @Test
    public void f_theTroupeMastersShowRunsToItsEnd() {
        Object map = phone.scene();
        examine(336, 264, 4, 1);
        next(1);
        close();
        until(30);                              // dancers, hero and camera in place; gongs; fireworks
        assertAt(row(2), 208, 184);
        assertAt(row(3), 272, 184);
        assertAt(hero(), 240, 232);
        assertEquals(1, phone.getInt(hero(), "dir"));
        assertCamera(240, 120);
        assertNotNull(Phone.get(map, "particles"));
        until(65);
        next(15);                               // curtain gone, weather off, camera back, dancers back
        assertNull(Phone.get(map, "particles"));
        assertCamera(240, 232);
        assertAt(row(2), 176, 152);
        assertAt(row(3), 304, 152);
        close();
        awaitIdle();
    }

    @Test
    public void g_drumShakesTheGroundAndTheCameraFollows() {
        Object map = phone.scene();
        examine(392, 240, 4, 5);
        until(53);
        assertTrue(phone.getBool(map, "shaking"));
        next(8);                                // shake off; camera on dancer A, both dancers moved
        assertFalse(phone.getBool(map, "shaking"));
        assertAt(row(2), 176, 120);
        assertAt(row(3), 304, 120);
        assertCamera(176, 120);
        assertTrue(phone.getBool(row(8), "visible"));
        close();
        next(12);                               // the camera back on the hero, then on the dog's corner
        assertCamera(64, 64);
        assertAt(row(8), 64, 64);
        close();
        awaitIdle();
        assertCamera(392, 240);
        assertAt(row(2), 176, 152);
    }

    @Test
    public void ga_aScrollingEffectStopsBeforeItsRange() {
        Object map = phone.scene();
        // as op30 adds it: fx1 looping at (240,200), scrolling up 10 px a frame within 30 px
        Phone.call(map, "addAnimation", "fx1.xml", 240, 200, -1, false, true, 1, 30, 0, 10, 0);
        Vector anims = (Vector) Phone.get(map, "animations");
        Object fx = anims.elementAt(anims.size() - 1);
        // Ten frames is far more than the two allowed steps, so y has stopped: 200 - 10 - 10 =
        // 180.
        phone.awaitFrames(phone.frames() + 10);
        assertEquals(180, phone.getInt(fx, "y"));       // two steps; a third would reach 30
        Phone.set(fx, "playCount", Integer.valueOf(0)); // it ends and the map drops it
    }

    @Test
    public void h_wildDogChasesTheHeroInsideItsSensorBox() {
        final Object dog = row(8);
        int x = phone.getInt(dog, "posX"), y = phone.getInt(dog, "posY");
        // The hero starts 48 px from the dog, on the side toward x 240, so one step brings the
        // hero toward it.
        int hx = x < 240 ? x + 48 : x - 48;
        place(hero(), hx, y, 2);
        phone.press(x < 240 ? Phone.LEFT : Phone.RIGHT);    // the hero walks up to the parked dog
        // Read again after the step, because the step moved the hero.
        hx = phone.getInt(hero(), "posX");
        phone.await("the dog's contact", new Phone.Check() {
            public boolean holds() {
                return running() && phone.getInt(runner(), "argument") == 8;
            }
        }, 10000);
        // Being within 40 px of the hero shows the dog closed in inside its sensor box.
        assertTrue(Math.abs(phone.getInt(dog, "posX") - hx) < 40);
        next(1);
        close();
        phone.await("the battle", new Phone.Check() {
            public boolean holds() {
                return phone.getBool(phone.state(), "inBattle");
            }
        }, 5000);
    }
}
