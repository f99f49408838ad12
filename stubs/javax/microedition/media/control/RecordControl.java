/*
 * Stand-in for the MMAPI (JSR-135) recording control, which the emulator's jar lacks: only the
 * members this project calls. The microphone stand-in in javax.microedition.media implements it.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {

	void setRecordStream(OutputStream stream);

	String getContentType();

	void startRecord();

	void stopRecord();

	void commit() throws IOException;
}
