/*
 * Shows one stored transaction for editing, prefilled from the Transaction object, and goes back
 * to the list screen it came from. Update checks the fields in the same order as the entry form,
 * writes them into that same object, stores it with TransactionStore.updateRecord and tells the
 * list through onRecordEdited; Delete removes the record and passes null instead. On success the
 * alert returns to the list; on failure it returns here with the input kept.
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
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import mt.MTrackerMidlet;

public final class TransactionDetailsForm extends Form implements CommandListener {
	private TextField amountField;
	private DateField dateField;
	private TextField titleField;
	private TextField notesField;
	private ChoiceGroup typeGroup;
	
	private Command backCommand;
	private Command updateCommand;
	private Command deleteCommand;
	private Display display;
	private Transaction transaction;
	private TransactionList previous;
	private Alert alert;
	private TransactionStore store;
	
	public TransactionDetailsForm(Transaction t, TransactionList previous) {
		super("Transaction Details");
		this.transaction = t;
		this.previous = previous;
		buildForm();
		display = MTrackerMidlet.getDisplay();
		store = MTrackerMidlet.getStore();
	}
	
	private void buildForm() {
		amountField = new TextField(
			"Amount", 
			new StringBuffer().append(transaction.amount).toString(),
			14, 
			TextField.NUMERIC
		);
		append(amountField);
		
		dateField = new DateField("Date", DateField.DATE);
		dateField.setDate(transaction.date);
		append(dateField);
		
		titleField = new TextField(
			"Title", 
			transaction.getTitle(), 
			25, 
			TextField.ANY
		);
		append(titleField);
		
		notesField = new TextField(
			"Notes", 
			transaction.getNotes(), 
			50, 
			TextField.ANY
		);
		append(notesField);
		
		typeGroup = new ChoiceGroup("Type", ChoiceGroup.POPUP);
		typeGroup.append("Expense", null);
		typeGroup.append("Income", null);
		append(typeGroup);
		// The stored type is used as the popup index, so it has to be 0 (Expense) or 1 (Income).
		typeGroup.setSelectedIndex(this.transaction.type, true);
		
		backCommand = new Command("Back", Command.EXIT, 0);
		addCommand(backCommand);
		
		updateCommand = new Command("Update", Command.ITEM, 1);
		addCommand(updateCommand);
		
		deleteCommand = new Command("Delete", Command.ITEM, 2);
		addCommand(deleteCommand);
		
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		String label = c.getLabel();
		// Back is matched by its label and returns to the list without saving anything.
		if(label.equals("Back")) {
			display.setCurrent(previous);
			return;
		}
		
		if(c == updateCommand) {
			final String amount = amountField.getString();
			
			if(amount == null || amount.length() == 0) {
				showAlert("Please enter the Amount", AlertType.ERROR, this);
				return;
			}
			
			final int value;
			try {
				// Values outside the int range, such as 3000000000, fail here and get the same
				// alert as non-numeric text.
				value = Integer.parseInt(amount);
			} catch(NumberFormatException e) {
				showAlert("Please enter a valid Amount", AlertType.ERROR, this);
				return;
			}
			
			Date date = dateField.getDate();
			if(date == null) {
				showAlert("Please set the Date", AlertType.ERROR, this);
				return;
			}
			
			final String title = titleField.getString();
			if(title == null || title.length() == 0) {
				showAlert("Please set the Title", AlertType.ERROR, this);
				return;
			}
			
			String notes = notesField.getString();
			if(notes == null) {
				notes = "";
			}
			
			// The fields are written into the same object the list holds, so onRecordEdited
			// receives the edited values; recordId is left as it was loaded.
			transaction.amount = value;
			transaction.date = date;
			transaction.title = title;
			transaction.notes = notes;
			transaction.type = typeGroup.getSelectedIndex();
			
			if(TransactionStore.updateRecord(transaction)) {
				previous.onRecordEdited(transaction);
				// previous is the alert's next screen, so the list appears once the alert is
				// dismissed.
				showAlert("Successfully Updated!", AlertType.INFO, previous);
			} else {
				showAlert("Unable to save data!.", AlertType.ERROR, this);
			}
		} else if(c == deleteCommand) {
			if(TransactionStore.deleteRecord(transaction)) {
				// The list is told before the alert is shown; after a delete it gets null in place
				// of the transaction.
				previous.onRecordEdited(null);
				showAlert("Successfully Deleted!", AlertType.INFO, previous);
			} else {
				showAlert("Unable to delete!.", AlertType.ERROR, this);
			}
		}
	}
	
	private void showAlert(String msg, AlertType type, Displayable next) {
		// One Alert is made on first use and reused; it shows the message, then switches to next.
		if(alert == null) {
			alert = new Alert("");
		}
		
		alert.setString(msg);
		alert.setType(type);
		display.setCurrent(alert, next);
	}

}
