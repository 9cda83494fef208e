import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads the game's images from the application's resources.
 */
public final class ImageLoader {

	/**
	 * Gives the image, or null when it can't be loaded. A name without an extension, like the
	 * level pictures "/girl1", is looked up as .png, then as .jpg.
	 */
	public final Image loadImage(String name) {
		if (name.indexOf('.') < 0) {
			name += resourceExists(name.substring(1) + ".png") ? ".png" : ".jpg";
		}

		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The name is given without the leading slash.
	 */
	public static final boolean resourceExists(String name) {
		InputStream in = ImageLoader.class.getResourceAsStream("/" + name);

		if (in == null) {
			return false;
		}

		try {
			in.close();
		} catch (Exception e) {
		}

		return true;
	}

	public static final void setColor(Graphics g, int rgb) {
		g.setColor(rgb);
	}
}
