/*
 * Stand-in for the phone's JSR-135 camera: JSR-135's Manager, the one the MIDlet gets on a phone with
 * JSR-135. It comes ahead of MicroEmulator's MIDP 2.0 Manager on the classpath, whose createPlayer(String)
 * gives null. Only the members that the MIDlet calls.
 */
package javax.microedition.media;

public final class Manager {

    private static final String CAMERA_LOCATOR = "capture://video";

    /**
     * Fixed lists ignoring the argument, unlike JSR-135's per-protocol answer.
     */
    public static String[] getSupportedContentTypes(String protocol) {
        return new String[] {"image/jpeg", "image/png"};
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[] {"capture"};
    }

    public static Player createPlayer(String locator) throws MediaException {
        if (!CAMERA_LOCATOR.equals(locator)) {
            throw new MediaException("Unsupported locator: " + locator);
        }
        return new CameraPlayer();
    }
}
