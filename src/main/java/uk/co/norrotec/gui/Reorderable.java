package uk.co.norrotec.gui;

/**
 * Interface implemented by objects that permit their members to be reordered.
 */
public interface Reorderable {

  // ---------- Reorderable ----------

  /**
   * Reorders a set of rows within a range.
   * 
   * @param start
   *        start index
   * @param end
   *        end index
   * @param newStart
   *        new start index
   */
  public void reorder(int start, int end, int newStart);

}
