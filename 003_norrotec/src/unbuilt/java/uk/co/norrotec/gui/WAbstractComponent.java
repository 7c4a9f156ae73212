package uk.co.norrotec.gui;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;

/**
 * Abstract base class for WComponents. Subclasses should respect the conventions
 * in WComponent.
 *
 * @param <T>
 *           the type of value that the component contains
 */
public abstract class WAbstractComponent<T> implements WComponent<T> {
   /** Component to display */
   private JComponent component;

   /** Associated label (can be null) */
   private JLabel label;

   /** For notifying listeners of changes */
   protected final ValueEventSource listeners = new ValueEventSource();

   /** Whether the component is enabled */
   private boolean enabled = true;

   /** Whether the component can be edited (by the user) */
   private boolean editable = true;

   /**
    * Initializes the WComponent.
    * 
    * @param c
    *           the component to display
    * @param l
    *           the associated label (can be null)
    */
   protected void initialize(JComponent c, String l) {
      Event.checkIsEventDispatchThread();
      component = c;
      // A null label means no JLabel at all. getLabel then returns null, and the label-related
      // setters do nothing to a label.
      if (l == null) {
         label = null;
      } else {
         // A colon is added only to non-empty text, so "Port" becomes "Port:".
         if (!l.equals("")) {
            l += ":";
         }
         label = new JLabel(l, SwingConstants.LEFT);
         // Links the label to the component, so the label's mnemonic moves focus to the component.
         label.setLabelFor(c);
      }
   }

   // Methods defined by interface

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#getComponent()
    */
   @Override
   public JComponent getComponent() {
      return component;
   }

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#getLabel()
    */
   @Override
   public JLabel getLabel() {
      return label;
   }

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#checkValue()
    */
   @Override
   public boolean checkValue() {
      return true;
   }

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#isChanging()
    */
   @Override
   public boolean isChanging() {
      return false;
   }

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#valueChanged(java.lang.Object)
    */
   @Override
   public boolean valueChanged(T value) {
      if (value == null) {
         // Comparison is null-safe: a null value against a null current value counts as unchanged.
         return getValue() != null;
      }
      // While an edit is in progress, the value always counts as changed, even if it is equal.
      return isChanging() || !value.equals(getValue());
   }

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#setWidth(int)
    */
   @Override
   public void setWidth(int width) {
      Event.checkIsEventDispatchThread();
      // Width is only ever increased. With a preferred width of 80, setWidth(120) gives 120, but
      // setWidth(50) leaves 80.
      Dimension d = component.getPreferredSize();
      if (d.width < width) {
         component.setPreferredSize(new Dimension(width, d.height));
      }
      d = component.getMinimumSize();
      if (d.width < width) {
         component.setMinimumSize(new Dimension(width, d.height));
      }

      // Cap maximum size at preferred size so the component doesn't stretch.
      component.setMaximumSize(component.getPreferredSize());
   }

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#setWidthChars(int)
    */
   @Override
   public void setWidthChars(int chars) {
      Event.checkIsEventDispatchThread();
      setWidth(Gui.getTextWidth(chars));
   }

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#setAlignment(int)
    */
   @Override
   public void setAlignment(int alignment) {
      // Default method - set alignment not supported
   }

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#setEnabled(boolean)
    */
   @Override
   public void setEnabled(boolean enabled) {
      Event.checkIsEventDispatchThread();
      this.enabled = enabled;
      // The component is enabled only when it is both enabled and editable. The label follows the
      // enabled flag alone.
      component.setEnabled(enabled && editable);
      if (label != null) {
         label.setEnabled(enabled);
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#setEditable(boolean)
    */
   @Override
   public void setEditable(boolean editable) {
      this.editable = editable;
      component.setEnabled(enabled && editable);
      // A non-editable component is also removed from the focus cycle.
      component.setFocusable(editable);
   }

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#setToolTipText(java.lang.String)
    */
   @Override
   public void setToolTipText(String s) {
      Event.checkIsEventDispatchThread();
      component.setToolTipText(s);
      if (label != null) {
         label.setToolTipText(s);
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#setToolTipText(java.lang.String[])
    */
   @Override
   public void setToolTipText(String[] s) {
      // Default method - don't set tool tip text
   }

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#setMnemonic(int)
    */
   @Override
   public void setMnemonic(int key) {
      if (label != null) {
         // Without a label the mnemonic is ignored here.
         label.setDisplayedMnemonic(key);
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#setMnemonic(int, int)
    */
   @Override
   public void setMnemonic(int key, int index) {
      Event.checkIsEventDispatchThread();
      if (label != null) {
         label.setDisplayedMnemonic(key);
         label.setDisplayedMnemonicIndex(index);
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#requestFocusInWindow()
    */
   @Override
   public void requestFocusInWindow() {
      Event.checkIsEventDispatchThread();
      component.requestFocusInWindow();
   }

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#setBackground(java.awt.Color)
    */
   @Override
   public void setBackground(Color colour) {
      component.setBackground(colour);
   }

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#addValueListener(uk.co.norrotec.event.
    * ValueListener)
    */
   @Override
   public void addValueListener(ValueListener listener) {
      listeners.addListener(listener);
   }

   /*
    * (non-Javadoc)
    * 
    * @see uk.co.norrotec.gui.WComponent#removeValueListener(uk.co.norrotec.event.
    * ValueListener)
    */
   @Override
   public void removeValueListener(ValueListener listener) {
      listeners.removeListener(listener);
   }

   /**
    * Indicates that the value has changed.
    * 
    * @param changing
    *           whether the change is still in progress
    */
   protected void fireValueChanged(boolean changing) {
      listeners.fireValueChanged(this, changing);
   }
} // end of class WAbstractComponent
