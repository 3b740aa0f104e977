package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import mt.MTrackerMidlet;

public final class InfoForm extends Form implements CommandListener {
	public Displayable previous;
	public Command backCommand;
	/**
	 * Labels and values are paired by index, so values must have at least as many entries as
	 * labels. An empty label gives a row that shows only its value.
	 */
	public InfoForm(String title, String[] labels, String[] values, Displayable prev) {
		super(title);
		previous = prev;
		
		for(int i = 0; i < labels.length; i++) {
			this.append(new StringItem(labels[i], values[i]));
		}
		backCommand = new Command("Back", Command.EXIT, 0);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		// Back returns to the screen passed in as prev.
		if(c == backCommand)
			MTrackerMidlet.getDisplay().setCurrent(previous);
	}
}
