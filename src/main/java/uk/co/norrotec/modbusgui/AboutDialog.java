package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import uk.co.norrotec.ui.BaseDialog;

/**
 * The About box: the program's name and version.
 */
public final class AboutDialog extends BaseDialog {
    public AboutDialog(ModbusGuiHost host) {
        super(host.getFrame(), "About " + host.getSubtitle(), true);
        // getTitle gives the version, empty when no VERSION resource is present.
        JLabel text = new JLabel("<html><b>" + host.getSubtitle() + "</b> " + host.getTitle()
                + "<br>Modbus Diagnostic Master</html>", JLabel.CENTER);
        text.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        getContentPane().add(text, BorderLayout.CENTER);
        buttonBar.addCloseButton(this);
    }
}
