/*
 * Adapts a ValueListener to list events: each addition, removal or content change is passed on as
 * a new ValueEvent carrying the list event's source, dropping its type and index range.
 */
package uk.co.norrotec.event;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class ListValueListener implements ListDataListener {

    private final ValueListener listener;


    public ListValueListener(ValueListener listener) {

        this.listener = listener;
    }


    private void forwardEvent(ListDataEvent event) {

        listener.valueChanged(new ValueEvent(event.getSource()));
    }


    public void intervalAdded(ListDataEvent event) {
        forwardEvent(event);
    }


    public void intervalRemoved(ListDataEvent event) {
        forwardEvent(event);
    }


    public void contentsChanged(ListDataEvent event) {
        forwardEvent(event);
    }
}
