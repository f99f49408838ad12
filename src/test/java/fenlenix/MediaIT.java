package fenlenix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.Speaker;

import org.junit.BeforeClass;
import org.junit.Test;

/** Photo and voice parts, the alert tone, and a received image and audio. */
public class MediaIT extends Phone {

	/**
	 * The device properties the start command sets, with a plain jpeg entry as well: the camera
	 * and voice menus are offered.
	 */
	@BeforeClass
	public static void device() {
		System.setProperty("supports.audio.capture", "true");
		System.setProperty("video.snapshot.encodings", "encoding=jpeg encoding=jpeg&width=160&height=120 "
				+ "encoding=jpeg&width=320&height=240");
	}

	/**
	 * Shoots a photo, discards it, shoots again and accepts, at a user's pace: the camera view
	 * offers Discard and Accept before its snapshot is taken.
	 */
	static void addPhoto() throws Exception {
		Phone.press("Add photo");
		Phone.waitUntil(() -> Phone.has("Shoot"));
		Phone.press("Shoot");
		Phone.waitUntil(() -> Phone.has("Discard"));
		// Discard and Accept appear before the snapshot is taken, so the pause lets it complete
		// first.
		Thread.sleep(1000);
		Phone.press("Discard");
		Phone.waitUntil(() -> Phone.has("Shoot"));
		Phone.press("Shoot");
		Phone.waitUntil(() -> Phone.has("Accept"));
		Thread.sleep(1000);
		Phone.press("Accept");
		Phone.awaitText("Photo (");
	}

	/** Records a second of voice, plays it back and accepts it. */
	static void addVoice() throws Exception {
		Phone.press("Add voice");
		Phone.await("Voice");
		Phone.press("Record");
		Phone.waitUntil(() -> Phone.has("Stop"));
		// Recording for about a second keeps the clip from being empty.
		Thread.sleep(1000);
		Phone.press("Stop");
		Phone.awaitText("Recording finished");
		Phone.press("Play");
		Phone.awaitText("Playing...");
		// Waiting for Recording finished again ensures playback has ended before Accept.
		Phone.awaitText("Recording finished");
		Phone.press("Accept");
		Phone.awaitText("Voice (");
	}

	/** Stop pressed as soon as Record still ends the recording and keeps it. */
	@Test
	public void voiceStoppedAtOnceIsKept() throws Exception {
		Phone.accounts("sara");
		Phone.press("New message");
		Phone.await("New message");
		Phone.press("Add voice");
		Phone.await("Voice");
		Phone.press("Record");
		Phone.press("Stop");
		Phone.press("Accept");
		// Even a Stop pressed at once must leave a clip of more than zero bytes.
		assertFalse(Phone.awaitText("Voice (").contains("Voice (0 bytes)"));
	}

	@Test
	public void photoAndVoiceArriveAsImageAndPlayedAudioWithAlertTone() throws Exception {
		Phone.accounts("paul", "rita");
		Phone.press("New message");
		Phone.await("New message");
		addPhoto();
		addVoice();
		String parts = Phone.text(Phone.current());
		assertTrue(parts, parts.contains("Photo (") && parts.contains("Voice ("));
		Phone.sendTo("paul");

		// Tones are counted before paul's launch, so only the alert for the new message is waited
		// for.
		int tones = Speaker.played.size();
		Phone.launch("paul");
		Phone.awaitText("Inbox: 1");
		Phone.waitUntil(() -> Speaker.played.size() > tones);
		// The new-message alert is a 4000 ms tone sequence.
		assertTrue(Speaker.played.toString(), Speaker.played.lastElement().toString().startsWith("audio/x-tone-seq 4000 ms"));
		Phone.press("Receive");
		Phone.choose("fenlenix:rita");
		Phone.awaitText("Voice message Done");
		Form opened = (Form) Phone.current();
		boolean image = false;
		for (int i = 0; i < opened.size(); i++) {
			// Only an ImageItem holding an Image counts, so the picture must have been decoded.
			image |= opened.get(i) instanceof ImageItem && ((ImageItem) opened.get(i)).getImage() != null;
		}
		assertTrue(image);
		// Opening the message plays the voice part as WAV.
		assertTrue(Speaker.played.toString(), Speaker.played.lastElement().toString().startsWith("audio/x-wav"));
	}
}
