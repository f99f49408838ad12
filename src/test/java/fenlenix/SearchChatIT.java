/*
 * Tests user search and the chat switch. A search goes out as a request, and its answer comes back
 * as an inbox message from "gateway". Opening that message shows the "Users found" list. The chat
 * tests read the server's own flag for the account, so they can check what the app sent.
 */
package fenlenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Search users, and chat on and off. */
public class SearchChatIT extends Phone {

	/** Sends a search for a nickname and opens its answer. */
	static void search(String nickname) throws Exception {
		Phone.press("Search");
		Phone.await("Search users");
		Phone.type("Nickname", nickname);
		Phone.press("Search");
		// After Search, an alert under the same title confirms the request. Dismissing it returns
		// to the main screen, where the answer arrives as a new message.
		Phone.await("Search users");
		Phone.dismiss();
		Phone.await("ShootSend");
		Phone.awaitText("Status: new message");
		Phone.press("Receive");
		Phone.choose("gateway");
		Phone.await("Users found");
	}

	@Test
	public void searchFindsUserToSendToAndAdd() throws Exception {
		Phone.accounts("ivan", "judy");
		// The upper-case partial name "IVA" still finds ivan.
		search("IVA");
		Phone.choose("ivan");
		String details = Phone.await("ivan");
		// The details are the values the register helper typed: first name Ann and year 1990.
		assertTrue(details, details.contains("First name: Ann") && details.contains("Year of birth: 1990"));
		// Send in the details opens a Reply composer, and its Done sends to ivan and returns to
		// "Users found".
		Phone.press("Send");
		Phone.await("Reply");
		Phone.addText("Found you");
		Phone.press("Done");
		Phone.await("Users found");
		Phone.select("ivan");
		Phone.press("Add to address book");
		Phone.dismiss();
		Phone.await("Users found");
		Phone.press("Back");
		Phone.await("Inbox");
		Phone.press("Back");
		Phone.await("ShootSend");
		Phone.press("Address book");
		assertTrue(Phone.await("Address book").contains("fenlenix:ivan"));
		Phone.launch("ivan");
		Phone.awaitText("Inbox: 1");
		Phone.press("Receive");
		Phone.choose("fenlenix:judy");
		Phone.awaitText("Found you");
	}

	@Test
	public void searchWithoutMatchShowsNoUser() throws Exception {
		Phone.accounts("kate");
		search("nobody");
		// With no match, the list holds a single "No user found" entry.
		assertEquals("No user found\n", Phone.text(Phone.current()));
		Phone.press("Send");
		// Neither Send nor choosing the placeholder entry leaves the list.
		Phone.choose("No user found");
		assertEquals("Users found", Phone.current().getTitle());
	}

	@Test
	public void chatOffAndOnReachesGatewayAndIsKept() throws Exception {
		Phone.accounts("liam");
		// A newly registered account has chat on at the server.
		Phone.waitUntil(() -> Phone.server.isChatEnabled("liam"));
		Phone.press("No chat");
		assertEquals("Chat is off.", Phone.await("Chat"));
		Phone.dismiss();
		Phone.waitUntil(() -> !Phone.server.isChatEnabled("liam"));
		// Chat on and off share one slot: once chat is off, only "Chat" is offered, and "No chat"
		// is gone.
		assertTrue(Phone.has("Chat") && !Phone.has("No chat"));
		// A relaunch keeps chat off, as the commands offered show.
		Phone.launch("liam");
		Phone.await("ShootSend");
		assertTrue(Phone.has("Chat") && !Phone.has("No chat"));
		Phone.press("Chat");
		assertEquals("Chat is on.", Phone.await("Chat"));
		Phone.dismiss();
		Phone.waitUntil(() -> Phone.server.isChatEnabled("liam"));
		assertFalse(Phone.has("Chat"));
	}
}
