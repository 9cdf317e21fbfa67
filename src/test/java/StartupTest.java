/*
 * Steps through boot and the title menu with simulated keys, checking the state code, the title
 * cursor and the music volume after each move. Tests run in name order on one emulator session:
 * the first boots to the title, later ones start on its first entry and return there, and the
 * volume carries from one test into the next.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Start-up, the title menu and the system screens. */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {
    @Test
    public void a_logoSoundQuestionBootAndTitle() {
        Game.frames(3);
        assertEquals(-3, Game.state());
        // keys are ignored while the logo shows
        Game.press(Game.BACK);
        // An unchanged 50 shows the BACK did not answer the sound question early.
        assertEquals(50, BgmPlayer.volume);
        Game.frames(35);
        Game.press(Game.BACK);
        assertEquals("sound off is stored for later tracks", 0, BgmPlayer.volume);
        // The waits pass states 20, 0 and 2 in that order; item definitions must be loaded by the
        // time state 0 is reached.
        Game.until(20, 200);
        Game.until(0, 100);
        assertNotNull(GameWorld.itemDefs);
        Game.until(2, 200);
    }

    @Test
    public void b_titleMenuWrapsAround() {
        assertEquals(0, GameCanvas.cursorIndex);
        Game.press(Game.LEFT);
        // LEFT from the first entry wraps to the last, index 6, so the menu has seven entries.
        assertEquals(6, GameCanvas.cursorIndex);
        Game.press(Game.RIGHT);
        assertEquals(0, GameCanvas.cursorIndex);
    }

    @Test
    public void c_volumeChangesBy20WithinBounds() {
        Game.press(Game.RIGHT, 3);
        Game.press(Game.OK);
        assertEquals(4, Game.state());
        Game.press(Game.LEFT);
        // Volume is still 0 from the first test, and LEFT does not take it below that.
        assertEquals(0, BgmPlayer.volume);
        Game.press(Game.RIGHT, 6);
        // Six steps of 20 would reach 120, but it stops at 100.
        assertEquals(100, BgmPlayer.volume);
        Game.press(Game.LEFT);
        assertEquals(80, BgmPlayer.volume);
        Game.press(Game.BACK);
        assertEquals(2, Game.state());
    }

    @Test
    public void d_helpPagesAndAbout() {
        Game.press(Game.RIGHT, 4);
        Game.press(Game.OK);
        assertEquals(5, Game.state());
        Game.press(Game.LEFT);
        assertEquals("the first page stays", 0, GameCanvas.cursorIndex);
        Game.press(Game.RIGHT, 12);
        assertEquals("nine pages", 8, GameCanvas.cursorIndex);
        Game.press(Game.BACK);
        assertEquals(2, Game.state());
        Game.press(Game.RIGHT, 5);
        Game.press(Game.OK);
        assertEquals(6, Game.state());
        Game.press(Game.BACK);
        assertEquals(2, Game.state());
    }

    @Test
    public void e_websiteKeepsTheTitle() {
        Game.press(Game.RIGHT, 2);
        Game.press(Game.OK);
        assertEquals(2, Game.state());
        // The previous test left the volume at 80, so opening this entry sets it to 0 while the
        // title stays.
        assertEquals(0, BgmPlayer.volume);
        // The cursor is still on entry 2; two LEFTs return it to the first.
        Game.press(Game.LEFT, 2);
    }

    @Test
    public void f_pauseAndResume() {
        // Calls the canvas hide notification as the platform does when the app loses the screen;
        // one frame later the pause state shows.
        Game.canvas().hideNotify();
        Game.frames(1);
        assertEquals(9, Game.state());
        Game.press(Game.BACK);
        assertEquals(2, Game.state());
    }

    @Test
    public void g_exitPromptBackToTitleThenExit() {
        // LEFT wraps to the last entry, which opens the exit prompt.
        Game.press(Game.LEFT);
        Game.press(Game.OK);
        assertEquals(70, Game.state());
        // OK on the prompt goes back to the title, while BACK on it moves to state 71, where one
        // more BACK ends the MIDlet.
        Game.press(Game.OK);
        assertEquals(2, Game.state());
        Game.press(Game.LEFT);
        Game.press(Game.OK);
        Game.press(Game.BACK);
        assertEquals(71, Game.state());
        Game.canvas().keyPressed(Game.BACK);
        assertNull("the MIDlet is destroyed", GameMIDlet.instance);
    }
}
