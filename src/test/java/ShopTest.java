/*
 * Drives the shopkeeper through the emulator with simulated keys and checks gold, bag counts, the
 * list cursor, the quantity-box fields and the game state after each step. Tests run in name order
 * on one game: the first starts it and buys three of item 1, which the second still finds in the
 * bag and the third sells. Each test opens a list through open and backs out at the end, so the
 * next can talk to the shopkeeper again.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The shopkeeper: buying and selling items and equipment with the quantity box. */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    static GameCanvas shop() {
        return Game.canvas();
    }

    /** Talks to the shopkeeper and picks an entry of his list. */
    static void open(int entry) {
        // the shopkeeper's script finishes its last lines first
        Game.frames(30);
        Game.press(Game.OK);
        Game.pageUntil(53);
        // Entries count from the top: 0 buys items, 1 buys equipment, 2 sells items and 3 sells
        // equipment, as the state checks in the tests show.
        Game.press(Game.DOWN, entry);
        Game.press(Game.OK);
        // each line of the script takes a frame
        Game.frames(10);
    }

    static int count(java.util.Vector list, BaseRecord[] defs, int id) {
        return GameWorld.countItem(list, defs, id);
    }

    @Test
    public void a_buyItemsWithTheQuantityBox() throws Exception {
        Game.newGame();
        Game.walk(Game.UP, 4);
        Game.walk(Game.RIGHT, 4);
        Game.at(13, 8);
        GameWorld.gold = 500;
        open(0);
        assertEquals("the item shop", 42, Game.state());
        assertTrue(Game.shows("拥有:00"));
        Game.press(Game.DOWN);
        assertEquals(1, shop().listCursor);
        Game.press(Game.OK);
        assertEquals("the quantity box", 29, Game.state());
        assertEquals(1, shop().buyAmount);
        // The box starts at 1, three RIGHTs make 4 and one LEFT takes it back to 3.
        Game.press(Game.RIGHT, 3);
        Game.press(Game.LEFT);
        assertEquals(3, shop().buyAmount);
        Game.press(Game.OK);
        assertEquals("获得回气丹3个", Game.message());
        Game.press(Game.OK);
        // Three at 40 gold each: 500 - 120 = 380 left.
        assertEquals(500 - 3 * 40, GameWorld.gold);
        assertEquals(3, count(GameWorld.bagList, GameWorld.itemDefs, 1));
        assertEquals("back to the list", 42, Game.state());
        Game.press(Game.OK);
        // Three are now owned, so the cap is 99 - 3 = 96.
        assertEquals("at most 99 less what is owned", 96, shop().maxAmount);
        Game.press(Game.BACK);
        Game.press(Game.BACK);
        Game.frames(2);
        assertEquals(7, Game.state());
    }

    @Test
    public void b_shortGoldOrZeroChangesNothing() {
        GameWorld.gold = 100;
        open(0);
        Game.press(Game.DOWN, 3);
        Game.press(Game.OK);
        // The first OK opens the box at 1 and the second buys; 100 gold cannot pay, so only the
        // message shows and gold and bag stay as they were.
        Game.press(Game.OK);
        assertEquals("金钱不足", Game.message());
        Game.press(Game.OK);
        assertEquals(100, GameWorld.gold);
        assertEquals(0, count(GameWorld.bagList, GameWorld.itemDefs, 3));
        Game.press(Game.DOWN);
        Game.press(Game.OK);
        // LEFT from 1 goes down to 0 rather than wrapping to the cap.
        Game.press(Game.LEFT);
        assertEquals(0, shop().buyAmount);
        Game.press(Game.OK);
        assertEquals("buying zero", 100, GameWorld.gold);
        // Only the stack bought in the first test is in the bag.
        assertEquals(1, GameWorld.bagList.size());
        Game.press(Game.BACK);
        Game.frames(2);
    }

    @Test
    public void c_sellItemsForAQuarter() throws Exception {
        open(2);
        assertEquals("the item sale", 43, Game.state());
        Game.press(Game.OK);
        assertEquals("at most what is owned", 3, shop().maxAmount);
        // Five RIGHTs from 1 stop at the cap of 3.
        Game.press(Game.RIGHT, 5);
        Game.press(Game.OK);
        assertEquals("获得金钱30", Game.message());
        Game.press(Game.OK);
        // Each sells for a quarter of its 40 price: 3 × 10 = 30 added to the 100 set in the
        // previous test.
        assertEquals(130, GameWorld.gold);
        assertEquals(0, count(GameWorld.bagList, GameWorld.itemDefs, 1));
        assertTrue(Game.shows("空"));
        Game.press(Game.BACK);
        Game.frames(2);
    }

    @Test
    public void d_equipmentHasItsOwnList() {
        GameWorld.gold = 300;
        open(1);
        assertEquals("the equipment shop", 40, Game.state());
        Game.press(Game.OK, 3);
        // The bought piece lands in the equipment bag, counted against the equipment definitions
        // rather than the item ones.
        assertEquals(1, count(GameWorld.equipBag, GameWorld.equipDefs, 1));
        Game.press(Game.BACK);
        Game.frames(2);
        open(3);
        assertEquals("the equipment sale", 41, Game.state());
        Game.press(Game.OK, 3);
        // Selling takes that same piece back out of the equipment bag.
        assertEquals(0, count(GameWorld.equipBag, GameWorld.equipDefs, 1));
        Game.press(Game.BACK);
    }
}
