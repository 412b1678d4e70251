/*
 * Exercises face matching from the Demo list: a demo face is loaded into a photo frame, and
 * FastMatch or BestMatch compares it with the master face. A pass opens the phone-number list and
 * a failure opens an INFO form. demo() opens a frame, pass() matches the master's own face,
 * enter() adds a number through the New form and holds() searches a list. Phone.home() does not
 * clear stored numbers, so tests measure the list size first rather than assume it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class FaceMatchTest {

    @Before
    public void startOnOptions() throws Exception {
        Phone.home();
    }

    /** OPTIONS, Demo, Load of demo face index: its photo frame. */
    private static Displayable demo(int index) throws Exception {
        Phone.choose(1, "Select");
        Phone.waitFor("DemoFaces");
        Phone.choose(index, "Load");
        return Phone.waitFor("Photo Frame:120x160");
    }

    /** FastMatch on the master's demo face: the phone list that a pass shows. */
    private static List pass() throws Exception {
        demo(0);
        Phone.press("FastMatch");
        return (List) Phone.waitFor("Match Passed:");
    }

    private static int score(String title) {
        // Reads the digits between the first colon and the percent sign: a title "Match
        // Failed:42%" gives 42, and any other characters in that span throw NumberFormatException.
        return Integer.parseInt(title.substring(title.indexOf(':') + 1, title.indexOf('%')));
    }

    @Test
    public void demoListsTheFiveDemoImagesAndBackReturnsToOptions() throws Exception {
        Phone.choose(1, "Select");
        List demos = (List) Phone.waitFor("DemoFaces");
        assertEquals(5, demos.size());
        for (int i = 0; i < 5; i++) {
            assertEquals("/demo" + i + ".jpg", demos.getString(i));
        }
        Phone.press("Back");
        Phone.waitFor("OPTIONS");
    }

    @Test
    public void theMasterFacePassesFastMatchAndShowsThePhoneList() throws Exception {
        assertTrue(pass().getTitle().startsWith("Match Passed:"));
    }

    @Test
    public void anotherFaceFailsWithTheMasterFaceOnInfoAndOkReturnsToThePhoto() throws Exception {
        demo(2);
        Phone.press("FastMatch");
        // Waits on the shared prefix "Match", since only the full title tells whether the face
        // passed or failed.
        Form info = (Form) Phone.waitFor("Match");
        assertTrue(info.getTitle(), info.getTitle().startsWith("Match Failed:"));
        // Item 1 of the failure form holds the master face, checked at the 120x160 size the photo
        // frames use.
        ImageItem master = (ImageItem) info.get(1);
        assertEquals(120, master.getImage().getWidth());
        assertEquals(160, master.getImage().getHeight());
        Phone.press("Ok");
        Phone.waitFor("Photo Frame:");
    }

    @Test
    public void bestMatchFindsTheShiftedFaceThatFastMatchScoresLower() throws Exception {
        demo(1);
        Phone.press("FastMatch");
        // The same shared prefix lets the FastMatch score be read whether this face passes or
        // fails.
        int fast = score(Phone.waitFor("Match").getTitle());
        Phone.press("Ok");
        Phone.waitFor("Photo Frame:");
        Phone.press("BestMatch");
        Displayable best = Phone.waitFor("Match");
        assertTrue(best.getTitle(), best.getTitle().startsWith("Match Passed:"));
        // demo1 must pass BestMatch with a strictly higher score than FastMatch gave it.
        assertTrue(fast + " < " + best.getTitle(), fast < score(best.getTitle()));
    }

    private static List enter(String number) throws Exception {
        Phone.press("New");
        Form form = (Form) Phone.waitFor("New Phone -");
        ((TextField) form.get(0)).setString(number);
        Phone.press("Done");
        // Done returns to the Match Passed list, which holds the new number if one was stored.
        return (List) Phone.waitFor("Match Passed:");
    }

    private static boolean holds(List phones, String number) {
        for (int i = 0; i < phones.size(); i++) {
            if (phones.getString(i).equals(number)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void newDoneAndDeleteChangeTheNumbersThatTheNextPassLists() throws Exception {
        int before = pass().size();
        List phones = enter("5551234");
        assertEquals(before + 1, phones.size());
        assertEquals("5551234", phones.getString(before));
        assertNotNull(phones.getImage(before));
        phones = enter("5550000");
        // Index before is where 5551234 was appended, so selecting it and pressing Delete removes
        // that number and keeps 5550000.
        phones.setSelectedIndex(before, true);
        Phone.press("Delete");
        phones = (List) Phone.waitFor("Match Passed:");
        assertEquals(before + 1, phones.size());
        assertFalse(holds(phones, "5551234"));
        Phone.press("Back");
        Phone.waitFor("Photo Frame:");
        // A fresh FastMatch rebuilds the list, showing that both the add and the delete were
        // stored and not only drawn.
        Phone.press("FastMatch");
        phones = (List) Phone.waitFor("Match Passed:");
        assertTrue(holds(phones, "5550000"));
        assertFalse(holds(phones, "5551234"));
    }

    @Test
    public void anEmptyNumberIsNotStored() throws Exception {
        int before = pass().size();
        // Done with an empty field returns to the list with its size unchanged.
        assertEquals(before, enter("").size());
    }
}
