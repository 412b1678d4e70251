/*
 * Lets the user pick a snapshot encoding, shows a live camera preview, and captures one still that
 * is handed to a PhotoCanvas for display. The constructor builds the encoding list and makes it
 * current. Choosing an entry stores the encoding and starts the player. Capture then grabs the
 * image on a background thread, and Stop closes the player. The player and the chosen encoding are
 * shared between the command handler and the capture thread, so capture relies on a selection
 * having started the camera first. Errors replace the screen with infoForm, whose Ok closes the
 * player and returns to the previous screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraScreen extends Form implements CommandListener {

    private Player player;

    private VideoControl videoControl;

    private Displayable previous;

    private PhotoCanvas photoCanvas;

    private Form infoForm;

    private Image snapshot;

    /**
     * Encoded bytes exactly as the camera returned them; passed unchanged to PhotoCanvas, which
     * forwards them for upload.
     */
    private byte[] snapshotData;

    /**
     * Only ever set to this form; lets the command handler switch back to the preview after the
     * encoding list.
     */
    private Form cameraForm;

    private List encodingList;
    
    /**
     * Entry chosen from encodingList; null until the user selects one.
     */
    private String encoding;

    final Command stopCommand = new Command("Stop",
            Command.BACK, 1);
    
    final Command captureCommand = new Command("Capture",
            Command.BACK, 2);
    
    final Command okCommand = new Command("Ok",
            Command.OK, 3);

    final Command backCommand = new Command("Back",
            Command.BACK, 1);
    
    final Command goCommand = new Command("Go",
            Command.BACK, 2);


    public CameraScreen(Displayable d) {
        super("Camera - ");
        this.previous = d;

        infoForm = new Form("INFO");
        infoForm.addCommand(okCommand);
        infoForm.setCommandListener(this);

        encodingList = new List("select encoding", List.IMPLICIT);

        // The property holds space-separated encoding names; when it is absent, the single entry
        // "default" stands for the camera's own format.
        String encodings = System.getProperty("video.snapshot.encodings");

        if (encodings != null) {
            int start = 0;
            int finish = 0;

            // Splits on single spaces. For "a b" the loop appends "a" and moves start to 2, then
            // the tail "b" is appended below. Two adjacent spaces yield an empty entry.
            while ((finish = encodings.indexOf(" ", start)) != -1) {
                encodingList.append(encodings.substring(start, finish), null);
                start = finish + 1;
            }

            encodingList.append(encodings.substring(start), null);
        } else {
            encodingList.append("default", null);
        }

        encodingList.addCommand(goCommand);
        encodingList.addCommand(backCommand);
        encodingList.setCommandListener(this);
        // The encoding list is shown first; the preview form appears only after a selection starts
        // the camera.
        J2MEFaceMatchMidlet.display.setCurrent(encodingList);

        cameraForm = this;
        this.addCommand(captureCommand);
        this.addCommand(stopCommand);
        this.setCommandListener(this);
    }


    private void startCamera() {
        try {
            player = Manager.createPlayer("capture://video");
            // The player must be realized before getControl, since controls are only available
            // from a realized player.
            player.realize();

            videoControl = (VideoControl)player.getControl("VideoControl");

            if (videoControl != null) {
                // USE_GUI_PRIMITIVE with a null class returns an Item that can be appended to this
                // Form; sizing it to the form makes the preview fill the screen.
                Item videoItem = (Item)videoControl
                        .initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);

                this.append(videoItem);
                videoControl.setDisplaySize(this.getWidth(),
                        this.getHeight());
                videoControl.setVisible(true);
            }

            player.start();
            
        } catch (MediaException pe) {
            infoForm.deleteAll();
            infoForm.append("Error - MediaException:\n" + pe.toString());
            J2MEFaceMatchMidlet.display.setCurrent(infoForm);
            
        } catch (Exception e) {
            infoForm.deleteAll();
            infoForm.append("Error: no camera? - Exception:\n" + e.toString());
            J2MEFaceMatchMidlet.display.setCurrent(infoForm);
        }
    }


    private void captureSnapshot() {
        try {
            // The extension follows the encoding name: anything containing "png" in any case gives
            // .png, and everything else, including "default", gives .jpg.
            String ext = ".jpg";
            if (encoding.toLowerCase().indexOf("png") != -1) {
                ext = ".png";
            }
            if ("default".equals(encoding)) {
                // A null encoding asks the camera for its default format.
                snapshotData = videoControl.getSnapshot(null);
            } else {
                snapshotData = videoControl
                        .getSnapshot(encoding);
            }

            snapshot = Image.createImage(snapshotData, 0,
                    snapshotData.length);
            // Stopping rather than closing freezes the preview but keeps the player, so
            // PhotoCanvas's Back can restart it for a retake.
            player.stop();

            // Frame style 2 selects the tiled border, and false keeps the SignUp command visible.
            photoCanvas = new PhotoCanvas(2, snapshotData, ext, this, player, false);
            photoCanvas.setPhoto(snapshot, null);
            J2MEFaceMatchMidlet.display.setCurrent(photoCanvas);


        } catch (Exception e) {
            infoForm.deleteAll();
            infoForm.append("Error: no camera?? - Exception:\n" + e.toString());
            J2MEFaceMatchMidlet.display.setCurrent(infoForm);
        }
    }

    
    public final void commandAction(Command c,
            Displayable s) {
        if (c == stopCommand) {
            try {
                // A null player, meaning the camera never started, makes close throw; that is
                // caught and shown like any other failure.
                player.close();
                J2MEFaceMatchMidlet.display.setCurrent(previous);

            } catch (Exception ex) {
                infoForm.deleteAll();
                infoForm.append("Error - Exception:\n" + ex.toString());
                J2MEFaceMatchMidlet.display.setCurrent(infoForm);
            }
            
        } else if (c == captureCommand) {
            infoForm.deleteAll();
            infoForm.append("Capturing, please wait... \n");
            J2MEFaceMatchMidlet.display.setCurrent(infoForm);

            // getSnapshot can block, so capture runs off the event thread while the please-wait
            // screen stays up.
            Thread captureThread = new Thread(new Runnable() {

                public final void run() {
                    captureSnapshot();
                }
            });

            captureThread.start();

        } else if (c == okCommand) {
            if (player != null) {
                player.close();
            }
            J2MEFaceMatchMidlet.display.setCurrent(previous);

        } else if (c == List.SELECT_COMMAND || c == goCommand) {
            // SELECT_COMMAND is what an IMPLICIT list fires when an entry is chosen; Go does the
            // same explicitly.
            encoding = encodingList.getString(encodingList.getSelectedIndex());
            this.setTitle(encoding);
            startCamera();
            J2MEFaceMatchMidlet.display.setCurrent(cameraForm);
        } else if (c == backCommand) {
            J2MEFaceMatchMidlet.display.setCurrent(previous);
        }
    }
}
