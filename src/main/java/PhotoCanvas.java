/*
 * Displays a captured or loaded photo centred on the screen inside an optional frame, and offers
 * commands to match it, sign up with it, or go back. setPhoto must be called after construction.
 * It rotates the image a quarter turn, normalises it to 120x160 and shrinks it in tenths to fit
 * the canvas. It then renders photo and frame into an off-screen buffer that paint copies to the
 * screen. The normalised photo is what matching and the sign-up cache receive, while the raw bytes
 * given to the constructor are what get uploaded. When a camera player is passed in, Back restarts
 * it so the user can retake the shot.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

final class PhotoCanvas extends Canvas implements CommandListener {

    /**
     * A value of 1 draws a double grey outline and 2 a tiled border; any other value draws no
     * frame.
     */
    private int frameStyle;

    /**
     * Full-canvas off-screen image holding the last rendered frame; created once in initViews at
     * the canvas size known then.
     */
    private Image buffer;

    /**
     * Top-left corner of the scaled photo, which centres it; paint combines these with imageWidth
     * and imageHeight to test the clip.
     */
    private int offsetX;

    private int offsetY;

    private int imageWidth;

    private int imageHeight;

    /**
     * Built on the first tiled render and reused afterwards.
     */
    private Image tileImage;

    private Image scaledImage;

    /**
     * Rotated 120x160 version of the photo; used for matching and stored as the master image on
     * sign-up.
     */
    private Image photo;

    /**
     * Original encoded bytes as received; sent as they are on upload, so they are neither rotated
     * nor resized.
     */
    private byte[] imageData;

    private String extension;

    private Displayable previous;

    /**
     * Camera player left stopped by the capture screen, or null when the photo did not come from
     * the camera.
     */
    private Player player = null;

    private Form infoForm;

    private Form emailForm;
    /**
     * When true, the SignUp command is not added.
     */
    private boolean signUpHidden;
    private TextField emailField;
    

    final Command backCommand = new Command("Back",
            Command.BACK, 1);

    final Command fastMatchCommand = new Command("FastMatch",
            Command.SCREEN, 2);
    final Command bestMatchCommand = new Command("BestMatch",
            Command.SCREEN, 2);
    final Command signUpCommand = new Command("SignUp",
            Command.SCREEN, 2);
    final Command okCommand = new Command("Ok",
            Command.OK, 3);

    final Command doneCommand = new Command("Done",
            Command.OK, 3);

    PhotoCanvas(int frameStyle, byte[] ba, String ext, Displayable previous, Player player, boolean signUpHidden) {
        this.frameStyle = frameStyle;
        this.imageData = ba;
        this.extension = ext;
        this.previous = previous;
        this.player = player;
        this.signUpHidden = signUpHidden;

        initViews();
    }

    private void initViews() {
        buffer = Image.createImage(getWidth(), getHeight());

        infoForm = new Form("INFO");
        infoForm.addCommand(okCommand);
        infoForm.setCommandListener(this);

        emailForm = new Form("Email -");
        emailForm.addCommand(doneCommand);
        // EMAILADDR field with room for 50 characters; its content is checked only for emptiness,
        // when Done is pressed.
        emailField = new TextField("My Email: ", "", 50, TextField.EMAILADDR);
        emailForm.append(emailField);
        emailForm.append("By SignUp, this image will be used as the temporary master face for your"
                + " testing purpose. In order to build your own master face in the midlet package permanently, "
                + "a high quality of straight front snapshot face (120x160) is needed. "
                + "Type your email address above and upload your master face to our server. We'll build your "
                + "own midlet for a $1.99 handling fee and email it to you.\n");
        emailForm.setCommandListener(this);

        addCommand(backCommand);
        addCommand(fastMatchCommand);
        addCommand(bestMatchCommand);
        if (!signUpHidden) {
            addCommand(signUpCommand);
        }
        setCommandListener(this);
    }

    public final void setPhoto(Image photo, String title) {
        // Rotation swaps width and height, so a 160x120 landscape shot becomes 120x160 and skips
        // the resize below.
        this.photo = rotateImage(photo);

        if (title == null) {
            setTitle("Photo Frame:" + this.photo.getWidth()
                    + "x" + this.photo.getHeight());
        } else {
            setTitle(title);
        }

        if ((this.photo.getWidth() != 120) || (this.photo.getHeight() != 160)) {
            this.photo = resizeImage(this.photo, 120, 160);
        }

        // Ratios are kept in tenths to avoid fractions. On a 96x120 canvas, rx = 960/120 = 8 and
        // ry = 1200/160 = 7, so the photo is shrunk by 7/10 to 84x112. On a 176x208 canvas both
        // ratios are at least 10, so the photo is used unscaled; it is never enlarged.
        int scaleRate = 10;
        int rx = this.getWidth() * scaleRate / this.photo.getWidth();
        int ry = this.getHeight() * scaleRate / this.photo.getHeight();
        if (Math.min(rx, ry) < scaleRate) {
            scaledImage = scaleImage(this.photo,
                    Math.min(rx, ry),
                    scaleRate);
        } else {
            scaledImage = this.photo;
        }

        imageWidth = scaledImage.getWidth();
        imageHeight = scaledImage.getHeight();
        // Centring offsets; an 84x112 image on a 96x120 canvas gives 6 and 4.
        offsetX = (getWidth() - imageWidth) / 2;
        offsetY = (getHeight() - imageHeight) / 2;
        // Paint it in the off screen buffer
        renderPhoto(frameStyle, offsetX, offsetY,
                imageWidth, imageHeight);

        J2MEFaceMatchMidlet.display.setCurrent(this);
    }

    private void renderPhoto(int framing,
            int photoX, int photoY,
            int photoWidth, int photoHeight) {
        Graphics g = buffer.getGraphics();
        g.setColor(0xFFFFFF);
        // Clears the whole buffer to white so no earlier photo or frame remains.
        g.fillRect(0, 0,
                buffer.getWidth() + 1,
                buffer.getHeight() + 1);
        // After translate, the border and image are drawn relative to the photo's top-left corner,
        // so frame parts sit at negative coordinates or beyond the photo size.
        g.translate(photoX, photoY);
        drawBorder(g, framing, photoWidth, photoHeight);
        g.drawImage(scaledImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void drawBorder(Graphics g, int framing,
            int photoWidth, int photoHeight) {
        if (framing == 1) {
            g.setGrayScale(0x80);
            // drawRect covers width+1 pixels, so these outlines sit one and two pixels outside the
            // photo.
            g.drawRect(-1, -1, photoWidth + 1, photoHeight + 1);
            g.drawRect(-2, -2, photoWidth + 3, photoHeight + 3);
        }

        if (framing == 2) {
            if (tileImage == null) {
                tileImage = createTileImage();
            }
            int tileWidth = tileImage.getWidth();
            int tileHeight = tileImage.getHeight();

            g.setGrayScale(0x80);
            g.drawRect(-1, -1, photoWidth + 1, photoHeight + 1);
            // The outer outline encloses the band of tiles lying just outside the inner outline.
            g.drawRect(-tileWidth - 2,
                    -tileHeight - 2,
                    photoWidth + tileWidth * 2 + 3,
                    photoHeight + tileHeight * 2 + 3);
            // Each corner tile is anchored at a photo corner so that it sits diagonally outside
            // it.
            g.drawImage(tileImage, -1, -1, Graphics.BOTTOM | Graphics.RIGHT);
            g.drawImage(tileImage, -1, photoHeight + 1, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(tileImage, photoWidth + 1, -1, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(tileImage, photoWidth + 1, photoHeight + 1, Graphics.TOP | Graphics.LEFT);
            int p;

            // Edge tiles are centred by splitting the leftover pixels between both ends. For a
            // height of 112 and 5-pixel tiles, placement starts at 1 and puts 22 tiles, ending at
            // 111.
            p = (photoHeight % tileHeight) / 2;
            while (p <= photoHeight - tileHeight) {
                g.drawImage(tileImage, -1, p, Graphics.TOP | Graphics.RIGHT);
                g.drawImage(tileImage, photoWidth + 1, p, Graphics.TOP | Graphics.LEFT);
                p += tileHeight;
            }
            // Same for the top and bottom edges; a width of 84 starts at 2 and places 16 tiles.
            p = (photoWidth % tileWidth) / 2;
            while (p <= photoWidth - tileWidth) {
                g.drawImage(tileImage, p, -1, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(tileImage, p, photoHeight + 1, Graphics.TOP | Graphics.LEFT);
                p += tileWidth;
            }
        }
    }

    private static Image createTileImage() {
        /*
         * A tile image used by the drawBorder() routine
         */
        Image tileImage = Image.createImage(5, 5);
        // 5x5 tile: a white background with a small cross through its centre pixel.
        Graphics g = tileImage.getGraphics();
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, 5, 5);
        g.setColor(0x008000FF);
        g.drawLine(2, 1, 2, 3);
        g.drawLine(1, 2, 3, 2);
        return tileImage;
    }

    public final void paint(Graphics g) {
        if (buffer != null) {
            int cx = g.getClipX();
            int cy = g.getClipY();
            // The buffer is copied only when the clip reaches outside the photo rectangle; a
            // repaint region lying wholly inside the photo area draws nothing.
            if (cx < offsetX || cy < offsetY
                    || cx + g.getClipWidth() > offsetX + imageWidth
                    || cy + g.getClipHeight() > offsetY + imageHeight) {
                g.drawImage(buffer, 0, 0,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void commandAction(Command c,
            Displayable s) {
        if (c == fastMatchCommand) {
            // The boolean selects between the two match modes; the normalised photo and this
            // canvas are passed on.
            new FaceMatchForm(this.photo, this.extension, this, true);
        } else if (c == bestMatchCommand) {
            new FaceMatchForm(this.photo, this.extension, this, false);
        } else if (c == backCommand) {
            if (player != null) {  // camera retake
                try {
                    // Restarting the stopped player resumes the live preview on the previous
                    // screen before it is shown again.
                    player.start();
                } catch (Exception e) {
                    infoForm.deleteAll();
                    infoForm.append("Error - Exception:\n" + e.toString());
                    J2MEFaceMatchMidlet.display.setCurrent(infoForm);
                }
            }
            J2MEFaceMatchMidlet.display.setCurrent(previous);
        } else if (c == signUpCommand) {
            J2MEFaceMatchMidlet.display.setCurrent(emailForm);
        } else if (c == doneCommand) {
            // Any non-empty text passes. An empty field shows a 3-second alert, after which the
            // display returns to the email form.
            if (emailField.size() == 0) {
                Alert a = new Alert("Email", "Email Address should not be empty", null, AlertType.ERROR);
                a.setTimeout(3000);
                J2MEFaceMatchMidlet.display.setCurrent(a);
                return;
            }
            // UploadForm makes itself current in its constructor. The normalised photo, not the
            // uploaded bytes, is stored in FaceMatchForm.cachedMasterImage.
            new UploadForm(imageData, extension, this, emailField.getString());
            FaceMatchForm.cachedMasterImage = this.photo;
        }
    }

    private static Image scaleImage(Image sourceImage,
            int scaleFactor, int roundFactor) {
        int sourceWidth = sourceImage.getWidth();
        int sourceHeight = sourceImage.getHeight();
        // The factor is in units of 1/roundFactor, so 120x160 with 7 and 10 gives 84x112.
        int width = sourceWidth *
                scaleFactor / roundFactor;
        int height = sourceHeight *
                scaleFactor / roundFactor;
        int sx;
        int sy;
        Image newImage = Image.createImage(width, height);
        Graphics newG = newImage.getGraphics();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Nearest-neighbour sampling: the one-pixel clip plus drawing the source at offset
                // sx puts source pixel x*sourceWidth/width at x. For 120 to 84, x = 10 reads
                // source pixel 14 with sx = -4. This costs one drawImage per target pixel.
                newG.setClip(x, y, 1, 1);
                sx = x - (x * sourceWidth / width);
                sy = y - (y * sourceHeight / height);
                newG.drawImage(sourceImage, sx, sy,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        // Returns an immutable copy of the mutable working image.
        return Image.createImage(newImage);
    }
    
    /**
     * Same per-pixel sampling as scaleImage but to an exact size, so each axis can stretch or
     * shrink independently.
     */
    private static Image resizeImage(Image sourceImage, int width, int height) {
        int sourceWidth = sourceImage.getWidth();
        int sourceHeight = sourceImage.getHeight();
        int sx;
        int sy;
        Image newImage = Image.createImage(width, height);
        Graphics newG = newImage.getGraphics();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                newG.setClip(x, y, 1, 1);
                sx = x - (x * sourceWidth / width);
                sy = y - (y * sourceHeight / height);
                newG.drawImage(sourceImage, sx, sy,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        return Image.createImage(newImage);
    }
    
    /**
     * Rotates a quarter turn anticlockwise: source pixel (x, y) lands in row w-1-x, column y of an
     * h-wide result, so the top-right corner becomes the top-left. Both full pixel arrays are held
     * at once, and the false flag drops alpha.
     */
    private static Image rotateImage(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int pixels1[] = new int[w * h];
        int pixels2[] = new int[h * w];
        image.getRGB(pixels1, 0, w, 0, 0, w, h);

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels2[h * (w - 1 - x) + y] = pixels1[y * w + x];
            }
        }

        return Image.createRGBImage(pixels2, h, w, false);
    }
}
