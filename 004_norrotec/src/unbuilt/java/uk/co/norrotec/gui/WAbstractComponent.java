package uk.co.norrotec.gui;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;

/* base for components holding a single main component and an optional
   label, with listeners informed of value changes
*/

public abstract class WAbstractComponent<T> implements WComponent<T> {
  private JComponent component;
  private JLabel label;
  protected final ValueEventSource listeners = new ValueEventSource();
  private boolean enabled = true;
  private boolean editable = true;


  /** Set component and create its label
  @param component component to set values for
  @param labelString text to display in front of component, null for no label
  */
  protected void initialize(JComponent component, String labelString) {
    Event.checkIsEventDispatchThread();

    this.component = component;

    /* no label if label string is null */
    if (labelString == null)
      label = null;
    else {
      /* add a colon to the label */
      if (!labelString.equals(""))
	labelString = labelString + ":";
      label = new JLabel(labelString, SwingConstants.LEFT);
      // Ties the label to the component so the label's mnemonic moves focus to it.
      label.setLabelFor(component);
    }
  }


  public JComponent getComponent() {
    return component;
  }


  public JLabel getLabel() {
    return label;
  }


  /**
   * Accepts any value by default.
   */
  public boolean checkValue() {
    return true;
  }


  public boolean hasValueChanged(T testValue) {
    // Two nulls count as equal; any difference colours the component as unapplied.
    boolean hasChanged = (testValue == null) ? (getValue() != null)
	: !testValue.equals(getValue());
    setBackground(hasChanged ? Gui.COLOUR_BACKGROUND_UNAPPLIED
        : Gui.COLOUR_BACKGROUND_NORMAL);
    return hasChanged;
  }


  public void setWidth(int width) {
    Event.checkIsEventDispatchThread();

    Dimension size = component.getPreferredSize();

    /* set width of this component */
    if (size.width < width)
      component.setPreferredSize(new Dimension(width, size.height));
    size = component.getMinimumSize();
    if (size.width < width)
      component.setMinimumSize(new Dimension(width, size.height));

    // The maximum is pinned to the preferred size so layouts do not stretch the component wider.
    component.setMaximumSize(component.getPreferredSize());
  }


  public void setWidthChars(int numChars) {
    Event.checkIsEventDispatchThread();
    setWidth(Gui.getTextWidth(numChars));
  }


  public void setAlignment(int alignment) {
  }


  public void setEnabled(boolean value) {
    Event.checkIsEventDispatchThread();
    enabled = value;
    // The component is enabled only while both flags are set; the label follows enabled alone, so
    // a read-only component keeps an active label.
    component.setEnabled(enabled && editable);
    if (label != null)
      label.setEnabled(enabled);
  }


  public void setEditable(boolean value) {
    editable = value;
    component.setEnabled(enabled && editable);
    // A component that is not editable also drops out of the focus order.
    component.setFocusable(editable);
  }


  public void setToolTipText(String string) {
    Event.checkIsEventDispatchThread();
    component.setToolTipText(string);
    if (label != null)
      label.setToolTipText(string);
  }


  /** set tool tip strings for a component list or table
  @param toolTipStrings array of strings to use for tool tip
  */
  public void setToolTipText(String[] toolTipStrings) {
  }


  public void setMnemonic(int key) {
    if (label != null)
      label.setDisplayedMnemonic(key);
  }


  public void setMnemonic(int key, int index) {
    Event.checkIsEventDispatchThread();

    if (label != null) {
      label.setDisplayedMnemonic(key);
      label.setDisplayedMnemonicIndex(index);
    }
  }


  /** request focus for this component in the window
  */
  public void requestFocusInWindow() {
    Event.checkIsEventDispatchThread();
    component.requestFocusInWindow();
  }


  public void setBackground(Color colour) {
    component.setBackground(colour);
  }


  public void addValueListener(ValueListener listener) {
    listeners.addListener(listener);
  }


  public void removeValueListener(ValueListener listener) {
    listeners.removeListener(listener);
  }


  protected void fireValueChanged(boolean isComplete) {
    listeners.fireValueChanged(this, isComplete);
  }

}
