/*
 * Shows the owner name, owner code and generated product ID read-only, takes a registration key
 * from the user, and checks it in canClose. canClose parses the key into a LicenceKey and tests it
 * against the KeyGenerator's record. Depending on the result, it refuses with a message, returns
 * true without saving, or copies the key into the KeyGenerator, recomputes its state and saves the
 * registration through LicenceManager.
 */
package uk.co.norrotec.licence;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Point;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import uk.co.norrotec.ui.ButtonDialog;
import uk.co.norrotec.ui.FormPanel;

//--------------------------------------------------------------------
// Licence acquisition dialog
//--------------------------------------------------------------------

@SuppressWarnings("serial")
final class FullRegisterDialog extends ButtonDialog {
    /**
     * canClose updates this object in place, so the caller's KeyGenerator holds the new key once
     * it has been saved.
     */
    private KeyGenerator license;
    private JTextField keyField;
    private FormPanel panel;

//--------------------------------------------------------------------
// Constructor
//--------------------------------------------------------------------

    FullRegisterDialog(JDialog parent, KeyGenerator license) {
        super(parent, "Enter registration key", "Register", null, "Cancel",
            null);

        this.license = license;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        panel = new FormPanel();
        Container contentPane = getContentPane();
        contentPane.add(panel, BorderLayout.CENTER);

        JTextField t = panel.addLabeledTextField("User", "Name of user");
        t.setText(license.ownerName);
        t.setEditable(false);

        t = panel.addLabeledTextField("Company", "Name of company");
        t.setText(license.ownerCode);
        t.setEditable(false);

        t = panel.addLabeledTextField("Product ID", "Product identification code");
        // buildKey produces the product ID when the dialog is constructed.
        t.setText(license.buildKey());
        t.setEditable(false);

        JTextArea text = new JTextArea();
        text.setEditable(false);
        text.setFocusable(false);
        text.setBackground(panel.getBackground());
        text.append("\nPlease go to the 'Register' page of the Examplesoft\n"
            + "web site (examplesoft.example/full_register) and use\n"
            + "the details displayed above, together with your\n"
            + "license number, to obtain a registration key.\n"
            + "Enter the key below and then click 'Register'.\n");
        panel.addSpanningRow(text, null);

        keyField = panel.addLabeledTextField("Key", "Registration key");

        fitToDefault();
        Point p = getLocation();
        // Shifted 30 pixels right and down from where fitToDefault() placed it.
        p.x += 30;
        p.y += 30;
        setLocation(p);
    } // end of constructor

//--------------------------------------------------------------------
// Validate
//--------------------------------------------------------------------

    protected final boolean canClose() {
        // Surrounding spaces are trimmed, so a key made only of spaces counts as empty.
        String keyString = keyField.getText().trim();
        if (keyString.equals("")) {
            JOptionPane.showMessageDialog(this,
                "You must enter a registration key", "Error",
                JOptionPane.ERROR_MESSAGE);
            return false;
        }

        LicenceKey key = new LicenceKey(keyString);

        if (!key.matchesRecord(license, license.ownerName, license.ownerCode)) {
            JOptionPane.showMessageDialog(this, "Invalid key", "Error",
                JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // A key that is neither full nor flagged is accepted only while license.state is 2;
        // otherwise the expired message is shown. If the key's keyType differs from the current
        // keySpec's, true is returned without storing or saving anything.
        if (!key.isFullLicence() && !key.isFlagged()) {
            if (license.state != 2) {
                LicenceManager.showExpiredMessage(this);
                return false;
            }
            if (key.keyType != license.keySpec.keyType) {
                return true;
            }
        }

        // The key and keySpec are assigned before updateState runs, so it sees the new key. seed
        // is then taken from the key's dayStamp.
        license.productName = license.ownerName;
        license.productVersion = license.ownerCode;
        license.key = keyString;
        license.keySpec = key;
        license.updateState();
        license.seed = key.dayStamp;
        LicenceManager.saveRegistration(license);
        return true;
    }

}
