package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;

/** The four-tab game menu opened with the left soft key on the village map, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {

    /**
     * The tests share one game in name order: the member recruited in a, the smith's items from b
     * and the potion used in c all carry into later tests.
     */
    static Phone phone;

    @BeforeClass
    public static void start() {
        phone = Phone.start();
        phone.awaitScene("MusicOptionScreen", 30000);
        phone.newGame();
    }

    static boolean idle() {
        return !phone.getBool(phone.single("unnamed.ScriptRunner"), "running")
                && !phone.getBool(phone.scene(), "eventRunning") && Phone.get(phone.scene(), "textLines") == null;
    }

    /** Runs a village script entry and answers its dialogue, choices and texts with ok. */
    static void talk(int entry) {
        phone.callBetweenFrames(phone.single("unnamed.ScriptRunner"), "run", entry);
        phone.await("script " + entry + " to end", new Phone.Check() {
            public boolean holds() {
                if (phone.getBool(phone.single("unnamed.ScriptRunner"), "running")
                        || Phone.get(phone.scene(), "textLines") != null) {
                    phone.press(Phone.FIRE);
                }
                return idle();
            }
        }, 20000);
    }

    static Object[] roles() {
        return (Object[]) Phone.get(phone.type("unnamed.GameState"), "roles");
    }

    static int stat(String method, Object role) {
        return ((Integer) Phone.call(phone.state(), method, role)).intValue();
    }

    /** Left soft key on the map, then left/right to the tab and ok into it. */
    static Object openTab(int tab, int key) {
        phone.press(Phone.LEFT_SOFT);
        // State 1 is the open menu, so a refused left soft key fails here at once.
        assertEquals(1, phone.getInt(phone.scene(), "state"));
        for (int i = 0; i < tab; i++) {
            phone.press(key);
        }
        phone.press(Phone.FIRE);
        return Phone.get(phone.scene(), "cutscene");
    }

    /** Backs out of whatever menu page a test left open, with the right soft key. */
    @After
    public void closeMenu() {
        // At most six presses, so a page that never closes cannot loop forever; the loop stops as
        // soon as state leaves 1.
        for (int i = 0; i < 6 && phone.at("GameScreen") && phone.getInt(phone.scene(), "state") == 1; i++) {
            phone.press(Phone.RIGHT_SOFT);
        }
    }

    static int pixel(int x, int y) {
        int[] px = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(px, 0, 1, x, y, 1, 1);
        // Alpha is masked off so that only RGB is compared.
        return px[0] & 0xFFFFFF;
    }

    /** True when the menu's 6x7 digit glyph d is on the screen with its top left at (x, y). */
    static boolean digit(Object menu, int d, int x, int y) {
        int[] glyph = new int[42];
        ((Image) Phone.get(menu, "numberImage")).getRGB(glyph, 0, 6, d * 6, 0, 6, 7);
        for (int i = 0; i < 42; i++) {
            // Only fully opaque glyph pixels are compared, since the background shows through the
            // rest.
            if ((glyph[i] >>> 24) == 0xFF && pixel(x + i % 6, y + i / 6) != (glyph[i] & 0xFFFFFF)) {
                return false;
            }
        }
        return true;
    }

    static int count(String list, int index, String field) {
        return phone.getInt(((Vector) Phone.get(phone.state(), list)).elementAt(index), field);
    }

    @Test
    public void a_statusShowsEachMembersSpriteBarsAndSkillText() {
        talk(7);                                    // 西城 asks to join; the first answer takes him in
        Object xicheng = roles()[1];
        Phone.set(xicheng, "hp", stat("maxHp", xicheng) / 2);
        final Object menu = openTab(0, Phone.RIGHT);
        Object page = Phone.get(menu, "statusPage");
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.getInt(page, "selectedIndex"));
        // Polled because the page may need a whole frame to draw after the press.
        phone.await("西城's sprite, numbers and half HP bar", new Phone.Check() {   // a whole frame
            public boolean holds() {
                boolean sprite = false;
                for (int y = 82; y < 130; y++) {
                    sprite |= pixel(72, y) == 0x3CAA5A;     // his walk sprite (green) in the portrait box
                }
                return sprite && digit(menu, 4, 162, 103)      // attack 17 + 4 (铁扇)
                        && digit(menu, 5, 146, 117) && digit(menu, 6, 162, 117)    // defence 5 + 6 (皮甲)
                        && pixel(100, 199) == 0xE63232 && pixel(140, 199) == 0;   // HP bar at x 96, 50 px
            }
        }, 3000);
        phone.press(Phone.FIRE);
        Object skill = ((Vector) Phone.get(xicheng, "skills")).elementAt(0);
        assertEquals(Phone.get(skill, "name"), Phone.get(page, "skillName"));
        phone.press(Phone.FIRE);
        assertTrue(phone.getBool(page, "detailOpen"));
        assertEquals(Phone.get(skill, "description"), Phone.get(page, "skillText"));
        phone.press(Phone.RIGHT_SOFT, 4);           // detail, list, page, menu
        assertEquals(0, phone.getInt(phone.scene(), "state"));
    }

    @Test
    public void b_equippingChangesTheStatAndTheLevelCheckRefuses() {
        talk(10);                                   // the smith: 铁剑 (level 3), 皮甲, 玉佩 for a 金创药
        Object hero = roles()[0];
        int hp = stat("maxHp", hero), defence = stat("defenseBonus", hero);
        Object menu = openTab(1, Phone.RIGHT);
        phone.press(Phone.FIRE);                    // the hero
        phone.press(Phone.DOWN, 2);                 // accessory row
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);                    // the list: 玉佩
        phone.press(Phone.FIRE);                    // 装备 / 丢弃
        phone.press(Phone.FIRE);
        assertEquals(hp + 10, stat("maxHp", hero));
        assertEquals(defence + 2, stat("defenseBonus", hero));
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.UP, 2);                   // weapon row
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);                    // the list: 铁剑
        phone.press(Phone.FIRE);                    // 替换 / 丢弃
        phone.press(Phone.FIRE);
        assertEquals("等级不够", Phone.get(menu, "hintText"));
        // The refused swap leaves weapon index 0 in hand.
        assertEquals(0, phone.getInt(((Object[]) Phone.get(phone.state(), "weapons"))[0], "index"));

        Phone.set(hero, "level", 3);                // old enough now, with two 铁剑
        // A second 铁剑 is added so that one still stays in the list after the swap.
        Phone.call(phone.state(), "addWeapon", 3, 1, true);
        phone.press(Phone.FIRE);                    // 替换: one 铁剑 in hand, the list 铁剑 x1, 木剑
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.FIRE);                    // the equipped 铁剑: 卸下
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        Vector list = ((Vector[]) Phone.get(menu, "equipmentPage.weaponLists"))[0];
        assertEquals(2, list.size());               // back on its own stack, not a second row
        assertEquals(2, phone.getInt(list.elementAt(0), "amount"));
    }

    @Test
    public void c_usingAnItemRestoresHpUpToTheMaximum() {
        Object hero = roles()[0];
        int max = stat("maxHp", hero);
        Phone.set(hero, "hp", max - 20);
        int left = count("itemList", 0, "count");
        final Object page = Phone.get(openTab(2, Phone.RIGHT), "itemsPage");
        phone.press(Phone.FIRE);                    // 金创药 (+50): 使用 / 丢弃
        phone.press(Phone.FIRE);                    // 使用: pick a member
        phone.press(Phone.LEFT);                    // 西城 in front, then back out and in again
        phone.await("the slide to end", new Phone.Check() {
            public boolean holds() {
                return phone.getBool(page, "settled");
            }
        }, 5000);
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);                    // the hero, in front again
        // max - 20 + 50 passes the maximum, so hp stops at max.
        assertEquals(max, phone.getInt(hero, "hp"));
        phone.press(Phone.FIRE);                    // 已经服用: one used
        assertEquals(left - 1, count("itemList", 0, "count"));
    }

    @Test
    public void d_discardingLowersTheCountAndBaitCannotBeUsed() {
        int left = count("itemList", 1, "count");
        Object menu = openTab(2, Phone.RIGHT);
        phone.press(Phone.DOWN);                    // 回气丹
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);                    // 丢弃
        phone.press(Phone.FIRE);
        assertEquals(left - 1, count("itemList", 1, "count"));
        phone.press(Phone.DOWN);                    // 鱼饵 (kind 3)
        phone.press(Phone.FIRE);
        assertEquals("不能使用", Phone.get(menu, "hintText"));
        Object page = Phone.get(menu, "itemsPage");
        assertEquals(0, phone.getInt(page, "state"));

        Phone.call(phone.state(), "addItem", 7, 1, true);   // five rows, four shown
        Phone.call(phone.state(), "addItem", 8, 1, true);
        // Two frames let the page pick up the two new rows before it is navigated.
        phone.awaitFrames(phone.frames() + 2);
        phone.press(Phone.DOWN, 2);                 // the last row: the list scrolls by one
        phone.press(Phone.UP, 3);                   // 回气丹 (the last one) on the top row
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);                    // 丢弃
        phone.press(Phone.FIRE);
        // Discarding the last 回气丹 removes its row, and the selection, row and scroll all go back
        // to 0.
        assertEquals(0, phone.getInt(page, "selectedIndex"));
        assertEquals(0, phone.getInt(page, "selectedRow"));
        assertEquals(0, phone.getInt(page, "scrollOffset"));
    }

    @Test
    public void e_missionsListTitlesAndText() {
        talk(11);                                   // the woodcutter's errand: mission 3
        Object page = Phone.get(openTab(1, Phone.LEFT), "systemPage");
        phone.press(Phone.DOWN, 2);                 // 查看任务
        phone.press(Phone.FIRE);
        phone.awaitFrames(phone.frames() + 2);
        assertEquals(1, phone.getInt(page, "entryCount"));
        assertEquals("探路", Phone.get(page, "selectedName"));
        assertTrue(Phone.get(page, "pageText") != null);
    }

    @Test
    public void f_exitReturnsToTheTitle() {
        openTab(1, Phone.LEFT);
        phone.press(Phone.DOWN, 5);                 // 退出游戏
        phone.press(Phone.FIRE);
        phone.awaitScene("MusicOptionScreen", 10000);
        // screenState 2 and null roles show that no game is left over at the title.
        assertEquals(2, phone.getInt(phone.scene(), "screenState"));
        assertNull(roles());
    }
}
