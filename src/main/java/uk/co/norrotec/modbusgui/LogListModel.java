/*
 * Ring buffer of log lines behind a Swing list. Once the buffer is full, each new line overwrites
 * the oldest and head moves forward, so list index 0 is always the oldest line kept. Every added
 * line also stamps the owner's timestamp.
 */
package uk.co.norrotec.modbusgui;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractListModel;

@SuppressWarnings("serial")
final class LogListModel extends AbstractListModel {
    private final PollingMonitor owner;

    private ArrayList lines;
    private int capacity = 1000;
    private int size;
    private int head;

    LogListModel(PollingMonitor owner, int capacity) {
	this.owner = owner;

	lines = new ArrayList();
	size = 0;
	head = 0;
    }

    @Override
    public Object getElementAt(int index) {
	int lineIndex;

	// Maps a list index to a slot: with size 1000 and head 998, index 5 gives 1003, which wraps to
	// slot 3.
	lineIndex = index + head;
	if (lineIndex >= size) {
	    lineIndex -= size;
	}
	return lines.get(lineIndex);
    }

    @Override
    public int getSize() {
	return size;
    }

    final void clear() {
	int oldSize;

	if (size != 0) {
	    oldSize = size;
	    lines.clear();
	    head = 0;
	    size = 0;
	    fireIntervalRemoved(this, 0, oldSize - 1);
	}
    }

    final void addLine(String line) {
	if (size >= capacity) {
	    lines.set(head, line);
	    head++;
	    // head wraps at size, which equals capacity once the buffer is full.
	    if (head >= size) {
		head = 0;
	    }
	    // Dropping the oldest line shifts every row by one, so the whole range is reported as
	    // changed.
	    fireContentsChanged(this, 0, size - 1);
	} else {
	    lines.add(line);
	    size++;
	    fireIntervalAdded(this, size - 1, size - 1);
	}
	PollingMonitor.setTimestamp(owner, System.currentTimeMillis());
    }

    final void writeTo(BufferedWriter writer) throws IOException {
	int lineIndex;

	for (int i = 0; i < size; i++) {
	    lineIndex = head + i;
	    if (lineIndex >= size) {
		lineIndex -= size;
	    }
	    writer.write((String) lines.get(lineIndex));
	    writer.newLine();
	}
    }
}
