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
   	
	public AddressEditForm(String address, String name,
			Hashtable resources) {
		super((String) resources.get("address.enter.address"));
		typeChoice.append("e-mail", null);
		typeChoice.append("skype", null);
		typeChoice.append("fenlenix", null);
		nameField = new TextField((String) resources.get("address.name"),
				null, 15, TextField.ANY);
		// The first constructor argument fills the name field and the second fills the address
		// field.
		nameField.setString(address);
		addressField = new TextField((String) resources.get("address.address"),
				null, 128, TextField.ANY);
		addressField.setString(name);
		append(typeChoice);
		append(nameField);
		append(addressField);		
	}
	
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
		String name = addressField.getString();
		String type = selectedPrefix();
		char c = name.length() == 0 ? '\0' : name.charAt(0);
		if (name.length() == 0 ||
				(type.equals("mailto:") && name.indexOf('@') == -1) ||
				(!(c >= 'A' && c <= 'Z') && !(c >= 'a' && c <= 'z'))) {
			throw new Exception("Bad address.");
		}
		return type + name;
	}
}
