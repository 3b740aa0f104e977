/*
 * Shows a notice with the registration address and puts itself on screen as soon as it is built;
 * any command returns to returnTo.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import mt.MTrackerMidlet;

public final class UnregisteredForm extends Form implements CommandListener {
    public  static Command backCommand;
    /**
     * This is read once, when the class is first loaded, so loading must happen after startApp has
     * set the display.
     */
    public  static Display  display = MTrackerMidlet.getDisplay();
    public  Displayable     returnTo;

	public UnregisteredForm(Displayable returnTo) {
        super("Un Registered");
        this.returnTo = returnTo;
        append("This feature is only available in the Registered Version");
        append(" ");
        append(new StringItem("Register At", MTrackerMidlet.siteUrl));
        // The field is static, so each new form replaces it; the handler below does not check
        // which command fired.
        backCommand = new Command("Back", Command.BACK, 0);
        addCommand(backCommand);
        setCommandListener(this);
        display.setCurrent(this);
	}

	public final void commandAction(Command c, Displayable d) {
        display.setCurrent(returnTo);
	}
}
