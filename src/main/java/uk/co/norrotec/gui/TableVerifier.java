package uk.co.norrotec.gui;

/**
 * Verifies the text of a table cell, as {@link Verifier} does for a field.
 */
public interface TableVerifier {

	/**
	 * Verify the text of a cell.
	 * 
	 * @param text
	 *            the text to verify
	 * @param row
	 *            row of the cell
	 * @param column
	 *            model column of the cell
	 * @param stillEditing
	 *            true while the text is being edited; false when it is to be committed
	 * @return the text to keep, which may be reformatted, or null if the text is rejected
	 */
	public String verify(String text, int row, int column, boolean stillEditing);
}
