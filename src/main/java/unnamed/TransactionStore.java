/*
 * Keeps transactions in one named RMS record store. Each save, update and delete opens the store,
 * creating it if absent, does one operation on the record whose id the Transaction carries, and
 * closes the store in finally; each returns false on any failure. openStore and closeStore let a
 * caller hold the store across a longer read, and the two must be used as a pair.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class TransactionStore {
	private static TransactionStore	instance;
	private static String			storeName	= "MoneyTrackerStore";

	private TransactionStore() {
	}

	public static TransactionStore getInstance() {
		if (instance == null) 
			instance = new TransactionStore();
		return instance;
	}

	public static boolean saveRecord(Transaction t) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			// The id the store will give to the next added record is written into the transaction
			// before serialising. The stored bytes therefore carry their own record id, which
			// update and delete later use.
			t.recordId = store.getNextRecordID();
			byte[] b = t.toBytes();
			store.addRecord(b, 0, b.length);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (store != null)
				try {store.closeRecordStore();} catch(Exception e) {}
		}
	}

	public static boolean updateRecord(Transaction t) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			byte[] b = t.toBytes();
			store.setRecord(t.recordId, b, 0, b.length);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (store != null)
				try {store.closeRecordStore();} catch(Exception e) {}
		}
	}

	public static boolean deleteRecord(Transaction t) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			store.deleteRecord(t.recordId);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (store != null)
				try {store.closeRecordStore();} catch(Exception e) {}
		}
	}

	/**
	 * Returns null if the store cannot be opened. RMS keeps the store open until each open has
	 * been matched by a close.
	 */
	public static RecordStore openStore() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return store;
	}

	/**
	 * Any failure on closing is ignored, including a null store.
	 */
	public static void closeStore(RecordStore store) {
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static boolean deleteStore() {
		try {
			RecordStore.deleteRecordStore(storeName);
			return true;
		} catch (RecordStoreNotFoundException e) {
			return true;
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static String[] getStoreInfo() {
		RecordStore store = null;
		// Holds the size in bytes, the record count, and the last change as day, three-letter
		// month and year. Any field not reached before a failure stays an empty string.
		String[] s = { "", "", "" };
		try {
			store = RecordStore.openRecordStore(storeName, true);
			s[0] = "" + store.getSize();
			s[1] = "" + store.getNumRecords();
			long time = store.getLastModified();
			Date date = new Date(time);
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			String[] months = { " Jan ", " Feb ", " Mar ", " Apr ", " May ", " Jun ", " Jul ", " Aug ", " Sep ", " Oct ", " Nov ", " Dec " };
			s[2] = "" + c.get(Calendar.DAY_OF_MONTH) + months[c.get(Calendar.MONTH)] + c.get(Calendar.YEAR);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (store != null)
				try {store.closeRecordStore();} catch(Exception e) {}
		}
		return s;
	}
}
