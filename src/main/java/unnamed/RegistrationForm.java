/*
 * Runs a MIDP sign-in flow. showIntro asks a question whose Yes answer leads to the
 * existing-account form (showForm(false)) and whose No answer leads to the new-account form
 * (showForm(true)). When continueCommand is pressed, commandAction validates the fields and writes
 * the values into the connection's application parameters under "v-reg-*" keys, then saves them.
 * It then shows a wait screen and starts a thread that executes run(). run calls
 * connection.register; on success it clears the stored values and forwards continueCommand to the
 * outer listener, and on failure it shows an alert over the form. All visible text is looked up in
 * the strings table by the KEY_ constants.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Show a form for registration.  After the form is submitted, the registration
 * is carried out in a background thread (with a progress indicator shown).
 */

public class RegistrationForm implements CommandListener, Runnable {

	/**
	 * Keys into the strings Hashtable given to the constructor; Hashtable matches Integer keys by
	 * value, so callers may fill the table with any Integer of the same number.
	 */
	public static final Integer KEY_FORM_TITLE = new Integer(0);
	public static final Integer KEY_HEADER_TEXT = new Integer(1);
	public static final Integer KEY_QUESTION_TEXT = new Integer(2);
	public static final Integer KEY_YES_LABEL = new Integer(3);
	public static final Integer KEY_NO_LABEL = new Integer(4);
	public static final Integer KEY_NICKNAME_LABEL = new Integer(5);
	public static final Integer KEY_PASSWORD_LABEL = new Integer(6);
	public static final Integer KEY_CONFIRM_LABEL = new Integer(7);
	public static final Integer KEY_EMAIL_LABEL = new Integer(8);
	public static final Integer KEY_FIRST_NAME_LABEL = new Integer(9);
	public static final Integer KEY_LAST_NAME_LABEL = new Integer(10);
	public static final Integer KEY_BIRTHYEAR_LABEL = new Integer(11);
	public static final Integer KEY_GENDER_LABEL = new Integer(12);
	public static final Integer KEY_WAIT_TEXT = new Integer(13);
	public static final Integer KEY_NICKNAME_REQUIRED = new Integer(14);
	public static final Integer KEY_FIRST_NAME_REQUIRED = new Integer(15);
	public static final Integer KEY_LAST_NAME_REQUIRED = new Integer(16);
	public static final Integer KEY_PASSWORD_REQUIRED = new Integer(17);
	public static final Integer KEY_PASSWORD_MISMATCH = new Integer(18);
	public static final Integer KEY_EMAIL_INVALID = new Integer(19);
	public static final Integer KEY_BIRTHYEAR_REQUIRED = new Integer(20);
	public static final Integer KEY_ERROR_PREFIX = new Integer(21);
	public static final Integer KEY_SUCCESS_TEXT = new Integer(22);
	public static final Integer KEY_ALERT_TITLE = new Integer(23);
	public static final Integer KEY_NETWORK_ERROR = new Integer(24);
	public static final Integer KEY_INTERNAL_ERROR = new Integer(25);
	public static final Integer KEY_NOAUTH_ERROR = new Integer(26);
	public static final Integer KEY_BAD_PASSWORD = new Integer(27);
	public static final Integer KEY_BAD_NICKNAME = new Integer(28);
	public static final Integer KEY_VERSION_ERROR = new Integer(29);
	public static final Integer KEY_SHORT_NICKNAME = new Integer(30);
	public static final Integer KEY_LONG_NICKNAME = new Integer(31);
	public static final Integer KEY_EXISTING_NICKNAME = new Integer(32);
	public static final Integer KEY_NO_NICKNAME = new Integer(33);
	public static final Integer KEY_NO_EMAIL = new Integer(34);
	public static final Integer KEY_NOT_ALLOWED = new Integer(35);

	/**
	 * The optional labels (email, names, birth year, gender) decide whether their fields exist at
	 * all, because showForm creates such a field only when its label is present.
	 */
	private Hashtable strings;
	/**
	 * When non-null, run adds the new-account entries into this same table and passes it to
	 * register.
	 */
	private Hashtable extraParams;
	private TextField nicknameField, passwordField, confirmField;
	/**
	 * These stay null unless a new-account form was built with the matching label; commandAction
	 * and run test them for null to decide what to validate and send.
	 */
	private TextField emailField = null;
	private TextField firstNameField = null;
	private TextField lastNameField = null;
	private TextField birthYearField = null;
	private ChoiceGroup genderGroup = null;
	/**
	 * Created by showWaitScreen and rewritten by run on success, so showWaitScreen must come
	 * first.
	 */
	private StringItem waitItem;
	private Command exitCommand;
	private Command continueCommand;
	private Command yesCommand;
	private Command noCommand;
	/**
	 * Receives commands this class does not handle, and continueCommand once registration
	 * succeeds.
	 */
	private CommandListener listener;
	private MIDlet midlet;
	private FenlenixConnection connection;
	/**
	 * Chosen by showForm; run reads it to pick between creating an account and logging in.
	 */
	private boolean newAccount = true;
	/**
	 * showError returns to this form after its alert, so it holds the last form built by showForm;
	 * showIntro uses its own local form.
	 */
	private Form form;

	public RegistrationForm(FenlenixConnection connection, CommandListener listener, MIDlet midlet, Command exitCommand, Command continueCommand,
			Hashtable strings, Hashtable extraParams) {
		this.connection = connection;
		this.listener = listener;
		this.midlet = midlet;
		this.exitCommand = exitCommand;
		this.continueCommand = continueCommand;
		this.strings = strings;
		this.extraParams = extraParams;
	}

	public void showIntro() {
		// Intro screen: the question, answered Yes (type OK) or No (type CANCEL).
		Form form = new Form((String) strings.get(KEY_HEADER_TEXT));
		form.append((String) strings.get(KEY_QUESTION_TEXT));
		// commandAction recognises these two commands by identity, so they must be created here
		// before the user can answer.
		yesCommand = new Command((String) strings.get(KEY_YES_LABEL), Command.OK, 1);
		noCommand = new Command((String) strings.get(KEY_NO_LABEL), Command.CANCEL, 1);
		form.addCommand(yesCommand);
		form.addCommand(noCommand);
		form.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(form);
	}

	/**
	 * Labels with a leading "*" mark required entries; the confirm field and all optional fields
	 * are built only for a new account.
	 */
	public void showForm(boolean newAccount) {
		this.newAccount = newAccount;
		if (this.newAccount) {
			form = new Form((String) strings.get(KEY_HEADER_TEXT));
		} else {
			form = new Form((String) strings.get(KEY_FORM_TITLE));
		}
		form.addCommand(exitCommand);
		form.setCommandListener(this);
		// Nickname and password accept at most 32 characters each.
		nicknameField = new TextField("*" + strings.get(KEY_NICKNAME_LABEL), "", 32, TextField.ANY);
		passwordField = new TextField("*" + strings.get(KEY_PASSWORD_LABEL), "", 32, TextField.PASSWORD);

		if (this.newAccount) {
			confirmField = new TextField("*" + strings.get(KEY_CONFIRM_LABEL), "", 32, TextField.PASSWORD);
		}

		Object label = null;

		if ((label = strings.get(KEY_EMAIL_LABEL)) != null) {
			if (this.newAccount) {
				emailField = new TextField("*" + label, "", 32, TextField.ANY);
			}
		}

		if ((label = strings.get(KEY_FIRST_NAME_LABEL)) != null) {
			if (this.newAccount) {
				firstNameField = new TextField("*" + label, "", 32, TextField.ANY);
			}
		}

		if ((label = strings.get(KEY_LAST_NAME_LABEL)) != null) {
			if (this.newAccount) {
				lastNameField = new TextField("*" + label, "", 32, TextField.ANY);
			}
		}

		if ((label = strings.get(KEY_BIRTHYEAR_LABEL)) != null) {
			if (this.newAccount) {
				// A NUMERIC field limited to 4 characters, so a year such as 1990 fits exactly.
				birthYearField = new TextField("*" + label, "", 4, TextField.NUMERIC);
			}
		}

		if ((label = strings.get(KEY_GENDER_LABEL)) != null) {
			if (this.newAccount) {
				String[] values = new String[] {
						"M", "F"
				};
				// Index 0 is "M" and index 1 is "F"; commandAction and the restore step below rely
				// on this order.
				genderGroup = new ChoiceGroup((String) label, Choice.EXCLUSIVE, values, null);
			}
		}

		// A stored "v-reg-nn" wins over the v-nickname property. Only when no nickname is stored
		// and the property exists is it copied in, with the password taken from v-password or, if
		// that is absent, the nickname itself. For example, v-nickname "abc" with no v-password
		// stores password "abc".
		String propertyNickname = midlet.getAppProperty("v-nickname");
		// This table is modified in place, and each batch of changes is followed by
		// saveAppParameters.
		Hashtable params = connection.getAppParams();
		String nickname = (String) params.get("v-reg-nn");
		// without stored credentials, preset them from the application
		// properties when those provide a nickname
		if (nickname == null && propertyNickname != null) {
			nickname = propertyNickname;
			String password = midlet.getAppProperty("v-password");
			if (password == null) {
				password = propertyNickname;
			}
			params.put("v-reg-nn", propertyNickname);
			params.put("v-reg-pw", password);
			connection.saveAppParameters();
		}

		// The append order below sets the on-screen order of the fields.
		form.append(nicknameField);
		form.append(passwordField);
		if (confirmField != null) {
			form.append(confirmField);
		}
		if (emailField != null) {
			form.append(emailField);
		}
		if (firstNameField != null) {
			form.append(firstNameField);
		}
		if (lastNameField != null) {
			form.append(lastNameField);
		}
		if (birthYearField != null) {
			form.append(birthYearField);
		}
		if (genderGroup != null) {
			form.append(genderGroup);
		}
		form.addCommand(continueCommand);

		// attach data, use persisted settings as defaults if they exist
		if (nickname != null) {
			// The nickname and password are restored whenever a nickname is known, so a login form
			// is prefilled too.
			nicknameField.setString(nickname);
			passwordField.setString((String) params.get("v-reg-pw"));
			// "v-reg-pwv" is written only after a confirm field passed its check, so the other
			// profile fields are restored only after an earlier new-account submission.
			if (params.get("v-reg-pwv") != null) {
				if (confirmField != null) {
					confirmField.setString((String) params.get("v-reg-pwv"));
				}
				if (emailField != null) {
					emailField.setString((String) params.get("v-reg-em"));
				}
				if (firstNameField != null) {
					firstNameField.setString((String) params.get("v-reg-fn"));
				}
				if (lastNameField != null) {
					lastNameField.setString((String) params.get("v-reg-ln"));
				}
				if (birthYearField != null) {
					birthYearField.setString((String) params.get("v-reg-by"));
				}
				if (genderGroup != null) {
					String currentSelection = (String) params.get("v-reg-gen");
					// A stored "M" selects index 0; any other stored value selects index 1.
					genderGroup.setSelectedIndex(((currentSelection.equals("M")) ? 0 : 1), true);
				}
			}
		}

		Display.getDisplay(midlet).setCurrent(form);
	}

	/**
	 * The wait text replaces the form, and register then runs on a separate thread rather than
	 * inside the command callback.
	 */
	private void showWaitScreen() {
		Form form = new Form((String) strings.get(KEY_HEADER_TEXT));
		waitItem = new StringItem("", strings.get(KEY_WAIT_TEXT).toString());
		form.append(waitItem);
		Display.getDisplay(midlet).setCurrent(form);

		Thread thread = new Thread(this);
		thread.start();

	}

	/**
	 * The two intro commands choose login (yesCommand) or new account (noCommand);
	 * continueCommand validates and submits; anything else goes to the outer listener.
	 */
	public void commandAction(Command c, Displayable d) {
		// Commands are matched by identity against the instances this class created or received.
		if (c == yesCommand) {
			showForm(false);
		} else if (c == noCommand) {
			showForm(true);
		} else if (c == continueCommand) {
			// Checks run in field order. The first failure shows an alert and returns; values
			// accepted before it are already put into params but are saved only when every check
			// passes.
			Hashtable params = connection.getAppParams();
			String value = null;

			// The nickname is trimmed, so input made only of spaces counts as empty.
			value = nicknameField.getString().trim();
			if (value.length() == 0) {
				showError((String) strings.get(RegistrationForm.KEY_NICKNAME_REQUIRED));
				return;
			} else {
				params.put("v-reg-nn", value);
			}

			// The password is stored trimmed, although the confirm check below compares untrimmed
			// text.
			value = passwordField.getString().trim();
			if (value.length() == 0) {
				showError((String) strings.get(KEY_PASSWORD_REQUIRED));
				return;
			} else {
				params.put("v-reg-pw", value);
			}

			if (confirmField != null) {
				// The comparison uses the raw field texts. For example, password "ab " and confirm
				// "ab" do not match, so both fields are cleared for re-entry.
				value = confirmField.getString();
				if (!value.equals(passwordField.getString())) {
					showError((String) strings.get(KEY_PASSWORD_MISMATCH));
					confirmField.setString("");
					passwordField.setString("");
					return;
				} else {
					params.put("v-reg-pwv", value.trim());
				}
			}

			if (emailField != null) {
				value = emailField.getString();
				// The only email check is the presence of "@"; "a@" passes.
				if (value.indexOf("@") == -1) {
					showError((String) strings.get(KEY_EMAIL_INVALID));
					return;
				} else {
					params.put("v-reg-em", value.trim());
				}
			}

			if (firstNameField != null) {
				value = firstNameField.getString();
				// The name and birth-year checks trim the text only for the emptiness test; the
				// untrimmed text is what gets stored.
				if (value.trim().length() == 0) {
					showError((String) strings.get(KEY_FIRST_NAME_REQUIRED));
					return;
				} else {
					params.put("v-reg-fn", value);
				}
			}

			if (lastNameField != null) {
				value = lastNameField.getString();
				if (value.trim().length() == 0) {
					showError((String) strings.get(KEY_LAST_NAME_REQUIRED));
					return;
				} else {
					params.put("v-reg-ln", value);
				}
			}

			if (birthYearField != null) {
				value = birthYearField.getString();
				if (value.trim().length() == 0) {
					showError((String) strings.get(KEY_BIRTHYEAR_REQUIRED));
					return;
				} else {
					params.put("v-reg-by", value);
				}
			}

			if (genderGroup != null) {
				// Selection 0 is stored as "M"; any other index is stored as "F".
				int selection = genderGroup.getSelectedIndex();
				params.put("v-reg-gen", ((selection == 0) ? "M" : "F"));
			}

			// persist any entered values
			connection.saveAppParameters();

			// All fields are valid and saved at this point, so the background registration can
			// begin.
			showWaitScreen();
		} else {
			// pass along commands this form isn't using
			if (listener != null)
				listener.commandAction(c, null);

		}
	}

	/**
	 * Reads its inputs only from the application parameters that commandAction saved, not from the
	 * text fields.
	 */
	public void run() {
		Hashtable params = connection.getAppParams();
		String nickname = (String) params.get("v-reg-nn");
		// A nickname containing '|' is rejected here before any network call.
		if (nickname.indexOf('|') != -1) {
			showError(strings.get(KEY_ERROR_PREFIX) + ": " + strings.get(KEY_BAD_NICKNAME));
			return;
		}

		// in a background thread now, start connection
		try {
			// Each of these properties may be missing; a value is added to the request only when
			// it is non-null.
			String phoneNumber = midlet.getAppProperty("Fenlenix-Phone");

			String referer = midlet.getAppProperty("Fenlenix-Referer");
			String appver = midlet.getAppProperty("MIDlet-Version");

			String locale = System.getProperty("microedition.locale");
			String encoding = System.getProperty("microedition.encoding");
			String platform = System.getProperty("microedition.platform");
			// A null platform, "j2me", or a name starting with "MIDP" (for example "MIDP-2.0") is
			// replaced by the Fenlenix-DeviceID property, which may itself be null and is then
			// omitted.
			if (platform == null ||
					platform.equals("j2me") ||
					platform.startsWith("MIDP")) {
				// no usable platform name, use the configured device id instead
				platform = midlet.getAppProperty("Fenlenix-DeviceID");
			}

			Hashtable requestParams = (extraParams == null) ? new Hashtable() : extraParams;

			// The null checks on the fields decide which stored profile values are sent, mirroring
			// what commandAction validated.
			if (newAccount) {
				if (firstNameField != null) {
					requestParams.put("first", params.get("v-reg-fn"));
				}
				if (lastNameField != null) {
					requestParams.put("last", params.get("v-reg-ln"));
				}
				if (emailField != null) {
					requestParams.put("email", params.get("v-reg-em"));
				}
				if (birthYearField != null) {
					requestParams.put("birthyear", params.get("v-reg-by"));
				}
				if (genderGroup != null) {
					requestParams.put("gender", params.get("v-reg-gen"));
				}
				if (phoneNumber != null) {
					requestParams.put("phone", phoneNumber);
				}
				if (referer != null) {
					requestParams.put("src", referer);
				}
				if (appver != null) {
					requestParams.put("appver", appver);
				}
				if (locale != null) {
					requestParams.put("locale", locale);
				}
				if (platform != null) {
					requestParams.put("platform", platform);
				}
				if (encoding != null) {
					requestParams.put("encoding", encoding);
				}

				// The "v-appid" application parameter, when present, is forwarded under the same
				// key.
				Object appId = params.get("v-appid");
				if (appId != null) {
					requestParams.put("v-appid", appId);
				}

				// The final true marks account creation; the login branch below passes no extra
				// parameters and false.
				connection.register(nickname, (String) params.get("v-reg-pw"), requestParams, true);
			} else {
				// log in to an existing account
				connection.register(nickname, (String) params.get("v-reg-pw"), null, false);
			}
		} catch (IOException e) {
			// Network failures show the network text alone, without the error prefix.
			showError((String) strings.get(KEY_NETWORK_ERROR));
			return;
		} catch (ProtocolException e) {
			// Codes are searched in the order below and the first match picks the localized text.
			// For example, a message containing "C:BDPASS" shows KEY_BAD_PASSWORD, while an
			// unmatched message is shown unchanged after the prefix.
			String message = e.getMessage();
			if (message.indexOf("C:INTERN") != -1) {
				message = (String) strings.get(KEY_INTERNAL_ERROR);
			} else if (message.indexOf("C:NOAUTH") != -1) {
				message = (String) strings.get(KEY_NOAUTH_ERROR);
			} else if (message.indexOf("C:BDPASS") != -1) {
				message = (String) strings.get(KEY_BAD_PASSWORD);
			} else if (message.indexOf("C:BDNICK") != -1) {
				message = (String) strings.get(KEY_BAD_NICKNAME);
			} else if (message.indexOf("C:VERSIO") != -1) {
				message = (String) strings.get(KEY_VERSION_ERROR);
			} else if (message.indexOf("C:SHNICK") != -1) {
				message = (String) strings.get(KEY_SHORT_NICKNAME);
			} else if (message.indexOf("C:LNNICK") != -1) {
				message = (String) strings.get(KEY_LONG_NICKNAME);
			} else if (message.indexOf("C:EXNICK") != -1) {
				message = (String) strings.get(KEY_EXISTING_NICKNAME);
			} else if (message.indexOf("C:NONICK") != -1) {
				message = (String) strings.get(KEY_NO_NICKNAME);
			} else if (message.indexOf("C:NOMAIL") != -1) {
				message = (String) strings.get(KEY_NO_EMAIL);
			} else if (message.indexOf("C:NOALOW") != -1) {
				message = (String) strings.get(KEY_NOT_ALLOWED);
			} else if (message.indexOf("C:SRVERR") != -1) {
				message = (String) strings.get(KEY_NETWORK_ERROR);
			}

			showError(strings.get(KEY_ERROR_PREFIX) + ": " + message);
			return;
		} catch (Exception e) {
			// Any other exception shows the prefix followed by its raw message.
			showError(strings.get(KEY_ERROR_PREFIX) + ": " + e.getMessage());
			return;
		}
		// Reached only when register returned normally; the wait screen then shows the success
		// text.
		waitItem.setText((String) strings.get(KEY_SUCCESS_TEXT));

		// The entered values are cleared and saved only after a successful register, so failed
		// attempts keep them for the next showForm.
		clearStoredCredentials();

		// Waits 2000 ms with the success text shown before control moves on.
		Util.sleep(2000L);

		// chain to the next step
		if (listener != null) {
			// Forwarding continueCommand with a null displayable tells the outer listener this
			// step is finished.
			listener.commandAction(continueCommand, null);
		}
	}

	/**
	 * Removes the values entered during registration from the stored
	 * application parameters once registration has succeeded.
	 */
	private void clearStoredCredentials() {
		// All eight "v-reg-" keys are removed; other entries such as "v-appid" are kept.
		Hashtable params = connection.getAppParams();
		params.remove("v-reg-nn");
		params.remove("v-reg-pw");
		params.remove("v-reg-pwv");
		params.remove("v-reg-em");
		params.remove("v-reg-fn");
		params.remove("v-reg-ln");
		params.remove("v-reg-by");
		params.remove("v-reg-gen");
		// persist the cleared state
		connection.saveAppParameters();
	}

	/**
	 * The alert stays until the user dismisses it (FOREVER), after which the display returns to
	 * the form field.
	 */
	private void showError(String message) {
		Alert alert = new Alert((String) strings.get(KEY_ALERT_TITLE), message, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(midlet).setCurrent(alert, form);
	}
}
