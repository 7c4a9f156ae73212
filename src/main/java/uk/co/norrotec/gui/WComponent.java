package uk.co.norrotec.gui;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;

import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.util.Variable;

/**
 * Public interface to an input component
 * 
 * @invariant getComponent() != null
 * @param <T>
 *            type of the value, for use in {@link #getValue()} and
 *            {@link #setValue(Object)}.
 */
public interface WComponent<T> extends Variable<T> {

	/**
	 * May return null where the implementation allows it. WComboBox returns null when nothing is
	 * selected or it has no entries.
	 */
	@Override
	public T getValue();

	/**
	 * Implementations may reject values by throwing IllegalArgumentException. WComboBox does so
	 * for a value not in its list, and WDoubleField for one outside its range.
	 */
	@Override
	public void setValue(T value);

	/**
	 * Check that the current value is acceptable - if not, report the error
	 * and return false.
	 * 
	 * @return true iff value is OK.
	 */
	public boolean checkValue();

	/**
	 * Check whether the value has changed. If it has changed, display the
	 * component's background in a warning colour.
	 * 
	 * @param value
	 *            original value for comparison
	 * @return true iff the value has changed
	 */
	public boolean hasValueChanged(T value);

	/**
	 * Add a listener to be notified of changes to the value in the component,
	 * either by the user or by external action.
	 * 
	 * @param listener
	 *            to be added: listener is removed with
	 *            {@link #removeValueListener(ValueListener)}.
	 */
	@Override
	public void addValueListener(ValueListener listener);

	/**
	 * Remove a listener to no longer be notified of changes in the value in the
	 * component.
	 * 
	 * @param listener
	 *            to be removed (must have been added with
	 *            {@link #addValueListener(ValueListener)}).
	 */
	@Override
	public void removeValueListener(ValueListener listener);

	/**
	 * Get the description from the component.
	 * 
	 * @return description
	 */
	public JLabel getLabel();

	/**
	 * Get the component itself.
	 * 
	 * @return component wrapped by this object: never null.
	 */
	public JComponent getComponent();

	/**
	 * Set the width of the component's input area.
	 * 
	 * @param width
	 *            width to set (in pixels)
	 */
	public void setWidth(int width);

	/**
	 * Set the width of the component's input area.
	 * 
	 * @param charColumns
	 *            width to set (in character columns)
	 */
	public void setWidthChars(int charColumns);

	/**
	 * Set text alignment.
	 * 
	 * @param alignment
	 *            alignment to use (using values defined in
	 *            javax.swing.SwingConstants)
	 */
	public void setAlignment(int alignment);

	/**
	 * Enable or disable the component.
	 * <p>
	 * Visibility is not changed.
	 * 
	 * @param enabled
	 *            iff true set enabled otherwise disabled
	 */
	public void setEnabled(boolean enabled);

	/**
	 * Set the Mnemonic character.
	 * <p>
	 * The Mnemonic is used by a label to move the focus to its related
	 * component if the user presses the ALT key plus the Mnemonic key.
	 * 
	 * @param mnemonic
	 *            key value to associate with this component.
	 */
	public void setMnemonic(int mnemonic);

	/**
	 * Set the Mnemonic character.
	 * <p>
	 * The Mnemonic is used by a label to move the focus to its related
	 * component if the user presses the ALT key plus the Mnemonic key.
	 * 
	 * @param mnemonic
	 *            key value to associate with this component.
	 * @param index
	 *            index of Mnemonic character.
	 */
	public void setMnemonic(int mnemonic, int index);

	/**
	 * Set the longer description for the tooltip of the component and its
	 * label.
	 * 
	 * @param text
	 *            longer description of purpose of component (may be null)
	 */
	public void setToolTipText(String text);

	/**
	 * Set the longer description for the tooltip, using multi-line text.
	 * <p>
	 * Implementation of this method is optional.
	 * 
	 * @param text
	 *            longer description of purpose of component (may be null)
	 */
	public void setToolTipText(String[] text);

	/**
	 * Request that the component should have the focus.
	 * <p>
	 * This is only a request: the component may reject it.
	 */
	public void requestFocusInWindow();

	/**
	 * Set whether this component can be edited.
	 * <p>
	 * A component can be temporarily disabled using
	 * {@link #setEnabled(boolean)}.
	 * 
	 * @param editable
	 *            new edit status
	 */
	public void setEditable(boolean editable);

	/**
	 * Specify the mirror field for this field.
	 * <p>
	 * The default implementation does nothing - it does not need to mirror the
	 * value of another field.
	 * 
	 * @param mirror
	 *            field.
	 */
	public void setMirror(MirrorField mirror);

	/**
	 * Set the background colour of the component
	 * <p>
	 * Used to display when the value in the field has changed but the change
	 * has not yet been applied.
	 * 
	 * @param color
	 *            colour of this component's background.
	 */
	public void setBackground(Color color);
}
