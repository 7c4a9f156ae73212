package uk.co.norrotec.ui;

/**
 * Format information for a collection of FormItem objects.
 */

public final class FieldForm extends FormItem {
  private String title;       // the title of the panel
  private String[] tags;    // tag for each guiInfo instance
  private FormItem[] items; // form info for above tags

  /**
   * Constructor.
   * <p>
   * The size of the tags and guiInfo arrays must be equal. Initially
   * there is no title. Use <code>setTitle</code> to make it have one.
   *
   * @param aTags    the field tag for each FormItem
   * @param someInfo the FormItem instances
   */

  public FieldForm(String[] aTags, FormItem[] someInfo) {
    // Tags and items are matched by position, so unequal lengths are rejected up front.
    if (aTags.length != someInfo.length) {
      throw new IllegalArgumentException(
          "RecordGuiInfo: tags.length != guiInfo.length");
    }

    tags = aTags;
    items = someInfo;

    // With no title, ValuePanel draws an etched border instead of a titled one.
    title = null;
  }

  /**
   * Sets the title.
   *
   * @param aTitle the title
   */

  public final void setTitle(String aTitle) {
    title = aTitle;
  }

  /**
   * Access the title.
   *
   * @return the title, or null
   */

  public final String getTitle() {
    return title;
  }

  /**
   * Access the tags.
   *
   * @return the tags array
   */

  public final String[] getTags() {
    return tags;
  }

  /**
   * Get the appropriate form item.
   *
   * @param tag the tag for which form item is required
   * @return the form item, or null if not found
   */

  public final FormItem getItem(String tag) {
    // Linear search. The first match wins if tags repeat, and an unknown or null tag gives null.
    for (int index = 0; index < tags.length; ++index) {
      if (tags[index].equals(tag)) {
        return items[index];
      }
    }

    return null;
  }

  /**
   * Set the enabled state of all form items.
   *
   * @param enabled   the required state
   * @param recursive whether to recurse into sub-record fields
   */

  public final void setEnabled(boolean enabled, boolean recursive) {
    FormItem item;
    FieldForm record;

    // Recursion goes one level only. Nested forms are called with recursive false, so forms two
    // levels down get only their own setEnabled(enabled) call.
    for (int index = 0; index < items.length; ++index) {
      (item = items[index]).setEnabled(enabled);

      if (recursive && item instanceof FieldForm) {
        record = (FieldForm) item;

        record.setEnabled(enabled, false);
      }
    }
  }
}
