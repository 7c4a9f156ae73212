/*
 * Wraps a JFileChooser in a modal dialog with a status bar underneath, so problems with the chosen
 * file appear as status messages and the dialog stays open instead of raising alert boxes. A
 * caller picks a mode through chooseLoadFile, chooseSaveFile or chooseAppendFile, which set the
 * saving and appending flags before the shared chooseFile shows the dialog. The approve handler
 * runs checkPermission against those flags, and on success it stores selectedFile and hides the
 * dialog. Taking the overwrite action offered for an existing file does the same. Cancel and
 * Escape hide the dialog and leave selectedFile null.
 */
package uk.co.norrotec.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * A file chooser that uses the {@link StatusBar} for messages, to avoid interrupting the user unnecessarily
 * with alert boxes.
 */
public class WFileChooser {
    private final JFileChooser fileChooser;
    private final WDialog dialog;
    private final WWindow parent;
    private final StatusBar statusBar;
    /**
     * Result of the current showing; chooseFile resets it to null and only the approve handler or
     * the overwrite action set it, so null means the user cancelled.
     */
    private File selectedFile;
    /**
     * Selection present when the dialog was opened; saving to exactly this file skips the "File
     * exists" warning.
     */
    private File lastSelectedFile;
    /**
     * Both false means load; these flags decide which checks checkPermission applies.
     */
    private boolean saving, appending;
    private final Action overwriteAction;

    public WFileChooser(final WWindow parent) {
        this(parent, null);
    }

    public WFileChooser(final WWindow parent, final JComponent accessory) {
        this.parent = parent;
        selectedFile = lastSelectedFile = null;
        saving = appending = false;
        // Created before the chooser because the overridden setters below clear it whenever the
        // directory or selection changes.
        statusBar = new StatusBar("fc");

        dialog = WDialog.createModal(parent);
        final Container contentPane = dialog.getContentPane();
        // Changing directory or picking another file clears the previous error or warning, so a
        // message refers only to the current selection.
        fileChooser = new JFileChooser() {
            @Override
            public void setCurrentDirectory(final File dir) {
                statusBar.clear();
                super.setCurrentDirectory(dir);
            }

            @Override
            public void setSelectedFile(final File f) {
                statusBar.clear();
                super.setSelectedFile(f);
            }
        };
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Starts in the JVM's working directory, taken from the user.dir system property.
        fileChooser.setCurrentDirectory(new File(System.getProperty("user.dir")));

        if (accessory != null) {
            fileChooser.setAccessory(accessory);
        }
        contentPane.add(fileChooser, BorderLayout.CENTER);
        contentPane.add(statusBar, BorderLayout.SOUTH);
        dialog.pack();

        // Offered with the "File exists" warning; it accepts the selection without running
        // checkPermission again and closes the dialog, so chooseFile returns the existing file.
        overwriteAction = new AbstractAction("Overwrite") {
            public void actionPerformed(final ActionEvent e) {
                selectedFile = fileChooser.getSelectedFile();
                dialog.setVisible(false);
            }
        };
        overwriteAction.putValue(Action.SHORT_DESCRIPTION, "Overwrite the file");
        overwriteAction.putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_O));

        fileChooser.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                final String command = e.getActionCommand();
                if (command.equals(JFileChooser.APPROVE_SELECTION)) {
                    final File file = fileChooser.getSelectedFile();
                    if (file == null) return;
                    // A failed check leaves the dialog open with the reason in the status bar, so
                    // the user can pick again.
                    if (!checkPermission(file)) return;
                    selectedFile = file;
                    dialog.setVisible(false);
                } else if (command.equals(JFileChooser.CANCEL_SELECTION)) {
                    assert selectedFile == null;
                    dialog.setVisible(false);
                }
            }
        });

        // Escape closes the dialog the same way as Cancel.
        Gui.addShortCut(dialog.getRootPane(), "ESCAPE_KEY", KeyEvent.VK_ESCAPE, 0, new AbstractAction() {
            public void actionPerformed(final ActionEvent e) {
                assert selectedFile == null;
                dialog.setVisible(false);
            }
        });
    }

    /**
     * Returns true when the file suits the current mode; otherwise it shows the reason and returns
     * false. Save and append need an existing file to be writable, or a new file's parent
     * directory to be writable. Load needs a file that exists and is readable. Save also refuses
     * an existing file unless it was the selection when the dialog opened, offering overwrite
     * instead.
     */
    private boolean checkPermission(final File file) {
        statusBar.clear();
        if (saving || appending) {
            if (file.exists()) {
                if (!file.canWrite()) {
                    statusBar.showError("Can't write to file: Permission denied");
                    return false;
                }
            } else {
                // The absolute form gives a relative name such as "out.txt" a parent directory; a
                // null parent skips the check.
                final File parent = file.getAbsoluteFile().getParentFile();
                if (parent != null && !parent.canWrite()) {
                    statusBar.showError("Can't create file: Permission denied");
                    return false;
                }
            }
        }
        // Comes after the write checks, so an existing unwritable file gets the permission error
        // rather than the overwrite offer.
        if (saving && file.exists() && !file.equals(lastSelectedFile)) {
            statusBar.showWarning("File exists", overwriteAction);
            return false;
        }
        if (!saving && !appending) {
            if (!file.exists()) {
                statusBar.showError("File does not exist");
                return false;
            }
            if (!file.canRead()) {
                statusBar.showError("Can't read file: Permission denied");
                return false;
            }
        }
        return true;
    }

    public void setSelectedFile(final File f) {
        fileChooser.setSelectedFile(f);
    }

    public File getSelectedFile() {
        return fileChooser.getSelectedFile();
    }

    public void setCurrentDirectory(final File dir) {
        fileChooser.setCurrentDirectory(dir);
    }

    /**
     * Reads selectedFile after setVisible(true), so it returns whatever the approve handler or
     * overwrite action stored, or null after Cancel or Escape.
     */
    private File chooseFile(final String title, final String buttonText, final String toolTipText) {
        dialog.setTitle(title);
        fileChooser.setApproveButtonText(buttonText);
        fileChooser.setApproveButtonToolTipText(toolTipText);
        statusBar.clear();
        // Recorded before showing, so confirming a save on a file preset through setSelectedFile
        // needs no overwrite warning.
        lastSelectedFile = fileChooser.getSelectedFile();
        selectedFile = null;
        dialog.setVisible(true);
        return selectedFile;
    }

    public File chooseLoadFile(final String title, final String buttonText, final String toolTipText) {
        saving = appending = false;
        return chooseFile(title, buttonText, toolTipText);
    }

    public File chooseSaveFile(final String title, final String buttonText, final String toolTipText) {
        saving = true;
        appending = false;
        return chooseFile(title, buttonText, toolTipText);
    }

    public File chooseAppendFile(final String title, final String buttonText, final String toolTipText) {
        saving = false;
        appending = true;
        return chooseFile(title, buttonText, toolTipText);
    }
}
