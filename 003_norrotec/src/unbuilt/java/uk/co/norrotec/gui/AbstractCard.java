/*
 * Gives Card subclasses defaults: getName returns getTag(), initialize does nothing, the card is
 * enabled with no unapplied changes or error, and tool tip, default button and help action are
 * null.
 */
package uk.co.norrotec.gui;

import javax.swing.Action;
import javax.swing.JButton;

public abstract class AbstractCard implements Card {

    public String getName() {
        return getTag();
    }


    public void initialize() {
    }


    public boolean isEnabled() {

        return true;
    }


    public boolean hasUnappliedChanges() {

        return false;
    }


    public boolean hasError() {

        return false;
    }


    public String getToolTipText() {

        return null;
    }


    public JButton getDefaultButton() {

        return null;
    }


    public Action getHelpAction() {

        return null;
    }
}
