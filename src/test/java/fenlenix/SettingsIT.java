/*
 * Checks that saved preferences outlive a restart and that the socket protocol, once chosen,
 * carries messages both ways. Because a new protocol is only used after a restart, each phone is
 * relaunched before traffic is checked. The server is asked directly whether mona is on the socket
 * and whether her queue has emptied.
 */
package fenlenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;

import org.junit.Test;

/** The settings, and the socket transport they select. */
public class SettingsIT extends Phone {

	@Test
	public void savedSettingsAreKeptAndSocketCarriesMessagesBothWays() throws Exception {
		Phone.accounts("nick", "mona");
		Phone.press("Preferences");
		assertTrue(Phone.await("Preferences").contains("Nickname: mona"));
		((Gauge) Phone.item(Gauge.class, "Volume")).setValue(3);
		// Option 0 of Protocol is "socket", as the assertion after the restart confirms.
		Phone.option("Protocol", 0);
		Phone.press("Save");
		assertEquals("The new protocol is used after a restart.", Phone.await("Preferences"));
		Phone.dismiss();
		Phone.await("ShootSend");

		// The alert says a new protocol needs a restart, so mona's phone is launched again.
		Phone.launch("mona");
		Phone.await("ShootSend");
		Phone.awaitText("Status: connected");
		// The server itself reports that mona is connected over the socket, before any message is
		// sent.
		Phone.waitUntil(() -> Phone.server.isOnSocket("mona"));
		Phone.sendText("Over TCP", "nick");
		Phone.press("Preferences");
		Phone.await("Preferences");
		assertEquals(3, ((Gauge) Phone.item(Gauge.class, "Volume")).getValue());
		assertEquals("socket", ((ChoiceGroup) Phone.item(ChoiceGroup.class, "Protocol"))
				.getString(((ChoiceGroup) Phone.item(ChoiceGroup.class, "Protocol")).getSelectedIndex()));
		Phone.press("Save");
		Phone.await("ShootSend");

		Phone.launch("nick");
		Phone.awaitText("Inbox: 1");
		Phone.press("Receive");
		Phone.choose("fenlenix:mona");
		Phone.awaitText("Over TCP");
		Phone.press("Reply");
		Phone.await("Reply");
		Phone.addText("Back over TCP");
		Phone.press("Done");
		Phone.await("Inbox");

		Phone.launch("mona");
		Phone.awaitText("Inbox: 1");
		Phone.press("Receive");
		Phone.choose("fenlenix:nick");
		Phone.awaitText("Back over TCP");
		// Once mona has read the reply, the server holds nothing queued for her.
		Phone.waitUntil(() -> !Phone.server.hasQueued("mona"));
	}
}
