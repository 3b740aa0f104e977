/*
 * Starts the application and keeps its shared objects in static fields: the display, the running
 * instance, the home form and the transaction store. Other screens reach these through the static
 * getters. Setup runs only on the first startApp, and every start then shows the home screen.
 */
package mt;

import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MainForm;
import unnamed.TransactionList;
import unnamed.TransactionStore;
import unnamed.UnregisteredForm;

public class MTrackerMidlet extends MIDlet {
	private static Display display = null;
	private static MTrackerMidlet instance = null;
	private static MainForm	controller	= null;
    private static TransactionStore store = null;
    public static String siteUrl = "http://register.example";

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	public void startApp() throws MIDletStateChangeException {
		// startApp can be called again after a pause, so the display field also acts as a
		// first-run guard and the form and store are built only once.
		if (display == null) {
			display = Display.getDisplay(this);
			instance = this;
			controller = new MainForm();
            store = TransactionStore.getInstance();
            controller.store = store;
		}
        controller.showHome();
	}

    public final void exitApp() {
        notifyDestroyed();
    }

	public void pauseApp() {
	}

	public static MTrackerMidlet getInstance() {
		return instance;
	}

	public static Display getDisplay() {
		return display;
	}

    public static TransactionStore getStore() {
        return store;
    }

    public static void showMain() {
		controller.showHome();
	}
	
	public static boolean isRegistered(){
		return true;
	}

    /**
     * When trialDate falls on a day other than today, this shows an UnregisteredForm and returns
     * true, and callers then stop their own work.
     */
    public static boolean checkTrialDate(Date trialDate, Displayable returnTo){
        Date today = new Date();
        if(!TransactionList.isSameDay(trialDate, today)){
            new UnregisteredForm(returnTo);
            return true;
        }
        return false;
    }
}
