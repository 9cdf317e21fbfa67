import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class StartupTest {
    @Test
    public void loadedByMidletLoader() {
        System.out.println("loader " + GameCanvas.class.getClassLoader() + " test " + getClass().getClassLoader() + " midlet " + GameMIDlet.instance);
        assertSame(GameCanvas.class.getClassLoader(), getClass().getClassLoader());
    }
}
