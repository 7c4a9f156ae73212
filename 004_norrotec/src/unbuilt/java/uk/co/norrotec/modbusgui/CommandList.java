/*
 * Keeps the ordered set of saved commands, which can be looked up by position, by name (their
 * toString) and by object identity, together with the single selection shared by the combo-box
 * Selector, the ComboModel and other listeners. Adding, replacing, moving and deleting commands
 * update the list and the maps in step and then fire a list event through listListeners, which the
 * combo model also uses as its listener registry. After adds, deletes and XML loads,
 * ensureCommandSelected selects a command again based on lastSelectedIndex, so a non-empty list
 * normally has a selection. Saving writes each command under its own tag. Loading hands each child
 * tag to the matching command type's loader and merges the results by name.
 */
package uk.co.norrotec.modbusgui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListDataListener;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ListEventSource;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.WAbstractComponent;
import uk.co.norrotec.util.SimpleVariable;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;
import uk.co.norrotec.xml.Xml;

/**
 * The application can have any number of named Modbus commands, each
 * containing the name and type of command and the related data.
 * When there are any commands, one of them is normally selected.
 * The Selector manages the combo
 * box that shows the currently selectable commands and what is currently
 * selected, and allows the user to change the selection.
 */
final class CommandList implements Xml.Savable {
    /**
     * Its order defines the indices shown in the combo box and used by every index-based method.
     */
    private final ArrayList<Command> commands = new ArrayList<Command>();
    /**
     * Keyed by the command's toString. addCommand asserts that names are unique, and
     * replaceCommand and the XML receiver look commands up by this name.
     */
    private final Map<String,Command> nameMap = new TreeMap<String,Command>();
    /**
     * Keyed by object identity, so two distinct commands that are equal still keep their own
     * positions. It must be rebuilt whenever positions in commands shift.
     */
    private final Map<Command,Integer> indexMap = new IdentityHashMap<Command,Integer>();

    /**
     * The one selection that is shared by every Selector and by the combo model; it is null when
     * nothing is selected.
     */
    private final Variable<Command> selectedCommand = new SimpleVariable<Command> (null);
    /**
     * Must be declared after selectedCommand, because field initializers run in textual order and
     * the ComboModel constructor registers a listener on selectedCommand.
     */
    private final ComboModel comboModel = new ComboModel();

    /**
     * The index of the most recently selected command
     * otherwise -1 if there has not been any yet
     */
    private int lastSelectedIndex;

    /**
     * Fired only when fireValueChanged is called; changes to the list itself go to listListeners
     * instead.
     */
    private final ValueEventSource valueListeners = new ValueEventSource();
    private final ListEventSource listListeners = new ListEventSource();

    CommandList() {
        lastSelectedIndex = -1;

        // Null is ignored, so clearing the selection keeps the last position for later
        // reselection. Any command that is selected must already have an indexMap entry, because
        // getIndex is called on it.
        selectedCommand.addValueListener (new ValueListener() {
            @Override
            public void valueChanged (ValueEvent event) {
                Command command = selectedCommand.getValue();
                if (command != null) {
                    lastSelectedIndex = getIndex (command);
                }
            }
        });
    }

    /**
     * Look up a command by name and return the Command or null if none
     */
    Command getCommand (String name) {
        return nameMap.get (name);
    }

    public Command getCommandAt (int ix) {
        // Indices at or past the end give null, but a negative index still throws from
        // ArrayList.get.
        return ix >= commands.size() ? null : commands.get (ix);
    }

    /**
     * Get the index of the specified command
     */
    public int getIndex (Command command) {
        // The result is unboxed, so a command that is not in the list causes a
        // NullPointerException.
        return indexMap.get (command);
    }

    /**
     * Get the number of commands currently defined
     */
    public int getSize() {
        return commands.size();
    }

    private void ensureCommandSelected() {
        int nCommands = commands.size();
        // Acts only when nothing is selected and there is something to select; an existing
        // selection is left alone.
        if (selectedCommand.getValue() == null && nCommands != 0) {
            // Clamps into range. Example: -1 selects index 0, and a saved 5 with only 3 commands
            // selects index 2.
            if (lastSelectedIndex < 0) {
                lastSelectedIndex = 0;
            } else if (lastSelectedIndex >= nCommands) {
                lastSelectedIndex = nCommands - 1;
            }
            Command command = getCommandAt (lastSelectedIndex);
            selectedCommand.setValue (command);
        }
    }

    private void rebuildIndexMap() {
        indexMap.clear();
        for (int ix = 0; ix < commands.size(); ix ++) {
            indexMap.put (commands.get (ix), ix);
        }
    }

    public void replaceCommand (Command oldCommand, Command newCommand) {
        // The new command takes the old one's position, even when its name differs.
        int index = getIndex (oldCommand);
        commands.set (index, newCommand);
        // The old name is removed before the new one is put, so replacing a command with one of
        // the same name leaves the new entry in the map.
        nameMap.remove (oldCommand.toString());
        nameMap.put (newCommand.toString(), newCommand);
        Integer was = indexMap.remove (oldCommand);
        assert was != null;
        assert was == index;
        indexMap.put (newCommand, index);

        // The selection moves only after indexMap holds newCommand, because the selection listener
        // calls getIndex on it.
        if (selectedCommand.getValue() == oldCommand) {
            selectedCommand.setValue (newCommand);
        }

        // Reported as a change to one row, since the row count stays the same.
        listListeners.fireChanged (this, index, index);
    }

    public void addCommand (Command command) {
        Event.checkIsEventDispatchThread();

        String name = command.toString();
        // Names must be unique; this is checked only when assertions are enabled.
        assert nameMap.get (name) == null;
        int index = commands.size();
        commands.add (command);
        nameMap.put (name, command);
        indexMap.put (command, index);

        // The insertion is announced before any selection, so the combo box knows about the row
        // before it can become selected.
        listListeners.fireInserted (this, index, index);

        // The first command added to an empty list becomes the selected one.
        ensureCommandSelected();
    }

    /**
     * Move the commands from index position 'from' to 'last' inclusive
     * to just before to
     */
    public void moveCommands (int from, int last, int to) {
        assert from <= last : from + " " + last;
        assert from >= 0 : from;
        assert last < commands.size() : last + " " + commands.size();
        assert to >= 0 : to;
        assert to <= commands.size() : to + " " + commands.size();

        // Example: in [A,B,C,D,E,F], from 1, last 2, to 5 removes B and C, adjusts 'to' to 3,
        // and gives [A,D,E,B,C,F].
        Command[] tomove = new Command[last - from + 1];
        for (int ix = 0; ix < tomove.length; ix ++) {
            // Each removal takes from the same index, because every removal shifts the remaining
            // elements down.
            tomove[ix] = commands.remove (from);
        }
        // The maps are rebuilt before each event, so listeners reacting to it see indices that
        // match the list.
        rebuildIndexMap();
        // A move is reported as a removal followed by an insertion, not as a change.
        listListeners.fireRemoved (this, from, last);

        // to is a position in the list before removal. A target after the moved block shifts
        // down by the removed count; one inside it leaves the block where it was.
        if (to >= from) {
            to = Math.max (from, to - tomove.length);
        }

        for (int ix = 0; ix < tomove.length; ix ++) {
            commands.add (to + ix, tomove[ix]);
        }
        rebuildIndexMap();
        listListeners.fireInserted (this, to, to + tomove.length - 1);
    }

    /**
     * Delete the specified command from the command list and fire
     * an event.
     */
    public void deleteCommand (Command command) {
        Event.checkIsEventDispatchThread();

        // Handle the special case where we're deleting the command that's
        // selected. Set the combo to blank before deleting the selected item
        // from the list.
        if (selectedCommand.getValue() == command) {
            selectedCommand.setValue (null);
        }

        // When the selected command is deleted, lastSelectedIndex still holds its position for
        // the reselection below.
        int index = getIndex (command);
        // The index is read before removal, while indexMap still holds the command.
        Command command2 = commands.remove (index);
        assert command2 != null;

        command2 = nameMap.remove (command.toString());
        assert command2 != null;

        rebuildIndexMap();
        Command selected = selectedCommand.getValue();
        // When another command stays selected, its position may drop; for example, if the
        // selection is at 5 and index 2 is deleted, lastSelectedIndex becomes 4.
        if (selected != null) {
            lastSelectedIndex = getIndex (selected);
        }

        listListeners.fireRemoved (this, index, index);

        // Example: deleting the selected command at index 4 of 5 leaves lastSelectedIndex at 4
        // with 4 commands, so index 3 is selected; deleting the selected command at index 1
        // selects the command that moved into index 1.
        ensureCommandSelected();
    }

    public void deleteAll() {
        Event.checkIsEventDispatchThread();

        int nCommands = commands.size();

        // An empty list fires no event.
        if (nCommands > 0) {
            // lastSelectedIndex is not reset here, so a later ensureCommandSelected clamps it into
            // whatever list is built next.
            selectedCommand.setValue (null);
            commands.clear();
            nameMap.clear();
            indexMap.clear();
            listListeners.fireRemoved (this, 0, nCommands - 1);
        }
    }

    public void addValueListener (ValueListener listener) {
        valueListeners.addListener (listener);
    }

    public void removeValueListener (ValueListener listener) {
        valueListeners.removeListener (listener);
    }

    public void fireValueChanged() {
        valueListeners.fireValueChanged (this);
    }

    public void addListListener (ListDataListener listener) {
        listListeners.addListener (listener);
    }

    public void removeListListener (ListDataListener listener) {
        listListeners.removeListener (listener);
    }

    public Variable<Command> getSelectedCommand() {
        // Returns the live variable, so setting it changes the selection for every view.
        return selectedCommand;
    }

    public Selector createSelector() {
        return new Selector();
    }

    /**
     * The Selector is the combo-box component in the GUI that shows the
     * currently selectable commands and switches between them.
     */
    public class Selector extends WAbstractComponent<Command> {
        private JComboBox combo;

        private Selector() {
            // The combo box shows the list through the shared comboModel, so its items and its
            // selection are the list's own.
            combo = new JComboBox (comboModel);
            initialize (combo, "Command");

            Dimension size = combo.getPreferredSize();
            // The width is fixed at 20 characters of text, and the natural height is kept.
            combo.setPreferredSize (new Dimension (Gui.getTextWidth (20), size.height));

            final ListCellRenderer renderer = combo.getRenderer();
            combo.setRenderer (new ListCellRenderer() {
                @Override
                public Component getListCellRendererComponent (JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    JComponent cr = (JComponent) renderer.getListCellRendererComponent (list, value, index, isSelected, cellHasFocus);
                    // Swing calls the renderer with index -1 for the combo box's displayed
                    // selection; this guard skips the tooltip in that case and for any index
                    // outside the list.
                    if (index >= 0 && index < commands.size()) {
                        cr.setToolTipText (commands.get (index).getTypeName());
                    }
                    return cr;
                }
            });

            setToolTipText ("Select saved Modbus command");
            setMnemonic (KeyEvent.VK_C);
        }

        @Override
        public void addValueListener (ValueListener listener) {
            // Every Selector delegates its value to selectedCommand, so all Selectors share one
            // selection.
            selectedCommand.addValueListener (listener);
        }

        @Override
        public void removeValueListener (ValueListener listener) {
            selectedCommand.removeValueListener (listener);
        }

        @Override
        public void setValue (Command value) {
            selectedCommand.setValue (value);
        }

        @Override
        public Command getValue() {
            return selectedCommand.getValue();
        }
    }

    /**
     * Give the combo box access to the command list
     */
    private class ComboModel implements ComboBoxModel {
        private ComboModel() {
            selectedCommand.addValueListener (new ValueListener() {
                @Override
                public void valueChanged (ValueEvent event) {
                    // Update the combobox display
                    listListeners.fireChanged (CommandList.this, -1, -1);
                }
            });
        }

        @Override
        public Command getElementAt (int index) {
            return commands.get (index);
        }

        @Override
        public int getSize () {
            return commands.size();
        }

        @Override
        public void setSelectedItem (Object anItem) {
            // The combo box only offers elements from getElementAt, all of which are Commands.
            selectedCommand.setValue ((Command) anItem);
        }

        @Override
        public Object getSelectedItem () {
            return selectedCommand.getValue();
        }

        @Override
        public void addListDataListener (ListDataListener l) {
            // Shares listListeners with addListListener, so the combo box receives every
            // insertion, removal and change that the list fires.
            listListeners.addListener (l);
        }

        @Override
        public void removeListDataListener (ListDataListener l) {
            listListeners.removeListener (l);
        }
    }

    @Override
    public void save (Xml.Saver saver) throws IOException {
        for (Command command : commands) {
            // Commands are written in list order, each under the tag reported by its own getTag.
            saver.saveValue (command.getTag(), command);
        }
    }

    public Xml.Loader getXmlLoader (boolean isTester) {
        return new XmlLoader (isTester);
    }

    private class XmlLoader extends Xml.AbstractLoader {
        private final Xml.Receiver<Command> receiver;
        private final boolean isTester;

        private XmlLoader (boolean isTester) {
            this.isTester = isTester;

            // A loaded command whose name already exists replaces that command in place, keeping
            // its position and, if it was selected, the selection; otherwise it is appended.
            receiver = new Xml.Receiver<Command>() {
                @Override
                public void receive (Command command) throws ValueException {
                    String name = command.toString();
                    Command command2 = getCommand (name);
                    if (command2 != null) {
                        replaceCommand (command2, command);
                    } else {
                        addCommand (command);
                    }
                }
            };
        }

        @Override
        public Xml.Loader startChild (String tagName) throws ValueException {
            // Tags are matched ignoring case; any tag not listed here returns null.
            if (tagName.equalsIgnoreCase ("cmd_custom")) {
                return CommandCustom.getXmlLoader (receiver, isTester);
            }
            if (tagName.equalsIgnoreCase ("cmd_raw")) {
                return CommandRaw.getXmlLoader (receiver, isTester);
            }
            if (tagName.equalsIgnoreCase ("cmd_1")) {
                return Command1.getXmlLoader (receiver, isTester);
            }
            if (tagName.equalsIgnoreCase ("cmd_2")) {
                return Command2.getXmlLoader (receiver, isTester);
            }
            if (tagName.equalsIgnoreCase ("cmd_3")) {
                return Command3.getXmlLoader (receiver, isTester);
            }
            if (tagName.equalsIgnoreCase ("cmd_4")) {
                return Command4.getXmlLoader (receiver, isTester);
            }
            if (tagName.equalsIgnoreCase ("cmd_5")) {
                return Command5.getXmlLoader (receiver, isTester);
            }
            if (tagName.equalsIgnoreCase ("cmd_6")) {
                return Command6.getXmlLoader (receiver, isTester);
            }
            if (tagName.equalsIgnoreCase ("cmd_7")) {
                return Command7.getXmlLoader (receiver, isTester);
            }
            if (tagName.equalsIgnoreCase ("cmd_8")) {
                return Command8.getXmlLoader (receiver, isTester);
            }
            if (tagName.equalsIgnoreCase ("cmd_11")) {
                return Command11.getXmlLoader (receiver, isTester);
            }
            if (tagName.equalsIgnoreCase ("cmd_12")) {
                return Command12.getXmlLoader (receiver, isTester);
            }
            if (tagName.equalsIgnoreCase ("cmd_15")) {
                return Command15.getXmlLoader (receiver, isTester);
            }
            if (tagName.equalsIgnoreCase ("cmd_16")) {
                return Command16.getXmlLoader (receiver, isTester);
            }
            if (tagName.equalsIgnoreCase ("cmd_17")) {
                return Command17.getXmlLoader (receiver, isTester);
            }
            if (tagName.equalsIgnoreCase ("cmd_20")) {
                return Command20.getXmlLoader (receiver, isTester);
            }
            if (tagName.equalsIgnoreCase ("cmd_21")) {
                return Command21.getXmlLoader (receiver, isTester);
            }
            if (tagName.equalsIgnoreCase ("cmd_22")) {
                return Command22.getXmlLoader (receiver, isTester);
            }
            if (tagName.equalsIgnoreCase ("cmd_23")) {
                return Command23.getXmlLoader (receiver, isTester);
            }
            if (tagName.equalsIgnoreCase ("cmd_24")) {
                return Command24.getXmlLoader (receiver, isTester);
            }
            if (tagName.equalsIgnoreCase ("cmd_43")) {
                return Command43.getXmlLoader (receiver, isTester);
            }
            return null;
        }

        @Override
        public void cleanup() {
            // One change event covers the whole load, after which a selection is restored or
            // clamped into the loaded list.
            listListeners.fireChanged (CommandList.this, -1, 0);

            ensureCommandSelected();
        }
    }
}
// End of CommandList.java
