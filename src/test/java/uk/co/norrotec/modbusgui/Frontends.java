package uk.co.norrotec.modbusgui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.util.BroadcastReporter;
import uk.co.norrotec.util.FileReporter;
import uk.co.norrotec.util.StderrReporter;
import uk.co.norrotec.util.UncaughtExceptionHandler;

/**
 * Starts ModTest's and Modsak's front ends behind the registration check: the reporters and
 * command-line options that topLevel sets up before Registration.check, then the steps of the
 * check's callback in the same order. Those
 * steps are private, so they are called by reflection. Also finds the parts of the windows by
 * their labels, as a user does.
 */
class Frontends {

	/** Code run on the event dispatch thread. */
	interface Task {
		void run() throws Exception;
	}

	static FrontendT startModTest(String... args) throws Exception {
		FrontendT frontend = new FrontendT(product("uk.co.norrotec.modtest.ModTest$ModTestProduct"));
		start(frontend, "autoTest", args);
		return frontend;
	}

	static FrontendR startModsak(String... args) throws Exception {
		FrontendR frontend = new FrontendR(product("uk.co.norrotec.modsak.Modsak$ModsakProduct"));
		start(frontend, "autoStart", args);
		return frontend;
	}

	private static Product product(String className) throws Exception {
		Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
		constructor.setAccessible(true);
		return (Product) constructor.newInstance();
	}

	static Object get(Object frontend, String name) throws Exception {
		Field field = frontend.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(frontend);
	}

	private static void set(Object frontend, String name, Object value) throws Exception {
		Field field = frontend.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(frontend, value);
	}

	private static Object call(Object frontend, String name, Object... args) throws Exception {
		for (Method method : frontend.getClass().getDeclaredMethods())
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(frontend, args);
			}
		throw new NoSuchMethodException(name);
	}

	static Settings settings(Frontend frontend) throws Exception {
		return (Settings) get(frontend, "settings");
	}

	private static void start(final Frontend frontend, final String autoField, final String[] args)
			throws Exception {
		final BroadcastReporter reporterNSB = new BroadcastReporter();
		final StderrReporter stderrReporter = StderrReporter.getInstance();
		set(frontend, "reporterNSB", reporterNSB);
		set(frontend, "reporter", new BroadcastReporter(reporterNSB));
		set(frontend, "stderrReporter", stderrReporter);
		reporterNSB.addReporter(stderrReporter);
		set(frontend, "exceptionHandler", new UncaughtExceptionHandler(reporterNSB));
		edt(new Task() {
			public void run() throws Exception {
				String laf = null;
				for (String arg : args) {
					if (arg.startsWith("-laf="))
						laf = arg.substring(5);
					else if (arg.equals("-auto"))
						set(frontend, autoField, true);
					else if (arg.equals("-debug"))
						set(frontend, "debugging", true);
				}
				call(frontend, "setLookAndFeel", laf);
				// The registration callback
				call(frontend, "buildSettings");
				call(frontend, "setupFileLogging");
				call(frontend, "buildBackend");
				call(frontend, "buildGui");
				((FileReporter) get(frontend, "fileReporter")).setReporter(frontend.getStatusBar());
				reporterNSB.removeReporter(stderrReporter);
				frontend.getMainFrame().setVisible(true);
				if (!(Boolean) call(frontend, "loadFiles", (Object) args))
					set(frontend, autoField, false);
				if ((Boolean) get(frontend, autoField))
					((Backend) get(frontend, "backend")).start();
			}
		});
	}

	/** Stops the back end and closes every window. */
	static void close(final Frontend frontend) throws Exception {
		edt(new Task() {
			public void run() throws Exception {
				((Backend) get(frontend, "backend")).stop();
				for (Window window : Window.getWindows())
					window.dispose();
			}
		});
	}

	static void edt(final Task task) throws Exception {
		final Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					task.run();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		if (failure[0] != null)
			throw failure[0];
	}

	/** A condition on the windows or settings, checked on the event dispatch thread. */
	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to five seconds for what the back end does on other threads. */
	static boolean waitFor(final Condition condition) throws Exception {
		final boolean[] holds = new boolean[1];
		for (int i = 0; i < 100 && !holds[0]; i++) {
			Thread.sleep(50);
			edt(new Task() {
				public void run() throws Exception {
					holds[0] = condition.holds();
				}
			});
		}
		return holds[0];
	}

	/** Every component of the windows shown, with the items of their menus. */
	static List<Component> components() {
		List<Component> all = new ArrayList<Component>();
		for (Window window : Window.getWindows())
			if (window.isShowing())
				collect(window, all);
		return all;
	}

	private static void collect(Container container, List<Component> all) {
		for (Component c : container instanceof JMenu ? ((JMenu) container).getMenuComponents()
				: container.getComponents()) {
			all.add(c);
			if (c instanceof Container)
				collect((Container) c, all);
		}
	}

	/** Types text into the field that a label shown names, as a user does. */
	static void type(String label, String text) {
		for (Component c : components())
			if (c instanceof JLabel && c.isShowing() && label.equals(((JLabel) c).getText())) {
				Component field = ((JLabel) c).getLabelFor();
				if (field instanceof JComboBox)
					field = ((JComboBox<?>) field).getEditor().getEditorComponent();
				((JTextComponent) field).setText(text);
				return;
			}
		throw new AssertionError("no field " + label);
	}

	/** A button shown, or a menu item, with this text. */
	static AbstractButton button(String text) {
		for (Component c : components())
			if (c instanceof AbstractButton && (c.isShowing() || c instanceof JMenuItem)
					&& text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
		throw new AssertionError("no button " + text);
	}

	/** Whether a status bar shown has an error. */
	static boolean hasError() {
		for (Component c : components())
			if (c instanceof StatusBar && c.isShowing() && ((StatusBar) c).hasError())
				return true;
		return false;
	}
}
