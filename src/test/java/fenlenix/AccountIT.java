/*
 * Exercises account handling through the Phone helpers: registration and its field checks, a
 * refused nickname, logging in and staying logged in across launches, an account given in the
 * settings, the address book, and help, hide and exit. Each test registers its own nicknames,
 * because every test class shares one server and reusing a nickname would be refused as taken. A
 * phone's storage is kept under its name, so launching the same name again finds the account it
 * already holds.
 */
package fenlenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Register, log in, the main screen, the address book, help, hide and exit. */
public class AccountIT extends Phone {

	@Test
	public void goodFormRegistersAndShowsMainScreen() throws Exception {
		// The phone and the nickname are both "alice". The register helper fills the password with
		// "secret" and then presses OK.
		Phone.register("alice", "alice");
		Phone.awaitText("You are registered.");
		Phone.await("ShootSend");
		Phone.awaitText("Status: connected");
		// awaitText returns the whole screen once the outbox line appears, so the assertion below
		// checks the nickname and counters on that same snapshot of the screen.
		String main = Phone.awaitText("Outbox: 0");
		assertTrue(main, main.contains("alice") && main.contains("Inbox: 0") && main.contains("Traffic: "));
	}

	@Test
	public void formChecksEachFieldWithItsOwnMessage() throws Exception {
		// The form is driven by hand rather than through register so that each field can be left
		// wrong in turn. The storage name "checks" is new, so the Welcome screen comes first.
		Phone.launch("checks");
		Phone.await("Welcome");
		Phone.press("OK");
		Phone.await("Registration");
		// "No" answers the question "Are you already registered?", which leads to the form for a
		// new account.
		Phone.press("No");
		Phone.type("Nickname", "");
		Phone.press("OK");
		assertEquals("Please enter a nickname.", Phone.await("Error"));
		// dismiss waits until the alert has gone, so the next type call finds the registration
		// form again instead of the alert.
		Phone.dismiss();
		Phone.type("Nickname", "dave");
		// item() takes the first text field whose label contains the text. The asterisk narrows
		// the match to the password field rather than another label that also holds "Password".
		Phone.type("*Password", "secret");
		Phone.type("Repeat", "secrets");
		Phone.press("OK");
		assertEquals("The passwords do not match.", Phone.await("Error"));
		Phone.dismiss();
		Phone.type("*Password", "secret");
		Phone.type("Repeat", "secret");
		Phone.type("E-mail", "dave.mail.example");
		Phone.press("OK");
		assertEquals("Please enter a valid e-mail address.", Phone.await("Error"));
		Phone.dismiss();
		Phone.type("E-mail", "dave@mail.example");
		Phone.press("OK");
		assertEquals("Please enter your first name.", Phone.await("Error"));
		Phone.dismiss();
		Phone.type("First", "Dave");
		Phone.press("OK");
		assertEquals("Please enter your last name.", Phone.await("Error"));
		Phone.dismiss();
		Phone.type("Last", "Doe");
		Phone.press("OK");
		// Year is the only field still empty, and it is the last one checked.
		assertEquals("Please enter your year of birth.", Phone.await("Error"));
	}

	@Test
	public void takenNicknameIsRefused() throws Exception {
		Phone.accounts("erin");
		// The nickname "Erin" differs from the registered "erin" only in case, yet the server
		// still refuses it as taken.
		Phone.register("erin2", "Erin");
		assertEquals("Registration failed: This nickname is already taken.", Phone.await("Error"));
	}

	@Test
	public void logInWithWrongThenRightPasswordAndLaunchAgain() throws Exception {
		Phone.accounts("bob");
		Phone.launch("bob-again");
		Phone.await("Welcome");
		Phone.press("OK");
		Phone.await("Registration");
		// "Yes" picks the log-in form for an existing account instead of registration.
		Phone.press("Yes");
		Phone.type("Nickname", "bob");
		Phone.type("Password", "wrong");
		Phone.press("OK");
		assertEquals("Registration failed: Wrong password.", Phone.await("Error"));
		// The form stays on screen after the alert, so only the password has to be typed again.
		Phone.dismiss();
		Phone.type("Password", "secret");
		Phone.press("OK");
		Phone.await("ShootSend");
		assertTrue(Phone.awaitText("Status: connected").contains("bob"));
		Phone.press("Exit");
		// Relaunching while the MIDlet still runs would quit it first. Waiting here makes the next
		// launch start from a stopped app.
		Phone.waitUntil(() -> !Phone.isRunning());
		// The same phone name reuses its storage, so the log-in is remembered and the main screen
		// comes up without the Welcome screen.
		Phone.launch("bob-again");
		assertTrue(Phone.await("ShootSend").contains("bob"));
		Phone.awaitText("Status: connected");
	}

	@Test
	public void accountInTheSettingsLogsInAndResetClearsIt() throws Exception {
		Phone.accounts("olga");
		// Nickname, password and sender come from the settings lines alone, and the phone logs in
		// without any form.
		Phone.launch("olga-preset", "v-nickname=olga\nv-password=secret\nv-sender=10000001\n");
		Phone.await("ShootSend");
		Phone.awaitText("Status: connected");
		// "olga" is the phone that accounts registered. Adding v-resetdb clears its storage, so
		// Welcome is shown again.
		Phone.launch("olga", "v-resetdb=true\n");
		Phone.await("Welcome");
	}

	@Test
	public void wrongPasswordInTheSettingsStopsTheSocket() throws Exception {
		// No account "pia" was registered, so logging in fails. With the socket transport the app
		// shows a "!!!" alert carrying C:NOAUTH.
		Phone.launch("pia", "v-nickname=pia\nv-password=wrong\nv-sender=10000002\nv-transport=socket\n");
		assertTrue(Phone.await("!!!").contains("C:NOAUTH"));
	}

	@Test
	public void addressBookListsViewsAddsAndDeletes() throws Exception {
		Phone.accounts("frank");
		Phone.press("Address book");
		// The text of a list is its entries, each followed by a newline. These two entries are
		// what a new account starts with.
		assertEquals("fenlenix:eliza\nmailto:support\n", Phone.await("Address book"));
		Phone.choose("mailto:support");
		assertTrue(Phone.await("mailto:support").contains("mailto:support@app.example"));
		Phone.press("Back");
		Phone.await("Address book");
		Phone.press("New");
		Phone.type("Name", "gina");
		Phone.type("Address", "gina");
		Phone.press("Save");
		// An address without "@" is refused for the mailto entry, and the form stays open for a
		// correction.
		assertEquals("Error saving address: Bad address.", Phone.await("Error"));
		Phone.dismiss();
		Phone.type("Address", "gina@mail.example");
		Phone.press("Save");
		// The new entry appears between the two entries the account started with.
		assertEquals("fenlenix:eliza\nmailto:gina\nmailto:support\n", Phone.await("Address book"));
		Phone.select("mailto:gina");
		Phone.press("Delete");
		assertEquals("fenlenix:eliza\nmailto:support\n", Phone.await("Address book"));
	}

	/** The traffic line of the main screen, which each HTTP poll updates. */
	static String traffic(String main) {
		// Cuts the text from "Traffic: " up to just before " KB". For example, "Traffic: 3 KB"
		// gives "Traffic: 3".
		return main.substring(main.indexOf("Traffic: "), main.indexOf(" KB"));
	}

	@Test
	public void helpHideAndExit() throws Exception {
		Phone.accounts("hank");
		Phone.press("Help");
		assertTrue(Phone.await("Help").contains("Receive: read, reply to"));
		Phone.press("Back");
		String traffic = traffic(Phone.await("ShootSend"));
		// A change in the traffic figure shows that a poll took place. The settings set
		// v-http-poll=300 for this.
		Phone.waitUntil(() -> !traffic(Phone.text(Phone.current())).equals(traffic));
		Phone.press("Hide");
		// After Hide the emulator still shows the main screen as current.
		assertEquals("ShootSend", Phone.current().getTitle());
		Phone.press("Exit");
		Phone.waitUntil(() -> !Phone.isRunning());
		// Once the app has exited, no thread may have a stack frame in a class whose name ends in
		// HttpTransport. This shows the polling thread stopped with the app.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				assertFalse("transport still runs", frame.getClassName().endsWith("HttpTransport"));
			}
		}
	}
}
