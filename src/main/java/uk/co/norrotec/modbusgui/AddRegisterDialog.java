/*
 * Builds a form for defining one register and binds it, through a ValuePanel, to a RegisterRecord
 * that the dialog creates and owns. The six form items are paired by position with the field names
 * address, name, value, type, radix and writable. Pressing Add runs an AddRegisterListener that is
 * given this dialog. The static accessors at the end expose the record, the owning
 * RegisterEditorPanel and the ValuePanel within the package. reset clears the panel and hides the
 * dialog for its next use.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.KeyEvent;

import javax.swing.JButton;

/**
 * Dialog for defining a new register. Its form edits a fresh RegisterRecord, and the Add button is
 * handled by AddRegisterListener.
 */
public final class AddRegisterDialog extends uk.co.norrotec.ui.BaseDialog {
    private RegisterEditorPanel owner;
    private RegisterRecord register;
    private uk.co.norrotec.ui.ValuePanel table;

    public AddRegisterDialog(ModbusGuiHost guiHost,
            uk.co.norrotec.ui.HelpBrowser dialogActions, RegisterEditorPanel owner) {
        super(guiHost.getFrame(), guiHost.getSubtitle()+": Add Register", false);
        this.owner = owner;
        uk.co.norrotec.ui.FormItem addressField = new uk.co.norrotec.ui.FormItem("Address", "Address of register");
        addressField.setMnemonic(KeyEvent.VK_A);
        uk.co.norrotec.ui.FormItem nameField = new uk.co.norrotec.ui.FormItem("Name", "Optional name for register");
        nameField.setMnemonic(KeyEvent.VK_N);
        uk.co.norrotec.ui.FormItem valueField = new uk.co.norrotec.ui.FormItem("Value", "Value in register");
        valueField.setMnemonic(KeyEvent.VK_V);
        uk.co.norrotec.ui.OptionItem typeField =
            new uk.co.norrotec.ui.OptionItem("Type", "Type and size of value",
                    new String[] { "Coil/Discrete-Input", "Integer 8-bit",
                            "Integer 16-bit", "Integer 32-bit",
                            "Integer 64-bit", "Floating-point 32-bit",
                            "Floating-point 64-bit" });
        typeField.setMnemonic(KeyEvent.VK_T);
        uk.co.norrotec.ui.OptionItem radixField =
            new uk.co.norrotec.ui.OptionItem("Radix", "Radix to use to display value",
                    new String[] { "2", "8", "10", "10U", "16" });
        radixField.setMnemonic(KeyEvent.VK_R);
        uk.co.norrotec.ui.BooleanItem writeField = new uk.co.norrotec.ui.BooleanItem();
        writeField.setLabel("Write");
        writeField.setCaption("Whether value can written to by master");
        writeField.setMnemonic(KeyEvent.VK_W);
        // The names and items arrays pair by index, so "writable" goes with writeField. Reordering
        // one array without the other binds an item to the wrong field.
        uk.co.norrotec.ui.FieldForm form = new uk.co.norrotec.ui.FieldForm(new String[] { "address", "name",
                "value", "type", "radix", "writable" }, new uk.co.norrotec.ui.FormItem[] {
                addressField, nameField, valueField, typeField, radixField, writeField } );
        // Each dialog edits its own RegisterRecord, which the listener reaches through getRegister.
        this.register = new RegisterRecord();
        try {
            // The type is set to int16 before the ValuePanel is built, so the panel is created
            // over a record that already holds that type.
            this.register.setType("int16");
        } catch (uk.co.norrotec.data.DataException e) {
        }
        table = new uk.co.norrotec.ui.ValuePanel(register, form);
        Container contentPane = getContentPane();
        contentPane.add(table, BorderLayout.CENTER);
        JButton okButton = buttonBar.addButton("Add", "Add register definition",
                new AddRegisterListener(this));
        buttonBar.addCloseButton(this);
        uk.co.norrotec.ui.HelpAction helpAction = new uk.co.norrotec.ui.HelpAction(dialogActions, this,
                "registers#registers-adding");
        helpAction.setDialog(this);
        buttonBar.addHelpButton(helpAction);
        // Add is the default button, so pressing Enter in a field submits the register.
        getRootPane().setDefaultButton(okButton);
        // Called last, once the panel and every button are in place.
        fitToDefault();
    }
    
    public final void reset() {
        // The panel is reset before the dialog hides, so whatever ValuePanel.reset restores is in
        // place before the dialog is shown again.
        table.reset();
        hideDialog();
    }

    /**
     * Each accessor returns the object fixed in the constructor, so the listener always sees this
     * dialog's own record, owner and panel.
     */
    static RegisterRecord getRegister(AddRegisterDialog dialog) {
        return dialog.register;
    }

    static RegisterEditorPanel getOwner(AddRegisterDialog dialog) {
        return dialog.owner;
    }

    static uk.co.norrotec.ui.ValuePanel getTable(AddRegisterDialog dialog) {
        return dialog.table;
    }
}
