package unnamed;

import javax.wireless.messaging.BinaryMessage;

/**
 * Message class for binary messages.
 */
public class PayloadMessage extends ClientMessage implements BinaryMessage {

	/**
	 * The same array is kept and returned with no copy, so changes by the caller show through.
	 */
	private byte[] payloadData;

	/**
	 * @return the payloadData
	 */
	public byte[] getPayloadData() {
		return payloadData;
	}

	/**
	 * @param payloadData the payloadData to set
	 */
	public void setPayloadData(byte[] payloadData) {
		this.payloadData = payloadData;
	}

}
