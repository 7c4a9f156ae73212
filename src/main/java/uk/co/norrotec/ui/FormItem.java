package uk.co.norrotec.ui;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Base class for classes that describe the user interface of a form.
 */
public class FormItem {

    /**
     * A string for display in the left hand column beside the control
     */
    private String label;

    /**
     * Alignment of the item's table column: "right", "left", or centred for any other value
     */
    private String alignment;

    /**
     * Preferred width of the item's table column, 0 for the default
     */
    private int columnWidth;

    /**
     * The caption of this item
     */
    private String caption;

    /**
     * Whether the control can be edited; an editable combo box also takes text not in its list
     */
    private boolean editable;

    /**
     * Current state, enabled or disabled
     */
    private boolean enabled;

    /**
     * Mnemonic key code, -1 for none
     */
    private int mnemonic;

    /**
     * Is the mnemonic character underlined in the label?
     */
    private boolean mnemonicUnderlined;

    /**
     * A list of objects to notify when the enabled state of this item is
     * changed
     */
    private List listeners;

    /**
     * Constructor.
     * 
     * @param label the left-hand label for the item
     * @param caption the caption of the item
     */
    public FormItem(String label, String caption) {
        // The alignment starts null.
        this.label = label;
        this.caption = caption;
        this.enabled = true;
        this.editable = true;
        this.alignment = null;
        this.columnWidth = 0;
        // -1 means no mnemonic. mnemonicUnderlined stays false until setMnemonic is called.
        this.mnemonic = -1;
        // The listener list is created on the first addListener.
        this.listeners = null;
    }

    /**
     * Constructor. Label and caption are left unset.
     */
    public FormItem() {
        this(null, null);
    }

    public final void setLabel(String newLabel) {
        this.label = newLabel;
    }

    public final String getLabel() {
        return label;
    }

    public final void setAlignment(String newAlignment) {
        this.alignment = newAlignment;
    }

    public final String getAlignment() {
        return alignment;
    }

    public final void setColumnWidth(int newColumnWidth) {
        this.columnWidth = newColumnWidth;
    }

    public final int getColumnWidth() {
        return columnWidth;
    }

    public final void setCaption(String newCaption) {
        this.caption = newCaption;
    }

    public final String getCaption() {
        return caption;
    }

    /**
     * Sets the mnemonic key code, to be shown underlined in the label.
     * 
     * @param newMnemonic the new mnemonic key code
     */
    public final void setMnemonic(int newMnemonic) {
        this.mnemonic = newMnemonic;
        this.mnemonicUnderlined = true;
    }

    /**
     * Sets the mnemonic key code, with no character underlined in the label.
     * 
     * @param newMnemonic the new mnemonic key code
     * @param dummy not used
     */
    public final void setMnemonicNotUnderlined(int newMnemonic, boolean dummy) {
        this.mnemonic = newMnemonic;
        this.mnemonicUnderlined = false;
    }

    public final int getMnemonic() {
        return mnemonic;
    }

    public final boolean isMnemonicUnderlined() {
        return mnemonicUnderlined;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final boolean isEditable() {
        return editable;
    }

    /**
     * Sets the enabled property of this item. If the state changes, all
     * listeners are notified to update themselves.
     * 
     * @param state the new enabled/disabled state
     */
    public final void setEnabled(boolean state) {
        // Setting the current state again notifies nobody.
        if (state == enabled)
            return;
        this.enabled = state;
        if ((listeners == null) || (listeners.size() == 0))
            return;

        StateChangeEvent event = new StateChangeEvent(this);
        Iterator i = listeners.iterator();

        // Listeners only get refresh() and must re-read isEnabled() themselves. Adding or removing
        // listeners from inside refresh may make this iteration throw
        // ConcurrentModificationException.
        while (i.hasNext()) {
            StateListener listener = (StateListener) i.next();
            listener.refresh();
        }
    }

    /**
     * Duplicates are kept, so a listener added twice is refreshed twice.
     */
    public final void addListener(StateListener newListener) {
        if (listeners == null)
            listeners = new LinkedList();

        listeners.add(newListener);
    }

    /**
     * Removes one occurrence. Removing an absent listener, or removing before any listener was
     * added, does nothing.
     */
    public final void removeListener(StateListener oldListener) {
        if (listeners != null)
            listeners.remove(oldListener);
    }

    /**
     * Unlike setEnabled, this notifies no listeners.
     */
    public final void setEditable(boolean state) {
        this.editable = state;
    }
}
