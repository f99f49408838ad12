package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import fenlenix.ShootSendMIDlet;

/**
 * Central command listener for the app: owns the connection, the persisted settings and the
 * current screen, and switches views on shared commands.
 */
public class Controller implements CommandListener {

	public static final Command backCommand = new Command(Strings.getString("cmd.back"), Command.BACK, 2); 

	public static final Command exitCommand = new Command(Strings.getString("cmd.exit"), Command.EXIT, 3);	

	public static final Command okCommand = new Command(Strings.getString("cmd.ok"), Command.OK, 1);	
	
	public static final Command cancelCommand = new Command(Strings.getString("cmd.cancel"), Command.CANCEL, 1);

	/**
	 * A separate OK command whose identity lets commandAction tell "enable chat" apart from a
	 * plain okCommand; both share the same label.
	 */
	private Command confirmCommand = new Command(Strings.getString("cmd.ok"), Command.OK, 1);

	/** Current MIDLet */
	private ShootSendMIDlet midlet;

	/** Connection manager */
	private FenlenixConnection connection = null;

	/** Application parameters */
	private Hashtable settings;

	/** E2E configuration: audio capture is supported */
	private boolean audioCaptureSupported;
	
	/** E2E configuration: image types for snapshots */
	private String snapshotEncodings;
	
	/** E2E configuration: MediaControl version */
	private String mediaVersion;
	
	/** Current screen/view */
	private ScreenView currentState = null;

	/** LCDUI screen access */
	private Display display;

	/** Gateway module name to send messages to */
	private String gatewayAddress;

	/**
	 * Held for later use; the shown code never reads or writes it after initialisation.
	 */
	private String pendingText = null;
	
	/** List of supported image encodings */
	private Vector encodings = new Vector();
	
	/** Whether chat messages are enabled */
	private boolean chatEnabled = false;

	public Controller(ShootSendMIDlet midlet) {
		this.midlet = midlet;
		display = Display.getDisplay(midlet);

		Hashtable table = new Hashtable();
		// Fills the table from the default config; only "x-gateway" is read from it here, and a
		// missing entry leaves gatewayAddress null.
		Util.loadConfig(null, table);

		audioCaptureSupported = "true".equals(System
				.getProperty("supports.audio.capture"));
		snapshotEncodings = System.getProperty("video.snapshot.encodings");
		mediaVersion = System.getProperty("microedition.media.version");

		gatewayAddress = (String) table.get("x-gateway");
	}

	/**
	 * Safe to call again: the setup block runs only while connection is null, so settings,
	 * encodings and defaults load once per connection.
	 */
	private void startApp() throws ProtocolException, IOException {

		// cold start: restore settings, create the connection handler
		if (connection == null) {
			Hashtable hashtable = new Hashtable();

			this.fillProfile(hashtable);
			// Settings must come from the new connection before parseEncodings and loadDefaults,
			// which both depend on connection state.
			this.connection = new FenlenixConnection(hashtable);
			this.settings = connection.getAppParams();
			this.parseEncodings();
			this.loadDefaults();

		}

		// first start: show registration form
		if (connection.getNickname() == null) {
			Form form = new Form(Strings.getString("view.info.title"));
			form.append(Strings.getString("view.info.txt").replace('|', '\n'));
			form.addCommand(okCommand);
			form.setCommandListener(this);
			display.setCurrent(form);
		} else {
			showMainView();

		}
	}

	/*
	 * Fill the connection parameters with profile data from the app and
	 * system properties.
	 */
	private void fillProfile(Hashtable profile) {
		StringBuffer buffer = new StringBuffer();
		String s;

		// add application version number and platform to the profile
		buffer.append("version=");
		if ((s = midlet.getAppProperty("MIDlet-Version")) != null) {
			buffer.append(s);
			profile.put("v-appversion", s);
		} else {
			buffer.append("unknown");
		}

		buffer.append(',');

		buffer.append("platform=");
		// Generic platform strings ("j2me" or anything starting with "MIDP") carry no device
		// information and are reported as unknown.
		if ((s = System.getProperty("microedition.platform")) != null
				&& !s.equals("j2me") && !s.startsWith("MIDP")) {
			buffer.append(s);
		} else {
			buffer.append("unknown");
		}

		buffer.append(',');

		buffer.append("deviceid=");
		if ((s = midlet.getAppProperty("Fenlenix-DeviceID")) != null) {
			buffer.append(s);
		} else {
			buffer.append("unknown");
		}

		buffer.append(',');

		buffer.append("locale=");
		if ((s = System.getProperty("microedition.locale")) != null
				&& s.trim().length() > 0) {
			buffer.append(s);
		} else {
			buffer.append("unknown");
		}

		profile.put("v-profile", buffer.toString());
	}

	/**
	 * Order matters: the screen is paused before the connection it may use is closed. Close errors
	 * are shown but never rethrown, and connection is always cleared afterwards.
	 */
	public void close() {

		// pause the current screen
		if (currentState != null) {
			currentState.onPause();
		}

		// close connection
		if (connection != null) {
			try {

				connection.close();

			} catch (Exception e) {
				showError(e.toString());
			}

			connection = null;
		}

	}
	
	/**
	 * Send message to those in dest (vector of node names).
	 * @return whether the message was sent
	 */
	public boolean sendMessage(Vector dest, byte[] body, String subj,
			boolean audio) {

		// Assumes connection is non-null; calling this before startApp throws
		// NullPointerException.
		PayloadMessage msg = (PayloadMessage) connection.newMessage("binary");
		StringBuffer b = new StringBuffer();
		Enumeration destList = dest.elements();

		msg.setPayloadData(body);
		msg.setData(subj);
		// The audio flag is passed through as the message's encrypted flag.
		msg.setEncrypted(audio);
		msg.stampTimestamp();

		try {
			// Joins the node names with commas, e.g. ["a","b"] gives "a,b". An empty vector gives
			// an empty "dest" property, as used by sendChatFlag.
			while (destList.hasMoreElements()) {
				String dname = (String) destList.nextElement();
				if (b.length() > 0)
					b.append(',');
				b.append(dname);
			}

			// Every message goes to the gateway module, and the real recipients travel in the
			// "dest" property.
			msg.setAddress(gatewayAddress);
			msg.setProperty("dest", b.toString());
			connection.send(msg);
		} catch (Exception e) {
			e.printStackTrace();
			Util.log(-2, "Controller", "send", e);
			// A storage-full failure is recognised only by this substring in the exception message
			// and gets its own error text.
			if (e.getMessage() != null && e.getMessage().indexOf("Storage full")!=-1){
				System.out.println("thrown: "+e.getMessage());
				showError(Strings.getString("view.main.store.full"));
			}
			else
				showError(Strings.getString("ctrl.err.send"));
			return false;
		}
		return true;
	}



	// Some stuff we use in multiple views: show error alerts and switch to
	// another state
	public void commandAction(Command c, Displayable d) {
		final String operation = "commandAction";

		if (c == exitCommand) {
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		} else {

			// While unregistered, every non-exit command leads to the nickname form. This check
			// comes before the OK branches so registration cannot be skipped.
			if (connection != null && connection.getNickname() == null) {
				showNicknameForm();
			} else if (c == confirmCommand) {
				showMainView();
				// user decided to enable chat
				sendChatFlag(true);
				
			} else if (c == okCommand) {
				showMainView();
			} else if (connection == null) {

				// first start

				try {
					startApp();
				} catch (Exception e) {
					Util.log(-2, "Controller", operation, "error:" + e);
					showError("startApp failed");
				}
			} else if (c == backCommand || c == cancelCommand) {
				// switch to the main screen
				System.gc();
				setScreen(new MainView(this));
			} else if (c == null) {
				// Notify the screen about a choice of a non-main menu and
				// switch to the main screen
				currentState.onPause();
				currentState = null;
				setScreen(new MainView(this));
			}
		}
	}
	
	/**
	 * The extra request parameters table is passed empty; all user-visible strings go in through
	 * labels.
	 */
	private void showNicknameForm(){

		Hashtable labels = new Hashtable();
		Hashtable extraParams = new Hashtable();
		
		labels.put(RegistrationForm.KEY_FORM_TITLE, Strings.getString("view.nickname.title"));
		labels.put(RegistrationForm.KEY_NICKNAME_LABEL, Strings.getString("view.nickname.nn"));
		labels.put(RegistrationForm.KEY_PASSWORD_LABEL, Strings.getString("view.nickname.pw"));
		labels.put(RegistrationForm.KEY_CONFIRM_LABEL, Strings.getString("view.nickname.vpw"));
		labels.put(RegistrationForm.KEY_EMAIL_LABEL, Strings.getString("view.nickname.email"));
		labels.put(RegistrationForm.KEY_FIRST_NAME_LABEL, Strings.getString("view.nickname.first"));
		labels.put(RegistrationForm.KEY_LAST_NAME_LABEL, Strings.getString("view.nickname.last"));
		labels.put(RegistrationForm.KEY_BIRTHYEAR_LABEL, Strings.getString("view.nickname.birth.year"));
		labels.put(RegistrationForm.KEY_GENDER_LABEL, Strings.getString("view.nickname.gender"));
		labels.put(RegistrationForm.KEY_WAIT_TEXT, Strings.getString("view.nickname.registering"));
		labels.put(RegistrationForm.KEY_NICKNAME_REQUIRED, Strings.getString("view.nickname.wrongnn"));
		labels.put(RegistrationForm.KEY_FIRST_NAME_REQUIRED, Strings.getString("view.nickname.wrongfn"));
		labels.put(RegistrationForm.KEY_LAST_NAME_REQUIRED, Strings.getString("view.nickname.wrongln"));
		labels.put(RegistrationForm.KEY_PASSWORD_REQUIRED, Strings.getString("view.nickname.emptypw"));
		labels.put(RegistrationForm.KEY_PASSWORD_MISMATCH, Strings.getString("view.nickname.pwnover"));
		labels.put(RegistrationForm.KEY_EMAIL_INVALID, Strings.getString("view.nickname.wrong.mail.addr"));
		labels.put(RegistrationForm.KEY_BIRTHYEAR_REQUIRED, Strings.getString("view.nickname.wrongby"));
		labels.put(RegistrationForm.KEY_ERROR_PREFIX, Strings.getString("view.nickname.regfailed"));
		labels.put(RegistrationForm.KEY_SUCCESS_TEXT, Strings.getString("view.nickname.regsucc"));
		labels.put(RegistrationForm.KEY_ALERT_TITLE, Strings.getString("view.nickname.error"));
		labels.put(RegistrationForm.KEY_INTERNAL_ERROR, Strings.getString("view.nickname.error.internal"));
		labels.put(RegistrationForm.KEY_NOAUTH_ERROR, Strings.getString("view.nickname.error.password.mismatch"));
		labels.put(RegistrationForm.KEY_BAD_PASSWORD, Strings.getString("view.nickname.error.malformed.password"));
		labels.put(RegistrationForm.KEY_BAD_NICKNAME, Strings.getString("view.nickname.error.malformed.nickname"));
		labels.put(RegistrationForm.KEY_VERSION_ERROR, Strings.getString("view.nickname.error.wrong.version"));
		labels.put(RegistrationForm.KEY_HEADER_TEXT, Strings.getString("view.nickname.registration"));
		labels.put(RegistrationForm.KEY_YES_LABEL, Strings.getString("cmd.yes"));
		labels.put(RegistrationForm.KEY_NO_LABEL, Strings.getString("cmd.no"));
		labels.put(RegistrationForm.KEY_QUESTION_TEXT, Strings.getString("view.nickname.is.registered"));
		labels.put(RegistrationForm.KEY_NETWORK_ERROR, Strings.getString("view.nickname.net.failure"));
		
		labels.put(RegistrationForm.KEY_SHORT_NICKNAME, Strings.getString("view.nickname.error.short.nickname"));
		labels.put(RegistrationForm.KEY_LONG_NICKNAME, Strings.getString("view.nickname.error.long.nickname"));
		labels.put(RegistrationForm.KEY_EXISTING_NICKNAME, Strings.getString("view.nickname.error.nickname.exists"));
		labels.put(RegistrationForm.KEY_NO_NICKNAME, Strings.getString("view.nickname.error.nickname.notfound"));
		labels.put(RegistrationForm.KEY_NO_EMAIL, Strings.getString("view.nickname.error.email.notfound"));
		labels.put(RegistrationForm.KEY_NOT_ALLOWED, Strings.getString("view.nickname.error.notallowed"));
		
		(new RegistrationForm(connection, this, midlet, exitCommand, confirmCommand, labels, extraParams)).showIntro();
	}

	public FenlenixConnection getConnection() {
		return connection;
	}

	/**
	 * Pauses the old screen before the new one registers its listener, refreshes and becomes
	 * current. Passing null clears the display but leaves currentState as it was.
	 */
	public void setScreen(ScreenView state) {

		if (state != null) {
			if (currentState != null)
				currentState.onPause();
			state.listen();
			state.refresh();
			state.show();

			currentState = state;
		} else
			display.setCurrent(null);
	}

	public void showError(String reason) {

		// The alert returns to whatever is current now and stays until dismissed.
		showAlert("!!!", reason, AlertType.ERROR, Alert.FOREVER, display.getCurrent(), null);

	}

	public void showAlert(String title, String text, AlertType type,
			int timeout, Displayable state, CommandListener listener) {
		Alert alert = new Alert(title, text, null, type);
		alert.setTimeout(timeout);
		alert.setCommandListener(listener);
		Display.getDisplay(midlet).setCurrent(alert, state);

		// Also always log warnings and errors by default
		if (type == AlertType.WARNING || type == AlertType.ERROR)
			Util.log(-2, "Controller", "showAlert", text);
	}

	public Display getDisplay() {
		return display;
	}

	public boolean isAudioCaptureSupported() {
		return audioCaptureSupported;
	}

	public boolean isSnapshotSupported() {
		return snapshotEncodings != null;
	}

	public MIDlet getMidlet() {
		return midlet;
	}

	/**
	 * Starting the connection can block, so it runs on a thread; the main view is shown at once
	 * without waiting. Failures are only logged.
	 */
	private void showMainView() {

		connection.setAutoReceipt(true);

		// start the connection in a background thread
		new Thread() {
			public void run() {
				try {
					connection.setStarted(true);
				} catch (Exception e) {
					Util.log(-2, "Controller", "showMainView", e);
					e.printStackTrace();
				}
			}
		}.start();

		// set main menu
		setScreen(new MainView(this));
	}

	/**
	 * Fills encodings so that its first element is always present. It is null when JPEG snapshots
	 * are unsupported and "encoding=jpeg" otherwise.
	 */
	private void parseEncodings() {

		// Currently we expect to support only JPEG.
		if (snapshotEncodings == null
				|| snapshotEncodings.indexOf("encoding=jpeg") == -1) {
			// disable capturing pictures from camera
			encodings.addElement(null);
			return;
		}

		// add JPEG type to the list
		encodings.addElement("encoding=jpeg");

		// accept only specific resolutions
		if (snapshotEncodings.indexOf("width") != -1) {
			// find the type info in the string
			int startPos = 0, endPos = 0;
			// Splits the property on single spaces. endPos becomes -1 on the last token, which is
			// taken up to the end and ends the loop.
			while (endPos != -1) {
				endPos = snapshotEncodings.indexOf(" ", startPos);

				String encoding;
				if (endPos != -1)
					encoding = snapshotEncodings.substring(startPos, endPos);
				else
					encoding = snapshotEncodings.substring(startPos);
								
				// add only the JPEG entries whose width and height are both
				// not larger than 640
				if (encoding.indexOf("jpeg") != -1 && encoding.indexOf("width") != -1 &&
					encoding.indexOf("height") != -1 &&
					Integer.parseInt(getParameter(encoding,"width"))<=640 &&
					Integer.parseInt(getParameter(encoding,"height"))<=640)
					encodings.addElement(encoding);
				// A jpeg token without a size, such as "encoding=jpeg", is skipped; a size that is
				// not a number throws NumberFormatException.
				startPos = endPos + 1;
			}
		} else {
			// add 2 default types if no info available
			encodings.addElement("encoding=jpeg&width=320&height=240");
			encodings.addElement("encoding=jpeg&width=640&height=480");
		}

	}

	public String amrParameter() {
		// Note the inversion: "0" in x-amr adds the AMR parameter, and enableAmr stores "1".
		return "0".equals(settings.get("x-amr")) ? "?encoding=amr" : "";
	}

	/**
	 * The index is not range-checked; a stored index beyond the encodings list throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getSelectedEncoding() {
		// index of the stored image quality in the encodings list, first entry by default
		String quality = (String) settings.get("x-imgqual");
		if (quality == null)
			return (String) encodings.firstElement();
		else
			return (String) encodings.elementAt(Integer.parseInt(quality));
	}

	public void setLowestQuality() {
		settings.put("x-imgqual", "0");
		connection.saveAppParameters();
	}

	public void enableAmr() {
		settings.put("x-amr", "1");
		connection.saveAppParameters();
	}

	public Vector getEncodings() {

		return encodings;
	}

	/**
	 * Needs at least 4 bytes. PNG is matched on bytes 1 to 3, which skips its first signature
	 * byte; anything neither PNG nor GIF is treated as JPEG.
	 */
	public String detectImageFormat(byte[] data) {

		if (data[1] == 'P' && data[2] == 'N' && data[3] == 'G')
			return "png";
		else if (data[0] == 'G' && data[1] == 'I' && data[2] == 'F')
			return "gif";
		else
			return "jpeg";
	}

	/**
	 * Finds the first occurrence of param anywhere in source and skips one separator character.
	 * For example, "encoding=jpeg&width=320&height=240" with "width" gives "320". Because it
	 * matches substrings, "width" would also match inside a longer name.
	 */
	public static String getParameter(String source, String param) {

		int start = source.indexOf(param);
		if (start == -1)
			return "";
		int end = source.indexOf("&", start);
		if (end == -1) {
			return source.substring(start + param.length() + 1);
		} else {
			return source.substring(start + param.length() + 1, end);
		}
	}

	public void addContact(String nickname) {

		// Compares against the stored "ab:" keys without regard to case, so a contact is never
		// added twice under different casing.
		Enumeration e = settings.keys();
		while (e.hasMoreElements()) {
			if (((String) e.nextElement()).toLowerCase().equals(
					"ab:" + nickname.toLowerCase()))
				return;
		}
		settings.put("ab:" + nickname, nickname);
		connection.saveAppParameters();
	}

	public int getAudioVolume() {

		String s = (String) settings.get("x-audiovol");
		if (s != null)
			return Integer.parseInt(s);
		else
			return 50;
	}
	
	public void setChatEnabled(boolean enabled){
		
		chatEnabled = enabled;
		
		if (chatEnabled) settings.put("chat_flag","1");
		else settings.put("chat_flag","0");
		connection.saveAppParameters();
	}
	
	public boolean isChatEnabled(){
		
		return chatEnabled;
	}
	
	/**
	 * The flag is a writeUTF string "1" or "0". The message has no recipients and the kind
	 * "ss.chat", and is sent through sendMessage with the audio/encrypted flag set.
	 */
	public boolean sendChatFlag(boolean value){
		
		String numVal;
		
		if (value) numVal="1"; else numVal="0";
		
		ByteArrayOutputStream bao = new ByteArrayOutputStream(1024);
		DataOutputStream das = new DataOutputStream(bao);

		try {
			das.writeUTF(numVal);
			das.close();
		} catch (IOException e) {
			Util.log(-2, "Controller", "sendChatMsg", e);
		}
		
		return sendMessage(new Vector(), bao.toByteArray(), "ss.chat", true);
	}
	
	/*
	 * Loads default settings
	 */
	
	private void loadDefaults(){
		
		boolean firstStart = false;
		
		Hashtable params = connection.getAppParams();
		
		Object chatFlag = params.get("chat_flag");
		Object addressBook = params.get("x-addrbook");
		
		if (chatFlag != null){
			if (chatFlag.equals("1")) chatEnabled = true;
		}
		else chatEnabled = true;
		
		if (addressBook == null) firstStart=true;
		
		if (firstStart) {
			params.put("ab:fenlenix:eliza","fenlenix:eliza");
			params.put("ab:mailto:support","mailto:support@app.example");
			params.put("x-addrbook","");
			connection.saveAppParameters();	
		}
	}

}
