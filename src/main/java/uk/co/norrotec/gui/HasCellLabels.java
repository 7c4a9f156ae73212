package uk.co.norrotec.gui;

/**
 * Return the label to use for a cell.
 */
public interface HasCellLabels {
    public String getCellLabel(int row, int column);
}
