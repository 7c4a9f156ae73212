package uk.co.norrotec.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

/**
 * Shows pages in the user's web browser.
 */
public final class Browser {

	private Browser() {
	}

	/**
	 * Opens a page in the desktop's default browser.
	 * 
	 * @param uri
	 *            the page
	 * @return true if the browser was started, false if the desktop has no browser or it can't
	 *         be started
	 */
	public static boolean browse(URI uri) {
		if (!Desktop.isDesktopSupported()
				|| !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			return false;
		try {
			Desktop.getDesktop().browse(uri);
			return true;
		} catch (IOException ex) {
			return false;
		}
	}
}
