/*
 * Shows the live camera feed on this canvas, takes a still on Shoot, and lets the user keep the
 * still or retake it. The constructor starts a background thread that waits on the thread object.
 * For Shoot, commandAction wakes that thread, which swaps in Accept and Discard, takes the
 * snapshot, stops the feed and repaints the still. Discard restarts the feed. Accept and Cancel
 * stop the feed, clear running so the thread exits, and pass ok or cancel on to the listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class CameraView extends Canvas implements CommandListener, Runnable {

	private static final Command SHOOT_COMMAND = new Command(Strings
			.getString("cmd.shoot"), Command.OK, 1);

	private static final Command ACCEPT_COMMAND = new Command(Strings
			.getString("cmd.accept"), Command.OK, 1);

	private static final Command DISCARD_COMMAND = new Command(Strings
			.getString("cmd.discard"), Command.SCREEN, 2);

	/**
	 * keyPressed reads this so FIRE becomes Accept right after Shoot and becomes Shoot in every
	 * other case, including after Discard.
	 */
	private Command lastCommand;

	private CommandListener listener;

	private Player player = null;

	private VideoControl videoControl = null;

	private byte[] snapshot;

	private Controller owner;

	/**
	 * The canvas size is read once in the constructor and used both for the video area and for
	 * scaling the still.
	 */
	private int width;

	private int height;

	private Thread captureThread;

	/**
	 * Accept or Cancel clears this. The capture thread checks it before and after waiting and
	 * returns once it is false.
	 */
	private boolean running = true;

	public CameraView(Controller owner, CommandListener listener) {
		this.listener = listener;
		this.owner = owner;
		width = this.getWidth();
		height = this.getHeight();

		captureThread = new Thread(this);
		captureThread.start();

		this.addCommand(SHOOT_COMMAND);
		this.addCommand(Controller.cancelCommand);

		this.removeCommand(Controller.exitCommand);
		this.startCapture();
	}

	public void run() {
		while (true) {
			// The thread comes back here after each snapshot to wait for the next Shoot that
			// follows a Discard. A notify sent while no thread is waiting is lost.
			synchronized (captureThread) {
				try {
					// An Accept or Cancel that came while a snapshot was taken ends the thread here.
					if (running) captureThread.wait();
				} catch (InterruptedException e) {
				}
			}
			if (!running) {
				return;
			}
			this.addCommand(ACCEPT_COMMAND);
			this.addCommand(DISCARD_COMMAND);
			this.takeSnapshot();
			this.stopCapture();
			repaint();
		}
	}

	public void commandAction(Command c, Displayable d) {
		lastCommand = c;
		if (c == SHOOT_COMMAND) {
			removeCommand(SHOOT_COMMAND);
			removeCommand(Controller.cancelCommand);
			synchronized (captureThread) {
				captureThread.notify();
			}
		} else if (c == DISCARD_COMMAND) {
			removeCommand(ACCEPT_COMMAND);
			removeCommand(DISCARD_COMMAND);
			addCommand(SHOOT_COMMAND);
			addCommand(Controller.cancelCommand);
			snapshot = null;
			this.startCapture();
			repaint();
		} else if (c == ACCEPT_COMMAND) {
			this.stopCapture();
			running = false;
			synchronized (captureThread) {
				captureThread.notify();
			}
			listener.commandAction(Controller.okCommand, d);
		} else if (c == Controller.cancelCommand) {
			this.stopCapture();
			running = false;
			synchronized (captureThread) {
				captureThread.notify();
			}
			snapshot = null;
			listener.commandAction(c, d);
		}
	}

	public void keyPressed(int keyCode) {
		if (this.getGameAction(keyCode) == FIRE) {
			this.commandAction((lastCommand == SHOOT_COMMAND) ? ACCEPT_COMMAND
					: SHOOT_COMMAND, this);
		}
	}

	public void paint(Graphics g) {
		if (snapshot != null) {
			Image sImage = Image.createImage(snapshot, 0, snapshot.length);
			g.setColor(0xd9366c);
			g.fillRect(0, 0, width, height);
			int imgWidth = sImage.getWidth();
			int imgHeight = sImage.getHeight();
			// Five pixels are kept spare, and only the longer side of the image is tested. On a
			// 176x208 canvas, a 320x240 image becomes 171 wide by 171*240/320 = 128 high, and a
			// 240x320 image becomes 203*240/320 = 152 wide by 203 high.
			int norWidth = width - 5;
			int norHeight = height - 5;
			if (imgWidth > imgHeight) {
				if (imgWidth > norWidth) {
					sImage = BaseView.scaleImage(sImage, norWidth, 
							(norWidth * imgHeight) / imgWidth);
				}
			} else {
				if (imgHeight > norHeight) {
					sImage = BaseView.scaleImage(sImage, 
							(norHeight * imgWidth) / imgHeight, norHeight);
				}
			}			
			g.drawImage(sImage, width / 2, height / 2, Graphics.HCENTER
					| Graphics.VCENTER);
		}
	}

	private void startCapture() {
		try {
			player = Manager.createPlayer("capture://video");
			player.realize();
			videoControl = (VideoControl) player.getControl("VideoControl");
			// The viewfinder is drawn straight onto this canvas and fills it from the top-left
			// corner.
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
			videoControl.setDisplaySize(width, height);
			videoControl.setDisplayLocation(0, 0);
			videoControl.setVisible(true);
			player.start();
		} catch (Exception ex) {
			Util.log(-2, "CameraView", "CameraView", ex);
			owner.showError(new StringBuffer().append("Exception: ").append(
					ex.getMessage()).toString());
		}
	}

	public synchronized void stopCapture() {
		if (player != null) {
			try {
				if (player.getState() == Player.STARTED) {
					player.stop();
				}
				videoControl.setVisible(false);
                                // On one device platform the hidden video is also shrunk to a
                                // single pixel at the origin.
                                String platform;
                                if ((platform = System.getProperty("microedition.platform")) != null)
									if (platform.indexOf("SonyEricssonK700") != -1) {
										videoControl.setDisplaySize(1,1);
										videoControl.setDisplayLocation(0,0);
									}
			} catch (MediaException ex) {
				owner.showError(ex.getMessage());

			}
			// The player is closed and cleared even when stopping it failed, so a later call finds
			// null and does nothing.
			player.close();
			player = null;
		}
	}

	public void takeSnapshot() {
		try {
			try {
				snapshot = videoControl.getSnapshot(owner
						.getSelectedEncoding());
			} catch (MediaException ex) {
				// If the chosen encoding is refused, the controller lowers the quality and the
				// still is taken again with the default (null) encoding.
				owner.showError(Strings
						.getString("view.camera.err.resolution"));
				owner.setLowestQuality();
				snapshot = videoControl.getSnapshot(null);
			}
		} catch (Exception ex) {
			owner.showError(ex.getMessage());
		}
	}

	public byte[] getSnapshot() {
		return snapshot;
	}
}
