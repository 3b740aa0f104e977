/*
 * Shows a yes/no prompt with the given message and reports the choice to the MainForm passed in,
 * through its onClearAnswer method.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class ConfirmForm extends Form implements CommandListener {
	private MainForm parent;
	public ConfirmForm(String msg, MainForm parent) {
		super("Please confirm");
		this.parent = parent;
		append(new StringItem("", msg));
		addCommand(new Command("Ok", Command.OK, 1));
		addCommand(new Command("Cancel", Command.CANCEL, 0));
		setCommandListener(this);
	}
	
	public final void commandAction(Command c, Displayable d) {
		// Any command other than Ok, Cancel included, reports false.
		parent.onClearAnswer(c.getLabel().equals("Ok"));
	}

}
