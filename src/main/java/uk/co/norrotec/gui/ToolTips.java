package uk.co.norrotec.gui;

/** Interface to get tool tip strings by index
*/
public interface ToolTips {
  /**
   * Returns the tool tip string for the entry at the given index.
   */
  public String getToolTip(int index);
}
