import java.io.InputStream;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Matches a snapshot against the master face on a worker thread. A score at or above the threshold
 * opens the stored phone list; a lower score shows the master face for reference.
 */
public final class FaceMatchForm extends Form implements CommandListener {
	private Displayable previousScreen;
	private Image masterImage;
	private Form infoForm;
	private Form newPhoneForm;
	private String masterImagePath;
	private int threshold = 80; //minimum matching score to pass
	private RecordStore recordStore = null; //persistent storage 
	private TextField phoneField;
	private int searchXMin, searchXMax;//move position on the X axis
	private int searchYMin, searchYMax;//move position on the Y axis
	private List phoneList; //store phone number
	private Image phoneIcon;//phone icon while show phone number
	private Date startTime;
	private Date endTime;
	public static Image cachedMasterImage = null;
	//Commands
	final Command backCommand   = new Command("Back", Command.BACK, 1);
	final Command okCommand = new Command("Ok", Command.OK, 3);
	final Command deleteCommand  = new Command("Delete", Command.SCREEN, 1);
	final Command newCommand  = new Command("New", Command.SCREEN, 1);
	final Command doneCommand  = new Command("Done", Command.OK, 3);

	public FaceMatchForm(Image snapshot, String extension, Displayable previousScreen, boolean isFixPos){
		super ("Matching, please wait... ");
		this.previousScreen = previousScreen;
		startTime = new Date(); //start time
		if(isFixPos){ //take snapshot with fixed position
			// A fixed position tries only the offset (0,0), so one comparison is made.
			searchXMin = searchXMax = searchYMin = searchYMax = 0; 
		}else{ //take snapshot with random position; allow shift -10 to 10 pixels
			// Offsets run from -10 to 10 in steps of 2, giving 11 values per axis and 121
			// comparisons.
			searchXMin = -10;
			searchXMax = 10;
			searchYMin = -10;
			searchYMax = 10;
		}
		phoneList = new List("PhoneNumber", List.IMPLICIT);
		phoneList.addCommand(backCommand);
		phoneList.addCommand(newCommand);
		phoneList.addCommand(deleteCommand);
		phoneList.setCommandListener(this);
		
		infoForm = new Form("INFO");
		infoForm.addCommand(okCommand);
		infoForm.setCommandListener(this);
	
		newPhoneForm = new Form("New Phone -");
		phoneField = new TextField("New Phone: ", "",15, TextField.PHONENUMBER);
		newPhoneForm.append(phoneField);
		newPhoneForm.addCommand(doneCommand);
		newPhoneForm.setCommandListener(this);

		this.addCommand(backCommand);
		this.setCommandListener(this);
		// This form is shown first so its "please wait" title is visible while the worker
		// computes.
		J2MEFaceMatchMidlet.display.setCurrent(this);
		for(int i = 0; i < 1; ++i){
			masterImagePath = "/master" + 0 + ".jpg";
			try {
				phoneIcon = Image.createImage("/icons/phone.gif");
				// if the master image has not been cached, create a new one.
				// otherwise, directly use the cached master image 
				if (cachedMasterImage == null){
					masterImage = Image.createImage(masterImagePath);
				}else{
					masterImage = cachedMasterImage;
				}
				int[][] snapshotValues = toGrayscale(snapshot);
				int[][] masterValues = toGrayscale(masterImage);
				// check if the master face file size is correct. This is a sanity check 
				int masterLength;
				String desc = "Invalid master face, please contact author@mail.example!";          		
				InputStream is;
				// The master resource must report exactly 4245 available bytes. Any other size
				// aborts before matching.
				if ((masterLength = (is=getClass().getResourceAsStream(masterImagePath)).available()) != 4245) {
					throw new Exception(desc);
				}
				// check if the length of both master and snapshot faces is the same
				if (snapshotValues.length != masterValues.length) {
					throw new Exception("The length is different between the master face and the snapshot face.");
				}
				// The master grid is passed first, so inside startMatching the parameter named
				// snapshotValues holds the master values.
				startMatching(masterValues, snapshotValues);
            }catch (Exception ex){
                infoForm.deleteAll();
                infoForm.append("Error - Exception:\n" + ex.toString());
                J2MEFaceMatchMidlet.display.setCurrent(infoForm);
            }
        }
    }
    
    public final void commandAction(Command c, Displayable scr){
		if(c == backCommand) {//back to the previous screen
			J2MEFaceMatchMidlet.display.setCurrent(previousScreen);
		}else if(c == okCommand) {//back to the previous screen
			J2MEFaceMatchMidlet.display.setCurrent(previousScreen);
		}else if(c == doneCommand) {//store the new phone number to store and show new list
			String phoneNumber = phoneField.getString();
			// Clears the list first, because loadRecords appends and would otherwise duplicate
			// every entry.
			phoneList.deleteAll();
			saveRecord(phoneNumber);
			loadRecords();
			J2MEFaceMatchMidlet.display.setCurrent(phoneList);
		}else if(c == newCommand) {//enter a new phone number
			J2MEFaceMatchMidlet.display.setCurrent(newPhoneForm);
		}else if(c == deleteCommand) {//delete the selected phone number
			int selected = phoneList.getSelectedIndex();
			if(selected >= 0){
				// Removes the entry from the list, rewrites the whole store from the list, then
				// rebuilds the list from the store.
				phoneList.delete(selected);
			}
			saveRecords(phoneList);
			phoneList.deleteAll();
			loadRecords();
			J2MEFaceMatchMidlet.display.setCurrent(phoneList);
		}
	}
	
	/*
	 * This method shifts the first face against the second one within the
	 * search range, keeps the best match score and shows the result.
	 */
	private void startMatching(final int[][] snapshotValues, final int[][] masterValues){	  
		Thread worker = new Thread(new Runnable() {
			public final void run(){
				int width1 = snapshotValues.length;
				int height1 = snapshotValues[0].length; 
				int maxMatch=0, maxX=0, maxY=0, currX = searchXMin, currY;
				while(currX <= searchXMax){
					currY = searchYMin;
					while (currY <= searchYMax){
						// The two grids overlap only where the shift leaves both in range. For
						// example, 120x160 at offset (4,-2) gives a 116x158 overlap.
						int newWidth = width1 - Math.abs(currX);
						int newHeight = height1 - Math.abs(currY);
						int[][] calSnapshotValues = new int[newWidth][newHeight];
						int[][] calMasterValues = new int[newWidth][newHeight];
						if(currX>=0 && currY>=0){//positive X & positive Y, move right & down
							for(int i = 0; i < newWidth; i++){
								for(int j = 0; j < newHeight; j++){
									calSnapshotValues[i][j] = snapshotValues[i+currX][j+currY];
									calMasterValues[i][j] = masterValues[i][j];
								}
							}
						}else if(currX<0 && currY<0){//negative X & negative Y, move left & up
							for(int i = 0; i < newWidth; i++){
								for(int j = 0; j < newHeight; j++){
									calSnapshotValues[i][j] = snapshotValues[i][j];
									calMasterValues[i][j] = masterValues[i-currX][j-currY];
								}
							}
						}else if(currX>=0 && currY<0){//positive X & negative Y, move right & up
							for(int i = 0; i < newWidth; i++){
								for(int j = 0; j < newHeight; j++){
									calSnapshotValues[i][j] = snapshotValues[i+currX][j];
									calMasterValues[i][j] = masterValues[i][j-currY];
								}
							}
						}else if(currX<0 && currY>=0){//negative X & positive Y, move left & down
							for(int i = 0; i < newWidth; i++){
								for(int j = 0; j < newHeight; j++){
									calSnapshotValues[i][j] = snapshotValues[i][j+currY];
									calMasterValues[i][j] = masterValues[i-currX][j];
								}
							}
						}
						// Keeps the first offset with the highest score, since only a strictly
						// greater score replaces it.
						int match = computeMatch(calSnapshotValues, calMasterValues);//calculate match score
						if (maxMatch < match){
							maxMatch = match;
							maxX = currX;
							maxY = currY;
						}
						currY += 2;
					}
					currX += 2;
				}
				endTime = new Date(); //end time
				// Elapsed milliseconds are truncated to whole seconds. For example, 2750 ms
				// becomes 2.
				int sec = (int)(endTime.getTime() - startTime.getTime())/1000;
				System.out.println("maxMatch = " + maxMatch + " maxX=" + maxX + " maxY=" + maxY + " sec=" + sec);
				if(maxMatch >= threshold){
					phoneList.setTitle("Match Passed:" + maxMatch + "%" + " " + sec + "sec.");
					loadRecords();
					J2MEFaceMatchMidlet.display.setCurrent(phoneList);
				}else{
					infoForm.deleteAll();
					infoForm.setTitle("Match Failed:" + maxMatch + "%" + " " + sec + "sec.");
					infoForm.append ("When you take a snapshot, your face should be 120x160, rotate 90 degree if necessary. Remember the face should be straight front face filled with viewfinder the way as you take the master face. For your reference, following is the master face.\n");
					infoForm.append(new ImageItem(null, masterImage, ImageItem.LAYOUT_CENTER, null));
					J2MEFaceMatchMidlet.display.setCurrent(infoForm);
				} 
			}
		});
		worker.start();
	} 

	/*
	 * The computeMatch method computes the match level of a face and a master
	 * face. It returns the level as percentage. The larger the number the
	 * the more likely both faces are same. 
	 */
	private int computeMatch (int[][] snapshotValues, int[][] masterValues) {
		int score = 0;
		int width = snapshotValues.length;
		int height = snapshotValues[0].length; 
		int snapshotSize = width * height;
		int masterSize = masterValues.length * masterValues[0].length;
		// The first grid passed here supplies sums[1] and sums[2]. Both grids are the same cropped
		// size, so snapshotSize equals masterSize.
		int[] intermSums = computeSums(masterValues, snapshotValues);          			    
		int sumXY = intermSums[0];
		int sumX = intermSums[1];
		int sumXX = intermSums[2];
		int sumY = intermSums[3];
		int sumYY = intermSums[4];            			            			
		int meanY = sumY / snapshotSize;
		int meanX = sumX / masterSize;
		// Variance terms use truncated integer means, so the square roots are approximate.
		int sigmaY = integerSqrt(sumYY - snapshotSize*meanY*meanY);
		int sigmaX = integerSqrt(sumXX - masterSize*meanX*meanX);
		int r1 = sumXY - snapshotSize*meanX*meanY;
		// Dividing by 100 here makes the quotient a percentage. For example, r1=4500, sigmaX=60
		// and sigmaY=100 give r2=60 and a score of 75.
		int r2 = sigmaX * sigmaY/100;
		// A flat grid has sigma 0. Returning 0 avoids division by zero.
		if (r2 == 0){
			score = 0;
		}else{
			score = r1 / r2;
			if (score < 0){score = 0;}
		}
		return score;
	} 
                
	/*
	 * The method computes some statistics on the images which is used
	 * to calculate to get the matching index.
	 */
	private static int[] computeSums(int[][] snapshotValues, int[][] masterValues){
		int length1 = snapshotValues.length;  
		int length2 = snapshotValues[0].length;
		int[] sums = new int[5];
		for (int i = 0; i < length1; i++ ) {
			for (int j = 0; j < length2; j++){           		
				// All sums are int. At 120x160 pixels, each squared sum is at most 19200*255*255 =
				// 1,248,480,000, which is below 2^31-1. About 33,000 pixels at full brightness is
				// the limit before overflow.
				sums[0] += (snapshotValues[i][j] * masterValues[i][j]);    // sumXY
				sums[1] += snapshotValues[i][j];                           // sumX
				sums[2] += (snapshotValues[i][j] * snapshotValues[i][j]);  // sumXX
				sums[3] += masterValues[i][j];                             // sumY
				sums[4] += (masterValues[i][j] * masterValues[i][j]);      // sumYY
			}
		}
		return sums;
	}

   	/*
    	 * The method extracts the color (red, green, and blue) values from 
    	 * an image and converts the colors to grayscale with integer weights:
    	 *  
    	 *    luminance = (299 * red + 587 * green + 114 * blue) / 1000
    	 *
 	 * The returned value is a two dimensional array of integers indexed [x][y].
         */
 	private static int[][] toGrayscale (Image image) {
		int argb;
		int width = image.getWidth();
		int height = image.getHeight();
    		int[] pixels = new int [width * height];
		image.getRGB (pixels, 0, width, 0, 0, width, height);          				
		int[][] results = new int[width][height];
		int redComp, greenComp, blueComp, lum;
		for (int i = 0; i<width; i++) {
			for (int j = 0; j<height; j++) {
				// getRGB fills rows with scanlength equal to width, so pixel (x,y) sits at
				// y*width+x. The result is transposed to [x][y].
				argb = pixels[j * width + i];          					
				redComp = ((argb >> 16) & 0xff);
				greenComp = ((argb >> 8) & 0xff);
				blueComp = (argb & 0xff);
				// Integer weights sum to 1000. For example, pure red 255 gives 299*255/1000 = 76.
				lum = (299 * redComp  + 587 * greenComp + 114 * blueComp) / 1000;
				results[i][j] = lum;
			}
		}
	return results;
	}

	/*
	 * The method computes the integer square root.
	 */
	private static int integerSqrt(int n){
		int result = 0;
		int i = 32768;
		int j = 15;
		do {
			int k = (result << 1) + i << j--;
			if (n >= k){
				result += i;
				n -= k;
			}
		} while ((i >>= 1) > 0);
		return result;
	}
	
	private void saveRecords(List list){ //save the phone number list to persistent storage
		try {
			// The store is deleted and recreated, so the records are numbered 1..n in list order.
			deleteRecords();
			recordStore = RecordStore.openRecordStore("phone", true);
			for(int i=0; i<list.size(); i++) {
				String st=list.getString(i);
				byte[] rec = st.getBytes();
				if(rec.length>0){recordStore.addRecord(rec, 0, rec.length);}
			}
			recordStore.closeRecordStore();
		}catch (Exception e) {
			infoForm.deleteAll();
			infoForm.append ("saveRMS Error - Exception:\n" + e.toString());
			J2MEFaceMatchMidlet.display.setCurrent (infoForm);
		}
	}	

	private void loadRecords() { //read the phone number list from persistent storage
		try {
			// A record longer than 50 bytes does not fit this buffer and ends in the catch block.
			// The phone field itself accepts at most 15 characters.
			byte[] rec=new byte[50];
			recordStore = RecordStore.openRecordStore("phone", true);
			int i = 1;
			// Reads record IDs 1 through getNumRecords and assumes those IDs exist without gaps.
			while (i <= recordStore.getNumRecords()){
				int len=recordStore.getRecord(i, rec, 0);
				String s=new String(rec, 0, len);
				phoneList.append(s, phoneIcon);
				++i;
			}
			recordStore.closeRecordStore();
		}catch (Exception e){
			infoForm.deleteAll();
			infoForm.append ("readRMS Error - Exception:\n" + e.toString());
			J2MEFaceMatchMidlet.display.setCurrent (infoForm);
		}
	}

	private void deleteRecords() { //delete all phone numbers and start from scratch!
		// listRecordStores returns null when this suite has no stores, so the delete is skipped.
		if(RecordStore.listRecordStores() != null){
			try {
				RecordStore.deleteRecordStore("phone");
			}catch (Exception e) {
				infoForm.deleteAll();
				infoForm.append ("deleteRMS Error - Exception:\n" + e.toString());
				J2MEFaceMatchMidlet.display.setCurrent (infoForm);
			}
		}
	} 

	private void saveRecord(String phoneNumber){ //save a new phone number to persistent storage
		byte[] rec = phoneNumber.getBytes();
		try {
			recordStore = RecordStore.openRecordStore("phone", true);
			// Empty input is not stored.
			if(rec.length > 0) recordStore.addRecord(rec, 0, rec.length);
			recordStore.closeRecordStore();
		}catch (Exception e) {
			infoForm.deleteAll();
			infoForm.append ("writeRMS Error - Exception:\n" + e.toString());
			J2MEFaceMatchMidlet.display.setCurrent (infoForm);
		}
	}
}
