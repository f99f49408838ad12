package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * SDK and App shared utilities
 */
public final class Util
{
	public static String version = "2.2.1";
	public static String build = "1229";
	public static String copyright = "Copyright (c) 2003-2007 Acme GmbH. All Rights Reserved.";
	public static String vendor = "Acme";

	// The default logger
	private static Logger logger = new ConsoleLogger();

	private static int logLevel = 0;
	private static String logTag = null;

	private static String lastMessage = null;

	public static void setLogLevel(int logLevel)
	{
		Util.logLevel = logLevel;
	}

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
	public final static void log(int level, String tag, String location, Object value)
	{
		// Messages at level zero or below pass regardless of the level and tag filters; positive
		// levels must be at most logLevel and match logTag when one is set.
		if (isLoggable(level, tag))
		{
			logger.log(level, tag, location, value);
		}

		// Levels -2 and below (warnings and panics) are remembered in lastMessage even when
		// filtered out, so the latest one stays available.
		if (level <= -2)
		{
			StringBuffer buf = new StringBuffer();
			// StringBuffer.append turns a null value into the text "null", so this never throws on
			// null.
			buf.append(value);
			lastMessage = buf.toString();
		}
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
	public final static void log(int level, String tag, String location, Object message, Object value)
	{	
		if (isLoggable(level, tag)) 
		{
			logger.log(level, tag, location, message, value);
		}
		
		// Same rule as the single-value form: the message and value are concatenated with no
		// separator, e.g. "reading /x" and an exception give "reading /x" followed directly by its
		// text.
		if (level <= -2) 
		{
			StringBuffer buffer = new StringBuffer();
			
			buffer.append(message);
			buffer.append(value);
			lastMessage = buffer.toString();
		}
	}
	
	/**
	 * sleep method which does not barf all over itself just
	 * because something was interrupted.
	 * 
	 * @param millis wait until that many milliseconds have passed
	 */
	public static void sleep(final long millis) {
		// Catches every Exception, not only interruption, so a negative millis also returns at
		// once without throwing.
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
			// yep.
		}
	}

	/**
	 * Returns true if javax.microedition.io.PushRegistry is available, false otherwise.
	 * 
	 * @return true if Midp 2.0 or higher
	 */
	public static boolean hasPushRegistry() {
		try {
			// Only the class lookup is attempted; any Throwable, including a linkage error, means
			// the registry is absent.
			Class.forName("javax.microedition.io.PushRegistry");
			return true;
		} catch (final Throwable e) {
			return false;
		}
	}
	
	/**
	 * create an instance of a class using its full name
	 * @param classname name of the class to invoke
	 * @return the new method instance
	 * @throws NotSupportedException if the class can not be instantiated
	 */
	public static Object createInstance(String classname)
		throws NotSupportedException {

		final String reason = "C:NOTSUP class " + classname;
		try {
			// Any failure, including a missing class, no public no-arg constructor or an error in
			// the constructor, is turned into NotSupportedException with the same reason text.
			Class clazz = Class.forName(classname);
	
			if (clazz != null) {
				return clazz.newInstance();
			} else {
				throw new NotSupportedException(reason);
			}
		} catch (Throwable e) {
			throw new NotSupportedException(reason);
		}
	}

	/*
	 * create a simple polynomial hash from any string's bytes.
	 */
	public static long hash(String text) {
		// Uses the platform default encoding, so the same text can hash differently on devices
		// with different defaults.
		byte[] array = text.getBytes();
		int count = array.length;

		if (count == 0) {
		   return 0;
		}

		long hash = 0;
		// Bytes are signed, so non-ASCII bytes add negative values and the result can be negative;
		// e.g. "ab" gives 97*32+98 = 3202.
		hash = (long)array[0];

		for (int i = 1; i < count; ++i) {
		  // The remainder keeps the value below Long.MAX_VALUE only after an overflow has already
		  // wrapped, so the result is not a true modular hash.
		  hash = ((hash * 32) + (long)array[i]) % Long.MAX_VALUE;
		}
		return hash;
	   }

	public static String toHex(byte[] bytes) {
		StringBuffer ret = new StringBuffer(bytes.length * 2);
				
		for (int i = 0; i < bytes.length; i++) {
			// correctly handle negative bytes (128-255)
			ret.append("0123456789ABCDEF".charAt((bytes[i] & 0xFF) >> 4));
			// The low nibble needs no 0xFF mask because 0x0F already strips the sign bits.
			ret.append("0123456789ABCDEF".charAt(bytes[i] & 0x0F));
		}
			
		return ret.toString();
	}

	/**
	 * Reads key-value pairs of Strings from the given resource
	 * and loads them into the Hashtable
	 *
	 * <p>Known bugs: spaces in keys are dropped</p>
	 * 
	 * @param filename name of conf ( '/' for root)
	 * @param props the hashtable to load into
	 * @return <code>true</code> if conf file found; <code>false</code> otherwise
	 */
	public static boolean loadConfig(String filename, Hashtable props) {
		final String METHOD = "loadConfig";
		StringBuffer buf = new StringBuffer(80);
		InputStream in = null;
		int c;
		boolean skip = false;
		boolean inKey = true;
		
		String key = null, 
			value = null;
		
		// A null filename falls back to the default resource at the root of the jar.
		if (filename == null) filename = "/acme.conf"; 
		// Any class works as the loader here; String is used so the path is resolved from the
		// classpath root with a leading '/'.
		final Class resLoader = version.getClass();
		if ((in = resLoader.getResourceAsStream(filename)) == null) {
			Util.log(1, "", METHOD, "no conf file: " + filename);
			return false;
		}

		try {
			for (;;) {
				c = in.read();
				
				// Only the first '=' of a line ends the key; a later one belongs to the value.
				if (c == '=' && inKey) {
					// A line starting with '=' has no key, so the rest of that line is skipped.
					if (buf.length() == 0) { // '=' used
						skip = true;
				    } else {
				    	key = buf.toString();
				    	buf.setLength(0);
				    	inKey = false;
				    }
				} else if (c == '\n' || c == '\r' || c == -1) {
					// A line ending is what completes a pair; a key line without '=' leaves key
					// null and its text is dropped here.
					if (key != null) value = buf.toString();
					buf.setLength(0);
					skip = false;
				} else if (c == '#') {		// comment
					skip = true;
				} else if (c == ' ' || c == '\t'){  
					if (inKey == false && !skip)
						buf.append((char) c);
				} else {
					// After '#' everything up to the line end is ignored, including '#' appearing
					// inside a value.
					if (!skip)
						buf.append((char) c);
				}
				
				// A pair is stored as soon as the value is closed; a repeated key overwrites the
				// earlier value.
				if (key != null && value != null) {
					props.put(key,value);
					key = value = null;
					inKey = true;
				}
				
				// End of stream is checked after handling, so a last line without a newline is
				// still stored.
				if (c == -1) break;
			}
			in.close();
		} catch (IOException e) {
			// A read error is only logged as a warning and the method still returns true, with the
			// pairs read so far kept.
			Util.log(-2, "", METHOD, "reading " + filename, e);
		}

		return true;
	}

	public static Hashtable copyHashtable(Hashtable tab) {
		// A shallow copy: keys and values are shared with the source table.
		Hashtable result = new Hashtable(tab.size());
		
		for (Enumeration e = tab.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			result.put(key, tab.get(key));
		}

		return result;
	}
	
	public static void putAll(Hashtable source, Hashtable target) {
		for (Enumeration e = source.keys(); e.hasMoreElements();) {
			// Every key must be a String or this throws ClassCastException partway, leaving the
			// target partly filled.
			String key = (String)e.nextElement();
			target.put(key, source.get(key));
		}
	}
	
	/*
	 * Returns true if this is a message that should be logged, according to
	 * logLevel and logTag. Levels of zero or below are always logged.
	 */
	private static final boolean isLoggable(int level, String tag) {
		// With a null logger, only positive levels are rejected here; levels zero and below would
		// still reach the logger.
		if (level > 0 && (logger == null || level > Util.logLevel
				|| (logTag != null && !logTag.equals(tag)))) {
			return false;
		}
		return true;
	}
}
