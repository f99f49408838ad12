/*
 * Round-trips a message through MessageConverter and the ProtocolMessage frame, checking that its
 * kind, properties, timestamp, payload and flags survive encoding, writing, reading and decoding.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class MessageConverterTest {

	/** Encodes a message as Controller.sendMessage builds it, frames it and decodes it again. */
	@Test
	public void kindPropertiesAndPayloadSurviveTheFrame() throws Exception {
		PayloadMessage sent = new PayloadMessage();
		sent.setAddress("gateway");
		sent.setData("ss.msg");
		sent.setPayloadData(new byte[] { 3, 0, 2, 'h', 'i', 127 });
		sent.setEncrypted(true);
		sent.setBinary(true);
		sent.setProperty("dest", "acme:bob");
		sent.stampTimestamp();
		ProtocolMessage encoded = MessageConverter.toEncoded(sent);
		// After decoding, the id generated with 7 becomes the subject "tmp:p:7".
		encoded.generateId(true, true, 7);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		encoded.write(new DataOutputStream(frame));

		ProtocolMessage read = new ProtocolMessage();
		read.readMessage(new DataInputStream(new ByteArrayInputStream(frame.toByteArray())));
		// The attachment set on the read frame comes back from fromEncoded as the message body.
		read.setAttachment(new Integer(5));
		ClientMessage received = MessageConverter.fromEncoded(read);

		// The decoded message is a PayloadMessage again, which the cast in the payload check below
		// relies on.
		assertTrue(received instanceof PayloadMessage);
		assertEquals("ss.msg", received.getData());
		assertEquals("tmp:p:7", received.getSubject());
		assertEquals("acme:bob", received.getProperty("dest"));
		assertEquals(sent.getTimestamp(), received.getTimestamp());
		assertEquals(new Integer(5), received.getBody());
		// Retain is reported on the decoded message even though the sent message never set it.
		assertTrue(received.isBinary() && received.isRetain() && received.isEncrypted());
		assertArrayEquals(sent.getPayloadData(), ((PayloadMessage) received).getPayloadData());
	}
}
