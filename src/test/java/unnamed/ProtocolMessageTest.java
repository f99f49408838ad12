/*
 * Tests the ProtocolMessage frame: getLength must equal the bytes written and read, fields must
 * survive a frame without headers and with non-ASCII text, and malformed frames must be refused
 * with C:BDDATA. Messages built by createSA are compared by identity.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import org.junit.Test;

public class ProtocolMessageTest {

	/**
	 * Asserts that the count returned by write equals getLength before handing back the bytes, so
	 * every frame written here checks that rule.
	 */
	private static byte[] write(ProtocolMessage message) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		assertEquals(message.getLength(), message.write(new DataOutputStream(bytes)));
		return bytes.toByteArray();
	}

	/** The HTTP transport counts the answer's frames by the length each one declares. */
	@Test
	public void declaredLengthIsTheLengthWrittenAndRead() throws Exception {
		ProtocolMessage message = new ProtocolMessage(ProtocolMessage.TAG_BB);
		message.setId("srv:12");
		message.sender = "gateway";
		message.receiver = "ss.msg";
		message.subject = "4";
		message.timestamp = "AP";
		message.headers = new Hashtable();
		message.headers.put("vip.ss.from", "fenlenix:alice");
		message.body = new byte[] { 3, 0, 1, 'x', 127 };
		Hashtable params = new Hashtable();
		params.put("mid", "tmp:p:3");
		// Builds a command frame with the command "100" and a "mid" parameter.
		ProtocolMessage ack = ProtocolMessage.createRA("100", params);

		byte[] frame = write(message);
		byte[] ackFrame = write(ack);
		assertEquals(frame.length, message.getLength());
		assertEquals(ackFrame.length, ack.getLength());

		ProtocolMessage read = new ProtocolMessage();
		// readMessage returns the number of bytes it read, which must match the frame it was
		// given.
		assertEquals(ackFrame.length, read.readMessage(new DataInputStream(new ByteArrayInputStream(
				ackFrame))));
		assertEquals("100", read.command);
		assertEquals("tmp:p:3", read.params.get("mid"));
	}

	/** A frame without headers and with a field outside ASCII; commands that have no id. */
	@Test
	public void headerlessFrameKeepsItsFieldsAndCommandsWithoutIdDiffer() throws Exception {
		ProtocolMessage message = new ProtocolMessage(ProtocolMessage.TAG_HA);
		message.setId("srv:13");
		// "Zoë" takes more bytes than characters, so a length counted in characters would not
		// match the frame.
		message.sender = "Zoë";
		message.receiver = "ss.msg";
		message.subject = "4";
		message.timestamp = "";
		byte[] frame = write(message);
		assertEquals(frame.length, message.getLength());

		ProtocolMessage read = new ProtocolMessage();
		read.readMessage(new DataInputStream(new ByteArrayInputStream(frame)));
		assertEquals("Zoë", read.sender);
		// A message written without headers reads back with an empty header table.
		assertEquals(0, read.headers.size());
		ProtocolMessage ping = ProtocolMessage.createSA("999", null);
		assertTrue(ping.equals(ping));
		// Two pings built with the same command are still not equal, so equals here goes by
		// identity.
		assertFalse(ping.equals(ProtocolMessage.createSA("999", null)));
	}

	@Test
	public void malformedFramesAreRefused() throws Exception {
		// The three frames are a non-digit among the digits, a minus sign before the digits, and a
		// -1 line after the RA command.
		String[] frames = { "BB  12x4567\n", "BB-0000001\n", "RA      9\n100\n-1\n" };
		for (int i = 0; i < frames.length; i++) {
			try {
				new ProtocolMessage().readMessage(new DataInputStream(new ByteArrayInputStream(
						frames[i].getBytes())));
				// fail throws an AssertionError, which the ProtocolException catch below does not
				// catch, so a frame that reads without error makes the test fail.
				fail("read: " + frames[i]);
			} catch (ProtocolException e) {
				assertEquals("C:BDDATA", e.getMessage());
			}
		}
	}
}
