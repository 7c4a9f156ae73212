package uk.co.norrotec.modbusgui;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;

import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WFileChooser;
import uk.co.norrotec.gui.WFrame;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * This class is a helper class for Frontend. It allows Frontend to pass all the
 * operations concerned with loading and saving a configuration file to here.
 */
public class ConfigurationFile {
	private final WFileChooser fileChooser;
	private final Settings settings;
	private final Registers registers;
	private final FileRegisters fileRegisters;
	private final Product product;
	private final StatusBar statusBar;
	private final Reporter reporter;
	private final Frontend frontend;
	private final WFrame mainFrame;

	public ConfigurationFile(Settings settings, Product product,
			Frontend frontend, Reporter reporter) {
		super();
		// Every load and save path reports through the reporter, so a missing one is rejected here
		// rather than later.
		if (reporter == null)
			throw new NullPointerException("reporter must not be null");
		this.settings = settings;
		this.product = product;
		this.frontend = frontend;
		this.reporter = reporter;
		mainFrame = frontend.getMainFrame();
		statusBar = frontend.getStatusBar();
		registers = settings.getRegisters();
		fileRegisters = settings.getFileRegisters();
		fileChooser = new WFileChooser(mainFrame);
	}

	/**
	 * Try to load a configuration file. Throws a ValueException or an
	 * IOException if loading fails.
	 */
	private void loadConfigurationFile(File inputFile) throws ValueException,
			IOException {
		Xml.load("modsak", settings.getXmlLoader(reporter),
				inputFile);
	}

	/**
	 * Save the current configuration to a temporary file.
	 * 
	 * @return The File where the configuration was saved, or null if there was
	 *         an error. Call restoreConfiguration(file) to restore the
	 *         configuration from the saved configuration. Don't forget to call
	 *         file.delete() when finished.
	 */
	public File backupConfiguration() {
		try {
			// The product name is used as the temp-file prefix, which must be at least three
			// characters long.
			File tempFile = File.createTempFile(product.getName(), null);
			if (saveConfigurationFile(tempFile))
				return tempFile;
			// else
			tempFile.delete();
			return null;
		} catch (IOException ex) {
			return null;
		}
	}

	/**
	 * Try to restore configuration saved by backupConfiguration. Registers and
	 * commands are deleted and then reloaded from the saved configuration.
	 * 
	 * @param savedConfiguration
	 *            The File containing the saved configuration (may be null, in
	 *            which case nothing happens).
	 */
	public void restoreConfiguration(File savedConfiguration) {
		if (savedConfiguration != null) {
			// Registers and file registers may be absent from the settings. Commands are always
			// cleared, so the reload starts from empty rather than merging.
			if (registers != null)
				registers.deleteAll();
			if (fileRegisters != null)
				fileRegisters.deleteAllFiles();
			settings.getCommands().deleteAll();
			// Errors are dropped: there is no further fallback once the backup itself fails to
			// load.
			try {
				loadConfigurationFile(savedConfiguration);
			} catch (Exception ex) {
				// ignore
			}
		}
	}

	/**
	 * Try to load a configuration file selected by the user
	 * 
	 * @param inputFile
	 *            The File to be loaded.
	 * 
	 * @return True if the file was loaded successfully.
	 */
	public boolean loadAndCheckConfigurationFile(File inputFile) {
		// A directory only moves the chooser. Nothing is loaded or reported, and the call still
		// counts as success.
		if (inputFile.isDirectory()) {
			// a directory just becomes the chooser's current directory
			fileChooser.setCurrentDirectory(inputFile);
			return true;
		}
		fileChooser.setSelectedFile(inputFile);
		// The backup is taken before loading because a failed load may leave the configuration
		// partly replaced. If the backup fails (null), the restore does nothing and that partial
		// state stays.
		File backupFile = backupConfiguration();
		try {
			loadConfigurationFile(inputFile);
			// These checks run after the load, so a ValueException from them also triggers the
			// restore.
			if (registers != null)
				registers.checkModel();
			if (fileRegisters != null)
				fileRegisters.checkRegisters();
		} catch (ValueException ex) {
			restoreConfiguration(backupFile);
			reporter.error(null, "Can't load from %s\n%s",
					inputFile.getPath(), ex.getMessage());
			return false;
		} catch (IOException ex) {
			restoreConfiguration(backupFile);
			reporter.error(null, "Can't load configuration\n%s",
					Exceptions.getMessage(ex));
			return false;
		} finally {
			// The temporary backup is removed on every path, including success.
			if (backupFile != null)
				backupFile.delete();
		}
		reporter.info(null, "Configuration loaded from %s",
				inputFile.getPath());
		return true;
	}

	/**
	 * User selects file, then the configuration is loaded from it. Errors are
	 * reported through the reporter.
	 */
	public void loadConfiguration() {
		reporter.clear();
		File inputFile = fileChooser.chooseLoadFile(product.getName()
				+ ": Load Configuration", "Load",
				"Load configuration from selected file");
		if (inputFile != null) {
			statusBar.clear();
			statusBar.showMessage("Loading configuration ...");
			// The load is deferred so the status message can be painted before it occupies the
			// event thread.
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					mainFrame.setCursor(Cursor
							.getPredefinedCursor(Cursor.WAIT_CURSOR));
					loadAndCheckConfigurationFile(inputFile);
					mainFrame.setCursor(Cursor.getDefaultCursor());
				}
			});
		}
	}

	/**
	 * Try to save the configuration file.
	 */
	private boolean saveConfigurationFile(File outputFile) {
		try {
			Xml.save("modsak", settings, outputFile);
			return true;
		} catch (IOException ex) {
			reporter.error(null, "Can't save configuration\n%s",
					Exceptions.getMessage(ex));
			return false;
		}
	}

	/**
	 * User selects file, then saved.
	 */
	public void saveConfiguration() {
		reporter.clear();
		File outputFile = fileChooser.chooseSaveFile(product.getName()
				+ ": Save Configuration", "Save",
				"Save configuration to selected file");
		if (outputFile != null) {
			statusBar.clear();
			statusBar.showMessage("Saving configuration ...");
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					mainFrame.setCursor(Cursor
							.getPredefinedCursor(Cursor.WAIT_CURSOR));
					try {
						// The cursor is reset in finally, even if the save throws an unchecked
						// exception.
						if (saveConfigurationFile(outputFile))
							reporter.info(null,
									"Configuration saved to %s",
									outputFile.getPath());
					} finally {
						mainFrame.setCursor(Cursor.getDefaultCursor());
					}
				}
			});
		}
	}
}
