/*
 * Part of the camera, microphone and speaker stand-in (see Manager): the camera. It shows no
 * preview; a snapshot is a JPEG of the size its encoding asks for ("encoding=jpeg&width=W&height=H",
 * 160x120 otherwise) of a scene drawn at the moment it is taken.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

/**
 * Camera player that is its own video control; the display calls all do nothing, so nothing is
 * ever shown.
 */
class Camera extends DevicePlayer implements VideoControl {

	Camera() {
		super("video/x-camera");
	}

	void started() {
	}

	void stopped() {
	}

	/**
	 * Ignores mode and arg and always gives null, where MMAPI gives a GUI object for
	 * USE_GUI_PRIMITIVE and throws IllegalArgumentException for an unknown mode.
	 */
	public Object initDisplayMode(int mode, Object arg) {
		return null;
	}

	public void setDisplayLocation(int x, int y) {
	}

	public void setDisplaySize(int width, int height) {
	}

	public void setVisible(boolean visible) {
	}

	public byte[] getSnapshot(String imageType) throws MediaException {
		String type = imageType == null ? "encoding=jpeg" : imageType;
		if (!"jpeg".equals(parameter(type, "encoding", null))) {
			throw new MediaException("Unsupported image type: " + type);
		}
		int width = Integer.parseInt(parameter(type, "width", "160"));
		int height = Integer.parseInt(parameter(type, "height", "120"));
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		for (int y = 0; y < height; y++) {
			g.setColor(new Color(90, 140 + 100 * y / height, 230));
			g.drawLine(0, y, width, y);
		}
		long second = System.currentTimeMillis() / 1000 % 60;
		g.setColor(Color.ORANGE);
		g.fillOval((int) (width * second / 60), height / 5, height / 4, height / 4);
		g.setColor(new Color(60, 150, 60));
		g.fillRect(0, height * 2 / 3, width, height / 3);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpeg", jpeg);
		} catch (IOException e) {
			throw new MediaException(e.getMessage());
		}
		System.out.println("[camera] snapshot " + width + "x" + height + ", " + jpeg.size() + " bytes");
		return jpeg.toByteArray();
	}

	private static String parameter(String type, String name, String otherwise) {
		String[] pairs = type.split("&");
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i].startsWith(name + "=")) {
				return pairs[i].substring(name.length() + 1);
			}
		}
		return otherwise;
	}
}
