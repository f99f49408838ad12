/*
 * Settings screen that shows the nickname, image quality, audio volume, an optional x-amr choice,
 * the transport protocol and version lines, and writes the choices back to the app parameters on
 * Save. buildItems fills the form from the connection's settings and app parameters. It must run
 * before commandAction, which reads the groups and gauge it creates. Save stores each choice as a
 * string and saves. When the protocol changed, it shows a warning alert instead of going back. Any
 * other command goes back.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;

public class SettingsForm extends BaseView {

	private static final Command SAVE_COMMAND = new Command(Strings
			.getString("cmd.save"), Command.SCREEN, 1);

	private ChoiceGroup imageQualityGroup;

	private ChoiceGroup amrGroup;

	private ChoiceGroup protocolGroup;

	private Hashtable settings;

	private Hashtable pendingSettings;

	private String transport;

	private Gauge volumeGauge;

	public SettingsForm(Controller app) {
		super(Strings.getString("view.settings.title"), app);
		this.addCommand(Controller.backCommand);
		this.addCommand(SAVE_COMMAND);
		settings = this.app.getConnection().getSettings();
		pendingSettings = this.app.getConnection().getAppParams();
	}

	/**
	 * Index 0 gets a fixed label, and each later encoding gets a label such as 320x240 from its
	 * width and height parameters, so list positions match encoding indexes. At least one encoding
	 * must exist because labels[0] is always written.
	 */
	private String[] buildQualityLabels() {
		Vector enc = app.getEncodings();
		String[] labels = new String[enc.size()];
		labels[0] = Strings.getString("view.settings.imgqual.1");
		for (int i = 1; i < enc.size(); i++) {
			String encoding = (String) enc.elementAt(i);
			labels[i] = new StringBuffer().append(Controller.getParameter(
					encoding, "width")).append("x").append(
					Controller.getParameter(encoding, "height")).toString();
		}
		return labels;
	}

	public void buildItems() {

		String imageQuality = (String) pendingSettings.get("x-imgqual");

		transport = (String) settings.get("v-transport");

		this.append(new StringBuffer().append(
				Strings.getString("view.settings.nname")).append(
				app.getConnection().getNickname()).append("\n").toString());

		this.append(imageQualityGroup = new ChoiceGroup(Strings
				.getString("view.settings.imgqual"), Choice.EXCLUSIVE,
				buildQualityLabels(), null));

		// The gauge runs from 0 to 10 and shows the volume divided by ten. A volume of 75 shows as
		// 7, and Save then writes 7*10 = 70.
		this.append(volumeGauge = new Gauge(Strings
				.getString("view.settings.audio.vol"), true, 10, app
				.getAudioVolume() / 10));

		String amr = (String) pendingSettings.get("x-amr");
		if (amr != null) {
			this.append(amrGroup = new ChoiceGroup(Strings
					.getString("view.settings.amr"), Choice.EXCLUSIVE, new String[] {
					Strings.getString("cmd.yes"),
					Strings.getString("cmd.no") }, null));
			// The stored value is the selected index: 0 for yes, 1 for no.
			amrGroup.setSelectedIndex(Integer.parseInt(amr), true);
		}

		this.append(protocolGroup = new ChoiceGroup(Strings
				.getString("view.settings.protocol"), Choice.EXCLUSIVE,
				new String[] { Strings.getString("view.settings.protocol.1"),
						Strings.getString("view.settings.protocol.2") },
				null));

		StringBuffer version = new StringBuffer(10);
		version.append("V ").append(
				app.getMidlet().getAppProperty("MIDlet-Version")).append('\n');
		version.append("SDK ").append(Util.version);

		this.append(version.toString());

		// Any transport other than "http", including none, selects the first option.
		if ("http".equals(transport)) {
			protocolGroup.setSelectedIndex(1, true);
		} else {
			protocolGroup.setSelectedIndex(0, true);
		}

		if (imageQuality != null) {
			imageQualityGroup.setSelectedIndex(Integer.parseInt(imageQuality),
					true);
		}

	}

	public void commandAction(Command c, Displayable s) {
		if (c == SAVE_COMMAND) {
			String protocol = protocolGroup.getString(protocolGroup
					.getSelectedIndex());
			// The saved transport is the selected option's label text. That text is then compared
			// with the transport read in buildItems.
			pendingSettings.put("v-transport", protocol);
			pendingSettings.put("x-imgqual", ""
					+ imageQualityGroup.getSelectedIndex());
			pendingSettings.put("x-audiovol", ""
					+ (volumeGauge.getValue() * 10));
			if (amrGroup != null) {
				pendingSettings.put("x-amr", ""
						+ amrGroup.getSelectedIndex());
			}
			model.saveAppParameters();
			if (!protocol.equals(transport)) {
				app.showAlert(Strings.getString("view.settings.alert.title"),
						Strings.getString("view.settings.alert.info"),
						AlertType.WARNING, Alert.FOREVER, this, this);
				return;
			}
		}
		app.commandAction(Controller.backCommand, s);
	}
}
