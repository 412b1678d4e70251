/*
 * Stand-in for the phone's JSR-135 camera: the part of JSR-135's VideoControl that the MIDlet calls.
 * MicroEmulator 2.0.4 holds only MIDP 2.0's media subset, which lacks it; CameraPlayer implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
