/*
 * Starts the application: the constructor creates the canvas, and the first startApp shows it,
 * runs it on a maximum-priority thread, selects screen 0 and raises the static flags. pauseApp
 * forwards to the canvas's hideNotify, and quitApp clears the display and ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RenePhotoSpot extends MIDlet {
	
	        
	public static final boolean SHOW_DEBUG_INFO = false;
	
	
	public static boolean bThreadInitDone = false;
	public static boolean bReadyToPaint = false;	
	
	
	private static Thread gameThread; 
	private static Display display;
	private static RenePhotoSpot instance;
	private static PhotoSpotCanvas gameScreen;	
	
	public RenePhotoSpot() {		
		
		instance = this;
		gameScreen = new PhotoSpotCanvas();
		display = Display.getDisplay(instance);
	}
	
	public void startApp() {
		
		// The flag keeps a resume after a pause from starting a second thread.
		if (!bThreadInitDone) {
			display.setCurrent(gameScreen);									
			gameThread = new Thread(gameScreen);
			gameThread.setPriority(Thread.MAX_PRIORITY);
			gameThread.start();
			gameScreen.setScreen((byte)0);
			bReadyToPaint = true;
			bThreadInitDone = true;
		}
	}

	public void pauseApp() {

		gameScreen.hideNotify();
	}

	public void destroyApp(boolean unconditional) {

		bReadyToPaint = false;
	}

	public static void quitApp() {

		instance.destroyApp(true);
		display.setCurrent(null);
		instance.notifyDestroyed();
	}
}
