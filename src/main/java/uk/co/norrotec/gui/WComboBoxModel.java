package uk.co.norrotec.gui;

import javax.swing.ComboBoxModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import uk.co.norrotec.event.ListEventSource;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.util.Variable;

/**
 * Model for wrapped combo box. The value used is a Variable instance.
 *
 * @param <T>
 *           the type of value that the combo box holds
 */
public class WComboBoxModel<T> implements ComboBoxModel {
   /** Model for items in the list */
   private final ListModel listModel;

   /** Value */
   private final Variable<T> selectedValue;

   /** For notifying listeners of changes */
   private final ListEventSource listListeners;

   /**
    * Creates the combo box.
    * 
    * @param model
    *           the model for the items
    * @param value
    *           the value that is displayed
    */
   public WComboBoxModel(ListModel model, final Variable<T> value) {
      listModel = model;
      selectedValue = value;
      listListeners = new ListEventSource();
      // Changes to the underlying list are passed on to this model's listeners, such as the combo
      // box, with the original events.
      listModel.addListDataListener(new ListDataListener() {
         @Override
         public void intervalAdded(ListDataEvent e) {
            listListeners.fireEvent(e);
         }

         @Override
         public void intervalRemoved(ListDataEvent e) {
            listListeners.fireEvent(e);
         }

         @Override
         public void contentsChanged(ListDataEvent e) {
            listListeners.fireEvent(e);
         }
      });

      // Allow value to be displayed
      value.addValueListener(new ValueListener() {
         @Override
         public void valueChanged(ValueEvent event) {
            // A selection change is reported with the Variable as the source and an index range of
            // -1, -1, following the Swing convention for a changed selected item.
            listListeners.fireChanged(value, -1, -1);
         }
      });
   }

   /*
    * (non-Javadoc)
    * 
    * @see javax.swing.ComboBoxModel#setSelectedItem(java.lang.Object)
    */
   @Override
   public void setSelectedItem(Object object) {
      // The object must be a T. The selection lives in the shared Variable, and the display is
      // refreshed through the Variable's value listener.
      selectedValue.setValue((T) object);
   }

   /*
    * (non-Javadoc)
    * 
    * @see javax.swing.ComboBoxModel#getSelectedItem()
    */
   @Override
   public T getSelectedItem() {
      // The selected item comes from the Variable and need not be one of the list's elements.
      return selectedValue.getValue();
   }

   /*
    * (non-Javadoc)
    * 
    * @see javax.swing.ListModel#getElementAt(int)
    */
   @Override
   public Object getElementAt(int index) {
      return listModel.getElementAt(index);
   }

   /*
    * (non-Javadoc)
    * 
    * @see javax.swing.ListModel#getSize()
    */
   @Override
   public int getSize() {
      return listModel.getSize();
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * javax.swing.ListModel#addListDataListener(javax.swing.event.ListDataListener)
    */
   @Override
   public void addListDataListener(ListDataListener listener) {
      listListeners.addListener(listener);
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * javax.swing.ListModel#removeListDataListener(javax.swing.event.ListDataListener
    * )
    */
   @Override
   public void removeListDataListener(ListDataListener listener) {
      listListeners.removeListener(listener);
   }

} // end of class WComboBoxModel
