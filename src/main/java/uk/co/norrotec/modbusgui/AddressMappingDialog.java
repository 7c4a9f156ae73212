/*
 * Settings dialog for the address mapping; it edits the owner's mappingRecord through the owner's
 * form. Its OK button runs the listener passed in, and the owner's setState enables or disables
 * that button.
 */
package uk.co.norrotec.modbusgui;

import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;

import uk.co.norrotec.data.DataException;
import uk.co.norrotec.ui.HelpBrowser;
import uk.co.norrotec.ui.HelpAction;
import uk.co.norrotec.ui.SettingsDialog;

@SuppressWarnings("serial")
final class AddressMappingDialog extends SettingsDialog {
    JButton okButton;
    private final AddressMapping owner;

    AddressMappingDialog(AddressMapping owner, JFrame parent,
                         HelpBrowser appActions, ActionListener action) {
        super(parent, owner.mappingRecord, owner.mappingGroup, false);
        this.owner = owner;

        // The title is the host's subtitle followed by the title that SettingsDialog set.
        String baseTitle =
            owner.app.getSubtitle() + ": " + getTitle();
        setTitle(baseTitle);
        okButton = buttonBar.addButton("OK", null, action);
        // OK is also the default button, so Enter runs the same listener.
        getRootPane().setDefaultButton(okButton);
        buttonBar.addCancelButton(this);
        HelpAction helpAction = new HelpAction(appActions, "settings#address_mapping");
        helpAction.setDialog(this);
        buttonBar.addHelpButton(helpAction);
        owner.mappingRecord.addListener(new NullListener(this));
    }

    /**
     * Brings the two mapping records into line. A DataException does
     * not stop OK from proceeding.
     */
    public boolean onOk() {
        try {
            owner.mappingRecord.write(owner.mappingData);
        } catch (DataException ignore) {
        }
        return true;
    }
}
