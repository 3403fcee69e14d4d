package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader {

	/**
	 * The image of the resource "/" + name + ".png", or null when it cannot be read.
	 */
	public static Image load(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (IOException e) {
			return null;
		}
	}

	// SKELETON: the world's timed body scripts, to be written.
	public ImageLoader(ImageLoader source) {
	}

	public static ImageLoader read(PhysResource reader) {
		return null;
	}

	final void apply(int binding, ContactPool pool) {
	}
}
