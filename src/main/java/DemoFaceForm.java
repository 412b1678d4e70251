/*
 * Builds a list of up to five demo image resource names, read from the application properties
 * DemoImage-0 to DemoImage-4, and shows it in place of this form. Choosing an entry whose name
 * starts with "/" shows a loading notice on the info form, then loads that image on a background
 * thread and shows it on a PhotoCanvas. The info form also reports load errors, and its Ok returns
 * to the list. Back on the list returns to the screen passed to the constructor. This object
 * serves only as the command listener for the list and the info form.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class DemoFaceForm extends Form implements CommandListener {
	private Displayable previousScreen;
	private Form infoForm;
	private J2MEFaceMatchMidlet midlet;
	private Image image;
	private Display  display;
	/**
	 * Written on the UI thread in commandAction and read later by the loader thread.
	 */
	private String selectedName;
	//Forms
	private List demoList;
	private PhotoCanvas  photoCanvas;
	//Commands
	final Command backCommand = new Command("Back", Command.BACK, 1);
	final Command loadCommand = new Command("Load", Command.BACK, 2);
	final Command okCommand = new Command("Ok", Command.OK, 3);

	/* Initialize demo face form */
	public DemoFaceForm(J2MEFaceMatchMidlet midlet, Displayable previousScreen){
		super ("Demo Face Match - ");
		this.previousScreen = previousScreen;
		this.midlet = midlet;
		// Copies the static display, so startApp must already have set it before this form is
		// created.
		display = J2MEFaceMatchMidlet.display;
		buildDemoList();
		infoForm = new Form("INFO");
		infoForm.addCommand(okCommand);
		infoForm.setCommandListener(this);
		display.setCurrent(demoList);
	}

	/* Listener of the demo face form */
	public final void commandAction(Command c, Displayable scr){
		if(c == backCommand) {
			display.setCurrent(previousScreen);
		}else if(c == List.SELECT_COMMAND || c == loadCommand){
			selectedName = demoList.getString(demoList.getSelectedIndex());
			// Only names beginning with "/" are loaded as resource paths; for example,
			// "/face1.jpg" loads and any other name is ignored without a message.
			if(selectedName == null){selectedName = demoList.getString(0);}
			if(selectedName.toLowerCase().startsWith("/")){
				infoForm.deleteAll();
				infoForm.append ("Loading, please wait... \n");
				display.setCurrent(infoForm);
				loadImageInBackground();
			}
		}else if(c == okCommand) {
			display.setCurrent(demoList);
		}
	}

	/* load image instead of using master face */
	private void loadImageInBackground(){
		// Loading runs off the event thread, so the loading notice set just before can be shown;
		// any exception replaces it with the error text.
		Thread loadImageThread = new Thread(new Runnable(){
			public final void run(){
				try {
					image = Image.createImage(selectedName);
					/* construct match image form */
					byte[] jpegBytes = new byte[1];
					String extension = ".jpg";
					photoCanvas = new PhotoCanvas(2, jpegBytes, extension, demoList, null, true);
					photoCanvas.setPhoto(image, null);
					display.setCurrent(photoCanvas);
				} catch (Exception e){
					infoForm.deleteAll();
					infoForm.append ("Error - Exception:\n" + e.toString());
					display.setCurrent (infoForm);
				}
			}
		});
	loadImageThread.start();
	} 

	 /* getting the image names and store to the list */
	 private void buildDemoList() {
		demoList = new List("DemoFaces",List.IMPLICIT);
		demoList.addCommand(backCommand);
		demoList.addCommand(loadCommand);
		demoList.setCommandListener(this);
		String keyname;
		String imageName;
		// The key count is fixed at five and entries are appended in order, so list index i holds
		// the value of DemoImage-i.
		for (int i = 0; i < 5; ++i) {
			keyname = "DemoImage-" + i;
			imageName = midlet.getAppProperty (keyname);
			demoList.append(imageName, null);
		}
	}
}
