/*
 * Deletes the registers selected in the master's register table once the user confirms in a
 * dialog; an empty selection shows an error dialog instead. The selection is read before the
 * confirmation and each record in it is removed from the register model's record data.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import uk.co.norrotec.archive.ArchiveFile;
import uk.co.norrotec.modbusgui.RegisterRecord;

final class DeleteRegistersAction extends AbstractAction {
    /**
     * The owning master, whose frame, table and model are reached through static accessors on
     * ModMaster.
     */
    private final ModMaster master;

    DeleteRegistersAction(ModMaster master, String s) {
        super(s);
        this.master = master;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object[] objs;
        // An empty selection stops here, so the confirmation dialog is never shown.
        if ((objs = ModMaster.getRegisterTable(master).selectedRecords()).length == 0) {
            JOptionPane.showMessageDialog(ModMaster.getFrameOf(master), "Select one or more registers first", "Delete error", JOptionPane.ERROR_MESSAGE);
        } else if (ArchiveFile.confirmDialog(ModMaster.getFrameOf(master), "Delete selected registers?", "Delete registers"))
            for (int i = 0; i < objs.length; i++) {
                // Any selected value that is not a RegisterRecord would throw ClassCastException here.
                RegisterRecord r = (RegisterRecord) objs[i];
                ModMaster.getRegisterModel(master).getRecordData().removeRegister(r);
            }
    }
}
