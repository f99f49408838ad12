package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VolumeControl;

/**
 * A recording sound clip view with some minimal functionality. This class can
 * also replay the message.
 */
public class VoiceRecorderView extends BaseView implements PlayerListener {

	private final String viewName = "VoiceRecorderView";
	/**
	 * The capture player is released after stopRecording; the playback player is created for each
	 * replay.
	 */
	private Player capturePlayer, playbackPlayer;
	private RecordControl recordControl;
	/** Starts capture and recording; stopRecording waits for it to end. */
	private Thread startThread;
	private SendView listener;
	private RecordBuffer recordBuffer = null;
	private String contentType = "unknown";
	private static final Command startRecordCommand = new Command(Strings.getString("cmd.startrec"), Command.SCREEN, 1);
	private static final Command stopRecordCommand = new Command(Strings.getString("cmd.stoprec"), Command.STOP, 2);
	private static final Command acceptCommand = new Command(Strings.getString("cmd.accept"), Command.OK, 3);
	private static final Command discardCommand = new Command(Strings.getString("cmd.discard"), Command.SCREEN, 3);
	private static final Command playRecordCommand = new Command(Strings.getString("cmd.playrec"), Command.SCREEN, 2);
	private String infoText = Strings.getString("view.rec.info");

	/**
	 * Output stream that exposes its internal buffer.
	 */
	private class RecordBuffer extends ByteArrayOutputStream {
		RecordBuffer(int size) {
			super(size);
		}

		public byte[] getBuffer() {
			return buf;
		}
	}

	/**
	 * Sets up the view with the start and cancel commands.
	 */
	public VoiceRecorderView(Controller app, SendView parent) {
		super(Strings.getString("view.rec.title"), app);
		listener = parent;

		addCommand(startRecordCommand);
		addCommand(Controller.cancelCommand);
	}

	/**
	 * Closes and releases both players.
	 */
	public void onPause() {
		if (playbackPlayer != null) {
			playbackPlayer.close();
		}
		if (capturePlayer != null) {
			capturePlayer.close();
		}

		playbackPlayer = null;
		capturePlayer = null;
	}
	
	public void buildItems() {
		append(infoText);
	}

	public void commandAction(final Command command, Displayable source) {
		if (command == startRecordCommand) {
			removeCommand(startRecordCommand);
			addCommand(stopRecordCommand);
			infoText = Strings.getString("view.rec.speak");
			refresh();

			// Capture and recording run off the UI thread because realizing and starting the
			// player may block; capture must finish before recording starts.
			startThread = new Thread() {
				public void run() {
					startCapture();
					startRecording();
				}
			};
			startThread.start();
		} else if (command == stopRecordCommand) {
			stopRecording();
			removeCommand(stopRecordCommand);
			addCommand(playRecordCommand);
			addCommand(acceptCommand);
			addCommand(discardCommand);
			infoText = Strings.getString("view.rec.preview");
			refresh();

		} else if (command == playRecordCommand) {
			removeCommand(playRecordCommand);
			infoText = Strings.getString("view.rec.replay");
			refresh();

			try {
				if (playbackPlayer != null) {
					playbackPlayer.close();
				}
				// Uses only size() bytes, since the array may have spare capacity beyond the
				// recording.
				playbackPlayer = Manager.createPlayer(new ByteArrayInputStream(
						recordBuffer.getBuffer(), 0, recordBuffer.size()),
						contentType);
				playbackPlayer.realize();

				VolumeControl volumeControl = (VolumeControl) playbackPlayer
						.getControl("VolumeControl");
				volumeControl.setLevel(app.getAudioVolume());
				playbackPlayer.addPlayerListener(this);
				playbackPlayer.start();
			} catch (IOException ioe) {
				Util.log(-2, viewName, "commandAction", ioe);
				// Replay is offered again, as after the end of a playback.
				playerUpdate(playbackPlayer, PlayerListener.END_OF_MEDIA, null);
			} catch (MediaException me) {
				// The recording could not be played.
				app.showError(me.getMessage());
				playerUpdate(playbackPlayer, PlayerListener.END_OF_MEDIA, null);
			}
		} else if (command == acceptCommand) {
			// The buffer is kept on accept so the parent can read it through getRecordedBytes.
			onPause();
			listener.commandAction(Controller.okCommand, source);
		} else if (command == discardCommand || command == Controller.cancelCommand) {
			onPause();
			recordBuffer = null;
			listener.commandAction(command, source);
		}
	}

	/**
	 * Called on player events. Update the playback UI when playback ends.
	 */
	public void playerUpdate(Player player, String event, Object data) {
		// Playback finished: allow replaying.
		if (event.equals(PlayerListener.END_OF_MEDIA)) {
			// Replay is offered again only after the clip has played to its end.
			addCommand(playRecordCommand);
			infoText = Strings.getString("view.rec.preview");
			refresh();
		}
	}

	/**
	 * Returns the internal buffer; only the first getRecordedSize() bytes are
	 * valid.
	 */
	public byte[] getRecordedBytes() {
		return recordBuffer == null ? null : recordBuffer.getBuffer();
	}

	public int getRecordedSize() {
		return recordBuffer == null ? 0 : recordBuffer.size();
	}

	public String getContentType() {
		return contentType;
	}

	private void startCapture() {
		try {
			// Create the player for capturing audio.
			try {
				capturePlayer = Manager.createPlayer("capture://audio"
						+ app.amrParameter());
			} catch (Exception e) {
				// Retry after enabling AMR.
				app.enableAmr();
				capturePlayer = Manager.createPlayer("capture://audio"
						+ app.amrParameter());
			}

			capturePlayer.realize();
			recordControl = (RecordControl) capturePlayer
					.getControl("RecordControl");

			// Initial size only; the stream grows as recorded data arrives.
			int capacity = 2048;
			recordBuffer = new RecordBuffer(capacity);
			recordControl.setRecordStream(recordBuffer);

			// Find out what is the file format of the recording.
			contentType = recordControl.getContentType();
		} catch (Exception e) {
			app.showAlert("!!!", e.getMessage(), AlertType.ERROR, Alert.FOREVER, listener, null);
		}
	}

	private void startRecording() {
		if (recordControl == null) {
			// Capture device is not enabled, or startCapture() failed.
			return;
		}

		try {
			recordControl.startRecord();
			capturePlayer.start();
		} catch (Exception e) {
			app.showAlert("!!!", e.getMessage(), AlertType.ERROR, Alert.FOREVER, listener, null);
		}
	}

	/**
	 * Commit must follow stopRecord so the recording is written to the buffer before the player is
	 * closed. Waits until the recording has started; if capture failed, the first call throws and
	 * the error is only logged.
	 */
	private void stopRecording() {
		try {
			startThread.join();
			capturePlayer.stop();
			recordControl.stopRecord();
			recordControl.commit();
			capturePlayer.close();
			capturePlayer = null;
		} catch (Exception e) {
			Util.log(-2, viewName, "VoiceRecorderView", e);
		}
	}
}
