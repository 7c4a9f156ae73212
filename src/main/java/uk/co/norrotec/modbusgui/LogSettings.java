package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.util.Reporter.Level;
import uk.co.norrotec.util.SimpleVariable;
import uk.co.norrotec.util.Variable;
import uk.co.norrotec.xml.Xml;
import uk.co.norrotec.xml.Xml.AbstractLoader;
import uk.co.norrotec.xml.Xml.EnumLoader;
import uk.co.norrotec.xml.Xml.IntegerLoader;
import uk.co.norrotec.xml.Xml.Loader;
import uk.co.norrotec.xml.Xml.Receiver;
import uk.co.norrotec.xml.Xml.Saver;
import uk.co.norrotec.xml.Xml.StringLoader;

/**
 * Provides variables for the log settings: the levels reported to the log
 * window and to the log file, the log file name and its maximum size. The
 * values are stored in the configuration file.
 */
public class LogSettings implements Xml.Savable {

	/**
	 * Bounds of the log file size in megabytes. A size of 0 lets the file grow
	 * without limit.
	 */
	public static final int MIN_FILE_SIZE = 0;
	public static final int MAX_FILE_SIZE = 1000;

	private final Variable<Level> terminalLevel;
	private final Variable<Level> fileLevel;
	private final Variable<Integer> fileSize;
	private String fileName;

	/**
	 * Told of a change to any of the settings.
	 */
	private final ValueEventSource listeners;

	/**
	 * Constructs the variables. Sets them to default values.
	 * 
	 * @param debugging
	 *            True if debug messages are to be reported as well
	 */
	public LogSettings(boolean debugging) {
		listeners = new ValueEventSource();

		// Traces are reported at the trace level, so that level is the default
		// for the log window. Debug output is only reported when debugging.
		terminalLevel = new SimpleVariable<>(debugging ? Level.DEBUG : Level.TRACE);
		fileLevel = new SimpleVariable<>(debugging ? Level.DEBUG : Level.INFO);
		fileSize = new SimpleVariable<>(10);
		// No log file until one is named.
		fileName = "";

		ValueListener changeListener = new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				fireValueChanged();
			}
		};
		terminalLevel.addValueListener(changeListener);
		fileLevel.addValueListener(changeListener);
		fileSize.addValueListener(changeListener);
	}

	/**
	 * @return The variable for the highest level shown in the log window
	 */
	public Variable<Level> getTerminalLevel() {
		return terminalLevel;
	}

	/**
	 * @return The variable for the highest level written to the log file
	 */
	public Variable<Level> getFileLevel() {
		return fileLevel;
	}

	/**
	 * @return The variable for the maximum log file size in megabytes
	 */
	public Variable<Integer> getFileSize() {
		return fileSize;
	}

	/**
	 * @return The log file name; empty for no log file
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Sets the log file name. Listeners are told only if the name changes.
	 * 
	 * @param fileName
	 *            The log file name; empty for no log file
	 */
	public void setFileName(String fileName) {
		if (!fileName.equals(this.fileName)) {
			this.fileName = fileName;
			fireValueChanged();
		}
	}

	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}

	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}

	private void fireValueChanged() {
		listeners.fireValueChanged(this);
	}

	/**
	 * Saves the log settings to the configuration file
	 * 
	 * @see uk.co.norrotec.xml.Xml.Savable#save(uk.co.norrotec.xml.Xml.Saver)
	 */
	@Override
	public void save(Saver saver) throws IOException {
		saver.saveValue("terminallevel", terminalLevel.getValue());
		saver.saveValue("filelevel", fileLevel.getValue());
		saver.saveValue("filename", fileName);
		saver.saveValue("filesize", fileSize.getValue());
	}

	/**
	 * @return A loader for the log settings
	 */
	public Loader getXmlLoader() {
		return new XmlLoader();
	}

	private class XmlLoader extends AbstractLoader {
		@Override
		public Loader startChild(String name) {
			Loader loader = null;

			if (name.equalsIgnoreCase("terminallevel")) {
				loader = new EnumLoader<Level>(Level.class,
						new Receiver<Level>() {
							@Override
							public void receive(Level value) {
								terminalLevel.setValue(value);
							}
						});
			} else if (name.equalsIgnoreCase("filelevel")) {
				loader = new EnumLoader<Level>(Level.class,
						new Receiver<Level>() {
							@Override
							public void receive(Level value) {
								fileLevel.setValue(value);
							}
						});
			} else if (name.equalsIgnoreCase("filename")) {
				loader = new StringLoader(new Receiver<String>() {
					@Override
					public void receive(String value) {
						setFileName(value);
					}
				});
			} else if (name.equalsIgnoreCase("filesize")) {
				loader = new IntegerLoader(MIN_FILE_SIZE, MAX_FILE_SIZE,
						new Receiver<Integer>() {
							@Override
							public void receive(Integer value) {
								fileSize.setValue(value);
							}
						});
			}
			// The loader is null for an unrecognised name.
			return loader;
		}
	}
}
