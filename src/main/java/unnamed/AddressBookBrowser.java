/*
 * Shows the stored address entries as a sorted list and lets the user pick, view, add or delete
 * one. The entries live in a single Hashtable taken from the connection's app parameters. Each
 * address key is "ab:" plus a type prefix plus a name. reload() rebuilds the list from those keys,
 * and each add or delete writes the whole table back through the outbox queue's persistent
 * storage. Picking an item records its name and address and passes SELECT_COMMAND to the caller's
 * listener, which then reads them through the getters.
 */
package unnamed;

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
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

import fenlenix.client.api.storage.pers.PersistentStorage;

public class AddressBookBrowser extends List implements CommandListener {
	private MIDlet midlet;
	private Displayable returnTo;
	/**
	 * Set only when the user picks an item and cleared to null on Back, so the caller's listener
	 * reads the pick from here after SELECT_COMMAND arrives.
	 */
	private String selectedName = null;
	private String selectedAddress = null;
	/**
	 * Matched against the full stored key, including its "ab:" start; null lists every address
	 * entry.
	 */
	private String filterPrefix;
	private Form detailForm;
	private Command backCommand, newCommand;
	private Command viewCommand, deleteCommand, saveCommand;
	private CommandListener listener;
	private PersistentStorage storage;
	private Hashtable entries = new Hashtable();
	private Hashtable resources;
	
	public AddressBookBrowser(MIDlet midlet, Displayable returnTo,
			FenlenixConnection conn, CommandListener listener, Command backCommand,
			String filterPrefix, Hashtable resources)
	throws ProtocolException, RecordStoreException, IOException {
		// The constructor builds the commands, loads and sorts the entries, then makes this list
		// the current screen itself, so a caller only needs to construct it.
		super((String) resources.get("address.title"), List.IMPLICIT);
		this.midlet = midlet;
		this.returnTo = returnTo;
		this.listener = listener;
		this.backCommand = backCommand;
		this.filterPrefix = filterPrefix;
		this.resources = resources;
		// The cast throws ClassCastException unless the outbox queue is a PersistentStorage.
		storage = (PersistentStorage) conn.getOutbox().getQueue();
		newCommand = new Command((String) this.resources.get("address.cmd.new"),
				Command.SCREEN, 2);
		viewCommand = new Command((String) this.resources.get("address.cmd.view"),
				Command.SCREEN, 1);
		deleteCommand = new Command((String) this.resources.get("address.cmd.delete"),
				Command.SCREEN, 4);
		saveCommand = new Command((String) this.resources.get("address.cmd.save"),
				Command.SCREEN, 1);
		// The table may also hold keys that do not start with "ab:"; these are never listed but
		// are written back with every save.
		entries = conn.getAppParams();
		reload();
		addCommand(backCommand);
		addCommand(viewCommand);
		addCommand(deleteCommand);
		addCommand(newCommand);
		setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(this);
	}
	
	public String getSelectedName() {
		return selectedName;
	}
	
	public String getSelectedAddress() {
		return selectedAddress;
	}

	private void deleteSelected()
	throws ProtocolException, IOException, RecordStoreException {
		// Throws ProtocolException when nothing is selected, before anything is removed.
		int selectedIndex = selectedIndex();
		String name = getString(selectedIndex);
		delete(selectedIndex);
		// The list text is the key without "ab:", so prefixing it again finds the entry; for
		// example, list item "mailto:Ann" removes key "ab:mailto:Ann".
		entries.remove("ab:" + name);
		storage.write(entries);
	}

	private void showEditor() {
		// The one-argument editor starts with empty fields; Save on it is handled in
		// commandAction, and Back returns to the list without saving.
		AddressEditForm newAddress = new AddressEditForm(resources);
		newAddress.addCommand(backCommand);
		newAddress.addCommand(saveCommand);
		newAddress.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(newAddress);
	}

	private void saveEntry(AddressEditForm newAddress)
	throws Exception {
		// Validation runs before put, so a bad address throws and leaves both the table and
		// storage unchanged.
		String address = newAddress.getValidAddress();
		// Saving the same name with the same type replaces the old entry, because the key is "ab:"
		// plus type prefix plus name.
		entries.put("ab:" + newAddress.getFullAddress(), address);
		storage.write(entries);
	}

	public void commandAction(Command c, Displayable d) {
		if (d == this) {
			try {
				if (c == List.SELECT_COMMAND) {
					selectedName = getString(selectedIndex());
					selectedAddress = (String) entries.get("ab:" + selectedName);
					listener.commandAction(List.SELECT_COMMAND, this);
				} else if (c == backCommand) {
					selectedName = null;
					selectedAddress = null;
					listener.commandAction(backCommand, this);
				} else if (c == viewCommand) {
					showDetails();
				} else if (c == deleteCommand) {
					deleteSelected();
				} else if (c == newCommand) {
					showEditor();
				} else {
					// Any command on the list not matched above opens the details view.
					showDetails();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Errors from the list screen show an alert that returns to returnTo afterwards,
				// not to this list.
				showError(ex.toString(), returnTo);
			}
		} else if (d == detailForm) {
			if (c == backCommand) {
				Display.getDisplay(midlet).setCurrent(this);
			}
		} else if (d instanceof AddressEditForm) {
			AddressEditForm newAddress = (AddressEditForm) d;
			if (c == saveCommand) {
				try {
					saveEntry(newAddress);
				} catch (Exception ex) {
					showError(
							"Error saving address: " + ex.getMessage(), d);
					// Returning here keeps the editor beneath the alert, so the user can correct
					// the input.
					return;
				}
				reload();
			}
			// Reached both after a successful Save and for any other editor command, such as Back.
			Display.getDisplay(midlet).setCurrent(this);
		}
	}

	private void showDetails()
	throws ProtocolException {
		String name = getString(selectedIndex());
		// If the key is missing, address is null and the form shows "null" through string
		// concatenation.
		String address = (String) entries.get("ab:"+name);
		detailForm = new Form(name);
		detailForm.append(resources.get("address.name") + " " + name + "\n");
		detailForm.append(resources.get("address.address") + " " + address);
		detailForm.addCommand(backCommand);
		detailForm.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(detailForm);
	}

	public void reload() {
		Enumeration en = entries.keys();
		// The size is read once because each delete(0) shrinks the list; deleting index 0 that
		// many times empties it.
		int currSize = size();
		for (int i = 0; i < currSize; i++) {
			delete(0);
		}

		String entry;
		Vector items = new Vector();
		while (en.hasMoreElements()) {
			entry = (String) en.nextElement();
			if (entry.startsWith("ab:") &&
					(filterPrefix == null || entry.startsWith(filterPrefix))) {
				items.addElement(entry);
			}
		}
		String [] itemArray = new String[items.size()];
		items.copyInto(itemArray);
		// Sorting the full keys groups entries by type, since all share "ab:"; String.compareTo
		// orders by char value, so "ab:fenlenix:" keys come before "ab:mailto:" and "ab:skype:",
		// and uppercase sorts before lowercase.
		sortRange(itemArray, 0, itemArray.length-1);
		for (int i = 0; i < itemArray.length; i++) {
			// substring(3) strips "ab:", so the list shows type prefix plus name, for example
			// "skype:Bob".
			append(itemArray[i].substring(3), null);
		}
	}

	private int selectedIndex()
	throws ProtocolException {
		int selectedIndex = getSelectedIndex();
		// getSelectedIndex() returns -1 when nothing is selected, for instance on an empty list.
		if (selectedIndex < 0) {
			throw new ProtocolException("No item selected");
		}
		return selectedIndex;
	}

	public void showError(String str, Displayable d) {
		Util.log(1, "AddressBookBrowser", "handleError", "str: ", str);
		Alert alert = new Alert("Error", str, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(midlet).setCurrent(alert, d);
	}
	
	private void sortRange(String [] items, int left, int right) {
		// in-place quicksort of items[left..right]
		if (left < right) {
			int i = left, j = right;
			
			// Uses the middle element as pivot; i and j move toward each other and swap pairs on
			// the wrong side. The loop ends with j < i, leaving items[left..j] not above the pivot
			// and items[i..right] not below it.
			String pivot = items[(left + right) / 2];
			while (i <= j) {
				while (items[i].compareTo(pivot) < 0) {
					i++;
				}
				while (items[j].compareTo(pivot) > 0) {
					j--;
				}
				if (i <= j) {
					swap(items, i, j);
					i++;
					j--;
				}
			}
			// Example: [c, a, b] with pivot a: i stops at 0 and j at 1, the swap gives [a, c, b],
			// and i=1, j=0 ends the loop; then ranges [0..0] and [1..2] are sorted, the first
			// being a single element.
			sortRange(items, left, j);
			sortRange(items, i, right);
		}
	}
	
	private void swap(String [] a, int i, int j) {
		String t = a[i];
		a[i] = a[j];
		a[j] = t;
	}
}
