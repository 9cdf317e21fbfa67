/*
 * Tests the in-game menu, opened with the left soft key as state 3, in name order on one running
 * game that the first test starts. LEFT and RIGHT switch tabs, OK enters one, and each BACK leaves
 * one level; from the field, '*' opens the tasks and '#' the line-up. Tests set GameWorld fields
 * by hand to build each case, such as the party, the bag, gold and hp. The save and load test
 * writes record 2 of the "gamesave2b" store and reads the game back from it.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The in-game menu: line-up, status and skills, equipment, items, tasks, save, load, title. */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * The canvas draws and drives the menu, so the menu's cursor fields are read from it.
     */
    static GameCanvas menu() {
        return Game.canvas();
    }

    /** The menu's System tab, entered. */
    static void openSystemTab() {
        // LEFT from tab 0 wraps to the last tab, System, and OK enters it.
        Game.press(Game.LSK);
        Game.press(Game.LEFT);
        Game.press(Game.OK);
    }

    @Test
    public void a_tabsWrapAndBackCloses() {
        Game.newGame();
        Game.press(Game.LSK);
        assertEquals(3, Game.state());
        assertEquals(0, menu().tabIndex);
        // Six RIGHT presses go round all six tabs and back to 0.
        Game.press(Game.RIGHT, 6);
        assertEquals(0, menu().tabIndex);
        Game.press(Game.LEFT);
        assertEquals(5, menu().tabIndex);
        // OK on tab 5 sets selectingFlag. The first BACK only leaves the tab, and the second
        // closes the menu to the field.
        Game.press(Game.OK);
        assertTrue(menu().selectingFlag);
        Game.press(Game.BACK);
        assertEquals(3, Game.state());
        Game.press(Game.BACK);
        assertEquals(7, Game.state());
        // Key codes 42 and 35 are '*' and '#'.
        Game.press(42);
        assertEquals("'*' opens the tasks", 4, menu().tabIndex);
        Game.press(Game.BACK);
        Game.press(35);
        assertEquals("'#' opens the line-up", 0, menu().tabIndex);
        Game.press(Game.BACK);
    }

    @Test
    public void b_lineUpKeepsOneToThree() {
        // Both the party and the line-up hold heroes 1 and 2. OK on the first row takes hero 1
        // out, OK on the last fighter is refused, and OK on the removed row puts hero 1 back.
        GameWorld.partyIds = new byte[] {1, 2};
        GameWorld.lineupIds = new byte[] {1, 2};
        Game.press(Game.LSK);
        Game.press(Game.OK);
        Game.press(Game.OK);
        assertArrayEquals(new byte[] {2}, GameWorld.lineupIds);
        Game.press(Game.DOWN);
        Game.press(Game.OK);
        assertArrayEquals("the last fighter stays", new byte[] {2}, GameWorld.lineupIds);
        Game.press(Game.UP);
        Game.press(Game.OK);
        assertEquals(2, GameWorld.lineupIds.length);
        Game.press(Game.BACK);
        Game.press(Game.BACK);
    }

    @Test
    public void c_statusAndSkillList() {
        // RIGHT inside the status tab moves to the second hero, DOWN opens his skill list (state
        // 37), and BACK returns to the menu.
        Game.press(Game.LSK);
        Game.press(Game.RIGHT);
        Game.press(Game.OK);
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        assertEquals("the skill list", 37, Game.state());
        assertEquals("of the second hero", 1, menu().heroIndex);
        Game.press(Game.BACK);
        assertEquals(3, Game.state());
        Game.press(Game.BACK);
        Game.press(Game.BACK);
    }

    @Test
    public void d_equipmentFitsTheLevel() {
        // Adds equipment 1 and 4. Row 1 equips piece 1 for 8 more attack, a piece two rows lower
        // needs level 5 and is refused, and row 0 takes the piece off, setting -1 and returning it
        // to the bag.
        PlayerCharacter hero = GameWorld.heroes[1];
        GameWorld.awardItem(GameWorld.equipBag, GameWorld.equipDefs, 1, 1, false);
        GameWorld.awardItem(GameWorld.equipBag, GameWorld.equipDefs, 4, 1, false);
        int attack = hero.getAttack();
        Game.press(Game.LSK);
        Game.press(Game.RIGHT, 2);
        Game.press(Game.OK);
        // heroIndex is still 1 from the previous test, so LEFT brings it to 0.
        Game.press(Game.LEFT);
        assertEquals(0, menu().heroIndex);
        Game.press(Game.OK);
        assertEquals("the gear list", 28, Game.state());
        Game.press(Game.DOWN);
        Game.press(Game.OK);
        assertEquals(1, hero.equipIds[0]);
        assertEquals(attack + 8, hero.getAttack());
        Game.press(Game.OK);
        Game.press(Game.DOWN, 2);
        Game.press(Game.OK);
        assertEquals("需要等级5", Game.message());
        Game.press(Game.OK);
        assertEquals("a piece above the level changes nothing", 1, hero.equipIds[0]);
        Game.press(Game.UP, 2);
        Game.press(Game.OK);
        assertEquals("row 0 takes it off", -1, hero.equipIds[0]);
        assertEquals(1, GameWorld.countItem(GameWorld.equipBag, GameWorld.equipDefs, 1));
        Game.press(Game.BACK);
        Game.press(Game.BACK);
    }

    /**
     * Adds the item, so the loop that steps DOWN until a bag row's first value equals the id has a
     * row to stop at.
     */
    static void useItem(int id) {
        GameWorld.awardItem(GameWorld.bagList, GameWorld.itemDefs, id, 1, false);
        Game.press(Game.LSK);
        Game.press(Game.RIGHT, 3);
        Game.press(Game.OK);
        Game.press(Game.RIGHT);
        while (((short[]) GameWorld.bagList.elementAt(menu().itemIndex))[0] != id) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.OK);
    }

    @Test
    public void e_itemsOnOneOnAllSkillBookAndUnusable() {
        PlayerCharacter first = GameWorld.heroes[1];
        PlayerCharacter second = GameWorld.heroes[2];
        // Both heroes start at hp 1. Item 0 gives the second hero 100 (1 to 101), and item 2 gives
        // each hero 80 (1 to 81, 101 to 181). Item 3 teaches skill 3 and stays in the bag for a
        // hero who already knows it. Item 4 cannot be used from the menu.
        first.hp = 1;
        second.hp = 1;
        useItem(0);
        assertEquals("the target screen", 35, Game.state());
        Game.press(Game.DOWN);
        Game.press(Game.OK);
        assertEquals("DOWN picks the companion", 101, second.hp);
        assertEquals(1, first.hp);
        assertTrue(Game.message().startsWith("你使用了一个"));
        Game.press(Game.OK);
        // Using the last item of a stack closes the target screen back to menu state 3.
        assertEquals("a used-up stack closes the screen", 3, Game.state());
        Game.press(Game.BACK);
        Game.press(Game.BACK);

        useItem(2);
        Game.press(Game.OK);
        Game.press(Game.OK);
        assertEquals(81, first.hp);
        assertEquals(181, second.hp);
        Game.press(Game.BACK);
        Game.press(Game.BACK);

        useItem(3);
        Game.press(Game.OK);
        assertEquals("你学会了破甲", Game.message());
        assertEquals(3, first.skills[first.skills.length - 1]);
        Game.press(Game.OK);
        Game.press(Game.BACK);
        Game.press(Game.BACK);
        useItem(3);
        Game.press(Game.OK);
        assertEquals("你已经学会了破甲", Game.message());
        assertEquals("the book is kept", 1, GameWorld.countItem(GameWorld.bagList, GameWorld.itemDefs, 3));
        Game.press(Game.OK);
        Game.press(Game.DOWN);
        Game.press(Game.OK);
        assertEquals("你学会了破甲", Game.message());
        assertEquals("the companion learns it", 3, second.skills[second.skills.length - 1]);
        Game.press(Game.OK);
        Game.press(Game.BACK);
        Game.press(Game.BACK);

        useItem(4);
        assertEquals("无法使用", Game.message());
        Game.press(Game.OK);
        Game.press(Game.BACK);
        Game.press(Game.BACK);
        Game.frames(2);
        assertEquals(7, Game.state());
    }

    @Test
    public void f_tasks() throws Exception {
        Game.press(42);
        assertTrue(Game.shows("无任务"));
        Game.press(Game.BACK);
        GameWorld.addTask("q1");
        Game.press(42);
        assertTrue(Game.shows("击退郊外的山贼"));
        Game.press(Game.BACK);
    }

    @Test
    public void g_saveAndLoadGiveBackTheSameGame() throws Exception {
        // Saves gold 777 and the position two tiles left and one down into slot 2. The test then
        // changes gold, party, tasks and hp and walks away, and loading slot 2 must restore all of
        // them. The first load slot is empty, so OK there stays on state 47. The expected hp 81
        // and skill 3 come from the item test.
        GameWorld.gold = 777;
        Game.walk(Game.LEFT, 2);
        Game.walk(Game.DOWN, 1);
        openSystemTab();
        Game.press(Game.OK);
        assertEquals("the save slots", 46, Game.state());
        Game.press(Game.DOWN);
        Game.press(Game.OK);
        assertEquals("保存成功", Game.message());
        Game.press(Game.OK);
        RecordStore store = RecordStore.openRecordStore("gamesave2b", false);
        assertTrue(store.getRecord(2).length > 4);
        store.closeRecordStore();
        Game.press(Game.BACK, 3);
        assertEquals(7, Game.state());

        GameWorld.gold = 0;
        GameWorld.partyIds = new byte[] {1};
        GameWorld.activeTasks.removeAllElements();
        GameWorld.heroes[1].hp = 5;
        Game.walk(Game.RIGHT, 2);
        openSystemTab();
        Game.press(Game.DOWN);
        Game.press(Game.OK);
        assertEquals("the load slots", 47, Game.state());
        Game.press(Game.OK);
        assertEquals("an empty slot does nothing", 47, Game.state());
        Game.press(Game.DOWN);
        Game.press(Game.OK);
        Game.until(7, 400);
        assertEquals(777, GameWorld.gold);
        assertArrayEquals(new byte[] {1, 2}, GameWorld.partyIds);
        assertEquals(1, GameWorld.activeTasks.size());
        assertEquals(81, GameWorld.heroes[1].hp);
        assertEquals(3, GameWorld.heroes[1].skills[GameWorld.heroes[1].skills.length - 1]);
        Game.at(8, 13);
        assertEquals("facing down", 2, Game.player().facing);
    }

    @Test
    public void h_returnToTitle() {
        // UP on the System tab selects the return to the title. State -51 asks for confirmation;
        // BACK cancels to the menu, and OK confirms and reaches the title, state 2.
        openSystemTab();
        Game.press(Game.UP);
        Game.press(Game.OK);
        assertEquals(-51, Game.state());
        Game.press(Game.BACK);
        assertEquals(3, Game.state());
        Game.press(Game.OK);
        assertEquals(-51, Game.state());
        Game.press(Game.OK);
        Game.until(2, 100);
    }
}
