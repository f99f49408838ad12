/*
 * Converts between client message objects and ProtocolMessage, their wire form. toEncoded picks a
 * tag by message kind and fills the wire fields through copyHeaders. fromEncoded picks a decoder
 * by the first tag byte and reads the same fields back through copyFields, so the two mappings
 * must change together. Several wire fields carry other client values: sender holds the address,
 * receiver the data, subject the priority, and timestamp the flag letters.
 */
package unnamed;

import java.io.IOException;

public class MessageConverter {

	public static ProtocolMessage toEncoded(ClientMessage msg)
	throws IOException {
		// The class-name test comes first, so a message whose class name contains "AdminMessage"
		// gets TAG_AB even if it is also a PayloadMessage; if it is not a PayloadMessage, the cast
		// throws ClassCastException.
		if (msg.getClass().getName().indexOf("AdminMessage") != -1) {
			return encodeBinary((PayloadMessage) msg,
					ProtocolMessage.TAG_AB);
		} else if (msg instanceof PayloadMessage) {
			return encodeBinary((PayloadMessage) msg,
					ProtocolMessage.TAG_BB);
		} else if (msg instanceof TextMessageImpl) {
			return encodeText((TextMessageImpl) msg);
		}
		// Messages of any other kind carry headers only, tagged TAG_HA.
		ProtocolMessage encoded = new ProtocolMessage(ProtocolMessage.TAG_HA);
		copyHeaders(encoded, msg);
		return encoded;
	}

	private static ProtocolMessage encodeBinary(
			PayloadMessage msg, byte [] tag)
	throws IOException {
		ProtocolMessage encoded = new ProtocolMessage(tag);
		copyHeaders(encoded, msg);
		encoded.body = msg.getPayloadData();
		// A null payload is sent as an empty array, so the encoded body is not null.
		if (encoded.body == null) {
			encoded.body = new byte [0];
		}
		return encoded;
	}

	private static ProtocolMessage encodeText(TextMessageImpl msg)
	throws IOException {
		ProtocolMessage encoded = new ProtocolMessage(ProtocolMessage.TAG_TU);
		copyHeaders(encoded, msg);
		encoded.body = msg.getPayloadText();
		if (encoded.body == null) {
			encoded.body = "";
		}
		return encoded;
	}

	private static void copyHeaders(ProtocolMessage encoded, ClientMessage msg)
	throws IOException {
		encoded.sender = msg.getAddress();
		encoded.receiver = msg.getData() == null ? "*/*" : msg.getData();
		// Priority travels as a decimal string and the three flags as letters; for example,
		// priority 5 with binary and encrypted set gives subject "5" and timestamp "AR".
		encoded.subject = msg.getPriority() + "";
		encoded.timestamp = (msg.isBinary() ? "A" : "") +
			(msg.isRetain() ? "P" : "") + (msg.isEncrypted() ? "R" : "");
		// The client subject travels as the protocol id, and copyFields reads it back with
		// setSubject(getId()).
		encoded.setId(msg.getSubject());
		encoded.headers = Util.copyHashtable(msg.getProperties());
	}
	
	public static ClientMessage fromEncoded(ProtocolMessage encoded)
	throws ProtocolException, IOException {
		// Only the first byte of each tag is compared, so these tags must differ in their first
		// byte; a tag matching none of them yields a plain ClientMessage.
		byte [] tag = encoded.header;
		// Binary message
		if (tag[0] == ProtocolMessage.TAG_BB[0]) {
			return decodeBinary(encoded);
		}
		// Text message
		if (tag[0] == ProtocolMessage.TAG_TU[0]) {
			return decodeText(encoded);
		}
		// Unsupported message type
		if (tag[0] == ProtocolMessage.TAG_XU[0]) {
			throw new ProtocolException("C:NOTSUP");
		}
		// Admin message
		if (tag[0] == ProtocolMessage.TAG_AB[0]) {
			return decodeAdminByName(encoded);
		}
		ClientMessage msg = new ClientMessage();
		copyFields(encoded, msg);
		return msg;
	}
	
	private static PayloadMessage decodeBinary(ProtocolMessage encoded)
	throws IOException {
		PayloadMessage decoded = new PayloadMessage();
		copyFields(encoded, decoded);
		decoded.setPayloadData((byte []) encoded.body);
		return decoded;
	}
	
	private static PayloadMessage decodeAdminByName(ProtocolMessage encoded)
	throws ProtocolException, IOException {
		// Creates the admin class by name; the result must be a PayloadMessage, or the cast
		// throws.
		PayloadMessage decoded = (PayloadMessage)
			Util.createInstance("com.fenlenix.server.messaging.AdminMessage");
		copyFields(encoded, decoded);
		decoded.setPayloadData((byte []) encoded.body);
		return decoded;
	}

	private static TextMessageImpl decodeText(ProtocolMessage encoded)
	throws IOException {
		TextMessageImpl decoded = new TextMessageImpl();
		copyFields(encoded, decoded);
		// When the body is a String, as encodeText sets it, toString() returns the text itself.
		decoded.setPayloadText(encoded.body.toString());
		return decoded;
	}

	private static void copyFields(ProtocolMessage encoded, ClientMessage msg)
	throws IOException {
		msg.setAddress(encoded.sender);
		msg.setSubject(encoded.getId());
		msg.setData(encoded.receiver);
		// Integer.parseInt throws NumberFormatException if subject is not a decimal number; that
		// exception is not an IOException, so it passes out unchecked.
		msg.setPriority(Integer.parseInt(encoded.subject));
		// Each flag is true when its letter appears anywhere in timestamp, matching the letters
		// copyHeaders writes.
		msg.setBinaryFlag(encoded.timestamp.indexOf('A') >= 0);
		msg.setRetain(encoded.timestamp.indexOf('P') >= 0);
		msg.setEncrypted(encoded.timestamp.indexOf('R') >= 0);
		msg.setProperties(encoded.headers);
		msg.setBody(encoded.getAttachment());
	}
}
