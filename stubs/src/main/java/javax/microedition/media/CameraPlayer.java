/*
 * Stand-in for the phone's JSR-135 camera: the player of "capture://video" with its VideoControl.
 * What the camera sees is the picture file named by the system property camera.picture.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

final class CameraPlayer extends BasicPlayer implements VideoControl {

    static final String PICTURE_PROPERTY = "camera.picture";

    public void close() {
        setState(CLOSED);
    }

    public String getContentType() {
        return "image/jpeg";
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String controlType) {
        return controlType.endsWith("VideoControl") ? this : null;
    }

    /** The view finder: an item that shows what the camera sees, empty when it sees nothing. */
    public Object initDisplayMode(int mode, Object arg) {
        Image view = null;
        try {
            byte[] picture = picture();
            view = Image.createImage(picture, 0, picture.length);
        } catch (MediaException e) {
            // no picture: the view finder stays empty, getSnapshot says why
        }
        return new ImageItem(null, view, Item.LAYOUT_CENTER, null);
    }

    /**
     * Does nothing here, where JSR-135 resizes the video.
     */
    public void setDisplaySize(int width, int height) {
    }

    public void setVisible(boolean visible) {
    }

    /** The picture as it is for null, else encoded as "encoding=png" or "encoding=jpeg" asks. */
    public byte[] getSnapshot(String imageType) throws MediaException {
        byte[] picture = picture();
        if (imageType == null) {
            return picture;
        }
        String format = imageType.substring(imageType.indexOf('=') + 1);
        try {
            BufferedImage seen = ImageIO.read(new ByteArrayInputStream(picture));
            if (seen == null) {
                throw new MediaException("Not a picture: " + System.getProperty(PICTURE_PROPERTY));
            }
            BufferedImage rgb = new BufferedImage(seen.getWidth(), seen.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.createGraphics().drawImage(seen, 0, 0, null);
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            if (!ImageIO.write(rgb, format, encoded)) {
                throw new MediaException("Unsupported encoding: " + imageType);
            }
            return encoded.toByteArray();
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    private static byte[] picture() throws MediaException {
        String path = System.getProperty(PICTURE_PROPERTY);
        if (path == null) {
            throw new MediaException("No picture: " + PICTURE_PROPERTY + " is not set");
        }
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new MediaException("No picture: " + e);
        }
    }
}
