/*
 * Keeps a list of ListDataListener objects and delivers list-change events to them on the AWT
 * event dispatch thread. On the dispatch thread the fire methods build a ListDataEvent and call,
 * for each listener, the method matching the event type. From any other thread, delivery is queued
 * with invokeLater and repeated there. Registration and firing share the object's lock.
 */
package uk.co.norrotec.event;

import java.awt.EventQueue;
import java.util.LinkedList;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class ListEventSource {

    /**
     * Created on the first addListener; null and empty both mean no listeners, and the fire
     * methods then return without building an event.
     */
    private List<ListDataListener> listeners = null;


    public synchronized void addListener(ListDataListener listener) {

        if (listeners == null)
            listeners = new LinkedList<ListDataListener>();

        listeners.add(listener);
    }


    public synchronized void removeListener(ListDataListener listener) {

        if (listeners != null)
            listeners.remove(listener);
    }


    public void fireInserted(Object source, int index0, int index1) {

        fireEvent(source, ListDataEvent.INTERVAL_ADDED, index0, index1);
    }

    
    public void fireRemoved(Object source, int index0, int index1) {

        fireEvent(source, ListDataEvent.INTERVAL_REMOVED, index0, index1);
    }

    
    public void fireChanged(Object source, int index0, int index1) {

        fireEvent(source, ListDataEvent.CONTENTS_CHANGED, index0, index1);
    }


    public synchronized void fireEvent(
        Object source, int type, int index0, int index1) {

        if (listeners == null || listeners.size() == 0)
            return;

        fireEvent(new ListDataEvent(source, type, index0, index1));
    }


    public synchronized void fireEvent(final ListDataEvent event) {

        if (listeners == null || listeners.size() == 0)
            return;

        if (EventQueue.isDispatchThread()) {

            for (ListDataListener listener: listeners) {

                // An event type other than the three ListDataEvent constants reaches no listener.
                switch (event.getType()) {

                case ListDataEvent.CONTENTS_CHANGED:
                    listener.contentsChanged(event);
                    break;

                case ListDataEvent.INTERVAL_ADDED:
                    listener.intervalAdded(event);
                    break;

                case ListDataEvent.INTERVAL_REMOVED:
                    listener.intervalRemoved(event);
                    break;
                }
            }
        }
        else {

            // The queued call checks the listener list again when it runs, so a listener removed
            // in the meantime is not called and one added since is.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    fireEvent(event);
                }});
        }
    }
}
