package unnamed;

/**
 * A message queue used as one box: the outbox, and through Inbox the inbox.
 */
public class Mailbox {

	public MessageQueue transport;

	private boolean open = false;

	public FenlenixConnection listener;

	/**
	 * @param transport the queue messages are passed through
	 */
	public Mailbox(MessageQueue transport, FenlenixConnection listener) {
		this.transport = transport;
		this.listener = listener;
	}

	public synchronized void setField(String field, Object value) throws ProtocolException {
		transport.put(field, value);
	}

	public synchronized void open(boolean isThreaded) throws ProtocolException {
		if (open) {
			throw new ProtocolException("C:ISTATE");
		}
		transport.setActive(isThreaded);
		open = true;
	}

	public synchronized void close() throws ProtocolException {
		ensureOpen();
		transport.awaitChange();
		open = false;
	}

	public synchronized void send(ProtocolMessage event) throws ProtocolException {
		transport.add(event);
		transport.signalChange();
	}

	public ProtocolMessage receive(int timeout) throws ProtocolException {
		return receive(timeout, 0);
	}

	public ProtocolMessage receive(int timeout, int polling) throws ProtocolException {
		MessageQueue transport;
		synchronized (this) {
			ensureOpen();
			transport = this.transport;
		}
		return transport.poll(timeout, polling);
	}

	/**
	 * Returns the underlying message queue.
	 */
	public MessageQueue getTransport() {
		return transport;
	}

	public synchronized int getStatus() throws ProtocolException {
		ensureOpen();
		return transport.size();
	}

	private void ensureOpen() throws ProtocolException {
		if (!open) {
			throw new ProtocolException("C:ISTATE");
		}
	}
}
