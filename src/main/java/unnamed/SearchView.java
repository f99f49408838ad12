/*
 * Lets the user fill in search criteria and sends them as a single serialized request. buildItems
 * places the reused field and choice items on the form; when the search command arrives,
 * submitSearch turns the selections into a Hashtable of strings, serializes it and passes it to
 * the controller's sendMessage with an empty recipient list and the "ss.search" type. An alert
 * confirms a successful send, and every other command is forwarded to the controller as a back
 * command.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Search view screen
 */
public class SearchView extends BaseView {
	
	private TextField nicknameField = new TextField(Strings.getString("view.search.nickname"), "", 32, TextField.ANY);
	private TextField firstNameField = new TextField(Strings.getString("view.search.first"), "", 32, TextField.ANY);
	private TextField lastNameField = new TextField(Strings.getString("view.search.last"), "", 32, TextField.ANY);
	/**
	 * Country input is capped at three characters.
	 */
	private TextField countryField = new TextField(Strings.getString("view.search.country"), "", 3, TextField.ANY);
	/**
	 * The option order matters: submitSearch maps each index to a birth-year range.
	 */
	private ChoiceGroup ageGroup = new ChoiceGroup(Strings.getString("view.search.age"), ChoiceGroup.EXCLUSIVE,
			new String[] {
				Strings.getString("view.search.all"),
				"< 20",
				"20 - 30",
				"30 - 40",
				"> 40"
			}, null);	
	private ChoiceGroup genderGroup = new ChoiceGroup(Strings.getString("view.search.gender"), ChoiceGroup.EXCLUSIVE,
			new String[] {
				Strings.getString("view.search.all"),
				"M",
				"F"
			}, null);
	private ChoiceGroup onlineGroup = new ChoiceGroup(Strings.getString("view.search.presence"), ChoiceGroup.EXCLUSIVE,
			new String[] {
				Strings.getString("view.search.all"),
				Strings.getString("view.search.online")
			}, null);
	private static final Command searchCommand = new Command(Strings.getString("cmd.search"), Command.SCREEN, 4);	
	
	public SearchView(Controller app) {
		super(Strings.getString("view.search.title"), app);
	}
	
	/**
	 * The items are fields created once, so earlier input survives a refresh; refresh clears the
	 * form first, which stops the items from being appended twice.
	 */
	public void buildItems() {
		append(onlineGroup);
		append(ageGroup);
		append(genderGroup);
		append(countryField);
		append(nicknameField);
		append(firstNameField);
		append(lastNameField);

		addCommand(searchCommand);
		addCommand(Controller.cancelCommand);
	}

	/**
	 * Handles menu commands for the form.
	 */
	public void commandAction(Command c, Displayable s) {
		if (c == searchCommand) {
			// If the send fails, no alert is shown and the form stays as it is.
			boolean ok = submitSearch();
			if (!ok) {
				return;
			}
			app.showAlert(Strings.getString("view.search.title"),
					Strings.getString("view.search.alert"),
					AlertType.INFO, Alert.FOREVER, this, this);
		} else {
			// Only cancel reaches here among the commands this form adds, and it is passed on as a
			// back command.
			app.commandAction(Controller.backCommand, s);
		}
	}
	
	/**
	 * submit the search request
	 * 
	 * @return success of send attempt
	 */
	private boolean submitSearch()  {
		
		final Hashtable data = new Hashtable();
		
		data.put("nickname", nicknameField.getString());
		data.put("first", firstNameField.getString());
		data.put("last", lastNameField.getString());
		data.put("country", countryField.getString());
		
		// The age buckets are turned into birth-year ranges counted back from the current year Y.
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
    	int todayYear = cal.get(Calendar.YEAR);
    	
    	String age = null;
    	if (ageGroup.getSelectedIndex() == 0) {
    		// "All" gives a range from 1800 up to Y.
    		age = "1800-"+todayYear;
    	} else if (ageGroup.getSelectedIndex() == 1) {
    		age = (todayYear - 20)+"-"+todayYear;
    	} else if (ageGroup.getSelectedIndex() == 2) {
    		// For example, "20 - 30" becomes "(Y-30)-(Y-20)", with birth years from Y-30 to Y-20.
    		age = (todayYear - 30)+"-"+(todayYear - 20);
    	} else if (ageGroup.getSelectedIndex() == 3) {
    		age = (todayYear - 40)+"-"+(todayYear - 30);
    	} else if (ageGroup.getSelectedIndex() == 4) {
    		// "> 40" stops at Y-100 rather than leaving the range open.
    		age = (todayYear - 100)+"-"+(todayYear - 40);
    	}
    	data.put("age", age);
    	
    	if (genderGroup.getSelectedIndex() == 0) {
    		data.put("gender", "all");
    	} else if (genderGroup.getSelectedIndex() == 1) {
    		data.put("gender", "M");
    	} else if (genderGroup.getSelectedIndex() == 2) {
    		data.put("gender", "F");
    	}
    	
    	// Index 0 ("all") sends "n"; any other choice sends "y".
    	String online = (onlineGroup.getSelectedIndex() == 0) ? "n" : "y";
    	data.put("online", online);
    	
		byte[] bytes = null;
		try {
			bytes = HashtableSerializer.serialize(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
    	// An empty Vector is passed as the recipient list, and the result of sendMessage becomes
    	// this method's result.
    	return this.app.sendMessage(new Vector(), bytes, "ss.search", false);
	}
}
