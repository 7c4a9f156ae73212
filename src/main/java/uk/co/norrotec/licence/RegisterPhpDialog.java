/*
 * Shows the owner name, owner code and generated product ID read-only and takes a registration
 * key, which canClose checks against the KeyGenerator's record. A matching key is always stored
 * and saved through LicenceManager before the resulting state is checked. So a key that leaves the
 * record expired is still saved, and canClose then returns false.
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
// Licence acquisition dialog for registration via PHP script
//--------------------------------------------------------------------

@SuppressWarnings("serial")
final class RegisterPhpDialog extends ButtonDialog {
    /**
     * canClose updates this object in place, so the caller's KeyGenerator carries the new key once
     * it has been saved.
     */
    private KeyGenerator license;
    private JTextField keyField;
    private FormPanel panel;

//--------------------------------------------------------------------
// Constructor
//--------------------------------------------------------------------

    RegisterPhpDialog(JDialog parent, KeyGenerator license) {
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
        t.setText(license.buildKey());
        t.setEditable(false);

        JTextArea text = new JTextArea();
        text.setEditable(false);
        text.setFocusable(false);
        text.setBackground(panel.getBackground());
        text.append("\nPlease go to the 'Register' page of the Examplesoft\n"
            + "web site (examplesoft.example/register.php)\n"
            + "and use the details displayed above to obtain a\n"
            + "registration key.\n"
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
        // Surrounding spaces are trimmed, so a key made only of spaces is reported as missing.
        String keyString = keyField.getText().trim();
        if (keyString.equals("")) {
            JOptionPane.showMessageDialog(this,
                "You must enter a registration key", "Error",
                JOptionPane.ERROR_MESSAGE);
            return false;
        }

        LicenceKey key = new LicenceKey(keyString);

        // matchesRecord checks the key against this KeyGenerator's owner name and owner code. Any
        // key that passes is stored, whatever its type or flags.
        if (!key.matchesRecord(license, license.ownerName, license.ownerCode)) {
            JOptionPane.showMessageDialog(this, "Invalid key", "Error",
                JOptionPane.ERROR_MESSAGE);
            return false;
        }

        license.productName = license.ownerName;
        license.productVersion = license.ownerCode;
        license.key = keyString;
        license.keySpec = key;
        // updateState runs after key and keySpec are assigned, so it works from the new key. seed
        // then takes the key's dayStamp.
        license.updateState();
        license.seed = key.dayStamp;
        LicenceManager.saveRegistration(license);

        // This check comes after the save, so a state of 3 leaves the new key recorded while the
        // expired message is shown and false is returned.
        if (license.state == 3) {
            LicenceManager.showExpiredMessage(this);
            return false;
        }
        return true;
    }

}
