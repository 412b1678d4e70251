/*
 * Main menu of the MIDlet. The constructor builds an options list with Snapshot, Demo and About
 * entries and their icons, and startApp obtains the Display and shows that list. Choosing Snapshot
 * opens a CameraScreen and choosing Demo opens a DemoFaceForm, each given the options list as the
 * screen to return to. About builds a form with program details, a hyperlink item, and the media
 * content types and protocols reported by Manager. The static display field is read by other
 * screens, so startApp must set it before they are created, and destroyApp clears it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public class J2MEFaceMatchMidlet extends MIDlet implements CommandListener, ItemCommandListener {
	//Display and screens
	private List optionsList;
	//Commands
	private Command selectCommand;
	final Command exitCommand = new Command("Exit", Command.EXIT, 1);
	final Command backCommand = new Command("Back", Command.BACK, 2);
	/**
	 * An ITEM command set as the default command of the hyperlink item, so it reaches the Item
	 * listener rather than the Displayable one.
	 */
	final Command linkCommand = new Command("Link", Command.ITEM, 2);
	//Public variables
	public static Display display;

	/* Initialize Midlet */
	public J2MEFaceMatchMidlet(){
		// The icons are loaded first, so an exception from any of them skips the list setup below
		// and is swallowed.
		try{
			
			//displayedimage for icons to appear next to main menu items
			Image takePic = Image.createImage("/icons/command.png");
			Image demoPic = Image.createImage("/icons/demo.png");
			Image aboutPic = Image.createImage("/icons/about.png");
		
			selectCommand = new Command("Select", Command.ITEM, 1);

			optionsList = new List("OPTIONS", List.IMPLICIT);
			optionsList.append("Snapshot", takePic);
			optionsList.append("Demo", demoPic);
			optionsList.append("About", aboutPic);		
			// Selecting an entry then fires selectCommand instead of List.SELECT_COMMAND, which is
			// the command that commandAction checks.
			optionsList.setSelectCommand(selectCommand);
			optionsList.setCommandListener(this);
			optionsList.addCommand(selectCommand);
			optionsList.addCommand(exitCommand);
		}catch(Exception e){}
	}
	
	public void startApp() {
		// Fetched only when null and kept in a static field so the other screens can use it.
		if(display == null){display = Display.getDisplay(this);}
		display.setCurrent(optionsList);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		display = null;
	}
	
	public void commandAction(Command c, Item item){
		// The MIDlet exits whether or not the platform request succeeds, because any exception
		// from it is swallowed.
		if(c == linkCommand){try{platformRequest("http://www.author-site.example");}catch(Exception e){}destroyApp(true);notifyDestroyed();}
	}

	/* Check selected command */
	public void commandAction(Command c, Displayable scr){
		if(c == selectCommand){//user type menu command
			// Dispatch goes by entry text, so these strings must match the labels appended in the
			// constructor.
			String title = optionsList.getString(optionsList.getSelectedIndex());
			if("Snapshot".equals(title)){new CameraScreen(optionsList);
			}else if("Demo".equals(title)){new DemoFaceForm(this, optionsList);
			}else if("About".equals(title)){
				final Form aboutForm = new Form("About");
				StringItem s1 = new StringItem(" J2ME FaceMatch v1.1 ",null);
				s1.setLayout(Item.LAYOUT_CENTER);
				aboutForm.append(s1);
				aboutForm.append(new StringItem("Author: ","Jane Doe\n"));
				aboutForm.append(new StringItem("Date: ","March 4, 2007\n"));
				aboutForm.append(new StringItem("Email: ","author@mail.example\n"));
				StringItem s2 = new StringItem(null,"http://www.author-site.example\n",Item.HYPERLINK);
				s2.setItemCommandListener(this);
				s2.setDefaultCommand(linkCommand);
				aboutForm.append(s2);
				aboutForm.append(new StringItem(null,"=================\n"));				
				// Null arguments ask Manager for every supported content type and every protocol,
				// not just those for one protocol or type.
				String ctypes[] = Manager.getSupportedContentTypes(null);
				String protocols[] = Manager.getSupportedProtocols(null); 
				StringItem sc = new StringItem("SupportedContentTypes","\n");
				aboutForm.append(sc);
				for (int i=0; i<ctypes.length; i++) {
					sc = new StringItem(null, ctypes[i] + ", ");
					aboutForm.append(sc);
				}
				StringItem sp = new StringItem("SupportedProtocols","\n");
				aboutForm.append(sp);
				for (int i=0; i<protocols.length; i++) {
					sp = new StringItem(null, protocols[i] + ", ");
					aboutForm.append(sp);
				}
				aboutForm.addCommand(backCommand);
				// Back on this form falls to the else branch below and returns to the options
				// list.
				aboutForm.setCommandListener(this);
				display.setCurrent(aboutForm);
			}
		}else{
			if(c == backCommand){//return to the options list
				display.setCurrent(optionsList);
			}else if(c == exitCommand){//exit the MIDlet
				// destroyApp clears the shared display before the platform is told the MIDlet has
				// ended.
				destroyApp(false);
				notifyDestroyed();
			}
		}
	}
}
