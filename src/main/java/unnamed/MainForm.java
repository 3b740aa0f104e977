/*
 * Builds the home screen for entering a transaction and routes its menu commands to the other
 * screens. Save checks the amount, date and title in turn, builds a Transaction whose type is the
 * popup index, and hands it to TransactionStore. Delete All goes through ConfirmForm, which calls
 * back onClearAnswer. The Search Title item command opens TransactionListScreen, which later calls
 * setSearchTitle with the chosen title. Every message goes through one reused Alert that moves to
 * a given screen when dismissed.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import mt.MTrackerMidlet;

public final class MainForm extends Form implements CommandListener, ItemCommandListener {
	private TextField amountField, titleField, notesField;
	private DateField dateField;
	private ChoiceGroup typeGroup;
	
	private Command exitCommand;
	private Command saveCommand;
	private Command todayCommand;
	private Command searchCommand;
	private Command dbInfoCommand;
	private Command deleteAllCommand;
	private Command aboutCommand;
	private Command searchTitleCommand;
	private Alert alert;
	public TransactionStore store;
	private Display display;
		
	public MainForm() {
		super("Money Tracker");
		buildForm();
		display = MTrackerMidlet.getDisplay();
	}
	
	private void buildForm() {
		StringItem title = new StringItem(
			"", 
			"Add new Transaction", 
			StringItem.BUTTON
		);
		
		title.setFont(
			Font.getFont(
				Font.FACE_PROPORTIONAL, 
				Font.STYLE_BOLD, 
				Font.SIZE_MEDIUM
			)
		);
		
		append(title);
		
		amountField = new TextField(
			"Enter the amount", 
			"", 
			14, 
			TextField.NUMERIC
		);
		append(amountField);
		
		dateField = new DateField(
			"Select the date", 
			DateField.DATE
		);
		append(dateField);
		
		titleField = new TextField(
			"Title", 
			"",
			25, 
			TextField.ANY 
		);
		append(titleField);
		
		// This command is attached to the title field only, so it reaches commandAction(Command,
		// Item), not the form listener.
		searchTitleCommand = new Command("Search Title", Command.ITEM, 1);
		titleField.addCommand(searchTitleCommand);
		titleField.setItemCommandListener(this);
		
		notesField = new TextField(
			"Add Notes", 
			"", 
			60, 
			TextField.ANY
		);
		append(notesField);
		
		typeGroup = new ChoiceGroup("Select Type", ChoiceGroup.POPUP);
		typeGroup.append("Expense", null);
		typeGroup.append("Income", null);
		append(typeGroup);
		
		exitCommand = new Command("Exit", Command.EXIT, 0);
		addCommand(exitCommand);
		
		saveCommand = new Command("Save", Command.OK, 0);
		addCommand(saveCommand);
		
		todayCommand = new Command("Todays Transactions", Command.ITEM, 2);
		addCommand(todayCommand);
		
		searchCommand = new Command("Search  Transactions", Command.ITEM, 3);
		addCommand(searchCommand);
		
		dbInfoCommand = new Command("Database Info", Command.ITEM, 4);
		addCommand(dbInfoCommand);
		
		deleteAllCommand = new Command("Delete All", Command.ITEM, 5);
		addCommand(deleteAllCommand);
		
		aboutCommand = new Command("About", Command.ITEM, 6);
		addCommand(aboutCommand);
		
		setCommandListener(this);
	}
	
	public final void commandAction(Command c, Displayable d) {
		String label = c.getLabel();
		// Exit is matched by its label, and the return keeps the other branches from running.
		if(label.equals("Exit")) {
			MTrackerMidlet.getInstance().exitApp();
			return;
		}
		
		if(c == saveCommand) {
			final String amount = amountField.getString();
			// Checks run in the order amount, date, title; the first failure shows an error alert
			// and returns to this form with its input kept.
			if(amount == null || amount.length() == 0) {
				showAlert("Please enter the amount", AlertType.ERROR, this);
				return;
			}
			
			final int value;
			try {
				// Out-of-range input also lands here: an entry such as 99999999999 is above
				// Integer.MAX_VALUE (2147483647), so it is reported as invalid.
				value = Integer.parseInt(amount);
			} catch(NumberFormatException e) {
				showAlert("Please enter a valid amount", AlertType.ERROR, this);
				return;
			}
			
			final Date date = dateField.getDate();
			if(date == null) {
				showAlert("Please set the date", AlertType.ERROR, this);
				return;
			}
			
			final String title = titleField.getString();
			if(title == null || title.length() == 0) {
				showAlert("Please set a title for the transaction", AlertType.ERROR, this);
				return;
			}
			
			String notes = notesField.getString();
			if(notes == null) {
				notes = "";
			}
			
			// The type is the popup's selected index, so 0 means Expense and 1 means Income, in
			// the order they were appended in buildForm.
			final Transaction t = new Transaction(
				value, 
				date, 
				title, 
				notes, 
				typeGroup.getSelectedIndex()
			);
			
			if(TransactionStore.saveRecord(t)) {
				showAlert("New entry successfully saved", AlertType.INFO, this);
				// The form is cleared only after a successful save, so a failed save keeps the
				// user's input for another try.
				clearForm();
			} else {
				showAlert("Unable to save data!.", AlertType.ERROR, this);
			}
		} else if(c == todayCommand) {
			TransactionList.open(
				TransactionList.DAY, 
				new Date(), 
				null, 
				null, 
				2, 
				1, 
				this
			);
		} else if(c == searchCommand) {
			Form form = new SearchForm();
			display.setCurrent(form);
		} else if(c == deleteAllCommand) {
			Form form = new ConfirmForm(
				"Do you really want to clear all the Transactions?",
				this
			);
			display.setCurrent(form);
		} else if(c == dbInfoCommand) {
			// The info array needs at least three entries; it is shown in the order index 1, 0, 2
			// to match the labels total, size and last modified.
			String[] info = TransactionStore.getStoreInfo();
			Form form = new InfoForm(
				"Database Properties", 
				new String[] {
					"Total Transactions", 
					"Database Size", 
					"Last Modified"
				},
				new String[] {
					info[1], 
					info[0], 
					info[2]
				}, 
				this
			);
			MTrackerMidlet.getDisplay().setCurrent(form);
		} else if(c == aboutCommand) {
			Form form = new InfoForm(
				"About", 
				new String[] {
						"",
						"Version",
						"Developed By",
						"License",
						"Register At"
				},
				new String[] {
						"Money Tracker", 
						"1.0", 
						"Sample Studio", 
						"Trial Version", 
						MTrackerMidlet.siteUrl
				}, 
				this
			);
			MTrackerMidlet.getDisplay().setCurrent(form);
		}
	}

	/**
	 * Called by ConfirmForm. On yes the result alert returns to this form once dismissed; on no
	 * this form is shown again directly, since no alert is involved.
	 */
	public final void onClearAnswer(boolean answer) {
		if(answer) {
			if(TransactionStore.deleteStore()) {
				showAlert("Successfully cleared all history", AlertType.INFO, this);
			} else {
				showAlert("Unable to clear history", AlertType.ERROR, this);
			}
		} else {
			display.setCurrent(this);
		}
	}
	
	/**
	 * Invoked by TransactionListScreen when the user selects a title;
	 * the selected title is put into the title textfield, which gets
	 * the focus.
	 */
	public final void setSearchTitle(String title) {
		// setCurrent comes before setCurrentItem so the focus request applies to the form that is
		// being shown.
		titleField.setString(title);
		display.setCurrent(this);
		display.setCurrentItem(titleField);
	}
	
	private void clearForm() {
		// The date is reset to now rather than left empty, so the next save does not fail the date
		// check.
		dateField.setDate(new Date());
		typeGroup.setSelectedIndex(0, true);
		titleField.setString("");
		notesField.setString("");
		amountField.setString("");
	}

	/**
	 * Clears the form and focuses the amount field.
	 */
	public final void showHome() {
		clearForm();
		display.setCurrent(this);
		display.setCurrentItem(amountField);
	}
	
	private void showAlert(String msg, AlertType type, Displayable next) {
		// One Alert is created on first use and reused for every message; setCurrent(alert, next)
		// shows it and then switches to next when it is dismissed.
		if(alert == null) {
			alert = new Alert("");
		}
		
		alert.setString(msg);
		alert.setType(type);
		display.setCurrent(alert, next);
	}
	
	public final void commandAction(Command c, Item item) {
		// Opens the title picker, which shows a wait screen first and later calls setSearchTitle
		// with the choice.
		if(c == this.searchTitleCommand) {
			TransactionListScreen.show(this);
		}
	}

}
