/*
 * Starts the application. On the first start, when no screen is shown yet, it sets the log level,
 * loads the string bundle for the device language with English as the fallback, and creates the
 * Controller. Every start then hands control to that controller, and destroyApp closes it.
 */
package fenlenix;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Controller;
import unnamed.Strings;
import unnamed.Util;

public class ShootSendMIDlet extends MIDlet {
	private final String className = "ShootSendMIDlet";
	public Controller controller;
	
	public ShootSendMIDlet() {
	}

	public void startApp() {
		String methodName = "startApp";
		// A non-null current screen means setup has already run, so only the controller call below
		// runs.
		Displayable nextDisplay = Display.getDisplay(this).getCurrent();
		if (nextDisplay == null) {
			Util.setLogLevel(-2);
        	
	        // Load language bundle
    		String localeBundle = null;
	        String locale = System.getProperty("microedition.locale");
        	if (locale != null && locale.length() >= 2) {
        		String language = locale.substring(0, 2);
        		// Only the two-letter language prefix is used; for example, locale en-US loads
        		// /strings-en.
        		if (!Strings.loadBundle("/strings-" + language)) {
        			localeBundle = "/strings-en";
        			Util.log(-2, className, methodName, 
        				"Cannot load " + localeBundle);
        		}
        	} else {
    			localeBundle = "/strings-en";
        	}
        
	        // Fall back to the English bundle; give up if it cannot be loaded either
        	if (localeBundle != null && !Strings.loadBundle("/strings-en")) {
       			Util.log(-3, className, methodName,
        			"Cannot load /strings-en");
        		return;
        	}
        	controller = new Controller(this);
		}
		// On the first start nextDisplay is null, so the controller is given no screen to return
		// to.
		controller.commandAction(null, nextDisplay);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		if (controller != null) {
			controller.close();
		}
	}

}
