/*
 * Loads the stored transactions that match a date range, a type and optional title and note text,
 * sorts them, and shows them seven per page with totals, details and deletion. open shows a
 * progress screen and builds the list on a new thread. The constructor lets the record store
 * filter and order records through matches and compare, decodes each one into recordsVector and
 * sums the amounts. rebuildList draws the current page from recordsVector, and commandAction
 * pages, deletes or opens details while keeping that vector, count and the totals in step.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

import mt.MTrackerMidlet;

public final class TransactionList extends List implements RecordComparator, RecordFilter, CommandListener {
	private int rangeType;
	private Date date;
    private TransactionStore store;
    private RecordStore recordStore;
	private Command nextCommand;
	private Command previousCommand;
	private Command backCommand;
	private Command viewCommand;
	private Command summaryCommand;
	private Command deleteCommand;
	/**
	 * Position in recordsVector of the first row on the current page. It starts at 0 and only
	 * changes in steps of PAGE_SIZE.
	 */
	private int pageOffset = 0;
	private int count;
	/**
	 * Shared scratch calendars used by compare and every date helper. Each caller sets both before
	 * reading them, so every call overwrites what the previous one left.
	 */
	public static Calendar CALENDAR1 = Calendar.getInstance();
	public static Calendar CALENDAR2 = Calendar.getInstance();
	private Vector recordsVector = new Vector();
	private int typeFilter;
	private String titleFilter;
    private String noteFilter;
	private Displayable returnTo;
	private static Form progressForm;
	/**
	 * Position in recordsVector of the entry last chosen for viewing or deletion; onRecordEdited
	 * acts on it.
	 */
	private int selectedIndex;
	private int totalExpense;
	private int totalIncome;
	private int sortBy;
	private Alert alert;
    private boolean filterByTitle = false;
    private boolean filterByNote = false;
	public static final int PAGE_SIZE 	= 7;
	public static final int DAY 		= 0;
	public static final int MONTH 		= 1;
	public static final int YEAR 		= 2;

    private TransactionList(int rangeType, Date date, String title, String notes, int typeFilter, int sortBy,
                            Displayable returnTo) {
        super("", List.IMPLICIT);
		this.rangeType = rangeType;
		this.sortBy = sortBy;
        // A null date falls back to today, so the ticker and the range tests always have a date.
        if(date == null) date = new Date();
        this.date = date;
        titleFilter = title;
        noteFilter = notes;
        // The filters are lowercased once here, and matches lowercases each title and note, so the
        // text match ignores case. Null or empty text leaves the flag false and the filter off.
        if(titleFilter != null && titleFilter.length() > 0) {
            titleFilter = titleFilter.toLowerCase();
            filterByTitle = true;
        }
        if(noteFilter != null && noteFilter.length() > 0) {
            noteFilter = noteFilter.toLowerCase();
            filterByNote = true;
        }
        this.typeFilter = typeFilter;
        this.returnTo = returnTo;
		nextCommand = new Command("Next", Command.ITEM, 2);
		previousCommand = new Command("Previous", Command.ITEM, 3);
		summaryCommand = new Command("Search Summary", Command.ITEM, 4);
		deleteCommand = new Command("Delete", Command.ITEM, 5);
		backCommand = new Command("Back", Command.EXIT, 0);
		viewCommand = new Command("View Details", Command.ITEM, 0);
		addCommand(backCommand);
		// type filter: 0 = expense, 1 = income, 2 = all
		if (rangeType == DAY) {
			// Today gets a short ticker. Other days, months and years show the first ten
			// characters of the date's toString. A type value other than 0, 1 or 2 leaves no
			// ticker at all.
			if (isSameDay(date, new Date())) {
				if (this.typeFilter == 2)
					setTicker(new Ticker("Todays Transactions"));
				else if (this.typeFilter == 0)
					setTicker(new Ticker("Todays Expenses"));
				else if (this.typeFilter == 1)
					setTicker(new Ticker("Todays Incomes"));
			} else {
				if (this.typeFilter == 2)
					setTicker(new Ticker("All transactions for the Day of " + date.toString().substring(0, 10)));
				else if (this.typeFilter == 0)
					setTicker(new Ticker("All Expenses for the Day of " + date.toString().substring(0, 10)));
				else if (this.typeFilter == 1)
					setTicker(new Ticker("All Incomes for the Day of " + date.toString().substring(0, 10)));
			}
		} else if (rangeType == MONTH) {
			if (this.typeFilter == 2)
				setTicker(new Ticker("All transactions for the Month of " + date.toString().substring(0, 10)));
			else if (this.typeFilter == 0)
				setTicker(new Ticker("All Expenses for the Month of " + date.toString().substring(0, 10)));
			else if (this.typeFilter == 1)
				setTicker(new Ticker("All Incomes for the Month of " + date.toString().substring(0, 10)));
        } else if (rangeType == YEAR) {
			if (this.typeFilter == 2)
				setTicker(new Ticker("All transactions for the Year of " + date.toString().substring(0, 10)));
			else if (this.typeFilter == 0)
				setTicker(new Ticker("All Expenses for the Year of " + date.toString().substring(0, 10)));
			else if (this.typeFilter == 1)
				setTicker(new Ticker("All Incomes for the Year of " + date.toString().substring(0, 10)));
		}
		setCommandListener(this);
		store = TransactionStore.getInstance();
		recordStore = TransactionStore.openStore();
		try {
			// The enumeration calls matches on each record to filter it and compare to order it.
			// Passing false means it does not follow later changes, and the store is closed right
			// after this read.
			RecordEnumeration re = recordStore.enumerateRecords(this, this, false);
			totalExpense = 0;
			totalIncome = 0;
			while(re.hasNextElement()) {
				Transaction t;
				try {
					// Each kept record is decoded again for the list. A record that fails to
					// decode is logged and skipped, so it counts in neither the totals nor the
					// list.
					t = Transaction.fromBytes(re.nextRecord());
					// Type 0 is an expense; any other type adds to income.
					if(t.type == 0)
						totalExpense += t.amount;
					else
						totalIncome += t.amount;
				} catch(Exception e) {
					e.printStackTrace();
					continue;
				}
				recordsVector.addElement(t);
			}
			// count is the number of decoded entries, which is also the number the pages are built
			// from.
			count = recordsVector.size();
			re.destroy();
			TransactionStore.closeStore(recordStore);
			if (count > 0) {
				addCommand(viewCommand);
				addCommand(summaryCommand);
				addCommand(deleteCommand);
				setSelectCommand(viewCommand);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		rebuildList();
	}

	/**
	 * Recomputes count and both totals from recordsVector after a delete or an edit, using the
	 * same type rule as the constructor.
	 */
	private void recalculateTotals() {
		int size = recordsVector.size();
		totalExpense = 0;
		totalIncome = 0;
		count = size;
		for(int i = 0; i < size; i++) {
			Transaction t = (Transaction)recordsVector.elementAt(i);
			if(t.type == 0)
				totalExpense += t.amount;
			else
				totalIncome += t.amount;
		}
	}

	public static void open(final int rangeType, final Date date, final String title, final String notes, final int typeFilter, final int sortBy, final Displayable returnTo) {
        // The chosen date goes through the trial check first. When it returns true, an
        // UnregisteredForm is already on screen and nothing else happens.
        if(MTrackerMidlet.checkTrialDate(date, returnTo))return;//check the trial date
		if (MTrackerMidlet.isRegistered() && rangeType != DAY){
		    new UnregisteredForm(returnTo);
            return;
		}
		// The progress form stays on screen while the thread below scans the store, so the event
		// thread is not held by the record scan. The finished list then replaces the progress
		// form.
		progressForm = new Form("Progress");
		Gauge gauge = new Gauge("Please wait while the transactions are retrieved", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
		progressForm.append(gauge);
		MTrackerMidlet.getDisplay().setCurrent(progressForm);
		new Thread() {
			public final void run() {
				TransactionList tl = new TransactionList(rangeType, date, title, notes, typeFilter, sortBy, returnTo);
				MTrackerMidlet.getDisplay().setCurrent(tl);
			}
		}.start();
	}

	private void rebuildList() {
		// Every command that depends on the page is removed first, because addCommand does nothing
		// for a command that is already present. This clears a Next or Previous that no longer
		// applies.
		removeCommand(nextCommand);
		removeCommand(previousCommand);
		removeCommand(viewCommand);
		removeCommand(summaryCommand);
		removeCommand(deleteCommand);
		deleteAll();
		// An empty result leaves only Back on the screen.
		if(count == 0) {
			setTitle("No transactions!");
			return;
		}
		addCommand(viewCommand);
		addCommand(summaryCommand);
		addCommand(deleteCommand);
		setSelectCommand(viewCommand);
		// After deletes, the offset can point past the end, so it steps back one page. Example: 8
		// entries with page two showing (offset 7); deleting one leaves count 7, so the offset
		// goes back to 0.
		if(pageOffset >= count) pageOffset -= PAGE_SIZE;
		if(pageOffset < 0) pageOffset = 0;
		// end is exclusive and capped at count. With count 10 and offset 7, end is 10, the title
		// reads 8 - 10 of 10, Previous is added and Next is not.
		int end = pageOffset + PAGE_SIZE >= count ? count : pageOffset + PAGE_SIZE;
		if(end < count) addCommand(nextCommand);
		if(pageOffset > 0) addCommand(previousCommand);
		setTitle((pageOffset + 1) + " - " + end + " of " + count);
		for(int i = pageOffset; i < end; i++) {
			append(((Transaction)recordsVector.elementAt(i)).toString(), null);
		}
	}

	/**
	 * Decodes both records and orders them by title for sort 1, by amount for sort 2, and
	 * otherwise by date, falling back to title within the same calendar day. A decode failure
	 * returns 0, which counts as EQUIVALENT.
	 */
	public final int compare(byte[] b1, byte[] b2) {
		try {
			Transaction t1 = Transaction.fromBytes(b1);
			Transaction t2 = Transaction.fromBytes(b2);
			if(sortBy == 1)
				return compareTitles(t1, t2);
			else if(sortBy == 2) {
				int a1 = t1.amount;
				int a2 = t2.amount;
				if(a1 < a2) return -1;
				else if(a1 > a2) return 1;
				else return 0;
			} else {
				Date d1 = t1.date;
				Date d2 = t2.date;
				if (isSameDay(d1, d2))
					return compareTitles(t1, t2);
				else {
					// Two different days cannot be equal, so only before is tested and anything
					// else counts as FOLLOWS.
					CALENDAR1.setTime(d1);
					CALENDAR2.setTime(d2);
					return CALENDAR1.before(CALENDAR2) ? -1 : 1;
				}
			}
		} catch(Exception e) {
		}
		return 0;
	}

	/**
	 * Orders by title as String.compareTo does, but answers only PRECEDES, FOLLOWS or EQUIVALENT:
	 * a RecordEnumeration reads any other value as PRECEDES.
	 */
	static int compareTitles(Transaction t1, Transaction t2) {
		int order = t1.getTitle().compareTo(t2.getTitle());
		return order < 0 ? PRECEDES : (order > 0 ? FOLLOWS : EQUIVALENT);
	}

	/**
	 * Accepts a record only if every active test passes: the title and note substrings, the type
	 * unless the filter is 2 (all), and then the range test against the chosen date. A range
	 * outside DAY, MONTH and YEAR, or a record that fails to decode, is rejected.
	 */
	public final boolean matches(byte[] candidate) {
		try {
			Transaction t = Transaction.fromBytes(candidate);
            if(filterByTitle && t.getTitle().toLowerCase().indexOf(titleFilter) == -1) return false;
            if(filterByNote && t.getNotes().toLowerCase().indexOf(noteFilter) == -1) return false;
            if (this.typeFilter != 2 && this.typeFilter != t.type) return false;
			Date d1 = t.date;
			if (rangeType == DAY) return isSameDay(date, d1);
			else if (rangeType == MONTH) return isSameMonth(date, d1);
			else if (rangeType == YEAR) return isSameYear(date, d1);
		} catch (Exception e) {
            e.printStackTrace();
		}
		return false;
	}

	/**
	 * A null t means the record at selectedIndex was deleted. Otherwise t replaces that entry in
	 * place. selectedIndex is a position in recordsVector; its row on screen is selectedIndex -
	 * pageOffset.
	 */
	public final void onRecordEdited(Transaction t) {
		if(t == null) {
			// The vector and count shrink before rebuildList so the page shows the removal.
			// recalculateTotals below then sets count again from the vector.
			recordsVector.removeElementAt(selectedIndex);
			count--;
			rebuildList();
		} else {
			// Only this one row is replaced, so the page and its commands stay as they are.
			recordsVector.setElementAt(t, selectedIndex);
			set(selectedIndex - pageOffset, t.toString(), null);
		}
		recalculateTotals(); 
	}

	public final void commandAction(Command c, Displayable d) {
		if(c == backCommand) {
			// Releases the loaded entries before returning to the previous screen.
			recordsVector = null;
			MTrackerMidlet.getDisplay().setCurrent(returnTo);
		} else if(c == nextCommand) {
			pageOffset += PAGE_SIZE;
			rebuildList();
		} else if(c == previousCommand) {
			// Clamped at 0 so that paging back never goes before the first page.
			pageOffset -= PAGE_SIZE;
			if(pageOffset < 0) pageOffset = 0;
			rebuildList();
		} else if(c == summaryCommand) {
			// The totals cover every matching entry, not only the current page.
			InfoForm infoForm = new InfoForm("Search Summary", new String[] {"Total Transactions", "Total Expense", "Total Income"}, new String[] {count + "", totalExpense + "", totalIncome + ""}, this);
			MTrackerMidlet.getDisplay().setCurrent(infoForm);
		} else if (c == deleteCommand) {
			// getSelectedIndex gives a row on the page; adding pageOffset turns it into a position
			// in recordsVector. A value of -1 means nothing is selected.
			int index = getSelectedIndex();
			if (index < 0) return;
			selectedIndex = index + pageOffset;
			Transaction t = (Transaction) recordsVector.elementAt(selectedIndex);
			// The list is updated only when the store delete succeeds. Either way, the alert is
			// shown over this list.
			if (TransactionStore.deleteRecord(t)) {
				onRecordEdited(null);
				showAlert("Successfully Deleted!", AlertType.INFO, this);
			} else
				showAlert("Unable to delete!.", AlertType.ERROR, this);
		} else if (c.getLabel().equals("View Details")) {
			int index = getSelectedIndex();
			if(index < 0) return;
			selectedIndex = index + pageOffset;
			Transaction t = (Transaction) recordsVector.elementAt(selectedIndex);
            TransactionDetailsForm form = new TransactionDetailsForm(t, this);
            MTrackerMidlet.getDisplay().setCurrent(form);
		}
	}

	/**
	 * A single Alert is created lazily and reused. Once it is dismissed, the display goes to the
	 * given screen.
	 */
	private void showAlert(String message, AlertType type, Displayable displayable) {
		if (alert == null)
			alert = new Alert("");
		alert.setString(message);
		alert.setType(type);
		MTrackerMidlet.getDisplay().setCurrent(alert, displayable);
	}

	/**
	 * Compares year, month and day of month in the default time zone, so two times on the same
	 * calendar day match whatever their hours.
	 */
	public static boolean isSameDay(Date date1, Date date2) {
		CALENDAR1.setTime(date1);
		CALENDAR2.setTime(date2);
		return
		CALENDAR1.get(Calendar.YEAR) == CALENDAR2.get(Calendar.YEAR)
		&& CALENDAR1.get(Calendar.MONTH) == CALENDAR2.get(Calendar.MONTH)
		&& CALENDAR1.get(Calendar.DATE) == CALENDAR2.get(Calendar.DATE);
	}

	private static boolean isSameMonth(Date date1, Date date2) {
		CALENDAR1.setTime(date1);
		CALENDAR2.setTime(date2);
		return
		CALENDAR1.get(Calendar.YEAR) == CALENDAR2.get(Calendar.YEAR)
		&& CALENDAR1.get(Calendar.MONTH) == CALENDAR2.get(Calendar.MONTH);
	}

	private static boolean isSameYear(Date date1, Date date2) {
		CALENDAR1.setTime(date1);
		CALENDAR2.setTime(date2);
		return CALENDAR1.get(Calendar.YEAR) == CALENDAR2.get(Calendar.YEAR);
	}
}
