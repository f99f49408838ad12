/*
 * Wraps a MessageQueue with an open flag. close, receive and getStatus throw ProtocolException
 * unless open was called first, and a second open before close also throws. send adds a message
 * and signals the queue. send and remove work whether or not the box is open.
 */
package unnamed;

/**
 * A message queue used as one box: the outbox, and through Inbox the inbox.
 */
public class Mailbox {

	public MessageQueue queue;

	private boolean open = false;

	public FenlenixConnection listener;

	/**
	 * @param queue the queue messages are passed through
	 */
	public Mailbox(MessageQueue queue, FenlenixConnection listener) {
		this.queue = queue;
		this.listener = listener;
	}

	public synchronized void remove(String id, Object attachment) throws ProtocolException {
		queue.remove(id, attachment);
	}

	public synchronized void open(boolean reset) throws ProtocolException {
		if (open) {
			throw new ProtocolException("C:ISTATE");
		}
		queue.open(reset);
		open = true;
	}

	public synchronized void close() throws ProtocolException {
		ensureOpen();
		queue.release();
		open = false;
	}

	public synchronized void send(ProtocolMessage event) throws ProtocolException {
		queue.add(event);
		queue.signalChange();
	}

	public ProtocolMessage receive(int timeout) throws ProtocolException {
		return receive(timeout, 0);
	}

	/**
	 * Only the queue reference is read under the lock. The poll runs outside it, so a waiting
	 * receive does not block send or remove.
	 */
	public ProtocolMessage receive(int timeout, int pos) throws ProtocolException {
		MessageQueue queue;
		synchronized (this) {
			ensureOpen();
			queue = this.queue;
		}
		return queue.poll(timeout, pos);
	}

	/**
	 * Returns the underlying message queue.
	 */
	public MessageQueue getQueue() {
		return queue;
	}

	public synchronized int getStatus() throws ProtocolException {
		ensureOpen();
		return queue.size();
	}

	private void ensureOpen() throws ProtocolException {
		if (!open) {
			throw new ProtocolException("C:ISTATE");
		}
	}
}
