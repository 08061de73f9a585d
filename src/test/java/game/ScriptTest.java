/*
 * Plays the map events of one new game in the village (scene 0) and on the hill (scene 1). The
 * setup starts the game on the village map. Each test places the player by setting his fields,
 * then presses fire or walks, and follows the script through the HUD's dialogue and choice list
 * and the map's text box. It checks the party, items, missions, money and the progress variables.
 * Tests run in name order and build on each other: the woodcutter pays only after the hill is
 * visited, and the last test ends the story.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Map events and their scripts, played in the village (scene 0) and on the hill (scene 1) of one
 * new game: the player stands next to a row, faces it and presses fire, or walks onto it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {

    static Phone phone;

    @BeforeClass
    public static void start() {
        phone = Phone.start();
        phone.awaitScene("MusicOptionScreen", 30000);
        // Music off, new game, through the story, until the village map takes keys.
        phone.newGame();
    }

    static Object map() {
        return phone.scene();
    }

    static Object game() {
        return phone.state();
    }

    static Object hud() {
        return Phone.get(map(), "hud");
    }

    /**
     * True while a map script runs; most helpers wait on this.
     */
    static boolean running() {
        return phone.getBool(game(), "progress.running");
    }

    static int var(int i) {
        return ((short[]) Phone.get(game(), "progress.vars"))[i];
    }

    /**
     * GameState's static roles array, hero first; its length is the party size.
     */
    static Object[] party() {
        return (Object[]) Phone.get(phone.type("unnamed.GameState"), "roles");
    }

    /**
     * Finds an actor by the event row of its hit box, not by its array index; it fails when no
     * actor has that row.
     */
    static Object actor(int row) {
        Object[] actors = (Object[]) Phone.get(map(), "actors");
        for (int i = 0; i < actors.length; i++) {
            if (phone.getInt(actors[i], "hitBox.eventId") == row) {
                return actors[i];
            }
        }
        throw new AssertionError("no actor for row " + row);
    }

    /**
     * Finds a tile map region by its row index; fails when none matches.
     */
    static Object zone(int row) {
        Object[] zones = (Object[]) Phone.get(map(), "tileMap.regions");
        for (int i = 0; i < zones.length; i++) {
            if (phone.getInt(zones[i], "index") == row) {
                return zones[i];
            }
        }
        throw new AssertionError("no zone for row " + row);
    }

    /** Waits for the map of the given scene, with no fade, text or script going on. */
    static void awaitMap(final int sceneId) {
        phone.await("map " + sceneId, new Phone.Check() {
            public boolean holds() {
                if (phone.at("StoryScreen")) {
                    phone.press(Phone.FIRE);
                }
                // Stricter than the loading checks elsewhere: it also needs no running script and
                // an unlocked player.
                return phone.at("GameScreen") && phone.getBool(phone.engine(), "active")
                        && phone.getInt(map(), "sceneId") == sceneId && !phone.getBool(map(), "fading")
                        && Phone.get(map(), "textLines") == null && !running() && !phone.getBool(game(), "playerLocked");
            }
        }, 60000);
    }

    /** Puts the player at (x,y) facing dir and presses fire: the examine key. */
    static void examine(int x, int y, int dir) {
        // Placing sets the fields directly, so collisions on the way are never tested.
        place(x, y, dir);
        phone.press(Phone.FIRE);
        assertTrue("a script runs", running());
    }

    static void place(int x, int y, int dir) {
        // Sets the fields on the map's player object.
        Object player = Phone.get(map(), "player");
        Phone.set(player, "posX", x);
        Phone.set(player, "posY", y);
        Phone.set(player, "dir", dir);
    }

    /** "speaker:text" of the open dialogue, once it is open. */
    static String dialogue() {
        phone.await("a dialogue", new Phone.Check() {
            public boolean holds() {
                return phone.getBool(hud(), "textActive");
            }
        }, 5000);
        // Joins the page's lines with no separator, so a check does not depend on where the text
        // wraps.
        return Phone.get(hud(), "speaker") + ":" + text((char[][]) Phone.get(hud(), "textLines"));
    }

    static String text(char[][] lines) {
        StringBuffer b = new StringBuffer();
        // Lines are appended with no separator, so a sentence wrapped over two rows compares as
        // one string.
        for (int i = 0; i < lines.length; i++) {
            b.append(lines[i]);
        }
        return b.toString();
    }

    /** Reveals and closes the open dialogue with fire. */
    static void closeDialogue() {
        // Each fire either completes the typed page or turns to the next one (test a shows both),
        // so eight presses cover several pages.
        for (int i = 0; i < 8 && phone.getBool(hud(), "textActive"); i++) {
            phone.press(Phone.FIRE);
            if (!phone.at("GameScreen")) {
                return;                                      // the script went on to another scene
            }
        }
        assertFalse(phone.getBool(hud(), "textActive"));
    }

    /** Picks the n-th answer of the open choice list. */
    static void choose(int n) {
        phone.await("a choice", new Phone.Check() {
            public boolean holds() {
                return phone.getBool(hud(), "choosing");
            }
        }, 5000);
        // At most four down presses; if the cursor never reaches n, fire still picks where it
        // stands.
        for (int i = 0; i < 4 && phone.getInt(hud(), "selectedIndex") != n; i++) {
            phone.press(Phone.DOWN);                         // the cursor starts where the last list left it
        }
        phone.press(Phone.FIRE);
    }

    /** The centred text box: its text, closed again with fire. */
    static String textBox() {
        return textBox(0);
    }

    /** The same, with fire held for at least ms. */
    static String textBox(int ms) {
        phone.await("a text box", new Phone.Check() {
            public boolean holds() {
                return Phone.get(map(), "textLines") != null;
            }
        }, 5000);
        // Keeps the array first, so after fire it can check that the box was closed or replaced
        // and still return the old text.
        char[][] lines = (char[][]) Phone.get(map(), "textLines");
        phone.hold(Phone.FIRE, ms);
        assertTrue(lines != Phone.get(map(), "textLines"));
        return text(lines);
    }

    static void awaitScriptEnd() {
        phone.await("the script to end", new Phone.Check() {
            public boolean holds() {
                return !running();
            }
        }, 5000);
    }

    /**
     * Counts the entries of a GameState vector whose idField equals id.
     */
    static int count(String list, String idField, int id) {
        Vector v = (Vector) Phone.get(game(), list);
        int n = 0;
        for (int i = 0; i < v.size(); i++) {
            if (phone.getInt(v.elementAt(i), idField) == id) {
                n++;
            }
        }
        return n;
    }

    /**
     * The count of the first stack of that item type, or 0 when there is none.
     */
    static int itemCount(int id) {
        Vector v = (Vector) Phone.get(game(), "itemList");
        for (int i = 0; i < v.size(); i++) {
            if (phone.getInt(v.elementAt(i), "typeId") == id) {
                return phone.getInt(v.elementAt(i), "count");
            }
        }
        return 0;
    }

    @Test
    public void a_talkingToTheChiefTypesHisLinesWithNameAndFaceAndFirePagesOn() {
        // Each left press is one short step, and walking into the chief's row 0 starts his script.
        for (int i = 0; i < 20 && !running(); i++) {
            phone.press(Phone.LEFT);                         // walk into the chief (row 0)
        }
        assertTrue(dialogue().startsWith("村长:年轻人"));
        assertNotNull(Phone.get(hud(), "faceImage"));
        int[] shown = (int[]) Phone.get(hud(), "visibleCounts");
        char[][] lines = (char[][]) Phone.get(hud(), "textLines");
        // Fewer characters than the line holds shows that the text is being typed out.
        assertTrue("typed out", shown[0] < lines[0].length);
        phone.press(Phone.FIRE);                             // the rest of the page at once
        assertEquals(lines[0].length, shown[0]);
        phone.press(Phone.FIRE);                             // next page: the hero answers
        assertTrue(dialogue().startsWith("问天:多谢村长"));
        closeDialogue();
        awaitScriptEnd();
    }

    @Test
    public void b_anAnswerInAChoiceListJumpsToItsFrame() {
        examine(112, 112, 1);                                // 西城 (row 7)
        assertTrue(dialogue().startsWith("西城:问天，你要去后山"));
        closeDialogue();
        choose(1);                                           // "下次吧" -> frame 7
        assertEquals("西城:好吧，想好了再来找我。", dialogue());
        closeDialogue();
        awaitScriptEnd();
        // Declining keeps the party at one and leaves vars[10] at 0.
        assertEquals(1, party().length);
        assertEquals(0, var(10));
    }

    @Test
    public void c_aMemberJoinsAndLeavesAgainAtTheWell() {
        examine(112, 112, 1);
        closeDialogue();
        choose(0);                                           // "一起走吧"
        assertEquals("西城加入了队伍。", textBox());
        awaitScriptEnd();
        Object[] party = party();
        assertEquals(2, party.length);
        // The member who joined has id 2 and an animation, and his map actor for row 7 is hidden.
        assertEquals(2, phone.getInt(party[1], "id"));
        assertNotNull(Phone.get(party[1], "animation"));
        assertFalse(phone.getBool(actor(7), "visible"));
        assertEquals(1, var(10));
        assertTrue("vars[10] == 1 opens the well", phone.getBool(zone(8), "enabled"));

        examine(48, 96, 1);                                  // the village well (row 8)
        assertTrue(dialogue().startsWith("西城:我在井边"));
        assertTrue("he stepped out to talk", phone.getBool(party[1], "visible"));
        closeDialogue();
        assertEquals("西城离开了队伍。", textBox());
        awaitScriptEnd();
        assertEquals(1, party().length);
        assertTrue(phone.getBool(actor(7), "visible"));
        assertEquals(48 + 24, phone.getInt(actor(7), "posX"));  // where he stepped out, beside the hero
        // With vars[10] back at 0, the well zone is disabled again.
        assertFalse(phone.getBool(zone(8), "enabled"));
        assertEquals(0, var(10));
    }

    @Test
    public void d_aMemberWhoLeftGetsHisAnimationLoadedWhenHeJoinsAgain() {
        // Members who left are kept in partyRoles; after test c it holds only him.
        Vector left = (Vector) Phone.get(game(), "partyRoles");
        assertEquals(1, left.size());
        Object xicheng = left.elementAt(0);
        Phone.call(xicheng, "release");                      // as a member read back from a save has none
        Object npc = actor(7);
        // Stands 16 pixels below his actor facing up, so fire examines him.
        examine(phone.getInt(npc, "posX"), phone.getInt(npc, "posY") + 16, 1);
        closeDialogue();
        choose(0);
        textBox();
        awaitScriptEnd();
        // The very same object rejoins as member 1.
        assertEquals(xicheng, party()[1]);
        assertNotNull(Phone.get(xicheng, "animation"));
    }

    @Test
    public void e_theChildHidesShowsUpAgainAtTheCrateAndStopsFacingThePlayer() {
        examine(336, 448, 1);                                // 阿牛 (row 12), facing up
        assertTrue(dialogue().startsWith("阿牛:大哥哥"));
        closeDialogue();
        awaitScriptEnd();
        // Ten frames give his script time to hide him after the dialogue.
        phone.awaitFrames(phone.frames() + 10);              // he blinks away
        assertFalse(phone.getBool(actor(12), "visible"));
        assertTrue(phone.getBool(zone(13), "enabled"));

        examine(376, 448, 1);                                // the crate (row 13)
        assertTrue(dialogue().startsWith("阿牛:哎呀"));
        assertTrue(phone.getBool(actor(12), "visible"));
        // Shown again at the crate, he faces dir 2 with moveState 0 and no longer turns toward the
        // player.
        assertEquals(2, phone.getInt(actor(12), "dir"));
        assertEquals(0, phone.getInt(actor(12), "moveState"));
        closeDialogue();
        assertEquals("阿牛:再玩一次吗？", dialogue());
        closeDialogue();
        choose(0);                                           // "再玩一次": his own entry runs again
        assertTrue(dialogue().startsWith("阿牛:大哥哥"));
        closeDialogue();
        awaitScriptEnd();
        // vars[15] is set to 1 and the crate zone stays enabled, so the hide-and-seek can be
        // played again.
        assertEquals(1, var(15));
        assertTrue(phone.getBool(zone(13), "enabled"));
    }

    @Test
    public void f_theSmithTakesAPotionAndGivesGearAndExperienceWithATextBox() {
        // Potion count and hero experience are read before the script runs.
        int potions = itemCount(0);
        int exp = phone.getInt(party()[0], "exp");
        examine(400, 288, 1);                                // 铁匠 (row 10)
        closeDialogue();
        assertEquals("交出金创药，得到铁剑、皮甲和玉佩，经验增加了。", textBox());
        awaitScriptEnd();
        assertEquals(potions - 1, itemCount(0));
        assertEquals(1, count("weaponList", "index", 3));
        assertEquals(1, count("equipList", "index", 1));
        assertEquals(1, count("accessoryList", "typeId", 0));
        // The 60 experience is split by integer division over the party; with the two members left
        // by test d, that is 30 each.
        assertEquals(exp + 60 / party().length, phone.getInt(party()[0], "exp"));

        examine(400, 288, 1);                                // vars[13] == 1: label 1
        assertEquals("铁匠:家伙好用吧？有空再来。", dialogue());
        closeDialogue();
        awaitScriptEnd();
        // Talking again gives no second sword.
        assertEquals(1, count("weaponList", "index", 3));
    }

    @Test
    public void g_theWoodcutterGivesAnErrandAndWaitsUntilTheHillWasVisited() {
        examine(112, 400, 3);                                // 樵夫 (row 11), facing left
        closeDialogue();
        awaitScriptEnd();
        // The errand adds mission 3 and sets vars[14] to 1.
        assertEquals(1, count("missionList", "index", 3));
        assertEquals(1, var(14));

        examine(112, 400, 3);                                // vars[14] != vars[4]: frame 12
        assertEquals("樵夫:还没去后山吗？出村往南走就是。", dialogue());
        closeDialogue();
        awaitScriptEnd();
        assertEquals(1, count("missionList", "index", 3));
    }

    @Test
    public void h_theInnkeeperTurnsAwayAGuestWithoutMoreThanTheToll() {
        Object hero = party()[0];
        Phone.set(hero, "hp", 10);                     // the hero is hurt
        examine(336, 192, 1);                                // 店小二 (row 9)
        closeDialogue();
        choose(0);                                           // "住店" with 0 money
        assertEquals("店小二:客官，您的钱好像不够啊。", dialogue());
        closeDialogue();
        awaitScriptEnd();
        // With no money the stay is refused: money stays 0 and the hero's hp stays 10.
        assertEquals(0, phone.getInt(game(), "money"));
        assertEquals(10, phone.getInt(hero, "hp"));
    }

    @Test
    public void i_theExitLeadsToTheHillWhereTheAutoZoneRunsOnEntry() {
        // Just above the village exit, facing down; holding down walks onto the exit zone.
        place(240, 440, 2);
        phone.hold(Phone.DOWN, 300);                         // onto the exit zone (row 1)
        phone.await("the hill's auto-run zone", new Phone.Check() {
            public boolean holds() {
                // vars[4] becomes 1 only when the hill's auto-run zone has run on entry.
                return phone.at("GameScreen") && phone.getInt(map(), "sceneId") == 1 && var(4) == 1;
            }
        }, 30000);
        assertEquals(1, count("missionList", "index", 1));
        awaitMap(1);
        // The hill's entry point puts the hero at posX 200.
        assertEquals(200, phone.getInt(party()[0], "posX"));
    }

    @Test
    public void j_theOldWellPlaysTheInterludeAndLeadsBackToTheVillage() {
        examine(96, 112, 1);                                 // the well (row 4)
        assertEquals("问天:井底似乎有光……", dialogue());
        closeDialogue();
        // The well's script switches to story 3 and then returns to the village.
        phone.awaitScene("StoryScreen", 10000);
        assertEquals(3, phone.getInt(game(), "storyId"));
        awaitMap(0);
        // Back at 240,240, the same start as a new game.
        assertEquals(240, phone.getInt(party()[0], "posX"));
        assertEquals(240, phone.getInt(party()[0], "posY"));
    }

    @Test
    public void k_theWoodcutterPaysForTheErrandOnceAndClosesTheMission() {
        // vars[4] is now 1, equal to vars[14], so the woodcutter pays.
        examine(112, 400, 3);
        assertEquals("樵夫:你去过后山了？辛苦了，这点钱拿去。", dialogue());
        closeDialogue();
        awaitScriptEnd();
        // Mission 3 is removed and money goes from 0 to 50.
        assertEquals(0, count("missionList", "index", 3));
        assertEquals(50, phone.getInt(game(), "money"));

        examine(112, 400, 3);                                // vars[14] == 2: label 1
        assertEquals("樵夫:有空常来坐坐。", dialogue());
        closeDialogue();
        awaitScriptEnd();
        // A second talk pays nothing more.
        assertEquals(50, phone.getInt(game(), "money"));
    }

    @Test
    public void l_theInnTakesTheTollAndHealsTheParty() {
        Object hero = party()[0];
        Phone.set(hero, "hp", 10);
        examine(336, 192, 1);
        closeDialogue();
        choose(0);
        assertEquals("睡了一觉，全队体力恢复了。", textBox(300));   // ok held for several frames
        phone.awaitFrames(phone.frames() + 3);
        // Holding fire for 300 ms must not start the innkeeper's script again once the text box
        // closes.
        assertFalse("the innkeeper's script does not start again", running());
        // The toll takes 20 of the 50 and restores hp to hpBase.
        assertEquals(30, phone.getInt(game(), "money"));
        assertEquals(phone.getInt(hero, "hpBase"), phone.getInt(hero, "hp"));
    }

    @Test
    public void m_aDialogWithNoSpeakerTurnsItsWholePagesByItself() {
        final Object hud = hud();
        // as op2 opens it, after the dialogues above; ^ is the red marker, doubled and last here
        Phone.call(hud, "open", -1, "远处传来^^钟声，一声又一声，久久不散。村里的人都抬起头，望向后山^", true, 0, 0, 0);
        // The ^ markers are taken out of the stored lines.
        char[][] lines = (char[][]) Phone.get(hud, "textLines");
        assertEquals("远处传来钟声，一声又一声，久久不散。村里的人都抬起头，望向后山", text(lines));
        // This dialogue has no speaker, so the string starts with the colon.
        assertEquals(":" + text(lines), dialogue());
        phone.awaitFrames(phone.frames() + 2);
        int[] shown = (int[]) Phone.get(hud, "visibleCounts");
        assertEquals(lines[1].length, shown[1]);
        // The page turns with no key pressed, and the dialogue then closes by itself.
        phone.await("the next page, no key pressed", new Phone.Check() {
            public boolean holds() {
                return phone.getInt(hud, "pageIndex") == 1;
            }
        }, 5000);
        phone.awaitFrames(phone.frames() + 2);
        assertEquals(lines[2].length, shown[2]);
        phone.await("the dialogue to close", new Phone.Check() {
            public boolean holds() {
                return !phone.getBool(hud, "textActive");
            }
        }, 5000);
    }

    @Test
    public void n_aShorterChoiceListStartsAtItsFirstAnswer() {
        place(240, 240, 2);
        Object hud = hud();
        // Two answers with values 1 and 2; down then fire picks the second, so the selected value
        // is 2.
        Phone.call(hud, "showChoices", new String[] {"好", "不好"}, 2, 0, new int[] {1, 2});
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(2, phone.getInt(hud, "selectedValue"));
        // A one-answer list gives value 3 on fire, so its cursor starts at 0 even though the last
        // list left it at 1.
        Phone.call(hud, "showChoices", new String[] {"走吧"}, 1, 0, new int[] {3});
        phone.press(Phone.FIRE);
        assertEquals(3, phone.getInt(hud, "selectedValue"));
    }

    @Test
    public void z_theSummitEndsTheStoryAndReturnsToTheTitle() {
        // Walks from the village exit onto the hill as in test i.
        place(240, 440, 2);
        phone.hold(Phone.DOWN, 300);
        awaitMap(1);
        phone.callBetweenFrames(Phone.get(game(), "progress"), "run", 7);  // the summit (row 7), open once the bandit is gone
        assertTrue(textBox().startsWith("登上山顶"));
        // The ending story sets storyEnded, and the game resets it once it is back at the title.
        phone.await("the ending story", new Phone.Check() {
            public boolean holds() {
                return phone.at("StoryScreen") && phone.getBool(game(), "storyEnded");
            }
        }, 15000);
        phone.awaitScene("MusicOptionScreen", 60000);   // no key: one could land on the title and start a new game
        assertFalse(phone.getBool(game(), "storyEnded"));
    }
}
