package unnamed;

import java.util.Date;
import java.util.Hashtable;

import javax.wireless.messaging.Message;

/**
 * Message carrying a subject, data, an optional body object and string
 * properties.
 */
public class ClientMessage implements Message {
	private String address = null;
	private boolean retain = false;
	private boolean binary = false;
	private boolean encrypted = false;
	/**
	 * Default priority 4, inside the 0 to 9 range that setPriority enforces.
	 */
	private byte priority = 4;
	private String subject = null;
	private String data = null;
	private Object body;
	private FenlenixConnection session;
	private boolean sent = false;

	private Hashtable properties = new Hashtable();

	/**
	 * Returns the message address.
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * Sets the message address.
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Returns the time stored in the timestamp property, or null if this
	 * property is not present.
	 */
	public Date getTimestamp() {
		// Stored as decimal milliseconds; a non-numeric value makes parseLong throw
		// NumberFormatException.
		String tstamp = getProperty("vip.msg.tstamp");
		if (tstamp == null) {
			return null;
		}
		long time = Long.parseLong(tstamp);
		return new Date(time);
	}

	/**
	 * Stores the current time in the timestamp property.
	 */
	public void stampTimestamp() {
		setProperty("vip.msg.tstamp", "" + System.currentTimeMillis());
	}

	/**
	 * Returns true if this message is binary, and false otherwise.
	 */
	public boolean isBinary() {
		return binary;
	}

	/**
	 * Returns true if this message is marked to be retained.
	 */
	public boolean isRetain() {
		return retain;
	}

	/**
	 * Returns the message priority.
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * Returns true if this message is marked as encrypted.
	 */
	public boolean isEncrypted() {
		return encrypted;
	}

	/**
	 * Sets whether this message is binary. The retain flag is set to the same
	 * value.
	 */
	public void setBinary(boolean binary) {
		this.binary = binary;
		this.retain = binary;
	}

	/**
	 * Sets only the binary flag, leaving the retain flag unchanged.
	 */
	public void setBinaryFlag(boolean binary) {
		this.binary = binary;
	}

	/**
	 * Sets whether this message is retained.
	 */
	public void setRetain(boolean retain) {
		this.retain = retain;
	}

	/**
	 * Sets this message's priority from 0 to 9 (inclusive).
	 * 
	 * throws IllegalArgumentException if the value is not within the above range.
	 */
	public void setPriority(int priority) {
		if (priority < 0 || priority > 9)
			throw new IllegalArgumentException("C:ILLARG");
		this.priority = (byte)priority;
	}

	/**
	 * Sets whether this message is marked as encrypted.
	 */
	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	/**
	 * Returns the message subject, or null if none is set.
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * Sets the message subject.
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * Returns the message data, or null if none is set.
	 */
	public String getData() {
		return data;
	}

	/**
	 * Sets the message data.
	 */
	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Sets the supplied message property to the given value.
	 */
	public void setProperty(String key, String value) {
		properties.put(key, value);
	}

	/**
	 * Returns value of the specified property, or null if property is not present.
	 */
	public String getProperty(String prop) {
		return (String)properties.get(prop);
	}

	/**
	 * Returns the live table, so changes made through it affect this message, including the
	 * timestamp property.
	 */
	public Hashtable getProperties() {
		return properties;
	}

	public void setProperties(Hashtable properties) {
		this.properties = properties;
	}

	/**
	 * Returns the attached body object or null.
	 */
	public Object getBody() {
		return body;
	}

	/**
	 * Attaches a body object to this message.
	 */
	public void setBody(Object body) {
		this.body = body;
	}

	/**
	 * Removes this message, by its subject (the id) and body, from the session's
	 * inbox; does nothing if that was already done.
	 * 
	 * @throws ProtocolException if useQueue is false while the session
	 *             auto-acknowledges.
	 */
	public void send(boolean useQueue) throws ProtocolException {
		// Checked before the sent flag, so this case throws even on a repeated call. A null
		// session fails here with NullPointerException.
		if (!useQueue && session.isAutoAcknowledge()) {
			throw new ProtocolException("C:ISTATE");
		}

		if (sent) {
			return;
		}

		Inbox inbox = session.getInbox();
		if (inbox == null) {
			throw new IllegalStateException("C:ISTATE");
		}

		// sent is set only after remove returns, so an exception from remove leaves the message
		// able to be sent again.
		inbox.remove(subject, body);
		sent = true;

		// Event 7 is raised each time a removal leaves the inbox queue empty.
		if (inbox.getQueue().size() == 0) {
			session.notifyEvent(new AppException(7));
		}
	}

	public void setSession(FenlenixConnection session) {
		this.session = session;
	}
}
