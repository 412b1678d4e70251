/*
 * Shows the upload address for a sign-up photo and, on Upload, posts the image bytes to it over
 * HTTP from a background thread. The constructor builds the address from the extension and email,
 * shows it in a read-only field and makes the form current. commandAction checks the scheme and
 * starts the thread. uploadImage performs the request and puts the server's reply or the error
 * text on infoForm. Back, and Ok on infoForm, return to the screen that created the form.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class UploadForm extends Form
        implements CommandListener {

    private TextField urlField;

    private Displayable previous;

    private byte[] imageData;

    private Form infoForm;

    /**
     * Request address; reread from the field on each Upload and used by the upload thread.
     */
    String url;


    final Command backCommand = new Command("Back",
            Command.BACK, 1);

    final Command uploadCommand = new Command("Upload",
            Command.BACK, 2);

    final Command okCommand = new Command("Ok",
            Command.OK, 3);

    
    public UploadForm(byte[] ba, String ext, Displayable d, String email) {
        super("Upload Face To Server - ");
        this.previous = d;
        this.imageData = ba;

        url = "http://www.facematch.example/FaceMatch/handleUploadImagePost.php?ext=" + ext + "&e=" + email;
        // URL combined with UNEDITABLE shows the address read-only.
        urlField = new TextField("Sign Up: ",
                url,
                120, TextField.URL | TextField.UNEDITABLE);

        infoForm = new Form("INFO");
        infoForm.addCommand(okCommand);
        infoForm.setCommandListener(this);

        this.addCommand(backCommand);
        this.addCommand(uploadCommand);
        this.append(urlField);

        this.setCommandListener(this);
        J2MEFaceMatchMidlet.display.setCurrent(this);
    }

    public final void commandAction(Command c,
            Displayable s) {

        if (c == uploadCommand) {
            url = this.urlField.getString();

            if (!url.toLowerCase().startsWith("http://")) {
                infoForm.deleteAll();
                infoForm.append("Missing http:// ?");
                J2MEFaceMatchMidlet.display.setCurrent(infoForm);
                return;
            }

            // Network I/O can block, so the request runs in its own thread instead of the event
            // thread.
            Thread uploadThread = new Thread(new Runnable() {
                public final void run() {
                    infoForm.deleteAll();
                    infoForm.append("Uploading, please wait... \n");
                    J2MEFaceMatchMidlet.display.setCurrent(infoForm);

                    uploadImage(imageData, url);
                }
            });

            uploadThread.start();

            // The form is left at once; the thread switches to infoForm for progress and then the
            // result.
            J2MEFaceMatchMidlet.display.setCurrent(previous);

        } else if (c == backCommand) {
            J2MEFaceMatchMidlet.display.setCurrent(previous);
        } else if (c == okCommand) {
            J2MEFaceMatchMidlet.display.setCurrent(previous);
        }
    }

    public final void uploadImage(byte[] image, String url) {
        HttpConnection hc = null;
        DataInputStream dis = null;
        OutputStream os = null;

        try {
            // READ_WRITE is needed because the request body is written and the reply is read on
            // the same connection.
            hc = (HttpConnection) Connector.open(url,
                    Connector.READ_WRITE);
            
            hc.setRequestMethod(HttpConnection.POST);
            
            hc.setRequestProperty("User-Agent",
                    "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            hc.setRequestProperty("Content-Type",
                    "image/png");
            
            // Content-Length is set from the array length, so the full image size is announced
            // before the body.
            hc.setRequestProperty("Content-Length",
                    String.valueOf(image.length));
            
            os = hc.openOutputStream();
            os.write(image);

            // Reading the response code completes the request; anything but 200 or 100 becomes an
            // IOException, which the catch below reports.
            int rc = hc.getResponseCode();
            if (rc != HttpConnection.HTTP_OK && rc != 100) {
                throw new IOException("HTTP response code: " + rc);
            }

            dis = hc.openDataInputStream();
            StringBuffer sb = new StringBuffer();
            int ch;

            // Each byte becomes one char, so the reply is read as single-byte text until the end
            // of the stream.
            while ((ch = dis.read()) != -1) {
                sb.append((char) ch);
            }
            String returnString = sb.toString();
            infoForm.deleteAll();
            infoForm.append(returnString);
            J2MEFaceMatchMidlet.display.setCurrent(infoForm);
            
        } catch (IOException e) {
            infoForm.deleteAll();
            infoForm.append("Error - Exception:\n" + e.toString());
            J2MEFaceMatchMidlet.display.setCurrent(infoForm);
        } finally {
            // Streams are closed before the connection, each group in its own try, so a failing
            // stream close still lets the connection close; close errors are ignored.
            try {
                if (dis != null) {
                    dis.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
            }
            try {
                if (hc != null) {
                    hc.close();
                }
            } catch (IOException e) {
            }
        }
    }

}
