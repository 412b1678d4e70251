/*
 * Checks the OPTIONS list, the About form and the two ways the MIDlet ends: the About link and
 * Exit. Both leave J2MEFaceMatchMidlet.display null, which makes the next Phone.home() start a
 * fresh MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class MenuTest {

    @Before
    public void startOnOptions() throws Exception {
        Phone.home();
    }

    @Test
    public void optionsListsSnapshotDemoAndAboutWithIcons() {
        List options = (List) Phone.current();
        assertEquals(3, options.size());
        assertEquals("Snapshot", options.getString(0));
        assertEquals("Demo", options.getString(1));
        assertEquals("About", options.getString(2));
        for (int i = 0; i < 3; i++) {
            assertNotNull(options.getImage(i));
        }
    }

    @Test
    public void aboutShowsVersionAndManagerListsAndBackReturnsToOptions() throws Exception {
        Phone.choose(2, "Select");
        String about = Phone.text((Form) Phone.waitFor("About"));
        assertTrue(about, about.startsWith(" J2ME FaceMatch v1.1 "));
        // Each expected fragment ends in ", " after its entry, so a trailing separator is part of
        // what is checked.
        assertTrue(about, about.indexOf("SupportedContentTypes\nimage/jpeg, image/png, ") >= 0);
        assertTrue(about, about.indexOf("SupportedProtocols\ncapture, ") >= 0);
        Phone.press("Back");
        Phone.waitFor("OPTIONS");
    }

    @Test
    public void linkHandsTheSiteToThePhoneAndEndsTheMidlet() throws Exception {
        final ArrayList<String> shown = new ArrayList<String>();
        // Collects the text of every message MicroEmulator reports, where the link's site is
        // expected to appear.
        Message.addListener((level, title, text, throwable) -> shown.add(text));
        J2MEFaceMatchMidlet midlet = (J2MEFaceMatchMidlet) MIDletBridge.getCurrentMIDlet();
        Phone.choose(2, "Select");
        Form about = (Form) Phone.waitFor("About");
        // Item 4 of the About form is the link, whose text carries a trailing newline.
        Item link = about.get(4);
        assertEquals("http://www.author-site.example\n", ((StringItem) link).getText());
        // Fires the link's item command straight at the MIDlet, as selecting the link would.
        midlet.commandAction(midlet.linkCommand, link);
        assertNull(J2MEFaceMatchMidlet.display);
        // The site may reach the listener only after the MIDlet has ended, so the test waits half
        // a second before looking.
        Thread.sleep(500);
        assertTrue(shown.toString(), shown.toString().indexOf("http://www.author-site.example") >= 0);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.press("Exit");
        assertNull(J2MEFaceMatchMidlet.display);
    }
}
