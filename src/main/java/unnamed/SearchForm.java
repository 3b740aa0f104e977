/*
 * Collects search criteria and passes them to TransactionList.open, which filters and sorts the
 * stored transactions. Back returns to the home screen.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import mt.MTrackerMidlet;

public final class SearchForm extends Form implements CommandListener {
	private DateField dateFilter;
	private TextField titleFilter;
    private TextField noteFilter;
	private ChoiceGroup typeFilter;
	private ChoiceGroup rangeFilter;
	private ChoiceGroup sortBy;
	private Command backCommand;
	private Command searchCommand;

	public SearchForm() {
		super("Search Transactions");
        buildForm();
	}

	private void buildForm() {
		dateFilter = new DateField("Date Filter", DateField.DATE);
		append(dateFilter);
		// The date starts at today, so a form left untouched searches the current day.
		dateFilter.setDate(new Date());
		titleFilter = new TextField("Title Filter", "", 40, TextField.ANY);
		append(titleFilter);
        noteFilter = new TextField("Note Filter", "", 40, TextField.ANY);
		append(noteFilter);
		// Choice positions are passed on as plain indexes. Range 0, 1 and 2 equal
		// TransactionList.DAY, MONTH and YEAR. Type 0, 1 and 2 mean expense, income and all. Sort
		// 0, 1 and 2 mean date, title and amount in TransactionList.compare. Reordering these
		// appends therefore changes what a search does.
		rangeFilter = new ChoiceGroup("Range Filter", Choice.POPUP);
		rangeFilter.append("DAY", null);
		rangeFilter.append("MONTH", null);
		rangeFilter.append("YEAR", null);
		append(rangeFilter);
		typeFilter = new ChoiceGroup("Type Filter", Choice.POPUP);
		typeFilter.append("Expense", null);
		typeFilter.append("Income", null);
		typeFilter.append("All", null);
		append(typeFilter);
		sortBy = new ChoiceGroup("Sort By", Choice.POPUP);
		sortBy.append("Date", null);
		sortBy.append("Title", null);
		sortBy.append("Amount", null);
		append(sortBy);
		backCommand = new Command("Back", Command.EXIT, 0);
		addCommand(backCommand);
		searchCommand = new Command("Search", Command.OK, 0);
		addCommand(searchCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		// The form passes itself as returnTo, so leaving the result list comes back here with the
		// criteria kept.
		if(c == backCommand)
			MTrackerMidlet.showMain();
		else if(c == searchCommand)
			TransactionList.open(rangeFilter.getSelectedIndex(), dateFilter.getDate(), titleFilter.getString(), noteFilter.getString(), typeFilter.getSelectedIndex(), sortBy.getSelectedIndex(), this);
	}
}
