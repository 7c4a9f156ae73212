/*
 * Points user.home at a new temporary directory so the registration check runs as on a fresh home,
 * then builds ModTest's product through its nested class by reflection and drives the registration
 * window on the Swing event thread. The test enters user and company, continues, checks that a
 * product ID is shown, then enters a made-up key and clicks Register. It expects an "Error" window
 * saying "Invalid key", disposes every window and asserts the callback never ran; user.home is
 * restored in the finally block.
 */
package uk.co.norrotec.registration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

import uk.co.norrotec.modbusgui.Product;

/**
 * ModTest's first start on a fresh home directory: the registration window asks for user and
 * company, then for a key from the vendor's page. A made-up key is refused and the program is
 * not started.
 */
public class RegistrationCheckTest {
	/**
	 * Set only by the registration callback, on the event thread; the test thread reads it after
	 * all windows are disposed.
	 */
	private boolean started;

	/**
	 * Depth-first search that skips components not showing; any match that is not a JLabel is cast
	 * to AbstractButton, so type must be JLabel or a button class.
	 */
	private static Component find(Container container, Class<?> type, String text) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && c.isShowing() && (text.equals(c instanceof JLabel
					? ((JLabel) c).getText() : ((AbstractButton) c).getText())))
				return c;
			if (c instanceof Container) {
				Component found = find((Container) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Any showing window that is not a Frame is cast to Dialog to read its title.
	 */
	private static Window window(String title) {
		for (Window window : Window.getWindows())
			if (window.isShowing() && title.equals(window instanceof Frame
					? ((Frame) window).getTitle() : ((Dialog) window).getTitle()))
				return window;
		return null;
	}

	/**
	 * Reaches the text field through the label's labelFor, so the label must have one set.
	 */
	private static void type(Window window, String label, String text) {
		((JTextComponent) ((JLabel) find(window, JLabel.class, label)).getLabelFor()).setText(text);
	}

	/** Runs on the event thread and waits for the windows it opens. */
	private static void edt(Runnable runnable, boolean wait) throws Exception {
		if (wait)
			SwingUtilities.invokeAndWait(runnable);
		else
			SwingUtilities.invokeLater(runnable);
		// The half-second sleep gives windows opened by the runnable time to show; with
		// invokeLater it is the only wait.
		Thread.sleep(500);
	}

	@Test
	public void firstStartAsksForRegistration() throws Exception {
		String home = System.getProperty("user.home");
		File newHome = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", newHome.getPath());
		try {
			Constructor<?> constructor = Class.forName("uk.co.norrotec.modtest.ModTest$ModTestProduct")
					.getDeclaredConstructor();
			constructor.setAccessible(true);
			final Product product = (Product) constructor.newInstance();
			edt(new Runnable() {
				public void run() {
					Registration.check(product.getCode(), product.getVersion(), product.getName(),
							new Registration.Callback() {
								public void registered(boolean full) {
									started = true;
								}
							});
				}
			}, true);
			final Window registration = window("ModTest Registration - Norrotec");
			edt(new Runnable() {
				public void run() {
					type(registration, "User", "A User");
					type(registration, "Company", "None");
					((AbstractButton) find(registration, AbstractButton.class, "Continue")).doClick();
				}
			}, true);
			// Not waited for, so the test thread goes on to look for the Error window after the
			// sleep even if the Register click has not returned.
			edt(new Runnable() {
				public void run() {
					assertFalse(((JTextComponent) ((JLabel) find(registration, JLabel.class,
							"Product ID")).getLabelFor()).getText().isEmpty());
					type(registration, "Key", "ABCDE-FGHIJ-KLMNO-PQRST");
					((AbstractButton) find(registration, AbstractButton.class, "Register")).doClick();
				}
			}, false);
			Window error = window("Error");
			assertTrue(error != null && find(error, JLabel.class, "Invalid key") != null);
			edt(new Runnable() {
				public void run() {
					for (Window window : Window.getWindows())
						window.dispose();
				}
			}, true);
			assertFalse(started);
		} finally {
			System.setProperty("user.home", home);
		}
	}
}
