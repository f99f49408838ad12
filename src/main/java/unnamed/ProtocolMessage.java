package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Serialization and deserialization of protocol messages.
 */
public class ProtocolMessage {

	/**
	 * Two-byte message type tags.<br>
	 * <br>
	 * ?? -- Unset<br>
	 * BB -- Binary body<br>
	 * TU -- Text body<br>
	 * XU -- Text body<br>
	 * AB -- Binary body<br>
	 * HA -- No body<br>
	 * SA -- Command with parameters<br>
	 * RA -- Command with parameters<br>
	 */
	public static final byte[] TAG_BB = new byte[] {
			0x42, 0x42
	};
	public static final byte[] TAG_TU = new byte[] {
			0x54, 0x55
	};
	public static final byte[] TAG_XU = new byte[] {
			0x58, 0x55
	};
	public static final byte[] TAG_AB = new byte[] {
			0x41, 0x42
	};
	public static final byte[] TAG_HA = new byte[] {
			0x48, 0x41
	};
	public static final byte[] TAG_SA = new byte[] {
			0x53, 0x41
	};
	public static final byte[] TAG_RA = new byte[] {
			0x52, 0x41
	};
	public static final byte[] TAG_ERROR = new byte[] {
			0x3f, 0x3f
	};

	/**
	 * Message header. Indicates message type.
	 */
	public byte[] header;
	/**
	 * Sender address.
	 */
	public String sender;
	/**
	 * Receiver address.
	 */
	public String receiver;
	/**
	 * Message id.
	 */
	private String id;
	/**
	 * Message subject.
	 */
	public String subject;
	/**
	 * Body of the message.
	 */
	public Object body;
	/**
	 * Message timestamp.
	 */
	public String timestamp;
	/**
	 * Name of the command for this message.
	 */
	public String command;
	/**
	 * Parameter arguments for the command of this message.
	 */
	public Hashtable params;
	/**
	 * Extra headers.
	 */
	public Hashtable headers;
	private Object attachment;
	/**
	 * -1 means not yet computed; reads reset it, and the public fields can be changed without
	 * resetting it.
	 */
	private int cachedLength = -1;

	public ProtocolMessage() {
		// A message built this way has no header until readMessage or readBody sets one; getLength
		// returns 0 for it.
		this.header = null;
	}

	/**
	 * Creates a protocol message with specified header.
	 *
	 * @param header header to create message with, must not be null and must contain exactly 2 bytes
	 */
	public ProtocolMessage(byte[] header) {

		if ((header == null) || (header.length != 2)) {
			throw new IllegalArgumentException("C:BDDATA");
		}
		this.header = header;
	}

	/**
	 * Writes specified string to output stream as binary.
	 *
	 * @param line string to write
	 * @param out Output stream
	 * @throws ProtocolException if specified string contains record separators
	 * @throws IOException if I/O error occurs
	 */
	public void writeLine(String line, DataOutputStream out) throws ProtocolException, IOException {
		// '\n' ends a field, so one inside a value would break the framing.
		if (line.indexOf('\n') >= 0) { throw new ProtocolException("C:BDDATA"); }
		// One byte per character, as getLength counts and readLine reads them back.
		out.write(line.getBytes("ISO-8859-1"));
		out.write((byte) '\n');
	}

	public void writeUTF(String str, DataOutputStream out) throws IOException {
		out.writeUTF(str);
	}

	/**
	 * Reads a line of binary data.
	 *
	 * @param in input stream
	 * @return the line read, without its separator
	 * @throws ProtocolException if the line is too long.
	 * @throws IOException if I/O error occurs
	 */
	public String readLine(DataInputStream in) throws ProtocolException, IOException {
		StringBuffer strbuf = new StringBuffer(50);
		int read = 0;

		// Each byte becomes one char, the byte taken unsigned as writeLine wrote it; the limit of
		// 2097152 bytes (2 MiB) caps memory from a missing separator.
		for (byte next; (next = in.readByte()) != '\n';) {
			if (++read > 2097152) throw new ProtocolException("C:BDDATA");
			strbuf.append((char) (next & 0xFF));
		}

		return strbuf.toString();
	}

	/**
	 * Reads a simple string from an input stream.
	 *
	 * @param in stream to read from
	 * @return next string
	 * @throws IOException if I/O error occurs
	 */
	public String readUTF(DataInputStream in) throws IOException {
		return in.readUTF();
	}

	/**
	 * Attempts to read and inflate entire message (including its header bytes).
	 *
	 * @param in input stream to read from
	 * @return message length including header bytes.
	 * @throws IOException if I/O error occurs
	 * @throws ProtocolException if protocol error occurs (general malformed message)
	 */
	public int readMessage(DataInputStream in) throws ProtocolException, IOException {
		byte[] newhdr = new byte[2];
		in.readFully(newhdr);

		cachedLength = -1;
		// The length line is trimmed because write pads it with leading spaces.
		String lenstr = readLine(in).trim();
		int msglen = 0;

		try {
			msglen = Integer.parseInt(lenstr);
		} catch (Throwable e) {
			throw new ProtocolException("C:BDDATA");
		}

		readBody(newhdr, msglen, in);

		// Adds back the 10 fixed bytes that write subtracts: 2 header bytes plus the 7-character
		// length and its newline.
		return msglen + 10;
	}

	/**
	 * Reads the body of this message.
	 *
	 * @param msgType header used to indicate the type of message.
	 * @param msgLength message length
	 * @param in To read contents from
	 * @throws IOException if I/O error occurs (general network failure)
	 * @throws ProtocolException if protocol error occurs (general malformed message)
	 */
	public void readBody(byte[] msgType, int msgLength, DataInputStream in) throws IOException, ProtocolException {
		header = new byte[2];
		header[0] = msgType[0];
		header[1] = msgType[1];

		cachedLength = -1;

		// msgLength is only range-checked here; the body is parsed by its own separators and
		// counts, not limited by this length.
		if ((msgLength > 2097152) || (msgLength < 0)) { throw new ProtocolException("C:BDDATA"); }

		if (isBinary()) {
			readBinaryBody(in);
		} else {
			readTextBody(in);
		}
	}

	/**
	 * Reads body of specified message.
	 *
	 * @param in input stream to read contents from
	 * @throws IOException if I/O error occurred
	 * @throws ProtocolException if protocol error occurred (general malformed message)
	 */
	private void readBinaryBody(DataInputStream in) throws IOException, ProtocolException {
		sender = readLine(in);
		id = readLine(in);
		receiver = readLine(in);
		subject = readLine(in);
		timestamp = readLine(in);
		headers = readParams(in);

		// The second header byte picks the body type: 'B' length-prefixed bytes, 'U' a writeUTF
		// string, otherwise only the HA tag, which has no body.
		if (header[1] == 'B') {
			int bodyLen = in.readInt();
			if ((bodyLen > 2097152) || (bodyLen < 0)) { throw new ProtocolException("C:BDDATA"); }
			byte[] bodyData = new byte[bodyLen];
			in.readFully(bodyData);
			body = bodyData;
		} else if (header[1] == 'U') {
			body = readUTF(in);
		} else if (header[0] != TAG_HA[0]) { throw new ProtocolException("C:BDDATA"); }
	}

	private Hashtable readParams(DataInputStream in) throws ProtocolException, IOException {
		String countVal = readLine(in);
		int parsedCount;
		try {
			parsedCount = Integer.parseInt(countVal.trim());
		} catch (NumberFormatException e) {
			throw new ProtocolException("C:BDDATA");
		}
		// Bounds the count so a corrupt value cannot start a huge loop; a negative count is
		// rejected too.
		if ((parsedCount > 2097152) || (parsedCount < 0)) { throw new ProtocolException("C:BDDATA"); }
		final int count = parsedCount;
		final Hashtable params = new Hashtable();

		for (int ii = 0; ii < count; ++ii) {
			// A repeated key replaces the earlier value, so the table can end up with fewer
			// entries than count.
			params.put(readLine(in), readUTF(in));
		}

		return params;
	}

	private void readTextBody(DataInputStream in) throws ProtocolException, IOException {
		command = readLine(in);
		params = readParams(in);
	}

	/**
	 * Returns the entire length of this message including the header.
	 *
	 * @return length of message
	 */
	public int getLength() throws ProtocolException {
		if (header == null) return 0;

		if (cachedLength != -1) return cachedLength;

		// Starts at 10 for the fixed framing counted by readMessage.
		cachedLength = 10;

		// Each header line adds its length plus one for its newline; writeLine writes one byte per
		// char.
		if (isBinary() && (sender != null)) {
			// this is a serialized text or binary message
			cachedLength += sender.length() + 1;
			cachedLength += id.length() + 1;
			cachedLength += receiver.length() + 1;
			cachedLength += subject.length() + 1;
			cachedLength += timestamp.length() + 1;
			cachedLength += paramsLength(headers);

			if (header[1] == 'B') {
				// 4 for the int length prefix written before the bytes.
				cachedLength += 4 + ((byte[]) body).length;
			} else if (header[1] == 'U') {
				cachedLength += utf8Length(body.toString());
			} else if (header[0] != TAG_HA[0]) {
				throw new ProtocolException("C:BDDATA"); // invalid
			}
		} else {
			// For SA and RA tags the command line counts its length plus one for its newline.
			if ((isTagSA() || isTagRA()) && (command != null)) {
				// text message serialization
				if (params == null) params = new Hashtable(0);
				cachedLength += command.length() + 1;
				cachedLength += paramsLength(params);
			}
		}

		return cachedLength;
	}

	/**
	 * Calculates the length in bytes of the string as written by writeUTF.
	 */
	private int utf8Length(String string) {
		// writeUTF encodes U+0000 as two bytes, which is why it falls outside the one-byte range
		// below.
		int length = 2; // allow for size of UTF string prefix for DataOutputStream

		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			if ((c >= 0x0001) && (c <= 0x007F)) // 1 character
			{
				length++;
			} else if (c > 0x07FF) // 3 characters
			{
				length += 3;
			} else {
				// 2 characters
				length += 2;
			}
		}

		return length;
	}

	private int paramsLength(Hashtable params) {
		// A null table is written by writeParams as the count "0" and a newline.
		if (params == null) return 2;
		int count = params.size();
		// The count is written as a decimal line, e.g. 12 entries give "12" plus newline, 3 bytes.
		int length = new Integer(count).toString().length() + 1;
		Enumeration keys = params.keys();

		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object val = params.get(key);

			length += key.toString().length() + 1;
			length += utf8Length(val.toString());
		}

		return length;
	}

	/**
	 * Writes the serialized form of this object to the output stream, return total length of message.
	 *
	 * @param out Output stream
	 * @return length of this message including the header
	 * @throws ProtocolException if runtime message protocol error occurs
	 * @throws IOException if I/O error occurs
	 */
	public int write(DataOutputStream out) throws ProtocolException, IOException {
		final int currentLength = getLength();
		// Left-pads with six spaces and keeps the last 7 characters, so a body length of 42 is
		// written as "     42"; a length above 7 digits would lose its leading digits.
		final String lenString = ("      " + (currentLength - 10));

		out.write(header);
		writeLine(lenString.substring(lenString.length() - 7), out);

		if (isBinary()) {
			// this is a binary message serialization
			writeLine(sender, out);
			writeLine(id, out);
			writeLine(receiver, out);
			writeLine(subject, out);
			writeLine(timestamp, out);

			writeParams(out, headers);

			if (header[1] == 'B') {
				out.writeInt(((byte[]) body).length);
				out.write((byte[]) body);
			} else if (header[1] == 'U') {
				writeUTF(body.toString(), out);
			} else if (header[0] != TAG_HA[0]) { throw new ProtocolException("C:BDDATA"); }
		} else {
			writeLine(command, out);

			writeParams(out, params);
		}
		return currentLength;
	}

	private void writeParams(DataOutputStream out, Hashtable params) throws ProtocolException, IOException {
		if (params != null) {

			// writeParams always writes the count line, "0" for a null table, matching what
			// readParams expects.
			writeLine(params.size() + "", out);
			Enumeration parameterKeys = params.keys();

			while (parameterKeys.hasMoreElements()) {
				Object key = parameterKeys.nextElement();
				writeLine(key + "", out);
				writeUTF(params.get(key) + "", out);
			}
		} else {
			writeLine("0", out);
		}
	}

	/**
	 * @return true if this class represents a binary message
	 */
	public boolean isBinary() {
		// Only the first header byte is checked, so TAG_BB and the other binary tags are told
		// apart by the second byte elsewhere.
		return (header[0] == TAG_BB[0]) ||
				(header[0] == TAG_TU[0]) ||
				(header[0] == TAG_XU[0]) ||
				(header[0] == TAG_AB[0]) ||
				(header[0] == TAG_HA[0]);
	}

	/**
	 * @return true if this message is a tag SA.
	 */
	public boolean isTagSA() {
		return (header[0] == TAG_SA[0]);
	}

	/**
	 * @return true if this message is a tag RA.
	 */
	public boolean isTagRA() {
		return (header[0] == TAG_RA[0]);
	}

	/**
	 * Return whether this message is a special "connection" message.
	 *
	 * @return if this message is a special message.
	 */
	public boolean isSpecial() {
		// A null command throws here for an RA message.
		return isTagRA() && command.equals("999");
	}

	public boolean equals(Object b) {
		if (b instanceof ProtocolMessage) {
			// Equality and hashCode depend only on the id; a message without an id equals only
			// itself, and a String argument is compared against the id too.
			return (this.id == null) ? this == b : this.id.equals(((ProtocolMessage) b).id);
		} else if (b instanceof String) { return b.equals(this.id); }
		return false;
	}

	public int hashCode() {
		return (id == null) ? 0 : id.hashCode();
	}

	public Object getAttachment() {
		return this.attachment;
	}

	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	/**
	 * Generates an id of the form [tmp:](p:|v:)timestamp for this message and sets it.
	 *
	 * @param temporary adds the "tmp:" prefix
	 * @param persistent selects "p:" instead of "v:"
	 * @param timestamp timestamp appended to the id
	 */
	public void generateId(boolean temporary, boolean persistent, long timestamp) {
		StringBuffer idbuf = new StringBuffer(25);

		idbuf.append(temporary ? "tmp:" : "");
		idbuf.append(persistent ? "p:" : "v:");
		idbuf.append(timestamp);
		id = idbuf.toString();
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}

	private static ProtocolMessage create(byte[] header, String command, Hashtable params) {
		ProtocolMessage msg = new ProtocolMessage(header);
		// A null table becomes an empty one so getLength and write need no null check.
		msg.params = (params == null) ? new Hashtable(0) : params;
		msg.command = command;
		return msg;
	}

	public static ProtocolMessage createSA(String command, Hashtable params) {
		return create(TAG_SA, command, params);
	}

	public static ProtocolMessage createRA(String command, Hashtable params) {
		return create(TAG_RA, command, params);
	}

}
