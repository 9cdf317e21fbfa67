/*
 * Plays a new game through the first two maps, test after test in name order, each continuing from
 * the tile and state the previous one left. Positions are checked in tiles with Game.at, and state
 * 7 is the field that every scene returns to. The tests cover blocking, a choice whose reward is
 * given once, the inn, a chest, a companion and a hand-built changeTeam script, the exits between
 * maps 67 and 68, a cut-scene with rolling CG text, and the ending.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** New game and the field: walking, talking, choices, map change, cut-scenes, CG text, ending. */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
    @Test
    public void a_newGameLoadsTheFirstMap() {
        // RIGHT then OK on the title menu starts a new game through the loading screen and state
        // 14, then the field of map 67.
        Game.toTitle();
        Game.press(Game.RIGHT);
        Game.press(Game.OK);
        assertEquals("the loading screen", 1, Game.state());
        Game.until(14, 200);
        Game.until(7, 100);
        assertEquals(67, GameWorld.sceneId);
        assertNotNull("all eight heroes are built", GameWorld.heroes[7]);
        assertArrayEquals(new byte[] {1}, GameWorld.partyIds);
        assertEquals(0, GameWorld.gold);
        assertTrue(Config.inputEnabled);
        Game.at(10, 12);
    }

    @Test
    public void b_wallsAndPeopleBlock() {
        // Twelve steps left from column 10 stop at column 1, against a wall. The later five steps
        // left end at column 7 instead of 5, because someone stands in the way.
        Game.walk(Game.LEFT, 12);
        Game.at(1, 12);
        Game.walk(Game.RIGHT, 9);
        Game.walk(Game.UP, 4);
        Game.walk(Game.LEFT, 5);
        Game.at(7, 8);
    }

    @Test
    public void c_talkChoiceAndARewardGivenOnce() {
        // OK talks to the person in front, and paging stops at the choice box, state 53. DOWN
        // picks the answer that gives nothing. Asking again with the first answer gives 500 gold,
        // three of item 0 and two tasks, and a third OK only returns to the field with the gold
        // unchanged.
        Game.press(Game.OK);
        assertEquals("the text box", 10, Game.state());
        Game.pageUntil(53);
        Game.press(Game.DOWN);
        Game.press(Game.OK);
        Game.read();
        assertEquals("no reward for no", 0, GameWorld.gold);
        Game.press(Game.OK);
        Game.pageUntil(53);
        Game.press(Game.OK);
        Game.read();
        assertEquals(500, GameWorld.gold);
        assertEquals(3, GameWorld.countItem(GameWorld.bagList, GameWorld.itemDefs, 0));
        assertEquals("both tasks are open", 2, GameWorld.activeTasks.size());
        Game.press(Game.OK);
        Game.frames(5);
        assertEquals("the reward is given once", 7, Game.state());
        assertEquals(500, GameWorld.gold);
    }

    @Test
    public void d_innChestAndCompanion() {
        PlayerCharacter hero = GameWorld.heroes[1];
        // hp 1 makes the inn's refill to the maximum visible.
        hero.hp = 1;
        Game.walk(Game.DOWN, 6);
        Game.walk(Game.LEFT, 3);
        Game.at(5, 14);
        Game.press(Game.OK);
        Game.pageUntil(53);
        Game.press(Game.OK);
        Game.read();
        assertEquals("the inn rests the party", hero.getMaxHp(), hero.hp);

        Game.walk(Game.RIGHT, 11);
        Game.at(15, 14);
        Game.press(Game.OK);
        Game.read();
        assertEquals("the chest gives equipment", 1, GameWorld.countItem(GameWorld.equipBag, GameWorld.equipDefs, 1));
        assertEquals("and a skill", 5, hero.skills[hero.skills.length - 1]);

        Game.walk(Game.DOWN, 3);
        Game.walk(Game.LEFT, 2);
        Game.press(Game.OK);
        Game.read();
        assertArrayEquals("a companion joins", new byte[] {1, 2}, GameWorld.partyIds);
        // Runs changeTeam 1,5 through a parsed script; hero 5 is not in the party, so partyIds
        // stay {1, 2}.
        ScriptRunner script = new ScriptRunner();
        script.parseLine("type commonEvent");
        script.parseLine("id -1");
        script.parseLine("1. changeTeam 1,5");
        script.buildTree();
        script.advance();
        assertArrayEquals("removing one who is not in the party", new byte[] {1, 2}, GameWorld.partyIds);
        assertEquals(1, GameWorld.activeTasks.size());
    }

    @Test
    public void e_exitToTheOtherMapAndBack() {
        // The exit starts the circle wipe (state 15) with the player on the exit's row,
        // Camera.exits[0][2]. After the loading screen, map 68 opens at (10, 3), and the walks up
        // and down cross the exits both ways.
        Game.walk(Game.LEFT, 3);
        Game.walk(Game.DOWN, 6);
        assertEquals("the circle wipe", 15, Game.state());
        assertEquals("on the exit marker", Camera.exits[0][2], Game.player().y);
        Game.until(1, 50);
        Game.until(7, 300);
        assertEquals(68, GameWorld.sceneId);
        Game.at(10, 3);
        assertTrue(Config.inputEnabled);
        Game.walk(Game.UP, 2);
        Game.until(7, 300);
        assertEquals(67, GameWorld.sceneId);
        Game.at(10, 20);
        Game.walk(Game.DOWN, 3);
        Game.until(7, 300);
        assertEquals(68, GameWorld.sceneId);
    }

    @Test
    public void f_cutSceneCgTextAndMeteor() {
        // Standing on (15, 12) starts a cut-scene that turns input off, so a LEFT press leaves the
        // player in place. Over 20 frames the CG text (state 45) scrolls by cursorIndex, and the
        // left soft key skips to state 50. Afterwards NPC 3 is one 16-pixel tile below y 64, with
        // speed 8 and frame delay 1.
        Game.walk(Game.RIGHT, 5);
        Game.walk(Game.DOWN, 9);
        Game.at(15, 12);
        Game.frames(3);
        assertFalse("the script holds control", Config.inputEnabled);
        Game.walk(Game.LEFT, 1);
        Game.at(15, 12);
        Game.until(45, 400);
        int line = GameCanvas.cursorIndex;
        Game.frames(20);
        assertTrue("the CG text rolls up", GameCanvas.cursorIndex > line);
        Game.press(Game.LSK);
        Game.until(50, 100);
        Game.until(7, 300);
        Game.frames(5);
        assertTrue(Config.inputEnabled);
        assertTrue(GameWorld.npcs[3].visible);
        assertEquals(256, GameWorld.npcs[3].x);
        assertEquals("step 3,false,1,false walks one tile down", 64 + 16, GameWorld.npcs[3].y);
        assertEquals("changeSpeed 3,1", 8, GameWorld.npcs[3].speed);
        assertEquals("changeFrequency 3,4", 1, GameWorld.npcs[3].frameDelay);
    }

    @Test
    public void g_endingShowsTheCompletionThenTheTitle() {
        // Talking at (10, 20) reaches the choice box. OK leads to the completion screen, state 18,
        // with one of two tasks done, and DOWN goes back to the title.
        Game.walk(Game.LEFT, 5);
        Game.walk(Game.DOWN, 8);
        Game.at(10, 20);
        Game.press(Game.OK);
        assertEquals(53, Game.state());
        Game.press(Game.OK);
        Game.until(18, 200);
        assertEquals("one of two tasks done", 1, GameWorld.taskProgress);
        Game.press(Game.DOWN);
        Game.until(2, 100);
    }
}
