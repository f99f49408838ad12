/*
 * Checks the Invite command. A phone number and a message leave as one SMS, which the emulator's
 * SMS connection records in Connection.sent. An empty number gives an error alert instead.
 */
package fenlenix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class InviteIT extends Phone {

	@Test
	public void inviteSendsSmsWithLinkAndEmptyNumberShowsError() throws Exception {
		Phone.accounts("sara");
		Phone.press("Invite");
		Phone.await("Invite a friend");
		Phone.type("Phone", "+4915112345678");
		Phone.type("Message", "Join me");
		Phone.press("OK");
		Phone.waitUntil(() -> Connection.sent.size() == 1);
		// The SMS text is the number and a colon, then the install link followed by a space and a
		// newline, then the user's message.
		assertEquals("+4915112345678: http://wap.pixly.example/install.wml \nJoin me",
				Connection.sent.firstElement());
		Phone.await("ShootSend");
		Phone.press("Invite");
		Phone.await("Invite a friend");
		Phone.press("OK");
		assertEquals("Error sending sms. Invalid phone number: ''", Phone.await("!!!"));
	}
}
