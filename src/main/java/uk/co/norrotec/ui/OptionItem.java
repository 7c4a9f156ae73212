package uk.co.norrotec.ui;

/**
 * Holds information about how an enumerated name should appear in a user
 * interface.
 */
public final class OptionItem extends FormItem {

    /**
     * Labels to show for names in user interface.
     */
    private String[] labels;

    /**
     * Names of options.
     */
    private String[] values;

    /**
     * Constructor.
     * 
     * @param label Short description for display next to control
     * @param caption the caption of the item
     * @param labels text for displaying to the user
     */
    public OptionItem(String label, String caption, String[] labels) {
        super(label, caption);

        // labels must be non-null. values stay null until setValues is called, and the item starts
        // not editable.
        if (labels == null)
            throw new NullPointerException("OptionGuiInfo - labels");
        this.labels = labels;
        this.values = null;
        setEditable(false);
    }

    /**
     * Returns the labels to be shown in the user interface
     */
    public final String[] getLabels() {
        // Returns the stored array itself, so changes made by the caller affect this item.
        return labels;
    }

    /**
     * Sets the values associated with this option
     * 
     * @param values an array of character strings
     */
    public final void setValues(String[] values) {
        this.values = values;
    }

    /**
     * Returns the values that can be assigned to this option
     */
    public final String[] getValues() {
        return values;
    }
}
