/*
 * Keeps a list of ValueListener objects and tells them a value changed, with an adjusting flag
 * separating changes still in progress (fireValueChanging) from completed ones (fireValueChanged).
 * Called on the event dispatch thread it notifies each listener directly; from another thread it
 * queues one invokeLater call per listener.
 */
package uk.co.norrotec.event;

import java.awt.EventQueue;
import java.util.LinkedList;
import java.util.List;

public class ValueEventSource {

    private List<ValueListener> listeners = null;


    public synchronized void addListener(ValueListener listener) {

        if (listeners == null)
            listeners = new LinkedList<ValueListener>();

        listeners.add(listener);
    }


    public synchronized void removeListener(ValueListener listener) {

        if (listeners != null)
            listeners.remove(listener);
    }


    public void fireValueChanged(Object source) {
        fireValueChanged(source, false);
    }


    public void fireValueChanging(Object source) {
        fireValueChanged(source, true);
    }


    public synchronized void fireValueChanged(Object source, boolean adjusting) {

        if (listeners == null || listeners.size() == 0)
            return;

        fireValueChanged(new ValueEvent(source, adjusting));
    }


    public synchronized void fireValueChanged(final ValueEvent event) {

        if (listeners == null || listeners.size() == 0)
            return;

        // The listeners are picked now, not when the queued calls run, so a listener removed
        // before then is still notified.
        for (final ValueListener listener: listeners)

            if (EventQueue.isDispatchThread())
                listener.valueChanged(event);
            else
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        listener.valueChanged(event);
                    }});
    }
}
