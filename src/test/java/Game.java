import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the running game the way a player does: frames through GameCanvas.paint, keys through
 * keyPressed and keyReleased.
 */
class Game {
    static final int OK = -5, BACK = -7, LEFT_SOFT = -6, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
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
        canvas().keyPressed(key);
        frames(1);
        canvas().keyReleased(key);
        frames(1);
    }

    /** Paints frames until the state is reached; fails after limit frames. */
    static void until(int wanted, int limit) {
        for (int i = 0; i < limit && state() != wanted; i++) {
            frames(1);
        }
        if (state() != wanted) {
            throw new AssertionError("state " + state() + " instead of " + wanted);
        }
    }
}
