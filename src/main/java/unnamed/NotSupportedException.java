package unnamed;

/**
 * Raised when a class named in the settings cannot be instantiated.
 */
public class NotSupportedException extends ProtocolException {

	/**
	 * Being a ProtocolException, it passes through every method declared to throw one.
	 */
	public NotSupportedException(String message) {
		super(message);
	}
}
