/*
 * Follows a captured photo through SignUp: the email form, the upload form with its URL, and the
 * POST that Upload sends. A local UploadServer on a free loopback port receives it through the
 * http.proxyHost and http.proxyPort properties, whatever host the URL names. Each test gets a
 * fresh server and temporary folder, and the refusal test points the proxy at a raw socket that
 * answers with a chosen status.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class SignUpTest {

    /** A face that fails against the shipped master face. */
    private static final String PICTURE = "src/main/resources/demo2.jpg";

    private static final String EMAIL = "jane@mail.example";

    private File uploads;

    private HttpServer server;

    @Before
    public void startUploadServerAndOptions() throws Exception {
        uploads = Files.createTempDirectory("uploads").toFile();
        // Port 0 lets the system pick a free port, which the next lines read back from the
        // server's address.
        server = UploadServer.start(0, uploads);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        Phone.home();
    }

    @After
    public void stopUploadServer() {
        server.stop(0);
    }

    /** A photo frame of the camera's snapshot of PICTURE. */
    private static void photo() throws Exception {
        Phone.capture(PICTURE);
        Phone.waitFor("Photo Frame:");
    }

    /** SignUp on the photo frame, the email, Done: the upload form. */
    private static Form signUp(String email) throws Exception {
        Phone.press("SignUp");
        Form form = (Form) Phone.waitFor("Email -");
        ((TextField) form.get(0)).setString(email);
        Phone.press("Done");
        // An empty email leads to an alert rather than the upload form, so there is nothing to
        // wait for and null is returned.
        return email.length() == 0 ? null : (Form) Phone.waitFor("Upload Face To Server - ");
    }

    @Test
    public void doneWithTheEmailEmptyShowsTheAlert() throws Exception {
        photo();
        signUp("");
        // Polls up to 50 times 100 ms, five seconds in all, because waitFor() matches titles while
        // here the screen's type is what matters.
        for (int i = 0; i < 50 && !(Phone.current() instanceof Alert); i++) {
            Thread.sleep(100);
        }
        Alert alert = (Alert) Phone.current();
        assertEquals("Email Address should not be empty", alert.getString());
    }

    @Test
    public void uploadShowsTheServersReplyAndTheServerSavesTheSnapshot() throws Exception {
        photo();
        Form upload = signUp(EMAIL);
        // The email goes into the query unencoded, and ext carries the snapshot's .jpg extension.
        assertEquals("http://www.facematch.example/FaceMatch/handleUploadImagePost.php?ext=.jpg&e=" + EMAIL,
                ((TextField) upload.get(0)).getString());
        Phone.press("Upload");
        byte[] snapshot = Files.readAllBytes(new File(PICTURE).toPath());
        // The default encoding keeps the file's bytes, so the server's reply counts exactly the
        // file's length.
        assertEquals("Received " + snapshot.length + " bytes from " + EMAIL + ", saved as " + EMAIL + ".jpg",
                Phone.text((Form) Phone.waitFor("INFO")));
        assertArrayEquals(snapshot, Files.readAllBytes(new File(uploads, EMAIL + ".jpg").toPath()));
        Phone.press("Ok");
        Phone.waitFor("Photo Frame:");
    }

    @Test
    public void uploadWithTheServerStoppedShowsTheError() throws Exception {
        server.stop(0);
        photo();
        signUp(EMAIL);
        Phone.press("Upload");
        String info = Phone.text((Form) Phone.waitFor("INFO"));
        assertTrue(info, info.startsWith("Error - Exception:\n"));
    }

    @Test
    public void uploadRefusedByTheServerShowsTheCodeAndHangsUp() throws Exception {
        // A backlog of one on the loopback address is enough for the single upload connection, and
        // the proxy port now points at this socket instead of the server.
        try (ServerSocket refusing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(refusing.getLocalPort()));
            photo();
            signUp(EMAIL);
            Phone.press("Upload");
            try (Socket upload = refusing.accept()) {
                // Bounds each read to five seconds, so a phone that never closes the connection
                // fails the test instead of hanging it.
                upload.setSoTimeout(5000);
                // The 500 reply is written before anything is read, and the request is then
                // drained until the phone closes, so the phone can finish sending its body.
                upload.getOutputStream().write("HTTP/1.1 500 Server Error\r\nContent-Length: 6\r\n\r\nBroken".getBytes("ISO-8859-1"));
                InputStream request = upload.getInputStream();
                while (request.read() != -1) {
                    // the request, until the phone hangs up
                }
            }
            assertEquals("Error - Exception:\njava.io.IOException: HTTP response code: 500", Phone.text((Form) Phone.waitFor("INFO")));
        }
    }

    @Test
    public void afterDoneFastMatchComparesAgainstTheSignedUpFace() throws Exception {
        photo();
        Phone.press("FastMatch");
        assertTrue(Phone.waitFor("Match").getTitle().startsWith("Match Failed:"));
        Phone.press("Ok");
        Phone.waitFor("Photo Frame:");
        // Done, then Back without uploading, is enough to make the captured face the one FastMatch
        // compares against. home() clears the cached master, so the next test starts from the
        // shipped face again.
        signUp(EMAIL);
        Phone.press("Back");
        Phone.waitFor("Photo Frame:");
        Phone.press("FastMatch");
        assertTrue(Phone.waitFor("Match").getTitle().startsWith("Match Passed:"));
    }
}
