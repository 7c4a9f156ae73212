/*
 * Funnels all three ListDataListener callbacks into the single abstract listChanged, for listeners
 * that treat additions, removals and content changes alike.
 */
package uk.co.norrotec.event;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public abstract class ListListener implements ListDataListener {

    public abstract void listChanged(ListDataEvent event);


    public void intervalAdded(ListDataEvent event) {
        listChanged(event);
    }


    public void intervalRemoved(ListDataEvent event) {
        listChanged(event);
    }


    public void contentsChanged(ListDataEvent event) {
        listChanged(event);
    }
}
