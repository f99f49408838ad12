/*
 * Part of the camera, microphone and speaker stand-in (see Manager): the microphone. While it
 * records it hears a soft 440 Hz tone; commit writes what it heard, as long as the recording ran,
 * as a WAV clip (8 kHz, 8 bit, mono) to the record stream.
 */
package javax.microedition.media;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.control.RecordControl;

class Microphone extends DevicePlayer implements RecordControl {

	private static final int RATE = 8000;

	private OutputStream stream;
	private boolean recording;
	private long since;
	private long recorded;

	Microphone() {
		super("audio/x-wav");
	}

	public void setRecordStream(OutputStream stream) {
		this.stream = stream;
	}

	public String getContentType() {
		return "audio/x-wav";
	}

	/**
	 * No record stream is needed here; in MMAPI, startRecord throws IllegalStateException when
	 * neither setRecordStream nor setRecordLocation has been called.
	 */
	public synchronized void startRecord() {
		recording = true;
		if (getState() == STARTED) {
			since = System.currentTimeMillis();
		}
	}

	public synchronized void stopRecord() {
		hold();
		recording = false;
	}

	synchronized void started() {
		since = System.currentTimeMillis();
	}

	synchronized void stopped() {
		hold();
		since = 0;
	}

	/** Adds the time recorded since the recording last went on. */
	private void hold() {
		if (recording && since > 0) {
			recorded += System.currentTimeMillis() - since;
			since = 0;
		}
	}

	public synchronized void commit() throws IOException {
		hold();
		int samples = (int) (recorded * RATE / 1000);
		DataOutputStream out = new DataOutputStream(stream);
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes(36 + samples));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(RATE));
		out.writeInt(Integer.reverseBytes(RATE));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 8));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(samples));
		for (int i = 0; i < samples; i++) {
			out.write(128 + (int) (40 * Math.sin(2 * Math.PI * 440 * i / RATE)));
		}
		out.flush();
		System.out.println("[microphone] recorded " + recorded + " ms");
		recorded = 0;
	}
}
