package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base view screen
 */
public abstract class BaseView extends Form implements ScreenView {
	
	public Controller app = null;
	public FenlenixConnection model = null;
	
	/**
	 * Create a new base view form
	 * @param title form title
	 * @param app associated Controller
	 */
	public BaseView(String title, Controller app) {
		super(title);
		this.app = app;
		// app must not be null; the connection is taken once at construction time.
		this.model = app.getConnection();
	}

	public void onPause() {
	}

	public abstract void buildItems();

	public synchronized void refresh() {
		// Items are cleared before rebuilding so each refresh starts from an empty form.
		clearItems();
		buildItems();
	}

	public void clearItems() {
		// Deletes from the end so remaining indices stay valid while removing.
		int i = size() - 1;
		for ( ; i >= 0; i--)
			delete(i);
	}

	/**
	 * Scales an image to the given size by nearest-neighbour sampling,
	 * drawing one pixel at a time
	 * 
	 * @param source the source image
	 * @param w the width of the resulting image
	 * @param h the height of the resulting image
	 * @return an immutable image of the given size
	 */
	public static Image scaleImage(Image source, int w, int h)
	{
		int sw = source.getWidth();
		int sh = source.getHeight();
	
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// A one-pixel clip makes each drawImage paint only the target pixel, with the
				// source shifted so the sampled pixel lands there.
				g.setClip(x, y, 1, 1);
				g.drawImage(source, x - (x * sw / w), y - (y * sh / h),
						Graphics.LEFT | Graphics.TOP);
			}
		}
		
		// Returns an immutable copy of the mutable drawing buffer.
		return Image.createImage(image);
	}
	
    public void listen() {
        setCommandListener(this);
    }

    public void show() {
    	app.getDisplay().setCurrent(this);
    }
}
