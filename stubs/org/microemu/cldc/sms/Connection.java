/*
 * Stand-in for the phone's SMS service: the emulator's Connector opens "sms://<number>" through
 * this class. A text message sent to a phone number is handed on: printed on the console and
 * listed in {@link #sent}; a message without a valid number is refused.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	/** "number: text" for each message sent, in order. */
	public static final Vector sent = new Vector();

	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		// Binary messages are refused here; WMA's newMessage also creates them for BINARY_MESSAGE.
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("Only text messages: " + type);
		}
		TextMessage message = new Text();
		message.setAddress(address);
		return message;
	}

	public void send(Message message) throws IOException {
		String number = message.getAddress() == null ? "" : message.getAddress().replaceFirst(
				"^sms://", "");
		if (!number.matches("\\+?[0-9]+")) {
			throw new IllegalArgumentException("Invalid phone number: '" + number + "'");
		}
		String line = number + ": " + ((TextMessage) message).getPayloadText();
		sent.addElement(line);
		System.out.println("[sms] to " + line);
	}

	public void close() {
	}

	private static class Text implements TextMessage {
		private String address;
		private String text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
