/*
 * Keeps a message queue in a MIDP record store. Record 1 holds a header string, record 2 holds a
 * table of string pairs, and each record from 3 on holds one serialized ProtocolMessage. A
 * message's record ID becomes its attachment, which remove uses to delete it. open must run first:
 * the methods that call checkOpen fail with C:ISTATE before it. Opening an existing store compacts
 * it through a temporary store, and a failed open deletes both stores and tries once more. The
 * public queue methods are synchronized because they share the record store and a reused
 * serialization buffer.
 */
package fenlenix.client.api.storage.pers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.MessageQueue;
import unnamed.ProtocolException;
import unnamed.ProtocolMessage;
import unnamed.Util;

/**
 * Message queue backed by a record store: record 1 holds the header,
 * record 2 additional data and the following records the messages.
 */
public class PersistentStorage extends MessageQueue {
	/** The record store associated with this Persistent database */
	private RecordStore recordStore;
	private boolean initialized = false;

	/**
	 * add reuses this buffer and resets it before each message, so it depends on add being
	 * synchronized.
	 */
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(256);
	private final DataOutputStream bufferWriter = new DataOutputStream(buffer);

	/**
	 * Set when microedition.platform contains nokia in any letter case. When it is set, an
	 * InvalidRecordIDException during a scan closes and reopens the store before the scan goes on.
	 */
	private boolean nokiaPlatform = false;
	private RecordStore tempStore;

	/**
	 * Record store names are limited to 32 characters, so longer names keep only their first 32.
	 * Two names that share those 32 characters would use the same store.
	 */
	public String getStoreName() {
		if (name != null && name.length() > 32) {
			return name.substring(0, 32);
		} else {
			return name;
		}		
	}

	/**
	 * On any RecordStoreException from the first attempt, the main and temporary stores are closed
	 * and deleted, ignoring each failure. Then one more open is made. A successful retry therefore
	 * starts from an empty store, and only a second failure is reported, as C:STORAG.
	 */
	public synchronized void open(boolean resetStore)
		throws ProtocolException {
		try {
			openStore(resetStore);
		} catch (RecordStoreException e1) {
			Util.log(-2, "PersistentStorage", "open", 
				"delete/create store: " + e1.getMessage());
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
			try {
				RecordStore.deleteRecordStore(getStoreName());
			} catch (Exception e) {
			}
			try {
				tempStore.closeRecordStore();
			} catch (Exception e) {
			}
			try {
				RecordStore.deleteRecordStore("tempDb");
			} catch (Exception e) {
			}
			try {
				openStore(resetStore);
			} catch (RecordStoreException e2) {
				throw new ProtocolException("C:STORAG");
			}
		}
	}

	private void openStore(boolean resetStore) throws RecordStoreException {
		String platform = System.getProperty("microedition.platform");
		if (platform != null &&
			platform.toLowerCase().indexOf("nokia") != -1) {
			nokiaPlatform = true;
		}
		
		String dbName = getStoreName();
		if (dbName == null) {
			throw new RecordStoreException("C:STORAG");
		}
		try {
			if (resetStore) {
				try {
					RecordStore.deleteRecordStore(dbName);
				} catch (RecordStoreNotFoundException e) {
				}
			}
			recordStore =
				RecordStore.openRecordStore(
					dbName,
					true);

			// A new store gets empty placeholders first, so they receive IDs 1 and 2. The initial
			// header and an empty table (count 0) are then written into them.
			if (recordStore.getNumRecords() == 0) {
				// creating new store
				recordStore.addRecord(new byte[0], 0, 0);
				writeHeader("tmp:p:-1");
				recordStore.addRecord(new byte [0], 0, 0);
				write(new Hashtable());
				initialized = true;
			} else {
				rebuildStore();
			}
		} catch (Exception e) {
			// Any failure, including one while writing the header, becomes a RecordStoreException
			// so that open can take its delete-and-retry path.
			throw new RecordStoreException(e.getMessage());
		}
	}

	public synchronized void release() throws ProtocolException {
		checkOpen();
		try {
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (RecordStoreException e) {
			throw new ProtocolException("C:STORAG");
		}
	}

	/**
	 * Rebuilds the record store by copying all readable records through a temporary store.
	 */
	private void rebuildStore() throws Exception {
		checkOpen();
		tempStore =
			RecordStore.openRecordStore("tempDb", true);
		// Record IDs are not reused, so deleted messages leave gaps. Each missing ID throws and is
		// skipped; for example, with next ID 6 and record 4 deleted, records 1, 2, 3 and 5 are
		// copied.
		for (int id = 1; id < recordStore.getNextRecordID(); id++) {
			try {
				byte [] data = recordStore.getRecord(id);
				tempStore.addRecord(data, 0, data.length);
			} catch (InvalidRecordIDException e1) {
				if (nokiaPlatform) {
					recordStore.closeRecordStore();
					recordStore =
						RecordStore.openRecordStore(getStoreName(), true);
				}
			}
		}

		recordStore.closeRecordStore();
		RecordStore.deleteRecordStore(getStoreName());

		recordStore =
			RecordStore.openRecordStore(getStoreName(), true);

		// Copying into the recreated store renumbers the records consecutively from 1, so the
		// example's records become IDs 1 to 4.
		for (int id = 1; id < tempStore.getNumRecords()+1; id++) {
			byte [] data = tempStore.getRecord(id);
			recordStore.addRecord(data, 0, data.length);
		}
		tempStore.closeRecordStore();
		RecordStore.deleteRecordStore("tempDb");
	}

	/**
	 * The record ID returned by addRecord becomes the attachment that remove needs. A full store
	 * is reported as C:NORESR and any other failure as C:STORAG.
	 */
	public synchronized void add(ProtocolMessage msg) throws ProtocolException {
		checkOpen();
		try {
			buffer.reset();
			msg.write(bufferWriter);
			byte [] data = buffer.toByteArray();
			try {
				msg.setAttachment(new Integer(recordStore.addRecord(data, 0, data.length)));
			} catch (RecordStoreFullException e) {
				throw new ProtocolException("C:NORESR");
			}
		} catch (ProtocolException e) {
			throw e;
		} catch (Exception e) {
			throw new ProtocolException("C:STORAG");
		}
	}

	/**
	 * Returns the message at zero-based position pos among records from ID 3 up, skipping deleted
	 * IDs. For example, with records 3, 5 and 6, pos 1 counts down past record 3 and returns
	 * record 5. Returns null when pos lies beyond the last message.
	 */
	public synchronized ProtocolMessage get(int pos)
		throws ProtocolException {
		checkOpen();
		try {
			int last = recordStore.getNextRecordID();
			int target = pos;
			int i = 3;
			for (; i < last; i++) {
				try {
					ProtocolMessage msg = readEntry(i);
					target--;
					if (target == -1) {
						return msg;
					}
				} catch (InvalidRecordIDException e) {
					if (nokiaPlatform) {
						recordStore.closeRecordStore();
						recordStore =
							RecordStore.openRecordStore(getStoreName(), true);
					}
				}
			}
			return null;
		} catch (Exception e) {
			throw new ProtocolException("C:STORAG");
		}
	}

	/**
	 * attachment must be the Integer record ID set by add or readEntry. When this deletion leaves
	 * only records 1 and 2, id is stored in the header so that getLastId can still return it.
	 */
	public synchronized void remove(String id, Object attachment)
		throws ProtocolException {
		checkOpen();
		Integer recordId = (Integer) attachment;
		try {
			recordStore.deleteRecord(recordId.intValue());
			if (recordStore.getNumRecords() == 2) {
				writeHeader(id);
			}
		} catch (Exception e) {
			throw new ProtocolException("C:STORAG");
		}
	}

	/**
	 * Subtracts the header and table records. A store with no records at all is reported as an
	 * internal error.
	 */
	public synchronized int size() throws ProtocolException {
		checkOpen();
		try {
			int n = recordStore.getNumRecords();
			if (n <= 0) {
				throw new ProtocolException("Internal error");
			}
			return n - 2;
		} catch (RecordStoreException e) {
			throw new ProtocolException("C:STORAG");
		}
	}

	/**
	 * With no messages left, it returns the header. Otherwise it scans down from the highest
	 * record ID and returns the ID of the newest message still present.
	 */
	public synchronized String getLastId() throws ProtocolException {
		try {
			if (recordStore.getNumRecords() == 2) {
				return readHeader();
			}
			for (
				int i = recordStore.getNextRecordID() - 1;
				i > 2;
				i = i - 1) {
				try {
					ProtocolMessage msg = readEntry(i);
					return msg.getId();
				} catch (InvalidRecordIDException e) {
				}
			}

			throw new ProtocolException("C:STORAG");
		} catch (Exception e) {
			throw new ProtocolException("C:STORAG");
		}
	}

	public boolean isEmpty() {
		return false;
	}

	public boolean isNew() {
		return initialized;
	}

	/**
	 * Reads additional data for this queue from the persistent storage. This is
	 * stored in record 2; record 1 holds the header.
	 */
	public synchronized void read(Hashtable data) throws ProtocolException {
		// Record 2 holds a short count followed by that many UTF key and value pairs. Each pair is
		// put into data, replacing any equal key already there.
		checkOpen();
		try {
			byte [] recordData = recordStore.getRecord(2);
			DataInputStream in =
				new DataInputStream(new ByteArrayInputStream(recordData));
			short num = in.readShort();
			for (int i = 0; i < num; i++) {
				data.put(in.readUTF(), in.readUTF());
			}
		} catch (Exception e) {
			throw new ProtocolException("C:STORAG");
		}
	}

	public synchronized void write(Hashtable data) throws ProtocolException {
		checkOpen();
		try {
			int len = data.size();
			ByteArrayOutputStream byteOut =
				new ByteArrayOutputStream(100 + len * 100);
			DataOutputStream out = new DataOutputStream(byteOut);
			out.writeShort(len);
			for (Enumeration e = data.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				out.writeUTF(key);
				// Keys and values must be Strings; any other type fails the cast and is reported
				// as C:STORAG.
				out.writeUTF((String) data.get(key));
			}
			byte [] recordData = byteOut.toByteArray();
			recordStore.setRecord(2, recordData, 0, recordData.length);
		} catch (Exception e) {
			throw new ProtocolException("C:STORAG");
		}
	}

	private void checkOpen() throws ProtocolException {
		if (recordStore == null) {
			throw new ProtocolException("C:ISTATE");
		}
	}

	/**
	 * Tags the message with its record ID. A deleted ID raises InvalidRecordIDException, which the
	 * scanning callers catch and skip.
	 */
	private ProtocolMessage readEntry(int pos)
		throws RecordStoreException,
		ProtocolException,
		IOException {
		byte [] data = recordStore.getRecord(pos);
		ByteArrayInputStream bSrc = new ByteArrayInputStream(data);
		DataInputStream mSrc = new DataInputStream(bSrc);
		ProtocolMessage msg = new ProtocolMessage();
		msg.readMessage(mSrc);
		msg.setAttachment(new Integer(pos));
		return msg;
	}

	private void writeHeader(String header)
		throws ProtocolException,
		IOException,
		RecordStoreException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream(30);
		DataOutputStream out = new DataOutputStream(byteOut);
		out.writeUTF(header);
		byte [] data = byteOut.toByteArray();
		recordStore.setRecord(1, data, 0, data.length);
	}

	private String readHeader() throws IOException, RecordStoreException {
		byte [] data = recordStore.getRecord(1);
		ByteArrayInputStream bSrc = new ByteArrayInputStream(data);
		DataInputStream src = new DataInputStream(bSrc);
		return src.readUTF();
	}

}
