package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One record store at a time, each record a line of text.
 */
public final class ScoreStore {

	private RecordStore store;

	/**
	 * Opens the store, creating it when it does not exist.
	 */
	public final void open(String name) {
		try {
			// true creates the store when it is missing. A failure leaves store null.
			store = RecordStore.openRecordStore(name, true);
		} catch (RecordStoreException e) {
			store = null;
		}
	}

	/**
	 * Every record as text, in id order.
	 */
	public final String[] readRecords() {
		try {
			String[] records = new String[store.getNumRecords()];
			for (int i = 0; i < records.length; ++i) {
				// Record ids start at 1. Reading 1 to count holds only while no record has been
				// deleted.
				records[i] = new String(store.getRecord(i + 1));
			}
			return records;
		} catch (RecordStoreException e) {
			return new String[0];
		}
	}

	public final void addRecord(String text) {
		try {
			// Both writing and reading use the platform's default encoding.
			byte[] data = text.getBytes();
			store.addRecord(data, 0, data.length);
		} catch (RecordStoreException e) {
		}
	}

	public final void setRecord(int id, String text) {
		try {
			byte[] data = text.getBytes();
			store.setRecord(id, data, 0, data.length);
		} catch (RecordStoreException e) {
		}
	}

	public final void close() {
		try {
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
		// store is cleared even when closing throws.
		store = null;
	}
}
