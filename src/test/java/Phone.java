import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs J2MEFaceMatchMidlet in MicroEmulator, headless and in-process, and works its screens as a user would. */
final class Phone {

    /**
     * The OPTIONS list of the first start, shown again by every later home.
     */
    private static Displayable options;

    /** Starts the MIDlet when it isn't running and shows its OPTIONS list. */
    static synchronized void home() throws Exception {
        if (J2MEFaceMatchMidlet.display == null) {
            // The system class loader makes the MIDlet's classes the ones the tests see, so
            // statics such as display are shared.
            Headless.main(new String[] {"--usesystemclassloader", "J2MEFaceMatchMidlet",
                    "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF"});
            options = waitFor("OPTIONS");
        }
        // Keeps a face signed up in an earlier test from carrying over as the master.
        FaceMatchForm.cachedMasterImage = null;
        J2MEFaceMatchMidlet.display.setCurrent(options);
        // In MIDP, setCurrent need not take effect at once, hence the wait.
        waitFor("OPTIONS");
    }

    /** OPTIONS, Snapshot, Go with the "default" encoding and Capture, the camera seeing the picture file: the camera screen. */
    static Displayable capture(String picture) throws Exception {
        System.setProperty("camera.picture", picture);
        System.clearProperty("video.snapshot.encodings");
        choose(0, "Select");
        waitFor("select encoding");
        press("Go");
        Displayable camera = waitFor("default");
        press("Capture");
        return camera;
    }

    static Displayable current() {
        return J2MEFaceMatchMidlet.display.getCurrent();
    }

    /** Picks entry index of the current list, then presses the command labelled label. */
    static void choose(int index, String label) throws Exception {
        ((List) current()).setSelectedIndex(index, true);
        press(label);
    }

    /** Presses the command labelled label that the current screen holds, as its soft key would. */
    static void press(String label) throws Exception {
        Displayable screen = current();
        // getCommands isn't public, so reflection reaches it; it lists only the screen's commands,
        // not those added to items.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(screen);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, screen);
                return;
            }
        }
        throw new AssertionError("no " + label + " on " + screen.getTitle());
    }

    /** Waits until the current screen's title starts with prefix and it doesn't ask to wait. */
    static Displayable waitFor(String prefix) throws InterruptedException {
        // 300 tries 100 ms apart give about 30 s before failing.
        for (int i = 0; i < 300; i++) {
            Displayable d = J2MEFaceMatchMidlet.display == null ? null : current();
            if (d != null && d.getTitle() != null && d.getTitle().startsWith(prefix)
                    && d.getTitle().indexOf("wait") < 0 && !(d instanceof Form && text((Form) d).indexOf("wait") >= 0)) {
                return d;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + prefix + " screen; shown: " + (current() == null ? null : current().getTitle()));
    }

    /** A field of the MIDlet's own, which no screen shows. */
    static Object field(Object owner, String name) throws Exception {
        // Only fields declared by the object's exact class; a superclass field gives
        // NoSuchFieldException.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The labels and texts of a form's string items. */
    static String text(Form form) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof StringItem) {
                StringItem s = (StringItem) item;
                // A null label adds nothing; a null text adds "null".
                sb.append(s.getLabel() == null ? "" : s.getLabel()).append(s.getText());
            }
        }
        return sb.toString();
    }
}
