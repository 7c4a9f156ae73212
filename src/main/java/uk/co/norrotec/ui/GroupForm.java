package uk.co.norrotec.ui;

/**
 * Format information for a collection of FormItem objects selected by tag.
 */

public final class GroupForm extends FormItem {
  private String[] tags;      // tags for selecting which FormItem to use
  private FormItem[] items; // FormItem instances for above tags

  /**
   * Constructor.
   * <p>
   * The size of the tags and items arrays must be equal.
   *
   * @param theTags     the tag for each FormItem
   * @param theFieldInfos the FormItem instances
   */

  public GroupForm(String[] theTags, FormItem[] theFieldInfos) {
    // Tags and items are matched by position, so unequal lengths are rejected up front.
    if (theTags.length != theFieldInfos.length) {
      throw new IllegalArgumentException(
          "CardGuiInfo: tags.length != guiInfo.length");
    }

    // The arrays are stored as given, so later changes by the caller show through.
    tags = theTags;
    items = theFieldInfos;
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
}
