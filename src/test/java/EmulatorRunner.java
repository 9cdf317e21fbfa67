import java.io.File;
import java.util.Enumeration;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator: the game starts headless on the large (240x320)
 * device, and the test class is loaded through the MIDlet class loader, so that it sees the
 * same game classes and resources as the running MIDlet. The canvas is then taken off the
 * display, so that only the test paints frames and presses keys.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
    private static ClassLoader midletLoader;

    public EmulatorRunner(Class klass) throws InitializationError {
        // The test class is loaded through the MIDlet's class loader, so its static fields are the
        // ones the running game uses.
        super(load(klass));
    }

    private static synchronized Class load(Class klass) throws InitializationError {
        try {
            // The emulator starts once per JVM; later test classes reuse the same running game and
            // its state.
            if (midletLoader == null) {
                // Relative to the working directory, so the runner must start from the project
                // root.
                String path = new File("target/classes").getAbsolutePath() + File.pathSeparator
                        + new File("target/test-classes").getAbsolutePath();
                Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
                        "--appclasspath", path, "GameMIDlet"});
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                // An empty Form replaces the canvas, so the display neither paints it nor sends it
                // keys.
                Display.getDisplay(midlet).setCurrent(new Form(""));
                midletLoader = midlet.getClass().getClassLoader();
                // JUnit must stay one copy, the one the test runner holds.
                shareWithRunner(org.junit.Test.class);
                // Hamcrest too, since JUnit's assertions refer to it.
                shareWithRunner(org.hamcrest.Matcher.class);
                ((MIDletClassLoader) midletLoader).disableClassPreporcessing(EmulatorRunner.class);
            }
            return midletLoader.loadClass(klass.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    private static void shareWithRunner(Class member) throws Exception {
        // Needs a jar; a class loaded from a directory makes JarFile throw.
        JarFile jar = new JarFile(new File(member.getProtectionDomain().getCodeSource().getLocation().toURI()));
        for (Enumeration entries = jar.entries(); entries.hasMoreElements();) {
            String name = entries.nextElement().toString();
            // For example, org/junit/Test.class loses its 6-character ".class" suffix and becomes
            // org.junit.Test.
            if (name.endsWith(".class")) {
                ((MIDletClassLoader) midletLoader).disableClassPreporcessing(name.substring(0, name.length() - 6).replace('/', '.'));
            }
        }
        jar.close();
    }
}
