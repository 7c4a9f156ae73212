/*
 * Loads and saves the settings as XML with root name "modsak", choosing files through one chooser
 * tied to the main frame. Loading first saves the current settings to a temporary backup, then
 * loads the chosen file and checks the register model. On failure it empties registers and
 * commands and reloads the backup, and the backup file is deleted in every case. The user-facing
 * loadConfiguration and saveConfiguration pick a file, post a progress message, then queue the
 * work with EventQueue.invokeLater, showing a wait cursor while it runs.
 */
package uk.co.norrotec.modbusgui;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;

import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WFileChooser;
import uk.co.norrotec.gui.WFrame;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

public class ConfigurationFile
{
    /**
     * One chooser is kept for all calls; loadAndCheckConfigurationFile sets its selected file, so
     * the next dialog opens on the last loaded file.
     */
    private final WFileChooser fileChooser;
    private final Settings settings;
    private final Registers registers;
    private final Product product;
    private final StatusBar statusBar;
    private final Frontend frontend;
    private final WFrame mainFrame;

    public ConfigurationFile(Settings settings, Product product,
                             Frontend frontend)
    {
        this.settings = settings;
        this.product = product;
        this.frontend = frontend;
        this.mainFrame = frontend.getMainFrame();
        this.statusBar = frontend.getStatusBar();

        // registers may be null; every use in this class checks for that.
        registers = settings.getRegisters();

        fileChooser = new WFileChooser(mainFrame);
    }

    /**
     * The root name "modsak" must match the one saveConfigurationFile writes, or a saved file
     * cannot be loaded back.
     */
    private void loadConfigurationFile(File file)
        throws ValueException, IOException
    {
        Xml.load("modsak", settings.getXmlLoader(statusBar), file);
    }

    /**
     * Saves the current configuration in a temporary file.
     *
     * @return the File object if the configuration was backed up OK; null
     * otherwise.
     */
    public File backupConfiguration()
    {
        try
        {
            // Passing null as the suffix gives the default ".tmp" suffix; the prefix is the
            // product name.
            File file = File.createTempFile(product.getName(), null);
            if (saveConfigurationFile(file))
                return file;
            // A failed save leaves a partly written file, which is deleted before null is
            // returned; an IOException from createTempFile also ends in null, with no message.
            file.delete();
        }
        catch (IOException e)
        {
        }
        return null;
    }

    /**
     * Restores the configuration from the specified file without user
     * interaction.
     *
     * @param file the file from which the backed-up configuration is restored.
     * If null, nothing is done.
     */
    public void restoreConfiguration(File file)
    {
        // A null file, as returned when the backup failed, leaves the settings as the failed load
        // left them.
        if (file != null)
        {
            if (registers != null)
                registers.deleteAll();
            // Registers and commands are emptied first, so nothing the failed load put in them is
            // left next to the backup's contents.
            settings.getCommands().deleteAll();
            try
            {
                // Any failure while restoring is ignored; the caller has already decided to report
                // the first error.
                loadConfigurationFile(file);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Returns true on success. The steps are: select the file in the chooser, back up, load, then
     * check the registers. A ValueException from either the load or checkModel goes through the
     * same restore path. The finally block deletes the backup on success as well as on failure.
     */
    public boolean loadAndCheckConfigurationFile(File file)
    {
        fileChooser.setSelectedFile(file);

        File backup = backupConfiguration();

        try
        {
            loadConfigurationFile(file);
            if (registers != null)
                registers.checkModel();
        }
        catch (ValueException e)
        {
            restoreConfiguration(backup);
            statusBar.showError
                ("Can't load from " + file.getPath() + "\n" +
                 e.getMessage());
            return false;
        }
        catch (IOException e)
        {
            restoreConfiguration(backup);
            statusBar.showError
                ("Can't load configuration\n" + Exceptions.getMessage(e));
            return false;
        }
        finally
        {
            if (backup != null)
                backup.delete();
        }
        return true;
    }

    public void loadConfiguration()
    {
        statusBar.clear("4");

        final File file = fileChooser.chooseLoadFile
            (product.getName() + ": Load Configuration", "Load",
             "Load configuration from selected file");

        // A cancelled dialog returns null and nothing else happens.
        if (file == null)
            return;

        statusBar.clear();
        statusBar.showMessage("Loading configuration ...");

        // The load runs later on the event thread; the finally block restores the default cursor
        // even if an unchecked exception escapes.
        EventQueue.invokeLater
            (new Runnable()
            {
                public void run()
                {
                    mainFrame.setCursor
                        (Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                    try
                    {
                        // A failure is reported by loadAndCheckConfigurationFile itself, so only
                        // success needs a message here.
                        if (loadAndCheckConfigurationFile(file))
                            statusBar.showMessage("Configuration loaded");
                    }
                    finally
                    {
                        mainFrame.setCursor(Cursor.getDefaultCursor());
                    }
                }
            });
    }

    /**
     * IOException is reported on the status bar and turned into false. backupConfiguration uses
     * this too, so a failed backup also shows this error.
     */
    private boolean saveConfigurationFile(File file)
    {
        try
        {
            Xml.save("modsak", settings, file);
            return true;
        }
        catch (IOException e)
        {
            statusBar.showError
                ("Can't save configuration\n" + Exceptions.getMessage(e));
        }
        return false;
    }

    public void saveConfiguration()
    {
        statusBar.clear("5");

        final File file = fileChooser.chooseSaveFile
            (product.getName() + ": Save Configuration", "Save",
             "Save configuration to selected file");

        if (file == null)
            return;

        statusBar.clear();
        statusBar.showMessage("Saving configuration ...");

        // The same deferred pattern as loading: the wait cursor is set in run and restored in
        // finally, and the success message is shown only when the save returns true.
        EventQueue.invokeLater
            (new Runnable()
            {
                public void run()
                {
                    mainFrame.setCursor
                        (Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                    try
                    {
                        if (saveConfigurationFile(file))
                            statusBar.showMessage("Configuration saved");
                    }
                    finally
                    {
                        mainFrame.setCursor(Cursor.getDefaultCursor());
                    }
                }
            });
    }
}
