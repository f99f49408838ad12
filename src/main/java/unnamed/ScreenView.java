package unnamed;

import javax.microedition.lcdui.CommandListener;

/**
 * Interface for screens for communication with controller.
 *
 */
public interface ScreenView
    extends CommandListener
{
    /**
     * Redraws the screen's content from current data.
     */
    void refresh();

    
    void onPause();

    
    /**
     * Makes this screen the receiver of its commands.
     */
    void listen(); 
    
    
    void show();  
}
