import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class StartupTest {
    @Test
    public void explore() {
        for (int i = 0; i < 40; i++) { Game.frames(1); }
        System.out.println("state after 40 frames " + Game.state());
        Game.press(Game.OK);
        for (int i = 0; i < 200 && Game.state() != 2; i++) Game.frames(1);
        System.out.println("state " + Game.state());
        Game.press(Game.RIGHT);
        Game.press(Game.OK);
        for (int i = 0; i < 300 && Game.state() != 7; i++) Game.frames(1);
        System.out.println("state " + Game.state());
    }
}
