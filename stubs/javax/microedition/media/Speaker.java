/*
 * Part of the camera, microphone and speaker stand-in (see Manager): the speaker. It plays a WAV
 * clip or a tone sequence for as long as it lasts, then reports END_OF_MEDIA; other clips are
 * refused. What it played is listed in the console and in {@link #played}.
 */
package javax.microedition.media;

import java.util.Vector;

import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public class Speaker extends DevicePlayer implements VolumeControl, ToneControl {

	/** One line for each clip or tone sequence played, in order. */
	public static final Vector played = new Vector();

	private byte[] clip;
	private int level = 100;
	private boolean muted;
	private Thread playing;

	Speaker(byte[] clip, String type) throws MediaException {
		super(type);
		if (clip != null && !"audio/x-wav".equals(type) && !"audio/wav".equals(type)) {
			throw new MediaException("Unsupported audio type: " + type);
		}
		this.clip = clip;
	}

	/**
	 * Takes any bytes without checking them; MMAPI throws IllegalArgumentException for a malformed
	 * sequence.
	 */
	public void setSequence(byte[] sequence) {
		clip = sequence;
		for (int i = 0; i + 1 < sequence.length; i += 2) {
			if (sequence[i] == SET_VOLUME) {
				setLevel(sequence[i + 1]);
			}
		}
	}

	synchronized void started() throws MediaException {
		final long duration = clip == null ? 0 : getContentType().endsWith("wav") ? wavLength(clip)
				: sequenceLength(clip);
		String line = getContentType() + " " + duration + " ms at volume " + (muted ? 0 : level);
		played.addElement(line);
		System.out.println("[speaker] " + line);
		playing = new Thread() {
			public void run() {
				try {
					Thread.sleep(duration);
				} catch (InterruptedException stopped) {
					return;
				}
				ended(duration);
			}
		};
		playing.start();
	}

	synchronized void stopped() {
		if (playing != null) {
			playing.interrupt();
			playing = null;
		}
	}

	/** The length in milliseconds of a WAV clip, from its header. */
	private static long wavLength(byte[] wav) throws MediaException {
		if (wav.length < 44 || wav[0] != 'R' || wav[8] != 'W') {
			throw new MediaException("Not a WAV clip");
		}
		return (wav.length - 44) * 1000L / littleEndian(wav, 28);
	}

	private static int littleEndian(byte[] data, int at) {
		return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff) << 16
				| (data[at + 3] & 0xff) << 24;
	}

	/**
	 * The length in milliseconds of a tone sequence: a note lasts its duration in 1/resolution of
	 * a whole note, at tempo * 4 beats a minute; blocks count when they are played.
	 */
	private static long sequenceLength(byte[] sequence) {
		int tempo = 30;
		int resolution = 64;
		long units = 0;
		long[] blocks = new long[128];
		int block = -1;
		long blockUnits = 0;
		int repeat = 1;
		for (int i = 0; i + 1 < sequence.length; i += 2) {
			byte event = sequence[i];
			int value = sequence[i + 1] & 0xff;
			if (event == TEMPO) {
				tempo = value;
			} else if (event == RESOLUTION) {
				resolution = value;
			} else if (event == BLOCK_START) {
				block = value;
				blockUnits = 0;
			} else if (event == BLOCK_END) {
				blocks[value] = blockUnits;
				block = -1;
			} else if (event == PLAY_BLOCK) {
				units += blocks[value];
			} else if (event == REPEAT) {
				repeat = value;
			} else if (event >= SILENCE) {
				if (block >= 0) {
					blockUnits += repeat * value;
				} else {
					units += repeat * value;
				}
				repeat = 1;
			}
		}
		return units * 4 * 60000 / (resolution * tempo * 4L);
	}

	public void setMute(boolean mute) {
		muted = mute;
	}

	public boolean isMuted() {
		return muted;
	}

	/**
	 * Neither this nor setMute sends a VOLUME_CHANGED event to the listeners, unlike MMAPI, which
	 * reports each volume change that way.
	 */
	public int setLevel(int level) {
		this.level = Math.max(0, Math.min(100, level));
		return this.level;
	}

	public int getLevel() {
		return level;
	}
}
