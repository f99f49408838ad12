package fenlenix;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;

import server.MessagingServer;

/**
 * Test helper: runs the MIDlet jar in MicroEmulator in-process, headless, against the messaging
 * server stand-in, and drives its screens as a user does: reads the current screen, fills its
 * fields and presses its commands by label. The app's settings, pointed at the server's ports,
 * come on the class path ahead of the jar. The tests that extend it share one server.
 */
public class Phone {

	/**
	 * One server for every test of a class; phones differ only by storage directory.
	 */
	static MessagingServer server;
	/** Holds the app's settings pointed at the server's ports, and each phone's storage. */
	static File dir;
	private static boolean running;

	/** Starts the server stand-in on free ports and hands them to the app through its settings. */
	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick free ports; the chosen ones are read back below.
		server = new MessagingServer(0, 0);
		dir = Files.createTempDirectory("phone").toFile();
		// Read from the build output, so the jar must be built first. Both registration and HTTP
		// ports go to the HTTP port, e.g. v-httpport=8080 with the server on 41234 becomes
		// v-httpport=41234.
		String settings = new String(Files.readAllBytes(Paths.get("target/classes/acme.conf")))
				.replaceAll("(v-regport|v-httpport)=\\d+", "$1=" + server.getHttpPort())
				.replaceAll("v-socketport=\\d+", "v-socketport=" + server.getSocketPort());
		// Appended last, so lines added per launch come after it.
		Files.write(new File(dir, "acme.conf").toPath(), (settings + "v-http-poll=300\n").getBytes());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// The running MIDlet is ended before the server it talks to.
		quit();
		server.close();
	}

	/** Starts the MIDlet on the phone whose storage is named; the same name finds it again. */
	static void launch(String phone) throws Exception {
		launch(phone, dir);
	}

	/** Starts the MIDlet as launch does, with these lines added to the app's settings. */
	static void launch(String phone, String settings) throws Exception {
		// The file is rewritten from the shared settings on every call, so lines from an earlier
		// call are not kept.
		File conf = new File(dir, phone + "-settings");
		conf.mkdir();
		Files.write(new File(conf, "acme.conf").toPath(), (new String(Files.readAllBytes(new File(
				dir, "acme.conf").toPath())) + settings).getBytes());
		launch(phone, conf);
	}

	private static void launch(String phone, File settings) throws Exception {
		// Only one MIDlet runs at a time; the previous phone is ended first.
		quit();
		// meHome is private, so reflection sets it. With file record stores, the same phone name
		// reopens the same storage.
		Field home = Config.class.getDeclaredField("meHome");
		home.setAccessible(true);
		home.set(null, new File(dir, phone));
		Headless.main(new String[] { "--rms", "file", "--logCallLocation", "false",
				"--appclasspath", settings.getPath(), "target/shootsend.jar" });
		running = true;
		// Returns once the MIDlet shows its first screen.
		waitUntil(() -> current() != null);
	}

	/** Ends the MIDlet as the phone does when it still runs. */
	static void quit() throws Exception {
		// running keeps quit from destroying the emulator's launcher or a MIDlet that already
		// exited.
		if (running && isRunning()) {
			MIDletBridge.getMIDletAccess().destroyApp(true);
			MIDletBridge.notifyDestroyed();
		}
		running = false;
	}

	/** Dismisses the alert shown, as its Done key does. */
	static void dismiss() throws Exception {
		waitUntil(() -> current() instanceof Alert);
		Alert alert = (Alert) current();
		display().commandAction(Alert.DISMISS_COMMAND, alert);
		// Returns only after the alert has been replaced.
		waitUntil(() -> current() != alert);
	}

	/** Registers a new account on a new phone, through the app's registration form. */
	static void register(String phone, String nickname) throws Exception {
		launch(phone);
		await("Welcome");
		press("OK");
		await("Registration");
		press("No");
		type("Nickname", nickname);
		type("*Password", "secret");
		type("Repeat", "secret");
		type("E-mail", nickname + "@mail.example");
		type("First", "Ann");
		type("Last", "Lee");
		type("Year", "1990");
		press("OK");
	}

	/** Whether the app's MIDlet runs, rather than the emulator's launcher or none. */
	static boolean isRunning() {
		Object midlet = MIDletBridge.getCurrentMIDlet();
		return midlet != null && midlet.getClass().getName().equals("fenlenix.ShootSendMIDlet");
	}

	/** Registers each nickname on a phone of its own name, and waits until it is connected. */
	static void accounts(String... nicknames) throws Exception {
		for (String nickname : nicknames) {
			register(nickname, nickname);
			awaitText("Status: connected");
		}
	}

	static DisplayAccess display() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		return access == null ? null : access.getDisplayAccess();
	}

	static Displayable current() {
		DisplayAccess display = display();
		return display == null ? null : display.getCurrent();
	}

	/**
	 * Polls every 50 ms for up to 20 s, then fails with the current screen's title and text to
	 * show where it stopped.
	 */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean();) {
			if (System.currentTimeMillis() > end) {
				Displayable d = current();
				fail("timed out on " + (d == null ? "no screen" : d.getTitle() + ": " + text(d)));
			}
			Thread.sleep(50);
		}
	}

	/** Waits for the screen with this title and returns its text. */
	static String await(String title) throws InterruptedException {
		waitUntil(() -> current() != null && title.equals(current().getTitle()));
		return text(current());
	}

	/** Waits until the current screen shows this text and returns the whole text. */
	static String awaitText(String part) throws InterruptedException {
		waitUntil(() -> current() != null && text(current()).contains(part));
		return text(current());
	}

	/**
	 * A form gives one line per item: label, space, then the string or field text, e.g. label
	 * "Status:" with text "connected" gives "Status: connected\n". A list gives one line per
	 * entry, an alert or text box its string alone, and anything else "".
	 */
	static String text(Displayable d) {
		StringBuilder text = new StringBuilder();
		if (d instanceof Form) {
			Form form = (Form) d;
			// The app's views rebuild their items while they hold their own lock.
			synchronized (form) {
				for (int i = 0; i < form.size(); i++) {
					Item item = form.get(i);
					// A null label adds just the space.
					text.append(item.getLabel() == null ? "" : item.getLabel()).append(' ');
					if (item instanceof StringItem) {
						text.append(((StringItem) item).getText());
					} else if (item instanceof TextField) {
						text.append(((TextField) item).getString());
					}
					text.append('\n');
				}
			}
		} else if (d instanceof List) {
			for (int i = 0; i < ((List) d).size(); i++) {
				text.append(((List) d).getString(i)).append('\n');
			}
		} else if (d instanceof Alert) {
			text.append(((Alert) d).getString());
		} else if (d instanceof TextBox) {
			text.append(((TextBox) d).getString());
		}
		return text.toString();
	}

	static Vector commands(Displayable d) {
		try {
			// getCommands is not public on Displayable, so it is reached by reflection.
			Method commands = Displayable.class.getDeclaredMethod("getCommands");
			commands.setAccessible(true);
			return (Vector) commands.invoke(d);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Presses the command with this label on the current screen. */
	static void press(String label) throws Exception {
		Displayable d = current();
		// Only the first command with the label is pressed. If none has it, the test fails with
		// the screen's text.
		for (Object c : commands(d)) {
			if (label.equals(((Command) c).getLabel())) {
				display().commandAction((Command) c, d);
				return;
			}
		}
		fail("no command " + label + " on " + d.getTitle() + ": " + text(d));
	}

	static boolean has(String label) {
		for (Object c : commands(current())) {
			if (label.equals(((Command) c).getLabel())) {
				return true;
			}
		}
		return false;
	}

	/** Types into the text field whose label holds this text. */
	static void type(String label, String value) throws InterruptedException {
		// Matched by substring, so the first field whose label holds the text wins.
		waitUntil(() -> item(TextField.class, label) != null);
		((TextField) item(TextField.class, label)).setString(value);
	}

	/** Types into the text box shown. */
	static void write(String value) throws InterruptedException {
		waitUntil(() -> current() instanceof TextBox);
		((TextBox) current()).setString(value);
	}

	/** Picks an option of the choice group whose label holds this text. */
	static void option(String label, int index) throws InterruptedException {
		waitUntil(() -> item(ChoiceGroup.class, label) != null);
		((ChoiceGroup) item(ChoiceGroup.class, label)).setSelectedIndex(index, true);
	}

	/** The current form's first item of this type whose label holds this text. */
	static Item item(Class type, String label) {
		Displayable d = current();
		// Anything but a form gives null, as does a form without a match.
		for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++) {
			Item item = ((Form) d).get(i);
			if (type.isInstance(item) && item.getLabel() != null && item.getLabel().contains(label)) {
				return item;
			}
		}
		return null;
	}

	/** From a message being composed, adds a text part. */
	static void addText(String text) throws Exception {
		press("Add text");
		write(text);
		press("OK");
		awaitText("Text (");
	}

	/**
	 * From a message being composed, sends it to a nickname typed as its recipient, and waits
	 * until it has left the outbox.
	 */
	static void sendTo(String nickname) throws Exception {
		press("Done");
		await("Recipients");
		press("Enter address");
		// Option 2 takes the address as a nickname, shown as acme:<nickname>.
		option("", 2);
		type("Address", nickname);
		press("OK");
		awaitText("acme:" + nickname);
		press("Send");
		await("ShootSend");
		// Outbox: 0 means the message was handed over, not just queued.
		awaitText("Outbox: 0");
	}

	/** From the main screen, sends a text message to a nickname. */
	static void sendText(String text, String nickname) throws Exception {
		press("New message");
		await("New message");
		addText(text);
		sendTo(nickname);
	}

	/** Moves the list's selection to the entry that holds this text. */
	static List select(String entry) throws Exception {
		waitUntil(() -> current() instanceof List && text(current()).contains(entry));
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			// Every matching entry is selected in turn, so the last match ends selected.
			if (list.getString(i).contains(entry)) {
				list.setSelectedIndex(i, true);
			}
		}
		return list;
	}

	/** Clicks the list entry that holds this text. */
	static void choose(String entry) throws Exception {
		// SELECT_COMMAND is what an implicit list sends when an entry is clicked.
		display().commandAction(List.SELECT_COMMAND, select(entry));
	}
}
