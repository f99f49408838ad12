package unnamed;

import javax.wireless.messaging.MessageListener;

/**
 * Buffered inbox with duplicate message detection.
 */
public class Inbox extends Mailbox {

	/** Duplicate detector */
	private String lastMessageId;
	
	public Inbox(MessageQueue queue, FenlenixConnection connection) {
		super(queue, connection);
	}

	/**
	 * Writes with duplicate detection.
	 */
	public void send(ProtocolMessage message) throws ProtocolException {

		// Detects only back-to-back duplicates by comparing with the last accepted id. A null
		// getId would throw here.
		if (lastMessageId != null && message.getId().equals(lastMessageId)) {
			Util.log(-2, "Inbox", "put", "dup message ID: "+lastMessageId);
			// ignore dups
			return;
		}

		// The message listener is captured before the write, and the id is recorded only after a
		// successful super.send.
		MessageListener messageListener =
			(listener == null) ? null : this.listener.getMessageListener();
		super.send(message);
		lastMessageId = message.getId();

		if (listener != null && messageListener != null)
			messageListener.notifyIncomingMessage(listener);

		// forward incoming event to the listener
		if (listener != null) {
			listener.notifyEvent(new AppException(6));
		}
	}

	/*
	 * Restore last buffered message id.
	 */
	public void open(boolean reset) throws ProtocolException {
		super.open(reset);

		// Seeds duplicate detection from the queue's last id so a repeat across a reopen is still
		// caught.
		lastMessageId = getQueue().getLastId();

	}

}
