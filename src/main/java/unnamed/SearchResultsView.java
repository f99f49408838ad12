package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * Lists nickname keys from a search result table; each key maps to a Hashtable of user details.
 */
public class SearchResultsView extends List implements ScreenView {

	private Controller controller;
	private Hashtable results;
	private Vector nicknames = new Vector();

	private static final Command sendCommand = new Command(Strings.getString("cmd.send"), Command.SCREEN, 4);
	private static final Command addAddressBookCommand = new Command(Strings.getString("cmd.add.address.book"), Command.SCREEN, 4);
	/**
	 * A local back command used only on the details form, so it returns to this list instead of
	 * the inbox.
	 */
	private static final Command backCommand = new Command(Strings.getString("cmd.back"), Command.BACK, 1);
	
	public SearchResultsView(Controller controller, Hashtable results){

		super(Strings.getString("view.search.users.title"), List.IMPLICIT);
		
		this.controller = controller;
		this.results = results;
		
		addCommand(Controller.backCommand);
		addCommand(sendCommand);
		addCommand(addAddressBookCommand);
	}

	/** Command action handler. */
	public void commandAction(Command c, Displayable d) {

		// The "no user" entry has no nickname to show, send to or add.
		if (c != backCommand && c != Controller.backCommand && getSelectedIndex() >= nicknames.size()) return;

		if (c == List.SELECT_COMMAND) {
			// The nicknames vector mirrors the list entries index for index; refresh rebuilds both
			// together.
			showUserDetails((String)nicknames.elementAt(getSelectedIndex()));
		// Clicking on a "Send" item/button in the menu
		}else if (c == sendCommand) {
			// get currently selected nickname 
			String dest = (String)nicknames.elementAt(getSelectedIndex());
			Vector vDest = new Vector();
			// Nicknames are prefixed with "fenlenix:" to form addresses for sending and for the
			// address book.
			vDest.addElement("fenlenix:"+dest);
			SendView sendView = new SendView(controller, this, vDest, null);
			controller.setScreen(sendView);
			
		}else if (c == addAddressBookCommand) {
			// construct the nickname address and add a contact to the address 
			// book using the controller's method. Show a confirmation alert
			// for 3 seconds, then return to this list.
			String dest = "fenlenix:"+nicknames.elementAt(getSelectedIndex());
			controller.addContact(dest);
			controller.showAlert(
					Strings.getString("view.recv.add.book.alert.title"), 
					Strings.getString("view.recv.add.book.alert"), 
					AlertType.CONFIRMATION,
					3000, this, null);
			
		}else if (c == backCommand){
			
			controller.getDisplay().setCurrent(this);
			
		}else if (c == Controller.backCommand){
			
			// construct new ReceiveView
			ReceiveView receiveView = new ReceiveView(controller, controller.getConnection().getInbox());
			controller.setScreen(receiveView);
		}
		
	}
	
	/* 
	 * For a given nickname, get all the corresponding user details
	 * from the "results" Hashtable and construct a Form object.
	 */
	private void showUserDetails(String nickname){

		Hashtable row = (Hashtable)results.get(nickname);	// get the proper row 
		Form form = new Form(nickname);
		form.append(Strings.getString("view.search.nickname")+": "+nickname + "\n");
		form.append(Strings.getString("view.search.first")+": "+row.get("first")+"\n");
		form.append(Strings.getString("view.search.last")+": "+row.get("last")+"\n");
		form.append(Strings.getString("view.search.country.short")+": "+row.get("country")+"\n");
		form.append(Strings.getString("view.search.birthyear")+": "+row.get("age")+"\n");
		form.append(Strings.getString("view.search.gender")+": "+row.get("gender"));
		form.addCommand(backCommand);
		form.addCommand(sendCommand);
		form.addCommand(addAddressBookCommand);
		form.setCommandListener(this);
		
		controller.getDisplay().setCurrent(form);
	}
	
	private void populateList(){
		
		// An empty result shows a placeholder entry that has no matching nicknames element;
		// commandAction ignores it.
		if (results.size()<1) append(Strings.getString("view.search.no.user"), null);
		
		Enumeration e = results.keys();
		String next;
		
		// nicknames as a list entries
		while (e.hasMoreElements()){
			
			next = (String)e.nextElement();
			append(next, null);
			nicknames.addElement(next);
		}
		
	}
	
	/** {@inheritDoc} */
	public void refresh() {
		
		// Clearing first keeps repeated refreshes from duplicating entries.
		clearList();
		populateList();
	}
	
	/*
	 * Clear the list.
	 */
	private void clearList(){
		
		// Deletes from the end backwards so the remaining indices stay valid.
		for (int i = size()-1; i >= 0; i--) delete(i);
	}

	/** {@inheritDoc} */
	public void onPause() {
		// nothing
	}
	
	/** {@inheritDoc} */
	public void listen() {
		setCommandListener(this);
	}
	
	/** {@inheritDoc} */
	public void show() {
		controller.getDisplay().setCurrent(this);
	}
}
