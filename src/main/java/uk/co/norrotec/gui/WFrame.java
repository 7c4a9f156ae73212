package uk.co.norrotec.gui;

import java.awt.Image;
import java.awt.Window;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import uk.co.norrotec.event.Event;

/**
 * An application frame: the main window, or a window such as the help viewer that is not tied to
 * another window.
 */
public class WFrame extends JFrame implements WWindow {

	private static final long serialVersionUID = 1L;

	/**
	 * Sizes of icon looked for by {@link #setIconImages(String)}.
	 */
	private static final int[] ICON_SIZES = { 16, 24, 32, 48, 64, 128 };

	private WFrame() {
		super();
	}

	/**
	 * Create a frame. The frame is not displayed.
	 * 
	 * @param owner
	 *            the window from which the frame is opened, or null for the main window. A frame
	 *            has no owner as a dialog has, but it takes the icons of the window it comes from.
	 * @return the new frame
	 */
	public static WFrame create(WWindow owner) {
		Event.checkIsEventDispatchThread();
		WFrame frame = new WFrame();
		if (owner != null) {
			frame.setIconImages(((Window) owner).getIconImages());
		}
		return frame;
	}

	/**
	 * Set the icons of the frame from the resources base + size + ".png", for example
	 * "image/wingsn32.png" for base "image/wingsn", in each size that is present.
	 * 
	 * @param base
	 *            resource name of the icons, without the size and extension
	 */
	public void setIconImages(String base) {
		ArrayList<Image> images = new ArrayList<Image>();
		ClassLoader loader = WFrame.class.getClassLoader();

		for (int size : ICON_SIZES) {
			URL url = loader.getResource(base + size + ".png");
			if (url != null) {
				images.add(new ImageIcon(url).getImage());
			}
		}
		setIconImages(images);
	}
}
