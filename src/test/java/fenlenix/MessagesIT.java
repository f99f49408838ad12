/*
 * Covers message flows between two accounts. accounts registers each nickname in turn, sendText
 * composes from the phone that is running, and launching the recipient's phone lets it fetch its
 * inbox. A message is checked only after it has left the outbox, so the recipient's first poll
 * finds it.
 */
package fenlenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Send, receive, reply, forward, delete, add the sender to the address book. */
public class MessagesIT extends Phone {

	@Test
	public void textReachesRecipientWhoReplies() throws Exception {
		// alice is registered last, so hers is the running phone and she sends the text.
		Phone.accounts("bob", "alice");
		Phone.sendText("Hello Bob", "bob");
		Phone.launch("bob");
		Phone.await("ShootSend");
		Phone.awaitText("Inbox: 1");
		Phone.press("Receive");
		Phone.await("Inbox");
		// Inbox entries are labeled with the sender's address under the fenlenix scheme.
		Phone.choose("fenlenix:alice");
		String opened = Phone.awaitText("Hello Bob");
		assertTrue(opened, opened.contains("From: fenlenix:alice") && opened.contains("Date: ")
				&& opened.contains("Size: "));
		// Reply opens a composer. Done there sends the reply straight to the sender and goes back
		// to the inbox, with no recipients screen.
		Phone.press("Reply");
		Phone.await("Reply");
		Phone.addText("Hello Alice");
		Phone.press("Done");
		Phone.await("Inbox");
		Phone.launch("alice");
		Phone.awaitText("Inbox: 1");
		Phone.press("Receive");
		Phone.choose("fenlenix:bob");
		Phone.awaitText("Hello Alice");
	}

	@Test
	public void forwardAddSenderAndDelete() throws Exception {
		Phone.accounts("dora", "carl");
		Phone.sendText("Original text", "dora");
		Phone.launch("dora");
		Phone.awaitText("Inbox: 1");
		Phone.press("Receive");
		// select only highlights the entry without opening it, so Forward acts on that highlighted
		// message.
		Phone.select("fenlenix:carl");
		Phone.press("Forward");
		Phone.await("New message");
		Phone.addText("See below");
		Phone.sendTo("carl");
		Phone.press("Receive");
		Phone.select("fenlenix:carl");
		Phone.press("Add to address book");
		// The confirmation is an alert titled "Address book", which must be dismissed before the
		// list can be used again.
		assertEquals("The sender was added to the address book.", Phone.await("Address book"));
		Phone.dismiss();
		Phone.select("fenlenix:carl");
		Phone.press("Delete");
		// Waits for the list to refresh without the entry, not for a screen title.
		Phone.waitUntil(() -> !Phone.text(Phone.current()).contains("fenlenix:carl"));
		Phone.press("Back");
		Phone.await("ShootSend");
		Phone.press("Address book");
		assertTrue(Phone.await("Address book").contains("fenlenix:carl"));
		Phone.launch("carl");
		Phone.awaitText("Inbox: 1");
		Phone.press("Receive");
		Phone.choose("fenlenix:dora");
		String opened = Phone.awaitText("Original text");
		// A forwarded body holds the new text, then the "Forwarded message:" marker, then the
		// original text, in that order.
		assertTrue(opened, opened.indexOf("See below") < opened.indexOf("Forwarded message:")
				&& opened.indexOf("Forwarded message:") < opened.indexOf("Original text"));
	}

	@Test
	public void badAddressIsRefusedAndUnknownNicknameShowsError() throws Exception {
		Phone.accounts("eve");
		Phone.press("New message");
		Phone.await("New message");
		Phone.addText("Anyone?");
		Phone.press("Done");
		Phone.await("Recipients");
		Phone.press("Enter address");
		// An empty label matches the first choice group whose label is not null. Option 0 judges
		// "nobody" not valid.
		Phone.option("", 0);
		Phone.type("Address", "nobody");
		Phone.press("OK");
		assertEquals("This address is not valid.", Phone.await("!!!"));
		Phone.dismiss();
		// Option 2 is the choice that prefixes "acme:", as the next wait shows.
		Phone.option("", 2);
		Phone.type("Address", "nobody");
		Phone.press("OK");
		Phone.awaitText("acme:nobody");
		Phone.press("Send");
		Phone.await("ShootSend");
		// The server knows no such user, so the main screen shows C:NODEST with the address. The
		// outbox still empties.
		String main = Phone.awaitText("C:NODEST");
		assertTrue(main, main.contains("acme:nobody"));
		Phone.awaitText("Outbox: 0");
	}
}
