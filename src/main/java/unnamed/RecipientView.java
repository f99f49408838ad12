/*
 * Collects a list of message recipients, either typed in by hand or picked from an address book
 * browser, and hands the send request back to the parent form. Every command first lands in
 * commandAction, which records it in currentCommand, updates the recipients and recipientLabels
 * vectors, and then calls refresh. Because refresh clears the form and calls buildItems, the
 * recorded command decides which screen is rebuilt: the entry fields, the browser, or the list of
 * chosen recipients. The recipients vector holds addresses, recipientLabels holds the matching
 * display text, and getRecipients hands out the live vector.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Recipient selection screen
 */
public class RecipientView extends BaseView {
	
	private final String viewName = "RecipientView";
	
	private static final Command enterCommand = new Command(Strings.getString("cmd.enter"), Command.SCREEN, 1);
	private static final Command lookupCommand = new Command(Strings.getString("cmd.lookup"), Command.SCREEN, 2);
	private static final Command sendCommand = new Command(Strings.getString("cmd.send"), Command.OK, 3);
	private static final Command okCommand = new Command(Strings.getString("cmd.ok"), Command.OK, 1);
	
	/**
	 * Kept in step with recipientLabels: every add puts one element into each, at the same index.
	 */
	private final Vector recipients;
	private final Vector recipientLabels;
	/**
	 * Set by commandAction before refresh, so buildItems can tell which screen to show; any
	 * command other than enter or lookup falls through to the list screen.
	 */
	private Command currentCommand = null;
	
	private TextField addressField;
	private ChoiceGroup typeGroup;
		
	private BaseView parentView;
	
	/**
	 * Create recipient dialogue form
	 * 
	 * @param app associated Controller
	 * @param parentView parent form
	 */
	public RecipientView(Controller app, BaseView parentView) {
		super(Strings.getString("view.recip.title"), app);
		
		recipients = new Vector();
		recipientLabels = new Vector();
		this.parentView = parentView;
		addCommand(Controller.cancelCommand);
	}
	
	public void buildItems() {
		// The entry screen swaps the menu for the OK command only, so the user must confirm or
		// cancel before returning to the list.
		if (currentCommand == enterCommand) {
			typeGroup = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
			addressField = new TextField(Strings.getString("view.recip.field.title")+":", "", 128, TextField.ANY);
			typeGroup.append(Strings.getString("view.recip.email"), null);
			typeGroup.append(Strings.getString("view.recip.skype"), null);
			typeGroup.append(Strings.getString("view.recip.fenlenix"), null);
			append(typeGroup);
			append(addressField);
			removeCommand(enterCommand);
			removeCommand(lookupCommand);
			removeCommand(sendCommand);
			addCommand(okCommand);

		} else if (currentCommand == lookupCommand) {
			try {
				// The browser is given this form as its listener, so its select and back commands
				// arrive in commandAction below.
				new AddressBookBrowser(app.getMidlet(), this, model, this, Controller.backCommand, null, Strings.getAddressBookStrings());
			} catch (Exception x) {
				x.printStackTrace();
				app.showError(x.getMessage());
			}
		} else {
			removeCommand(okCommand);
			addCommand(enterCommand);
			addCommand(lookupCommand);
			// Send is offered only once at least one recipient has been added.
			if (recipients.size() > 0) addCommand(sendCommand);
			if (recipientLabels.size() == 0) {
				append(Strings.getString("view.recip.info"));
			} else {
				for (Enumeration e = recipientLabels.elements(); e.hasMoreElements();)
					append(e.nextElement()+"\n");
			}
		}
	}

	/**
	 * Handles menu commands for the form.
	 */
	public void commandAction(Command c, Displayable s) {	
		// Recorded before branching so that the refresh at the end rebuilds the screen for this
		// command; after OK, select or back, this falls to the list screen.
		currentCommand = c;
		if (c == okCommand) {
			String addr = addressField.getString().trim();
			int typeIndex = typeGroup.getSelectedIndex();
			// Index 0 maps to "mailto:", 1 to "skype:" and any other index, such as the third
			// option, to "acme:".
			String prefix = (typeIndex == 0) ? "mailto:" :
				((typeIndex == 1) ? "skype:" : "acme:");
			if (!isValidAddress(prefix, addr)) {
				app.showAlert("!!!", Strings.getString("view.recip.err.addr"),
						AlertType.ERROR, Alert.FOREVER, s, null);
				// Returns before refresh, so the entry screen and its typed text stay in place
				// behind the alert.
				return;
			} else {
				String buddy = prefix + addr;
				recipients.addElement(buddy);
				// Hand-typed entries use the prefixed address itself as their label.
				recipientLabels.addElement(buddy);
				app.addContact(buddy);
			}
		} else if (c == List.SELECT_COMMAND) {
			// Only the address book browser is expected to issue SELECT_COMMAND here, so the
			// source is cast to it.
			AddressBookBrowser abb = (AddressBookBrowser)s;
			recipients.addElement(abb.getSelectedAddress());
			recipientLabels.addElement(abb.getSelectedName());
			app.getDisplay().setCurrent(this);
		} else if (c == Controller.backCommand) {
			app.getDisplay().setCurrent(this);
		} else if (c == Controller.cancelCommand) {
			app.getDisplay().setCurrent(parentView);
		} else if (c == sendCommand) {
			parentView.commandAction(c, s);
			// Skips refresh; the parent form handles sending.
			return;
		}
		
		refresh();
	}
	
	/**
	 * An empty address always fails; e-mail needs an '@' anywhere, and the other types must start
	 * with an ASCII letter, so "bob" passes as Skype but "1bob" does not.
	 */
	private boolean isValidAddress(String prefix, String addr) {
		if (addr.length() == 0) return false;
		if (prefix.equals("mailto:")) {
			int index = addr.indexOf('@');
			if (index == -1) return false;
		} else {
			// should start with a letter
			char c = addr.charAt(0);
			if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z')) return false;
		}
		return true;
	}
	
	public Vector getRecipients() {
		return recipients;
	}
}
