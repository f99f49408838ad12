/*
 * Stand-in for the phone's camera, microphone and speaker: takes the place of the emulator's
 * MMAPI Manager, whose players cannot capture or play, when placed ahead of the emulator jar on
 * its class path. Only the members this project calls.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Manager {

	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	/**
	 * The camera ("capture://video"), the microphone ("capture://audio"; it records WAV only, so
	 * "?encoding=amr" is refused) or the tone generator.
	 */
	public static Player createPlayer(String locator) throws IOException, MediaException {
		if ("capture://video".equals(locator)) {
			return new Camera();
		} else if ("capture://audio".equals(locator)) {
			return new Microphone();
		} else if (TONE_DEVICE_LOCATOR.equals(locator)) {
			return new Speaker(null, "audio/x-tone-seq");
		}
		throw new MediaException("Not supported: " + locator);
	}

	/** Plays a clip through the speaker. */
	public static Player createPlayer(InputStream stream, String type) throws IOException,
			MediaException {
		ByteArrayOutputStream clip = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = stream.read(buffer)) > 0;) {
			clip.write(buffer, 0, n);
		}
		return new Speaker(clip.toByteArray(), type);
	}
}
