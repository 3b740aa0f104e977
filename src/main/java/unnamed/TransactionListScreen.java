/*
 * Lists the distinct transaction titles from the record store, one page at a time, so the user can
 * pick one for the entry form. show puts up a wait screen and builds the list on a new thread,
 * because the constructor reads every record. Records come back sorted by compare, which orders
 * them through TransactionList.compareTitles. populatePage rebuilds the visible page and its Next
 * and Previous commands from pageStart, and Select hands the chosen title to
 * MainForm.setSearchTitle.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import mt.MTrackerMidlet;

public final class TransactionListScreen extends List implements CommandListener, RecordComparator {
	private MainForm mainForm;
	private static Form waitForm;
	private Command nextCommand;
	private Command previousCommand;
	private Command selectCommand;
	private Command backCommand;
	private TransactionStore store;
	private RecordStore recordStore;
	private Vector items = new Vector();
	private int itemCount = 0;
	private int pageStart = 0;
	
	private TransactionListScreen(final MainForm mainForm) {
		super("", List.IMPLICIT);
		this.mainForm = mainForm;
		
		nextCommand = new Command("Next", Command.ITEM, 2);
		previousCommand = new Command("Previous", Command.ITEM, 3);
		selectCommand = new Command("Select", Command.ITEM, 1);
		backCommand =  new Command("Back", Command.EXIT, 0);
		addCommand(backCommand);
		setCommandListener(this);
		
		store = TransactionStore.getInstance();
		recordStore = TransactionStore.openStore();
		
		try {
			RecordEnumeration re = recordStore.enumerateRecords(
				null,
				this,
				false
			);
			
			while(re.hasNextElement()) {
				Transaction t;
				
				try {
					// A record whose read throws is skipped; titles are deduplicated by exact
					// string match, so items keeps the sorted order of each title's first
					// appearance.
					t = Transaction.fromBytes(re.nextRecord());
				} catch(Exception e) {
					e.printStackTrace();
					continue;
				}
				
				if(!items.contains(t.getTitle())) {
					items.addElement(t.getTitle());
				}
			}
			
			itemCount = items.size();
			re.destroy();
			TransactionStore.closeStore(recordStore);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		populatePage();
	}
	
	private void populatePage() {
		removeCommand(nextCommand);
		removeCommand(previousCommand);
		removeCommand(selectCommand);
		// Commands are removed first and added back as needed, so Next and Previous appear only
		// when there is a page in that direction.
		deleteAll();

	
		if(itemCount == 0) {
			setTitle("No Transactions!");
			return;
		}
		
		addCommand(selectCommand);
		setSelectCommand(selectCommand);
		
		// Moves a start past the end back one page. Example with a page size of 10 and 25 titles:
		// pageStart 20 gives end 30, cut to 25, the title "21 - 25 of 25", and Previous but no
		// Next.
		if(pageStart >= itemCount)
			pageStart -= TransactionList.PAGE_SIZE;

		if(pageStart < 0)
			pageStart = 0;
		
		int end = pageStart + TransactionList.PAGE_SIZE;
		
		if(end >= itemCount) 
			end = itemCount;
		else
			addCommand(nextCommand);
		
		if(pageStart > 0)
			addCommand(previousCommand);

		setTitle(
			new StringBuffer(String.valueOf(pageStart + 1))
				.append(" - ")
				.append(end)
				.append(" of ")
				.append(itemCount)
				.toString()
		);
		
		for(int i = pageStart; i < end; i++) {
			this.append(
				(String) items.elementAt(i), null
			);
		}
	}

	public final void commandAction(Command c, Displayable d) {
		if(c == backCommand){
			items = null;
			MTrackerMidlet.getDisplay().setCurrent(mainForm);
		} else if(c == nextCommand) {
			pageStart += TransactionList.PAGE_SIZE;
			this.populatePage();
		} else if(c == previousCommand) {
			pageStart -= TransactionList.PAGE_SIZE;
			if(pageStart < 0) {
				pageStart = 0;

			}
			this.populatePage();
		} else if(c == selectCommand) {
			int i = getSelectedIndex();
			String selected = "";
			// With nothing selected the empty string is passed, which clears the title field.
			if(i != -1) {
				selected = getString(i);
			}
			mainForm.setSearchTitle(selected);
		}
	}
	
	public static void show(final MainForm f) {
		waitForm = new Form("Please wait");
		Gauge g = new Gauge(
			"Please wait ", 
			false, 
			Gauge.INDEFINITE, 
			Gauge.CONTINUOUS_RUNNING
		);
		waitForm.append(g);
		MTrackerMidlet.getDisplay().setCurrent(waitForm);
		new Thread() {
			public final void run() {
				// Built off the UI thread because the constructor reads and sorts every record;
				// the wait form stays up until it finishes.
				TransactionListScreen tls = new TransactionListScreen(f);
				MTrackerMidlet.getDisplay().setCurrent(tls);
			}
			
		}.start();
	}

	public final int compare(byte[] b1, byte[] b2) {
		try {
			// Any exception while parsing or comparing makes the pair count as equal, so the sort
			// goes on.
			Transaction t1 = Transaction.fromBytes(b1);
			Transaction t2 = Transaction.fromBytes(b2);
			return TransactionList.compareTitles(t1, t2);
		} catch(Exception e) {
			return 0;
		}
	}
}
