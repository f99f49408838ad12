package unnamed;

import javax.wireless.messaging.TextMessage;

/**
 * A SMS Message with methods to set/get a text payload
 * 
 * @see javax.wireless.messaging.TextMessage
 */
public class TextMessageImpl extends ClientMessage implements TextMessage {

	private String text;

	public String getPayloadText() {
		// Null until setPayloadText is called.
		return text;
	}

	public void setPayloadText(String data) {
		this.text = data;
	}

	/**
	 * Returns null when no text has been set.
	 */
	public String toString() {
		return text;
	}
}
