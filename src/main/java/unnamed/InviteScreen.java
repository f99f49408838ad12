/*
 * Lets the user send an invitation SMS to a typed phone number. OK first returns to the previous
 * screen and then sends on a background thread. The payload is the fixed promo text followed by
 * the typed message. The last typed message is kept in a static field, so the next InviteScreen
 * starts with it.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class InviteScreen extends BaseView implements Runnable {
	private TextField phoneField;
	private TextField messageField;
	private String promoText;
	private int maxMessageLength;
	/**
	 * Static, so it outlives each screen and pre-fills the message field of the next one.
	 */
	private static String lastMessage = "";
	
	public InviteScreen(Controller c) {
		super(Strings.getString("view.invite.title"),c);
		promoText = "http://wap.pixly.example/install.wml" + " \n";
		// Limits the message so that promo text plus message fits in 140 characters; a promo of n
		// characters leaves 140 - n for the user.
		maxMessageLength = 140-promoText.length();
		phoneField = new TextField(
				Strings.getString("view.invite.phone.field"), "", 32, TextField.PHONENUMBER);
		messageField = new TextField(
				Strings.getString("view.invite.msg.field"), lastMessage,
				maxMessageLength, TextField.ANY);
	}
	
	public void buildItems() {
		addCommand(Controller.okCommand);
		addCommand(Controller.cancelCommand);
		append(phoneField);
		append(messageField);
		append(Strings.getString("view.invite.expl"));
	}

	public void commandAction(Command c, Displayable d) {
		if (c == Controller.cancelCommand) {
			app.commandAction(Controller.backCommand, d);
		} else if (c == Controller.okCommand) {
			lastMessage = messageField.getString();
			// The main screen comes first, so that an error from sending is shown over it.
			app.commandAction(Controller.backCommand, d);
			// Sending runs on its own thread because opening the connection and send() can block.
			new Thread(this).start();
		}
	}

	public void run() {
		String recipient = "sms://" + phoneField.getString();
		MessageConnection conn = null;
		try {
		    conn = (MessageConnection) Connector.open(recipient);
		    TextMessage msg = (TextMessage)
		            conn.newMessage(MessageConnection.TEXT_MESSAGE);
		    msg.setAddress(recipient);

		    msg.setPayloadText(promoText + messageField.getString());
		    conn.send(msg);
		} catch(Exception ex) {
		    // The error is reported through app while the previous screen is already current.
		    app.showError("Error sending sms. " + ex.getMessage());
		} finally {
		    try {
		    	conn.close();
		    } catch(Exception ex) {
		        // Ignore exception, possible NullPointerException
		    }
		}
		
	}
	

}
