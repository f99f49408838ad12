package unnamed;

/**
 * Error raised by the messaging protocol, the storage and the server; the message carries the
 * error code, such as "C:ISTATE".
 */
public class ProtocolException extends Exception {

	/**
	 * The message is the error code itself, and tests look for it in the text shown.
	 */
	public ProtocolException(String message) {
		super(message);
	}
}
