/*
 * A form for entering one address entry: a type choice, a name of at most 15 characters and an
 * address of at most 128. The chosen type supplies a prefix that AddressBookBrowser puts in front
 * of both the name, for the storage key, and the address, for the stored value.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class AddressEditForm extends Form {
	private TextField nameField;
	private TextField addressField;
	private ChoiceGroup typeChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
	
   	public AddressEditForm(Hashtable resources) {
		this("", "", resources);
	}
   	
	public AddressEditForm(String name, String address,
			Hashtable resources) {
		super((String) resources.get("address.enter.address"));
		typeChoice.append("e-mail", null);
		typeChoice.append("skype", null);
		typeChoice.append("fenlenix", null);
		nameField = new TextField((String) resources.get("address.name"),
				null, 15, TextField.ANY);
		nameField.setString(name);
		addressField = new TextField((String) resources.get("address.address"),
				null, 128, TextField.ANY);
		addressField.setString(address);
		append(typeChoice);
		append(nameField);
		append(addressField);		
	}
	
	/**
	 * Index 0 gives "mailto:" and 1 gives "skype:"; any other index, including -1 when nothing is
	 * selected, gives "fenlenix:".
	 */
	private String selectedPrefix() {
		int idx = typeChoice.getSelectedIndex();
		if (idx == 0) {
			return "mailto:";
		} else if (idx == 1) {
			return "skype:";
		} else {
			return "fenlenix:";
		}
	}
	
	public String getFullAddress() {
		return selectedPrefix() + nameField.getString();
	}

	public String getValidAddress()
	throws Exception {
		String address = addressField.getString();
		String type = selectedPrefix();
		char c = address.length() == 0 ? '\0' : address.charAt(0);
		if (address.length() == 0 ||
				(type.equals("mailto:") && address.indexOf('@') == -1) ||
				(!(c >= 'A' && c <= 'Z') && !(c >= 'a' && c <= 'z'))) {
			throw new Exception("Bad address.");
		}
		return type + address;
	}
}
