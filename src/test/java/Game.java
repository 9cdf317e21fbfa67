import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the running game the way a player does: frames through GameCanvas.paint, keys through
 * keyPressed and keyReleased.
 */
class Game {
    /**
     * Key codes as the canvas receives them; elsewhere 42 is '*' and 35 is '#'.
     */
    static final int OK = -5, BACK = -7, LSK = -6, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /**
     * Off-screen and the size of the 240x320 device; frames are painted there and never shown.
     */
    static final Graphics screen = Image.createImage(240, 320).getGraphics();

    static GameCanvas canvas() {
        return GameMIDlet.instance.canvas;
    }

    static int state() {
        return GameCanvas.currentState;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas().paint(screen);
        }
    }

    static void press(int key) {
        // A frame while held and another after release let the game see both edges of the key.
        canvas().keyPressed(key);
        frames(1);
        canvas().keyReleased(key);
        frames(1);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Paints frames until the state is reached; fails after limit frames. */
    static void until(int wanted, int limit) {
        // The limit bounds a hang; the AssertionError fails the test like an assert.
        for (int i = 0; i < limit && state() != wanted; i++) {
            frames(1);
        }
        if (state() != wanted) {
            throw new AssertionError("state " + state() + " instead of " + wanted);
        }
    }

    /** The intro with sound on, the boot loader and the title animation, up to the title menu. */
    static void toTitle() {
        // -3 is the sound prompt, which OK answers.
        if (state() == -3) {
            frames(40);
            press(OK);
        }
        until(2, 400);
    }

    /** The text of the open message or text box. */
    static String message() {
        StringBuffer text = new StringBuffer();
        // A null textLines gives "".
        for (int i = 0; GameCanvas.textLines != null && i < GameCanvas.textLines.length; i++) {
            text.append(GameCanvas.textLines[i]);
        }
        return text.toString();
    }

    /** Paints one frame and tells whether it drew the text. */
    static boolean shows(final String text) throws Exception {
        final boolean[] seen = new boolean[1];
        // The plain MIDP Graphics prints a trace for all drawing that it leaves to the display.
        java.io.PrintStream err = (java.io.PrintStream) System.class.getField("err").get(null);
        // Silenced only for this one frame, and restored in finally even if paint throws.
        System.setErr(new java.io.PrintStream(new java.io.ByteArrayOutputStream()));
        try {
            canvas().paint(new Graphics() {
                public void drawString(String s, int x, int y, int anchor) {
                    // Only text passed to drawString(String, int, int, int) counts.
                    seen[0] |= text.equals(s);
                }
            });
        } finally {
            System.setErr(err);
        }
        return seen[0];
    }

    static Actor player() {
        return GameWorld.npcs[GameWorld.activeNpcIndex];
    }

    /** Asserts that the player stands on tile (col, row). */
    static void at(int col, int row) {
        // A tile is 16 pixels and y sits one row below the tile, so y 224 is row 13.
        org.junit.Assert.assertEquals("column", col, player().x / 16);
        org.junit.Assert.assertEquals("row", row, player().y / 16 - 1);
    }

    /** Walks tile by tile: each step is a press and a release of the arrow key. */
    static void walk(int key, int tiles) {
        for (int i = 0; i < tiles; i++) {
            press(key);
            // Six frames let the step finish before the next key.
            frames(6);
        }
    }

    /** Pages through text boxes until the state is reached. */
    static void pageUntil(int wanted) {
        // Up to ten boxes, with 30 frames each for the text to appear.
        for (int i = 0; i < 10; i++) {
            frames(30);
            if (state() == wanted) {
                break;
            }
            press(OK);
        }
        org.junit.Assert.assertEquals(wanted, state());
    }

    /** Pages through every text box and message until the field is back. */
    static void read() {
        for (int i = 0; i < 60; i++) {
            frames(30);
            // A pending message keeps the loop going even in the field state.
            if (state() == 7 && !GameCanvas.messagePending) {
                break;
            }
            press(OK);
        }
    }

    /** Title, new game, the loading screen and the wipe, up to the field. */
    static void newGame() {
        toTitle();
        press(RIGHT);
        press(OK);
        until(7, 400);
    }
}
