/*
 * Runs the Money Tracker MIDlet inside MicroEmulator's headless device and checks its screens from
 * the user's side: saving, today's paged list, details update and delete, search, title lookup,
 * database info, delete-all, about and exit. Each test starts from an empty store on the main
 * form, seeds records straight through TransactionStore, then drives the UI only by firing
 * commands through the listeners the screens registered. Every command is followed by waitFor,
 * waitForTitle or dismiss, because screen changes pass through the display's event queue and only
 * show up once that queue has run.
 */
package mt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.InfoForm;
import unnamed.MainForm;
import unnamed.SearchForm;
import unnamed.Transaction;
import unnamed.TransactionDetailsForm;
import unnamed.TransactionList;
import unnamed.TransactionListScreen;
import unnamed.TransactionStore;

/**
 * Runs the MIDlet once in MicroEmulator's headless device and acts as its user: fills the fields
 * of the screen on display, fires that screen's own commands through its own listener and reads
 * the next screen. Exit ends the MIDlet, so the methods run in name order and its test is last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MTrackerMidletTest {
	/**
	 * One day in milliseconds, used to date records yesterday so that today's list and the search
	 * must leave them out.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// Set before MicroEmulator starts so that no AWT window is opened.
		System.setProperty("java.awt.headless", "true");
		// The arguments choose the record-store and class-loader modes and name the MIDlet class;
		// the tests then call MTrackerMidlet and TransactionStore statically and expect the
		// running MIDlet to see the same state.
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "mt.MTrackerMidlet"});
		// Start-up is asynchronous, so poll for up to 20 s until the MIDlet has published its
		// Display; getDisplay stays null until then.
		long end = System.currentTimeMillis() + 20000;
		while (MTrackerMidlet.getDisplay() == null && System.currentTimeMillis() < end)
			Thread.sleep(20);
	}

	@Before
	public void emptyStoreAndGoHome() throws Exception {
		// Each test starts with no records, so counts and sums depend only on what that test
		// stores.
		TransactionStore.deleteStore();
		MTrackerMidlet.showMain();
		// showMain only asks for the switch; waiting makes sure the main form is really current
		// before the test fires commands.
		waitFor(MainForm.class);
	}

	@Test
	public void startShowsTheMainForm() throws Exception {
		Form main = waitFor(MainForm.class);
		assertEquals("Money Tracker", main.getTitle());
		assertEquals("", field(main, "Enter the amount").getString());
		assertTrue(sameDay(new Date(), date(main).getDate()));
		assertEquals("", field(main, "Title").getString());
		assertEquals("", field(main, "Add Notes").getString());
		ChoiceGroup type = (ChoiceGroup) item(main, "Select Type");
		assertEquals("Expense Income", type.getString(0) + " " + type.getString(1));
		// Uses containsAll, not equality, so the order of the commands and any extra ones do not
		// matter; the double space in the search label is the command's own label.
		assertTrue(labels(commands(main)).containsAll(Arrays.asList("Exit", "Save", "Todays Transactions",
				"Search  Transactions", "Database Info", "Delete All", "About")));
		// The Title field carries its own item command, which searchTitles fires.
		assertEquals("[Search Title]", labels(itemCommands(item(main, "Title"))).toString());
	}

	@Test
	public void saveChecksTheFieldsStoresAndClearsTheForm() throws Exception {
		Form main = waitFor(MainForm.class);
		// Three invalid inputs come first, and each must raise its own alert: an empty amount, an
		// empty title, and a lone minus sign.
		fill(main, "", "Tea", "no amount", 0);
		fire("Save");
		dismiss("Please enter the amount");
		fill(waitFor(MainForm.class), "12", "", "no title", 0);
		fire("Save");
		dismiss("Please set a title for the transaction");
		fill(waitFor(MainForm.class), "-", "Tea", "minus only", 0);
		fire("Save");
		dismiss("Please enter a valid amount");
		// None of the rejected saves may reach the store; the test expects element 1 of the store
		// info to be the record count.
		assertEquals("0", TransactionStore.getStoreInfo()[1]);

		// Type index 1 is Income, since the choice group lists Expense then Income.
		fill(waitFor(MainForm.class), "250", "Salary", "march", 1);
		fire("Save");
		dismiss("New entry successfully saved");
		main = waitFor(MainForm.class);
		assertEquals("", field(main, "Enter the amount").getString());
		assertEquals("", field(main, "Title").getString());
		// After a good save the form is cleared and the type falls back to Expense.
		assertEquals(0, ((ChoiceGroup) item(main, "Select Type")).getSelectedIndex());
		assertEquals("[Salary : 250 income march]", describe(openToday()));
	}

	@Test
	public void todaysTransactionsPagesAndSums() throws Exception {
		// Amounts 1 to 8 with type i % 2, so the odd amounts are income and the even amounts are
		// expense.
		for (int i = 1; i <= 8; i++)
			store(i, "t" + i, "", i % 2, new Date());
		// Yesterday's record of 100 must appear neither in the count nor in the sums.
		store(100, "old", "", 0, new Date(System.currentTimeMillis() - DAY));
		TransactionList list = openToday();
		assertEquals("Todays Transactions", list.getTicker().getString());
		// Pages hold seven rows, so eight records give "1 - 7 of 8", and Next then shows "8 - 8 of
		// 8".
		assertEquals("1 - 7 of 8", list.getTitle());
		assertEquals(7, list.size());
		assertTrue(labels(commands(list)).contains("Next") && !labels(commands(list)).contains("Previous"));
		fire("Next");
		assertEquals("8 - 8 of 8", list.getTitle());
		assertEquals("t8 : 8", list.getString(0));
		assertTrue(!labels(commands(list)).contains("Next") && labels(commands(list)).contains("Previous"));
		fire("Previous");
		assertEquals("1 - 7 of 8", list.getTitle());
		// Count 8, expense 2+4+6+8 = 20, income 1+3+5+7 = 16.
		assertEquals("[8, 20, 16]", summary());
	}

	@Test
	public void viewDetailsUpdatesAndDeletes() throws Exception {
		store(5, "Bus", "", 0, new Date());
		store(7, "Lunch", "", 0, new Date());
		store(40, "Gift", "", 1, new Date());
		TransactionList list = openToday();
		// Rows are found by text, not position, because the list is not in insertion order.
		int row = strings(list).indexOf("Lunch : 7");
		list.setSelectedIndex(row, true);
		fire("View Details");
		Form details = waitFor(TransactionDetailsForm.class);
		assertEquals("7", field(details, "Amount").getString());
		field(details, "Amount").setString("");
		fire("Update");
		dismiss("Please enter the Amount");
		waitFor(TransactionDetailsForm.class);
		field(details, "Amount").setString("-");
		fire("Update");
		dismiss("Please enter a valid Amount");
		waitFor(TransactionDetailsForm.class);
		field(details, "Amount").setString("9");
		field(details, "Title").setString("Dinner");
		((ChoiceGroup) item(details, "Type")).setSelectedIndex(1, true);
		fire("Update");
		dismiss("Successfully Updated!");
		// After an update the app returns to the same list object, not to a new one.
		assertSame(list, waitFor(TransactionList.class));
		assertEquals("Dinner : 9", list.getString(row));
		// Lunch 7 expense becomes Dinner 9 income, so the expense is Bus 5 alone and the income is
		// 40+9 = 49.
		assertEquals("[3, 5, 49]", summary());

		list.setSelectedIndex(row, true);
		fire("View Details");
		waitFor(TransactionDetailsForm.class);
		fire("Delete");
		dismiss("Successfully Deleted!");
		waitFor(TransactionList.class);
		assertEquals("1 - 2 of 2", list.getTitle());
		// Deleting Dinner leaves Bus and Gift: [2, 5, 40].
		assertEquals("[2, 5, 40]", summary());

		list.setSelectedIndex(0, true);
		String left = list.getString(1);
		// Delete is also offered on the list itself and removes the selected row without opening
		// the details.
		fire("Delete");
		dismiss("Successfully Deleted!");
		waitFor(TransactionList.class);
		assertEquals("1 - 1 of 1", list.getTitle());
		assertEquals(left, list.getString(0));
		assertEquals("1", TransactionStore.getStoreInfo()[1]);
	}

	@Test
	public void updateOnTheSecondPage() throws Exception {
		for (int i = 1; i <= 9; i++)
			store(i, "t" + i, "", 0, new Date());
		TransactionList list = openToday();
		fire("Next");
		// Nine records of amounts 1 to 9 put t8 and t9 on page two, so row 1 there is t9.
		assertEquals("8 - 9 of 9", list.getTitle());
		list.setSelectedIndex(1, true);
		fire("View Details");
		Form details = waitFor(TransactionDetailsForm.class);
		field(details, "Amount").setString("90");
		field(details, "Title").setString("u9");
		fire("Update");
		dismiss("Successfully Updated!");
		waitFor(TransactionList.class);
		assertEquals("[t8 : 8, u9 : 90]", strings(list).toString());
		// 1+...+8 = 36 plus the new 90 makes 126; all records are expense, so the income is 0.
		assertEquals("[9, 126, 0]", summary());
	}

	@Test
	public void searchFiltersSortsAndKeepsTheTrialCheck() throws Exception {
		store(3, "Tea", "green", 0, new Date());
		store(1, "tea leaves", "Black", 0, new Date());
		store(2, "Bonus", "black friday", 1, new Date());
		store(9, "Tea", "", 0, new Date(System.currentTimeMillis() - DAY));
		fire("Search  Transactions");
		SearchForm search = waitFor(SearchForm.class);

		// The filters match regardless of case: "TEA" finds both "Tea" and "tea leaves", and
		// yesterday's Tea 9 stays out.
		field(search, "Title Filter").setString("TEA");
		((ChoiceGroup) item(search, "Type Filter")).setSelectedIndex(2, true);
		((ChoiceGroup) item(search, "Sort By")).setSelectedIndex(2, true);
		// The expected order puts amount 1 before amount 3.
		assertEquals("[tea leaves : 1 expense Black, Tea : 3 expense green]", search(search));

		field(search, "Title Filter").setString("");
		field(search, "Note Filter").setString("BLACK");
		assertEquals("[tea leaves : 1 expense Black, Bonus : 2 income black friday]", search(search));
		((ChoiceGroup) item(search, "Type Filter")).setSelectedIndex(1, true);
		// Type Filter index 1 keeps only the income row.
		assertEquals("[Bonus : 2 income black friday]", search(search));
		field(search, "Note Filter").setString("nothing");
		assertEquals("[]", search(search));

		// Moving the date away from today, or choosing range index 1, leads to the "Un Registered"
		// screen in the trial version, not to a result list.
		date(search).setDate(new Date(System.currentTimeMillis() - DAY));
		fire("Search");
		assertEquals("Un Registered", waitForTitle("Un Registered").getTitle());
		fire("Back");
		waitFor(SearchForm.class);
		date(search).setDate(new Date());
		((ChoiceGroup) item(search, "Range Filter")).setSelectedIndex(1, true);
		fire("Search");
		waitForTitle("Un Registered");
		fire("Back");
		waitFor(SearchForm.class);
		fire("Back");
		waitFor(MainForm.class);
	}

	@Test
	public void searchTitleListsDistinctTitlesAndSelectFillsTheTitle() throws Exception {
		store(3, "Tea", "", 0, new Date());
		// The duplicate "Tea" shows once in the title list, so three records give two rows.
		store(4, "Tea", "", 0, new Date());
		store(5, "Bus", "", 0, new Date());
		Form main = waitFor(MainForm.class);
		TransactionListScreen titles = searchTitles(main);
		assertEquals("1 - 2 of 2", titles.getTitle());
		titles.setSelectedIndex(strings(titles).indexOf("Bus"), true);
		fire("Select");
		waitFor(MainForm.class);
		// Select copies the chosen title into the main form's Title field and returns to that
		// form.
		assertEquals("Bus", field(main, "Title").getString());
	}

	@Test
	public void titlesComeInTitleOrder() throws Exception {
		store(4, "Tea", "", 0, new Date());
		store(3, "Bus", "", 0, new Date());
		store(9, "Bonus", "", 1, new Date());
		store(6, "tea leaves", "", 0, new Date());
		// The expected order puts "Tea" before "tea leaves", and today's list follows the same
		// order.
		assertEquals("[Bonus, Bus, Tea, tea leaves]", strings(searchTitles(waitFor(MainForm.class))).toString());
		assertEquals("[Bonus : 9, Bus : 3, Tea : 4, tea leaves : 6]", strings(openToday()).toString());
	}

	@Test
	public void databaseInfoDeleteAllAndAbout() throws Exception {
		store(3, "Tea", "", 0, new Date());
		store(5, "Bus", "", 0, new Date());
		fire("Database Info");
		Form info = waitForTitle("Database Properties");
		assertEquals("2", text(info, "Total Transactions"));
		// Only checks that the size is positive, since the byte count depends on how the store
		// encodes records.
		assertTrue(Integer.parseInt(text(info, "Database Size")) > 0);
		// Last Modified is today's date in English day-month-year form, for example "5 Mar 2024".
		assertEquals(new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(new Date()), text(info, "Last Modified"));
		fire("Back");
		waitFor(MainForm.class);

		fire("Delete All");
		waitForTitle("Please confirm");
		fire("Cancel");
		waitFor(MainForm.class);
		// Cancel must leave both records in place.
		assertEquals("2", TransactionStore.getStoreInfo()[1]);
		fire("Delete All");
		waitForTitle("Please confirm");
		fire("Ok");
		dismiss("Successfully cleared all history");
		waitFor(MainForm.class);
		assertEquals("0", TransactionStore.getStoreInfo()[1]);

		fire("About");
		Form about = waitForTitle("About");
		assertEquals("Trial Version", text(about, "License"));
		assertEquals(MTrackerMidlet.siteUrl, text(about, "Register At"));
		fire("Back");
		waitFor(MainForm.class);
	}

	@Test
	public void zExitEndsTheMidlet() throws Exception {
		// The check that the running MIDlet is this one makes the later assertNotSame meaningful.
		assertSame(MTrackerMidlet.getInstance(), MIDletBridge.getCurrentMIDlet());
		fire("Exit");
		// Destruction is asynchronous; poll for up to 10 s until MicroEmulator no longer reports
		// this MIDlet as current.
		long end = System.currentTimeMillis() + 10000;
		while (MIDletBridge.getCurrentMIDlet() == MTrackerMidlet.getInstance() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertNotSame(MTrackerMidlet.getInstance(), MIDletBridge.getCurrentMIDlet());
	}

	private static void store(int amount, String title, String notes, int type, Date date) {
		// Seeds a record directly, skipping the form's checks; type 0 is expense and 1 is income.
		assertTrue(TransactionStore.saveRecord(new Transaction(amount, date, title, notes, type)));
	}

	/**
	 * Sets all four inputs of the main form; setSelectedIndex(type, true) selects the exclusive
	 * choice.
	 */
	private static void fill(Form main, String amount, String title, String notes, int type) throws Exception {
		field(main, "Enter the amount").setString(amount);
		field(main, "Title").setString(title);
		field(main, "Add Notes").setString(notes);
		((ChoiceGroup) item(main, "Select Type")).setSelectedIndex(type, true);
	}

	private static TransactionList openToday() throws Exception {
		// Going home first lets this be called from whatever screen is showing.
		MTrackerMidlet.showMain();
		waitFor(MainForm.class);
		fire("Todays Transactions");
		return waitFor(TransactionList.class);
	}

	/**
	 * Runs the search with the filters now set, reads every row with describe, and returns to the
	 * search form so the next call can change the filters.
	 */
	private static String search(SearchForm search) throws Exception {
		fire("Search");
		String rows = describe(waitFor(TransactionList.class));
		fire("Back");
		waitFor(SearchForm.class);
		return rows;
	}

	private static TransactionListScreen searchTitles(Form main) throws Exception {
		Item title = item(main, "Title");
		// Item commands are fired through the item's own listener, read by reflection, with the
		// item as the source.
		for (Command c : itemCommands(title))
			if (c.getLabel().equals("Search Title"))
				((ItemCommandListener) call(Item.class, title, "getItemCommandListener")).commandAction(c, title);
		return waitFor(TransactionListScreen.class);
	}

	/** The rows of a transaction list as "title : amount type notes", read from its View Details forms. */
	private static String describe(TransactionList list) throws Exception {
		// Each row's details form is opened and closed in turn; the list is left with its last row
		// selected.
		java.util.List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			list.setSelectedIndex(i, true);
			fire("View Details");
			Form details = waitFor(TransactionDetailsForm.class);
			ChoiceGroup type = (ChoiceGroup) item(details, "Type");
			// For example "Salary : 250" plus the type "income" and the notes "march" gives
			// "Salary : 250 income march".
			rows.add(list.getString(i) + " " + type.getString(type.getSelectedIndex()).toLowerCase() + " "
					+ field(details, "Notes").getString());
			fire("Back");
			waitFor(TransactionList.class);
		}
		return rows.toString();
	}

	/** Count, total expense and total income from the list's Search Summary. */
	private static String summary() throws Exception {
		// Must be called while a TransactionList is showing, because it goes back to one.
		fire("Search Summary");
		Form info = waitFor(InfoForm.class);
		String s = "[" + text(info, "Total Transactions") + ", " + text(info, "Total Expense") + ", "
				+ text(info, "Total Income") + "]";
		fire("Back");
		waitFor(TransactionList.class);
		return s;
	}

	private static java.util.List<String> strings(List list) {
		java.util.List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++)
			rows.add(list.getString(i));
		return rows;
	}

	private static void dismiss(String message) throws Exception {
		Alert alert = waitFor(Alert.class);
		assertEquals(message, alert.getString());
		// The alert's first command dismisses it; its listener brings back the screen behind it.
		fire(commands(alert).get(0).getLabel());
	}

	/** Fires the command with this label on the current screen through the screen's own listener. */
	private static void fire(String label) throws Exception {
		Displayable d = current();
		for (Command c : commands(d)) {
			if (c.getLabel().equals(label)) {
				((CommandListener) call(Displayable.class, d, "getCommandListener")).commandAction(c, d);
				return;
			}
		}
		// The failure lists the labels that are on the screen, which shows a wrong screen or a
		// misspelt label.
		fail("no command " + label + " on " + d.getTitle() + ": " + labels(commands(d)));
	}

	@SuppressWarnings("unchecked")
	private static Vector<Command> commands(Displayable d) throws Exception {
		// The declaring class is passed because getDeclaredMethod does not look in superclasses,
		// so d.getClass() would not find the method.
		return (Vector<Command>) call(Displayable.class, d, "getCommands");
	}

	@SuppressWarnings("unchecked")
	private static Vector<Command> itemCommands(Item item) throws Exception {
		// Item keeps its commands in a private field and has no getter for them.
		Field f = Item.class.getDeclaredField("commands");
		f.setAccessible(true);
		return (Vector<Command>) f.get(item);
	}

	private static java.util.List<String> labels(Vector<Command> commands) {
		java.util.List<String> labels = new ArrayList<String>();
		for (Command c : commands)
			labels.add(c.getLabel());
		return labels;
	}

	private static Object call(Class<?> type, Object target, String method) throws Exception {
		Method m = type.getDeclaredMethod(method);
		m.setAccessible(true);
		// Only methods with no arguments can be called this way.
		return m.invoke(target);
	}

	private static Item item(Form form, String label) {
		// Returns the first item with this exact label; a missing label fails the test with the
		// form's title.
		for (int i = 0; i < form.size(); i++)
			if (label.equals(form.get(i).getLabel()))
				return form.get(i);
		throw new AssertionError("no item " + label + " on " + form.getTitle());
	}

	/** The form's one DateField; MicroEmulator's DateField.getLabel answers null. */
	private static DateField date(Form form) {
		for (int i = 0; i < form.size(); i++)
			if (form.get(i) instanceof DateField)
				return (DateField) form.get(i);
		throw new AssertionError("no date on " + form.getTitle());
	}

	private static TextField field(Form form, String label) {
		return (TextField) item(form, label);
	}

	private static String text(Form form, String label) {
		return ((StringItem) item(form, label)).getText();
	}

	private static boolean sameDay(Date a, Date b) {
		// Compares calendar days in the default time zone, so two times on the same day match
		// whatever their hours.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		return f.format(a).equals(f.format(b));
	}

	private static Displayable current() {
		return MTrackerMidlet.getDisplay().getCurrent();
	}

	private static <T extends Displayable> T waitFor(Class<T> type) throws InterruptedException {
		// The message names the screen that was current instead, which shows where a flow went
		// wrong.
		assertTrue("waiting for " + type.getSimpleName() + ", showing " + current(), waitUntil(type::isInstance));
		return type.cast(current());
	}

	private static Form waitForTitle(String title) throws InterruptedException {
		// The result is ignored here; the assert after it reports the title actually shown.
		waitUntil(d -> d instanceof Form && title.equals(d.getTitle()));
		assertEquals(title, current().getTitle());
		return (Form) current();
	}

	/** Lets the display's event queue run dry (it makes screens current) until the screen shown passes. */
	private static boolean waitUntil(Predicate<Displayable> shown) throws InterruptedException {
		// Gives up after 10 s and returns the predicate's last result, so callers fail with their
		// own message.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			CountDownLatch drained = new CountDownLatch(1);
			// callSerially runs the latch after the events already queued, so once it counts down
			// any pending setCurrent has taken effect.
			MTrackerMidlet.getDisplay().callSerially(drained::countDown);
			drained.await(10, TimeUnit.SECONDS);
			if (shown.test(current()) || System.currentTimeMillis() > end)
				return shown.test(current());
			// A screen change can queue more events after this round, so the loop drains the queue
			// again after a short sleep.
			Thread.sleep(20);
		}
	}
}
