package unnamed;

/**
 * Implementation of the Logger interface that writes all 
 * logging messages to Standard Error
 */
public class ConsoleLogger implements Logger {
	
	/**
	 * Log a debug, warning or error message to the current logger.
	 *
	 * @param level debug level
	 * @param tag the tag to use for this message
	 * @param location logging location: should give the user an indication on
	 *                 where the code failed or raised the issue - something
	 *                 like "file.method(); filename:lineNum" is strongly advised 
	 * @param value the string, array or object to log (you can of course
	 *              provide a Vector)
	 */
	public void log(int level, String tag, String location, Object value) {
		// Throws NullPointerException when value is null.
		print(level, tag, location, value.toString());
	}
	
	/**
	 * @see #log(int, String, String, Object)
	 * 
	 * @param level debug level
	 * @param tag the tag to use for this message
	 * @param location logging location: should give the user an indication on
	 *                 where the code failed or raised the issue - something
	 *                 like "file.method(); filename:lineNum" is strongly advised 
	 * @param message a message, possibly an exception, to display along with data
	 * @param value the list of objects to log
	 */
	public void log(int level, String tag, String location, Object message, Object value) {
		// message must not be null; value may be, and is then appended as "null".
		print(level, tag, location, message.toString() + value);
	}

	private void print(int level, String tag, String location, String msg) {
		final StringBuffer buf = new StringBuffer();
		
		// Levels -3 to 0 have fixed prefixes; any other level, positive or below -3, is shown as
		// its number in brackets.
		switch (level) {
		case -3: 
			buf.append("PANIC: "); break;
		case -2:	
			buf.append("WARN : "); break;
		case -1: 
			buf.append("NOTE : "); break;
		case 0:  
			buf.append("DEBUG: "); break;
		default:
			buf.append("[").append(level).append("]  :"); break;
		}
		
		buf.append(tag)
			.append(": ")
			.append(location)
			.append(": ")
			.append(msg);

		// Writes the whole line in one call so concurrent messages are not interleaved within a
		// line.
		System.err.println(buf);
	}
}
