/*
 * Part of the camera, microphone and speaker stand-in (see Manager): the player states, listeners
 * and controls they share. Each device player is its own control.
 */
package javax.microedition.media;

import java.util.Vector;

abstract class DevicePlayer implements Player {

	private int state = UNREALIZED;
	private final Vector listeners = new Vector();
	private final String contentType;

	DevicePlayer(String contentType) {
		this.contentType = contentType;
	}

	public void realize() throws MediaException {
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	/**
	 * Starting a closed player sets it back to STARTED in this stub; in MMAPI it throws
	 * IllegalStateException.
	 */
	public void start() throws MediaException {
		prefetch();
		if (state != STARTED) {
			state = STARTED;
			started();
			notify(PlayerListener.STARTED, null);
		}
	}

	public void stop() throws MediaException {
		if (state == STARTED) {
			state = PREFETCHED;
			stopped();
			notify(PlayerListener.STOPPED, null);
		}
	}

	/** Called when the device starts working. */
	abstract void started() throws MediaException;

	/** Called when the device stops, or ends on its own. */
	abstract void stopped();

	/** The media came to its end: the player stops and tells its listeners. */
	void ended(long duration) {
		synchronized (this) {
			if (state != STARTED) {
				return;
			}
			state = PREFETCHED;
		}
		notify(PlayerListener.END_OF_MEDIA, new Long(duration));
	}

	public void deallocate() {
	}

	public void close() {
		if (state != CLOSED) {
			if (state == STARTED) {
				stopped();
			}
			state = CLOSED;
			notify(PlayerListener.CLOSED, null);
		}
	}

	public long setMediaTime(long now) throws MediaException {
		return 0;
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return contentType;
	}

	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
		listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	private void notify(String event, Object data) {
		Object[] all = new Object[listeners.size()];
		listeners.copyInto(all);
		for (int i = 0; i < all.length; i++) {
			((PlayerListener) all[i]).playerUpdate(this, event, data);
		}
	}

	public Control[] getControls() {
		return new Control[] { (Control) this };
	}

	/** The player itself, when it offers the control of that name. */
	public Control getControl(String name) {
		try {
			Class type = Class.forName(name.indexOf('.') < 0 ? "javax.microedition.media.control."
					+ name : name);
			return type.isInstance(this) ? (Control) this : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
