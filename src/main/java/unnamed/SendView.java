/*
 * Collects photo, text and voice parts into one byte buffer and sends them as one message. Each
 * add command opens a camera, text or recorder screen whose result comes back to commandAction.
 * commandAction appends a tagged record to dataOut and a label to parts, and buildItems shows the
 * labels. Done either sends straight to replyTo or opens a RecipientView first, and finishSend
 * completes the buffer and hands it to app.sendMessage.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class SendView extends BaseView {
	private static final Command ADD_CAMERA_CMD =
			new Command(Strings.getString("cmd.addcamera"), Command.SCREEN, 1);
	private static final Command ADD_TEXT_CMD =
			new Command(Strings.getString("cmd.addtext"), Command.SCREEN, 2);
	private static final Command ADD_VOICE_CMD =
			new Command(Strings.getString("cmd.addvoice"), Command.SCREEN, 3);
	private static final Command DONE_CMD =
			new Command(Strings.getString("cmd.done"), Command.SCREEN, 4);

	private ScreenView target;
	private Display display;
	private DataOutputStream dataOut;
	private ByteArrayOutputStream buffer;
	/**
	 * One label per part written to the buffer, shown to the user by buildItems.
	 */
	private final Vector parts = new Vector();
	/**
	 * When set, Done sends to these recipients without opening a recipient screen.
	 */
	private Vector replyTo = null;
	/**
	 * When set, written as the final part in place of the single closing byte 127.
	 */
	private byte [] forwardText;
	
	public SendView(Controller c, ScreenView target, Vector replyTo, byte [] forwardText) {
		super(replyTo == null ? Strings.getString("view.send.title") :
			Strings.getString("view.reply.title"), c);
		this.display = c.getDisplay();
		this.target = target;
		this.replyTo = replyTo;
		this.forwardText = forwardText;
		addCommand(ADD_CAMERA_CMD);
		addCommand(ADD_VOICE_CMD);
		addCommand(ADD_TEXT_CMD);
		addCommand(Controller.cancelCommand);
	}
	
	public void buildItems() {
		if (parts.size() == 0) {
			append(Strings.getString("view.send.info"));
			// Done is offered only once at least one part exists.
			removeCommand(DONE_CMD);
		} else {
			Enumeration en = parts.elements();
			append(Strings.getString("view.send.parts") + "\n");
			String p;
			while (en.hasMoreElements()) {
				p = (String) en.nextElement();
				append(p + "\n");
			}
			addCommand(DONE_CMD);
		}
	}

	public void commandAction(Command c, Displayable d) {
		try {
			// Cancel on this view returns to target; cancel on a TextBox falls through to the
			// TextBox branch and only returns here.
			if (c == Controller.cancelCommand && d instanceof SendView) {
				app.setScreen(target);
				return;
			}
			if (d == this) {
				// The stream is created on the first command on this view, so the camera, text and
				// recorder screens opened from here have somewhere to write.
				if (dataOut == null) {
					buffer = new ByteArrayOutputStream(1024);
					dataOut = new DataOutputStream(buffer);
				}
				if (c == ADD_CAMERA_CMD) {
				    if (app.isSnapshotSupported()) {
				    	CameraView cameraView = new CameraView(app, this);
				    	cameraView.setCommandListener(cameraView);
						display.setCurrent(cameraView);
				    } else {
				    	app.showAlert(
				    			Strings.getString("view.send.alert.title"),
				    			Strings.getString("view.send.alert.camera"),
				    			AlertType.WARNING, Alert.FOREVER, this, null);
				    }
				    return;
				} else if (c == ADD_TEXT_CMD) {
					String label = Strings.getString("view.send.addtext");
					TextBox txt = new TextBox(label, "", 4000, TextField.ANY);
					txt.addCommand(Controller.okCommand);
					txt.addCommand(Controller.cancelCommand);
					txt.setCommandListener(this);
					display.setCurrent(txt);
				    return;
				} else if (c == ADD_VOICE_CMD) {
				    if (app.isAudioCaptureSupported()) {
				    	VoiceRecorderView view = new VoiceRecorderView(app, this);
						app.setScreen(view);
				    } else {
				    	app.showAlert(
				    			Strings.getString("view.send.alert.title"),
				    			Strings.getString("view.send.alert.audio"),
				    			AlertType.WARNING, Alert.FOREVER, this, null);
				    }
				    return;
				} else if (c == DONE_CMD) {
					if (replyTo != null) {
						if (finishSend(replyTo)) {
						    app.setScreen(target);
						}
					} else {
					    RecipientView view = new RecipientView(app, this);
						app.setScreen(view);
					}
				    return;
				}
			} else if (d instanceof CameraView) {
				if (c == Controller.okCommand) {
					CameraView camera = (CameraView) d;
					int snapshotSize = camera.getSnapshot().length;
					// Image record: byte 1, the content type via writeUTF, a 4-byte length, then
					// the image bytes.
					dataOut.write(1);
					dataOut.writeUTF("image/" +
							app.detectImageFormat(
									camera.getSnapshot()));
					dataOut.writeInt(snapshotSize);
					dataOut.write(camera.getSnapshot(), 0,
							camera.getSnapshot().length);
					parts.addElement(
							Strings.getString("view.send.partscamera") + 
								" (" + snapshotSize + " bytes)");
					refresh();
				}
				display.setCurrent(this);
				return;
			} else if (d instanceof TextBox) {
				if (c == Controller.okCommand) {
					TextBox txtBox = (TextBox) d;
					// Measuring the size before and after counts the tag byte and writeUTF's
					// 2-byte length too; for example, "hi" is shown as 1 + 2 + 2 = 5 bytes.
					int txtSize = buffer.size();
					dataOut.write(3);
					dataOut.writeUTF(txtBox.getString());
					parts.addElement(
							Strings.getString("view.send.partstxt") + 
								" (" + (buffer.size()-txtSize) + " bytes)");
					refresh();
				}
				display.setCurrent(this);
				return;
			} else if (d instanceof VoiceRecorderView) {
				if (c == Controller.okCommand) {
					VoiceRecorderView voiceView = (VoiceRecorderView) d;
					int audioSize = voiceView.getRecordedSize();
					// Audio record: byte 4, the content type, a 4-byte length, then audioSize
					// recorded bytes.
					dataOut.write(4);
					dataOut.writeUTF(voiceView.getContentType());
					dataOut.writeInt(audioSize);
					dataOut.write(voiceView.getRecordedBytes(), 0, audioSize);
					parts.addElement(
							Strings.getString("view.send.partsaudio") + 
							" (" + audioSize + " bytes)");
					// Removing the command means only one voice part can be added from this view.
					removeCommand(ADD_VOICE_CMD);
					refresh();
				}
				display.setCurrent(this);
				return;
			} else if (d instanceof RecipientView) {
				RecipientView recipientView = (RecipientView) d;
				Vector recipients = recipientView.getRecipients();
				// With no recipients chosen, nothing is sent; if the send fails, the recipient
				// screen stays current.
				if (recipients.size() > 0) {
					if (!finishSend(recipients)) {
						return;
					}
				}
				app.commandAction(Controller.backCommand, d);
				return;
			}
		} catch (IOException ex) {
			// IO errors are only logged, and the current screen is left as it was.
			Util.log(-2, "SendView", "commandAction", ex);
		}
	}

	/**
	 * Writes the final part and sends; if sending fails, the final part is taken off again so
	 * that later parts and a retry follow the parts before it.
	 */
	private boolean finishSend(Vector recipients)
	throws IOException {
		// Buffer length before the final part, used to restore the buffer if sending fails.
		int size = buffer.size();
		if (forwardText != null) {
			dataOut.write(3);
			dataOut.writeUTF(Strings.getString("view.send.forward.text"));
			// forwardText follows its label as raw bytes with no length prefix.
			dataOut.write(forwardText);
		} else {
			dataOut.write(127);
		}
		// Closing flushes dataOut into buffer before the bytes are taken out.
		dataOut.close();
		byte[] message = buffer.toByteArray();
		if (app.sendMessage(recipients, message, "ss.msg", true)) {
			return true;
		}
		buffer.reset();
		// Refills the buffer with only the first size bytes, so the final part is dropped and a
		// later Done writes it again.
		dataOut.write(message, 0, size);
		return false;

	}
}
