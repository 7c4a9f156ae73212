package uk.co.norrotec.modbusgui;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import uk.co.norrotec.gui.StatusBar;

/**
 * Finds the parts of one Modsak window among several, where {@link Frontends} looks in all of
 * them: the fields of the card shown by their labels, its buttons, table and status bars. These
 * look-ups run on the event dispatch thread.
 */
class RegisterTestSupport {

	private RegisterTestSupport() {
	}

	static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** Calls a private method of the front end, such as the one its Run button calls. */
	static Object call(FrontendR frontend, String name, Object... args) throws Exception {
		for (Method method : FrontendR.class.getDeclaredMethods())
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(frontend, args);
			}
		throw new NoSuchMethodException(name);
	}

	/** The components inside root that are not on a hidden card. */
	private static List<Component> shown(Container root) {
		List<Component> list = new ArrayList<Component>();
		collect(root, list);
		return list;
	}

	private static void collect(Container container, List<Component> list) {
		for (Component c : container.getComponents())
			if (c.isVisible()) {
				list.add(c);
				if (c instanceof Container)
					collect((Container) c, list);
			}
	}

	static void click(Container root, String text) {
		for (Component c : shown(root))
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
				((AbstractButton) c).doClick();
				return;
			}
		throw new AssertionError("no button " + text);
	}

	static void click(FrontendR frontend, String text) {
		click(frontend.getMainFrame().getContentPane(), text);
	}

	static void type(FrontendR frontend, String label, String text) {
		for (Component c : shown(frontend.getMainFrame().getContentPane()))
			if (c instanceof JLabel && (label + ":").equals(((JLabel) c).getText())) {
				((JTextComponent) ((JLabel) c).getLabelFor()).setText(text);
				return;
			}
		throw new AssertionError("no field " + label);
	}

	static JTable table(FrontendR frontend) {
		for (Component c : shown(frontend.getMainFrame().getContentPane()))
			if (c instanceof JTable)
				return (JTable) c;
		throw new AssertionError("no table");
	}

	/** The status bar of the card shown: the last one, as the main window's comes first. */
	static StatusBar statusBar(FrontendR frontend) {
		StatusBar result = null;
		for (Component c : shown(frontend.getMainFrame().getContentPane()))
			if (c instanceof StatusBar)
				result = (StatusBar) c;
		return result;
	}

	static String text(StatusBar statusBar) throws Exception {
		return ((JLabel) Frontends.get(statusBar, "text")).getText().replace("<html>", "")
				.replace("<br>", "\n");
	}
}
