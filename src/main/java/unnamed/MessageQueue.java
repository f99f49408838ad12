/*
 * Base for message queues: subclasses supply the storage, and this class adds a blocking poll.
 * poll waits on the queue's own monitor, while signalChange, release and close wake waiters with
 * notifyAll. close also sets a flag that makes the next poll at a position past the end return
 * null at once.
 */
package unnamed;

import java.util.Hashtable;

public abstract class MessageQueue {
	public String name;
	private boolean notified = false;
	
	public abstract int size() throws ProtocolException;
	public abstract boolean isEmpty();
	public abstract boolean isNew();
	public abstract void open(boolean reset) throws ProtocolException;
	public abstract String getLastId() throws ProtocolException;
	public abstract void write(Hashtable data)
	throws ProtocolException;
	public abstract void read(Hashtable data)
	throws ProtocolException;
	public abstract void remove(String id, Object attachment)
	throws ProtocolException;
	public abstract ProtocolMessage get(int pos)
	throws ProtocolException;
	public abstract void add(ProtocolMessage msg)
	throws ProtocolException;
	
	public void setName(String name) {
		this.name = name;
	}
	
	public synchronized void release()
	throws ProtocolException {
		notifyAll();
	}
	
	public synchronized void signalChange() {
		notifyAll();
	}

	public synchronized void close() {
		notifyAll();
		notified = true;
	}

	/**
	 * Returns the message at pos, or null if pos is still past the end after waiting at most
	 * timeoutMillis; a timeout of 0 means no wait. Size is checked again after waking because
	 * release and close also notify. Example: with size 3, pos 3 and timeout 500, poll waits up to
	 * 500 ms and returns get(3) if a fourth message is present after signalChange.
	 */
	public synchronized ProtocolMessage poll(int timeoutMillis, int pos)
	throws ProtocolException {
		if (pos >= size()) {
			if (timeoutMillis == 0 || notified) {
				// Clearing the flag means only the first such poll after close returns at once.
				notified = false;
				return null;
			}
			try {
				wait(timeoutMillis);
				if (pos >= size()) {
					return null;
				}
			} catch (InterruptedException ex) {
				return null;
			}
		}
		return get(pos);
	}
}
