/*
 * Drives battles end to end in the running game, one test after another in name order, each test
 * starting where the previous one left the game. The first test walks onto the second map until a
 * roaming monster starts a fight, and the next tests keep using that fight, its action menu and
 * its outcome. The helpers poll BattleScreen.battleState frame by frame: sub-state 4 is the hero's
 * turn, 10 is a victory and 11 is a defeat. Some tests change a skill's target mode or an item's
 * stat for one step and put the value back, because later tests read the same static tables.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Battles: encounters, the action menu, attack, skill, item, defend, escape, victory, defeat. */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Reads the static instance, so every test sees the battle that the previous test left behind.
     */
    static BattleScreen battle() {
        return BattleScreen.instance;
    }

    /**
     * Slot 1 of GameWorld.heroes is the hero a new game starts with; its party ids are {1}.
     */
    static PlayerCharacter hero() {
        return GameWorld.heroes[1];
    }

    /** Paints frames until the battle reaches the sub-state; fails after 800 frames. */
    static void until(int wanted) {
        // The state is checked before each frame, so the loop paints nothing when the sub-state is
        // already reached, and two calls in a row are harmless.
        for (int i = 0; i < 800 && BattleScreen.battleState != wanted; i++) {
            Game.frames(1);
        }
        assertEquals(wanted, BattleScreen.battleState);
    }

    /** Picks an entry of the action menu on the hero's turn. */
    static void choose(int entry) {
        until(4);
        // The menu index wraps, as b_actionMenuWraps shows, so repeated RIGHT presses reach any
        // entry from 0 to 5; a value outside that range keeps this loop going.
        while (battle().selectedMenu != entry) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.OK);
    }

    /** Attacks the first living monster turn after turn until the battle ends. */
    static void fightToTheEnd() {
        // 8000 frames bound the fight, and the loop stops on 10 or 11. On each hero turn it picks
        // attack, and the second OK confirms the target that the menu preselects.
        for (int i = 0; i < 8000 && BattleScreen.battleState != 10 && BattleScreen.battleState != 11; i++) {
            Game.frames(1);
            if (BattleScreen.battleState == 4) {
                choose(0);
                Game.press(Game.OK);
            }
        }
    }

    @Test
    public void a_aRoamingMonsterCatchesThePlayer() {
        // Starts a fresh game from the title, so this first test does not depend on earlier state.
        Game.newGame();
        Game.walk(Game.DOWN, 11);
        // The walk down leaves map 67, and the field (state 7) of map 68 must come back before
        // walking on.
        Game.until(7, 300);
        assertEquals(68, GameWorld.sceneId);
        Game.walk(Game.LEFT, 7);
        // Steps one tile at a time, at most 20, until the field state ends, because where the
        // roaming monster reaches the player depends on its movement.
        for (int i = 0; i < 20 && Game.state() == 7; i++) {
            Game.walk(Game.DOWN, 1);
        }
        // State 23 comes first, then the battle state 22 follows within 20 frames.
        Game.until(23, 100);
        Game.until(22, 20);
        // A roaming encounter can be fled, unlike the scripted battle in the last test.
        assertTrue(BattleScreen.canFlee);
        assertTrue(BattleScreen.enemyCount >= 1 && BattleScreen.enemyCount <= 3);
        assertEquals("monsters from the scene's list", 8, BattleScreen.enemyUnits[0].classId);
        // One fighter, because the new game's party holds only hero 1.
        assertEquals("the party's line-up", 1, BattleScreen.playerCount);
        assertSame(hero(), BattleScreen.playerUnits[0]);
    }

    @Test
    public void b_actionMenuWraps() {
        // The turn opens on entry 0, so LEFT wraps to the last entry, 5, and RIGHT wraps back to
        // 0.
        until(4);
        Game.press(Game.LEFT);
        assertEquals(5, battle().selectedMenu);
        Game.press(Game.RIGHT);
        assertEquals(0, battle().selectedMenu);
        // With canAttack off, attack shows a message instead of targeting. The flag is restored
        // before the turn goes on, and the turn stays at sub-state 4.
        hero().canAttack = false;
        Game.press(Game.OK);
        assertEquals("无法攻击", Game.message());
        Game.press(Game.OK);
        hero().canAttack = true;
        assertEquals(4, BattleScreen.battleState);
    }

    @Test
    public void c_skillsRefuseThenCast() {
        choose(1);
        assertEquals("the skill list", 5, BattleScreen.battleState);
        // Row 2 is a passive skill and row 3 is refused at low hp. After three UP presses, row 0
        // is refused with mp 0 and is cast once mp is put back.
        Game.press(Game.DOWN, 2);
        Game.press(Game.OK);
        assertEquals("被动技能", Game.message());
        Game.press(Game.OK);
        Game.press(Game.DOWN);
        Game.press(Game.OK);
        assertEquals("生命值过低", Game.message());
        Game.press(Game.OK);
        Game.press(Game.UP, 3);
        int mp = hero().mp;
        hero().mp = 0;
        Game.press(Game.OK);
        assertEquals("法力不足", Game.message());
        Game.press(Game.OK);
        hero().mp = mp;
        Game.press(Game.OK);
        assertEquals("targeting", 7, BattleScreen.battleState);
        PlayerCharacter target = BattleScreen.enemyUnits[battle().targetIndex];
        int hp = target.hp;
        Game.press(Game.OK);
        until(1);
        // The row-0 skill costs 5 mp, paid by the time sub-state 1 is reached.
        assertEquals("the cost is paid", mp - 5, hero().mp);
        assertTrue("the skill hits", target.hp < hp);

        // With target mode 7 the skill one row down takes the whole party as targets. The mode is
        // set back to 4 at the end, for the later tests.
        GameWorld.skillDefs[2].targetMode = 7;
        choose(1);
        Game.press(Game.DOWN);
        Game.press(Game.OK);
        Game.press(Game.OK);
        assertEquals("mode 7 takes the whole party", BattleScreen.playerCount, battle().targets.length);
        until(1);
        GameWorld.skillDefs[2].targetMode = 4;
    }

    @Test
    public void d_itemsInBattle() {
        // Adds one of item 3 and one of item 4. The bag's first row is refused in battle and the
        // next row enters targeting; the count check shows that item 4 is the one used and
        // removed.
        GameWorld.awardItem(GameWorld.bagList, GameWorld.itemDefs, 3, 1, false);
        GameWorld.awardItem(GameWorld.bagList, GameWorld.itemDefs, 4, 1, false);
        choose(2);
        assertEquals("the bag", 6, BattleScreen.battleState);
        Game.press(Game.OK);
        assertEquals("无法使用", Game.message());
        Game.press(Game.OK);
        Game.press(Game.DOWN);
        Game.press(Game.OK);
        assertEquals(7, BattleScreen.battleState);
        PlayerCharacter target = BattleScreen.enemyUnits[battle().targetIndex];
        int hp = target.hp;
        Game.press(Game.OK);
        assertEquals("used and removed", 0, GameWorld.countItem(GameWorld.bagList, GameWorld.itemDefs, 4));
        until(1);
        assertTrue(target.hp < hp);

        // Each effectSlots pair holds a signed change in its second byte, so -20 lowers and 20
        // raises. With targetStat 6 for this step, item 0 zeroes only the lowering pair, and
        // targetStat goes back to 0 afterwards.
        GameWorld.awardItem(GameWorld.bagList, GameWorld.itemDefs, 0, 1, false);
        GameWorld.itemDefs[0].targetStat = 6;
        hero().effectSlots[1] = new byte[] {3, -20};
        hero().effectSlots[2] = new byte[] {3, 20};
        choose(2);
        Game.press(Game.DOWN);
        Game.press(Game.OK);
        Game.press(Game.OK);
        until(1);
        GameWorld.itemDefs[0].targetStat = 0;
        assertEquals("targetStat 6 clears a lowering effect", 0, hero().effectSlots[1][1]);
        assertEquals("and keeps a raising one", 20, hero().effectSlots[2][1]);
    }

    @Test
    public void e_defendAndTheBattleShop() {
        // Gold is set to 1000 so that the purchase can be traced: the battle shop charges twice
        // the 50 price of item 8, leaving 900.
        GameWorld.gold = 1000;
        choose(4);
        assertEquals("the battle shop", 49, Game.state());
        Game.press(Game.OK);
        Game.press(Game.OK);
        Game.press(Game.OK);
        assertEquals("twice the price", 1000 - 2 * 50, GameWorld.gold);
        assertEquals(1, GameWorld.countItem(GameWorld.bagList, GameWorld.itemDefs, 8));
        // BACK returns to battle state 22 with the hero's turn still open, so the shop costs no
        // turn; entry 3 then sets the guard flag.
        Game.press(Game.BACK);
        Game.frames(1);
        assertEquals(22, Game.state());
        assertEquals("no turn used", 4, BattleScreen.battleState);
        choose(3);
        assertTrue("the defend flag", hero().guard);
    }

    @Test
    public void f_victoryRewardsAndLevelUp() {
        int gold = GameWorld.gold;
        fightToTheEnd();
        assertEquals(10, BattleScreen.battleState);
        assertEquals("战斗胜利", BattleScreen.messageLines[0]);
        assertTrue(GameWorld.gold > gold);
        // The hero's hp below its maximum shows that the monsters attacked between turns.
        assertTrue("the monsters fought back", hero().hp < hero().getMaxHp());
        Game.frames(5);
        // OK after the win line brings the level-up line. At most 10 more OK presses page on until
        // the battle screen closes.
        Game.press(Game.OK);
        assertEquals(hero().name + "升到2级", BattleScreen.messageLines[0]);
        for (int i = 0; i < 10 && Game.state() == 22; i++) {
            Game.frames(5);
            Game.press(Game.OK);
        }
        Game.until(7, 100);
        int caught = 0;
        // After the win, exactly one entry of the field's bombs table has 4 in column 3, which the
        // assertion reads as the beaten monster being gone.
        for (int i = 0; i < GameWorld.instance.bombs.length; i++) {
            caught += GameWorld.instance.bombs[i][3] == 4 ? 1 : 0;
        }
        assertEquals("the defeated monster is gone", 1, caught);
    }

    @Test
    public void g_escape() {
        // One step up lets a roaming monster reach the player within 600 frames. Entry 5 escapes
        // through state 48 back to the field.
        Game.walk(Game.UP, 1);
        Game.until(22, 600);
        choose(5);
        Game.until(48, 200);
        Game.until(7, 100);
    }

    @Test
    public void h_aBattleThatMayBeLostGoesOn() {
        Game.walk(Game.UP, 20);
        Game.walk(Game.DOWN, 12);
        Game.walk(Game.RIGHT, 1);
        Game.walk(Game.UP, 1);
        // OK at tile (4, 13) starts a battle with hasNextStage set. Losing it shows the defeat
        // line and returns to the field with a message, so the game does not end.
        Game.at(4, 13);
        Game.press(Game.OK);
        Game.until(22, 100);
        assertTrue(BattleScreen.hasNextStage);
        fightToTheEnd();
        assertEquals(11, BattleScreen.battleState);
        assertEquals("战斗失败！", BattleScreen.messageLines[0]);
        Game.frames(5);
        Game.press(Game.OK);
        Game.until(7, 200);
        Game.frames(10);
        assertEquals("你败下阵来，但故事还在继续。", Game.message());
        Game.press(Game.OK);
    }

    @Test
    public void i_aScriptedBattleWithItsEventThenDefeatAndGameOver() throws Exception {
        // The scripted battle at (10, 11) cannot be fled and opens with its event text at
        // sub-state 8, paged with at most five OK presses. hp 1 then makes the fight end in
        // defeat, and that defeat leads to state 8, which draws the game-over text, and then to
        // the title.
        hero().hp = hero().getMaxHp();
        Game.walk(Game.RIGHT, 6);
        Game.walk(Game.UP, 3);
        Game.at(10, 11);
        Game.press(Game.OK);
        Game.pageUntil(22);
        assertFalse(BattleScreen.canFlee);
        until(8);
        assertEquals("the battle event's text", "山贼头目：兄弟们，上!", Game.message());
        for (int i = 0; i < 5 && BattleScreen.battleState == 8; i++) {
            Game.frames(30);
            Game.press(Game.OK);
        }
        choose(5);
        assertEquals("不可逃跑", Game.message());
        Game.press(Game.OK);
        hero().hp = 1;
        fightToTheEnd();
        assertEquals(11, BattleScreen.battleState);
        Game.frames(5);
        Game.press(Game.OK);
        Game.until(8, 200);
        assertTrue(Game.shows("游戏失败"));
        Game.press(Game.OK);
        Game.until(2, 100);
    }
}
