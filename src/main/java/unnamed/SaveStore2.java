package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Single shared store: writes are buffered per entry name in memory and only reach the record
 * store named by the last load() when save() is called.
 */
public final class SaveStore2 {
    private static final SaveStore2 instance = new SaveStore2();

	private String storeName;
	private Vector  recordNames;
	private Hashtable pendingStreams;

    public static SaveStore2 getInstance() {
		return instance;
	}

	private SaveStore2() {
		recordNames = new Vector(2);
		pendingStreams = new Hashtable();
	}

	// Record 1 holds the list of entry names; entry n is stored in record n + 2.
	public final void load(String name) {
		// If the store or record 1 cannot be read, the name list stays empty but storeName is
		// still set, so a later save() creates the store.
		recordNames.removeAllElements();
		storeName = name;
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore(name, false);
			DataInputStream stream = new DataInputStream(
				new ByteArrayInputStream(store.getRecord(1))
			);

			// The entry count is one unsigned byte, matching the writeByte in save(), so the index
			// can list at most 255 names.
			for(int i=stream.readUnsignedByte(); i>0; i--) {
				recordNames.addElement(stream.readUTF());
			}

			stream.close();
			store.closeRecordStore();
		}
		catch (Exception e) {
			try {
				if(store != null) {
					store.closeRecordStore();
				}
			}
			catch (Exception e2) { }
		}
	}

	public final DataInputStream openInput(String name) throws Exception {
		if(!recordNames.contains(name)) {
			throw new Exception(name + " 记录不存在");
		}

		RecordStore store = RecordStore.openRecordStore(storeName, false);
		byte[] bytes = store.getRecord(2 + recordNames.indexOf(name));
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(bytes));
	}

	public final DataOutputStream openOutput(String name, boolean append) throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		int i = recordNames.indexOf(name);

		// Start from the stored contents so new data is appended to them
		if(append && i > -1) {
			RecordStore store = RecordStore.openRecordStore(storeName, false);
			stream.write(store.getRecord(2 + i));
			store.closeRecordStore();
		}

		// A second openOutput for the same name replaces the pending buffer, so only the last one
		// is written by save().
		pendingStreams.put(name, stream);
		return new DataOutputStream(stream);
	}

    public final void save(String name) throws Exception {
		if(!pendingStreams.containsKey(name)) {
			return;
		}

		ByteArrayOutputStream stream =
			(ByteArrayOutputStream) pendingStreams.get(name);

		pendingStreams.remove(name);
		byte[] bytes = stream.toByteArray();
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		// indexOf returns -1 for a name not yet in the index, so recordId < 2 marks a new entry.
		int recordId = recordNames.indexOf(name) + 2;

		if(recordId < 2) {
			recordNames.addElement(name);
			// The entry bytes were already copied out, so the same buffer can be reused to build
			// the index record.
			stream.reset();
			DataOutputStream out = new DataOutputStream(stream);
			out.writeByte(recordNames.size());

			for(int j=0; j<recordNames.size(); j++) {
				out.writeUTF((String) recordNames.elementAt(j));
			}

			out.close();
			byte[] headerData = stream.toByteArray();

			// A store with no records gets the index as its first record, which takes id 1.
			if(store.getNumRecords() < 1) {
				store.addRecord(headerData, 0, headerData.length);
			}
			else {
				store.setRecord(1, headerData, 0, headerData.length);
			}

			// The new entry is appended after the index is updated, so its record id lines up with
			// its position + 2.
			store.addRecord(bytes, 0, bytes.length);
		}
		else {
			store.setRecord(recordId, bytes, 0, bytes.length);
		}

		store.closeRecordStore();
	}
}
