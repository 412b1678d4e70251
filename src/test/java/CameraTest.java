/*
 * Drives the snapshot path: each test starts on OPTIONS and presses soft-key commands through the
 * encoding list, the camera screen and the photo frame. It then checks what the screens show and,
 * by reflection, the frame's captured bytes and extension. The camera sees whatever file the
 * camera.picture property names, so a missing file leads down the error path.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class CameraTest {

    @Before
    public void startOnOptions() throws Exception {
        Phone.home();
    }

    @Test
    public void captureShowsThePictureInAPhotoFrameBackReturnsToTheCameraAndStopToOptions() throws Exception {
        Phone.capture("stubs/camera.jpg");
        Displayable frame = Phone.waitFor("Photo Frame:");
        assertEquals("Photo Frame:120x160", frame.getTitle());
        // With the default encoding the snapshot keeps the file's bytes unchanged, so imageData
        // must match the file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/camera.jpg")), (byte[]) Phone.field(frame, "imageData"));
        assertEquals(".jpg", Phone.field(frame, "extension"));
        Phone.press("Back");
        Form camera = (Form) Phone.waitFor("default");
        assertNotNull(((ImageItem) camera.get(0)).getImage());
        Phone.press("Stop");
        Phone.waitFor("OPTIONS");
    }

    @Test
    public void pngEncodingGivesAPngSnapshot() throws Exception {
        // Set by hand because capture() would clear the encoding property; its space-separated
        // entries become the two rows of the encoding list.
        System.setProperty("camera.picture", "stubs/camera.jpg");
        System.setProperty("video.snapshot.encodings", "encoding=jpeg encoding=png");
        Phone.choose(0, "Select");
        List encodings = (List) Phone.waitFor("select encoding");
        assertEquals(2, encodings.size());
        Phone.choose(1, "Go");
        Phone.waitFor("encoding=png");
        Phone.press("Capture");
        Displayable frame = Phone.waitFor("Photo Frame:120x160");
        byte[] png = (byte[]) Phone.field(frame, "imageData");
        // A PNG file begins with byte 0x89 followed by the letters PNG, so bytes 1 to 3 read as
        // "PNG"; ISO-8859-1 maps each byte to exactly one character.
        assertEquals("PNG", new String(png, 1, 3, "ISO-8859-1"));
        assertEquals(".png", Phone.field(frame, "extension"));
    }

    @Test
    public void missingPictureEndsOnInfoWithTheErrorAndOkReleasesTheCamera() throws Exception {
        Displayable camera = Phone.capture("stubs/no-such-picture.jpg");
        String info = Phone.text((Form) Phone.waitFor("INFO"));
        assertTrue(info, info.startsWith("Error: no camera?? - Exception:\njavax.microedition.media.MediaException: No picture"));
        Phone.press("Ok");
        Phone.waitFor("OPTIONS");
        // The camera screen object outlives the error, so its player field can still be read to
        // see that Ok closed the player.
        assertEquals(Player.CLOSED, ((Player) Phone.field(camera, "player")).getState());
    }

    @Test
    public void backOnTheEncodingListReturnsToOptions() throws Exception {
        Phone.choose(0, "Select");
        Phone.waitFor("select encoding");
        Phone.press("Back");
        Phone.waitFor("OPTIONS");
    }
}
