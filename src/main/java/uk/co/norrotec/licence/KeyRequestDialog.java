/*
 * Collects the user and company names into a shared KeyGenerator, then on Continue saves the
 * registration and opens a RegisterPhpDialog. The caller passes its KeyGenerator in, and this
 * dialog writes the entered names straight back into it, so the caller sees them after showModal
 * returns. canClose gives false when either name is blank; otherwise it gives whatever the
 * follow-on dialog's showModal returns.
 */
package uk.co.norrotec.licence;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import uk.co.norrotec.ui.ButtonDialog;
import uk.co.norrotec.ui.FormPanel;

/**
 * Asks for the user and company names before a registration key is obtained.
 */
final class KeyRequestDialog extends ButtonDialog
{
    private JTextField nameField;
    private JTextField companyField;
    /**
     * Shared with the caller and with the follow-on dialog; owner names entered here are written
     * into it.
     */
    private KeyGenerator state;
    private FormPanel panel;
    
    
    
    
    
    /**
     * Pre-fills both fields from the KeyGenerator's owner names, so earlier entries reappear when
     * the dialog is shown again.
     */
    KeyRequestDialog(KeyGenerator state)
    {
        super((JFrame)null, "Register product", "Continue", (String)null, "Cancel", (String)null);
        this.state = state;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        Container contents = getContentPane();
        panel = new FormPanel();
        contents.add(panel, BorderLayout.CENTER);
        
        JTextArea text = new JTextArea();
        text.setEditable(false);
        text.setFocusable(false);
        text.setBackground(panel.getBackground());
        text.append("\n");
        text.append("Before you can use this program you need to\n");
        text.append("obtain a registration key (evaluation keys are FREE).\n");
        text.append("\n");
        text.append("Please enter your name and company name (enter\n");
        text.append("'None' for the company name if you are a private\n");
        text.append("individual), and click the 'Continue' button.\n");
        panel.addSpanningRow(text, null);
        
        nameField = panel.addLabeledTextField("User", "Name of user");
        nameField.setText(state.ownerName);
        companyField = panel.addLabeledTextField("Company", "Name of company");
        companyField.setText(state.ownerCode);
        
        fitToDefault();
    }
    
    
    
    
    
    protected final boolean canClose()
    {
        // Trimmed values are stored before validation, so blank or rejected input still replaces
        // the previous owner names in the shared state.
        state.ownerName = nameField.getText().trim();
        state.ownerCode = companyField.getText().trim();
        if (state.ownerName.equals("") || state.ownerCode.equals(""))
        {
            JOptionPane.showMessageDialog
            (this, "You must enter a user name and a company name",
             "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        // Saving before the follow-on dialog opens means the names are written to both
        // registration files even if that dialog is cancelled.
        LicenceManager.saveRegistration(state);
        RegisterPhpDialog d = new RegisterPhpDialog(this, state);
        return d.showModal();
    }
    
    
    
    
    
}
