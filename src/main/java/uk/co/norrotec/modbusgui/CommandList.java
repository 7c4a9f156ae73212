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
 * List of Modbus commands.
 */
final class CommandList implements Xml.Savable {
    private final ArrayList<Command> commands = new ArrayList<Command>();

    /**
     * Names are the commands' toString values and must be unique in the list. addCommand asserts
     * this.
     */
    private final Map<String, Command> nameMap =
        new TreeMap<String, Command>();

    /**
     * Keyed by identity, so two equal but distinct commands still get their own indexes. The map
     * must be kept in step with commands after every change.
     */
    private final Map<Command, Integer> indexMap =
        new IdentityHashMap<Command, Integer>();

    private final Variable<Command> selectedCommand =
        new SimpleVariable<Command>(null);

    private final ComboModel comboModel = new ComboModel();

    /**
     * Lets ensureCommandSelected pick a neighbour after the selected command is deleted. It is
     * updated whenever a non-null command is selected.
     */
    private int lastSelectedIndex;

    private final ValueEventSource valueListeners =
        new ValueEventSource();

    private final ListEventSource listListeners = new ListEventSource();

    /**
     * Create an empty command list.
     */
    CommandList() {
        lastSelectedIndex = -1;
        selectedCommand.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent event) {
                Command value = selectedCommand.getValue();
                if (value != null)
                    lastSelectedIndex = getIndex(value);
            } // valueChanged
        });
    } // CommandList

    /**
     * Find a command with a specified name.
     * 
     * @param name
     *            the name
     * @return the command, or null if not found
     */
    Command getCommand(String name) {
        return nameMap.get(name);
    } // getCommand

    /**
     * Return the command at a specified index.
     * 
     * @param index
     *            zero-based index from start of list
     * @return the corresponding command, or null if for no command
     */
    public Command getCommandAt(int index) {
        // Only the upper bound is checked. A negative index still throws from ArrayList.get.
        return index >= commands.size() ? null : commands.get(index);
    } // getCommandAt

    /**
     * Find the index of a specified command.
     * 
     * @param command
     *            the command, which must be in the list
     * @return the zero-based index from start of list
     */
    public int getIndex(Command command) {
        // Unboxing a null result throws NullPointerException when the command is not in the list.
        return indexMap.get(command);
    } // getIndex

    /**
     * Return the number of commands in the list.
     * 
     * @return the number of commands. Indexes of commands range from
     *         0 to 1 less than the size.
     */
    public int getSize() {
        return commands.size();
    } // getSize

    /**
     * Ensure that a command is selected if the list is not empty.
     * The command selected is the one at the last selected index,
     * clamped to the list bounds.
     */
    private void ensureCommandSelected() {
        int size = commands.size();
        if (selectedCommand.getValue() == null && size != 0) {
            // Clamp the remembered index into 0 .. size-1. For example, after the last of five
            // commands is deleted, index 4 becomes 3.
            if (lastSelectedIndex < 0)
                lastSelectedIndex = 0;
            else if (lastSelectedIndex >= size)
                lastSelectedIndex = size - 1;
            Command commandAt = getCommandAt(lastSelectedIndex);
            selectedCommand.setValue(commandAt);
        } // no command selected
    } // ensureCommandSelected

    /**
     * Rebuild the Map that finds the current index of a command.
     */
    private void rebuildIndexMap() {
        indexMap.clear();
        for (int i = 0; i < commands.size(); i++)
            indexMap.put(commands.get(i), i);
    } // rebuildIndexMap

    /**
     * Replace one command with another, but with the same position in
     * the list of commands.
     * 
     * @param oldCommand
     *            the command to be replaced
     * @param newCommand
     *            the replacement command
     */
    public void replaceCommand(Command oldCommand, Command newCommand) {
        int index = getIndex(oldCommand);
        // The new command takes the old one's index, so the other indexes stay valid without a
        // rebuild.
        commands.set(index, newCommand);
        nameMap.remove(oldCommand.toString());
        nameMap.put(newCommand.toString(), newCommand);
        Integer oldIndex = indexMap.remove(oldCommand);
        assert oldIndex != null;
        assert oldIndex == index;
        // indexMap must hold newCommand before it is selected, because the selection listener
        // calls getIndex.
        indexMap.put(newCommand, index);
        if (selectedCommand.getValue() == oldCommand)
            selectedCommand.setValue(newCommand);
        listListeners.fireChanged(this, index, index);
    } // replaceCommand

    /**
     * Add a command to the command list
     * 
     * @param command
     *            the command to be added
     */
    public void addCommand(Command command) {
        Event.checkIsEventDispatchThread();
        String name = command.toString();
        assert nameMap.get(name) == null;
        int index = commands.size();
        commands.add(command);
        nameMap.put(name, command);
        indexMap.put(command, index);
        // Listeners hear about the new row before it can become the selection.
        listListeners.fireInserted(this, index, index);
        ensureCommandSelected();
    } // addCommand

    /**
     * Move a set of commands to a new position in the list.
     * 
     * @param from
     *            position of first element to be moved
     * @param last
     *            position of last (inclusive) element to be moved
     * @param to
     *            the new position
     */
    public void moveCommands(int from, int last, int to) {
        assert from <= last : from + " " + last;
        assert from >= 0 : from;
        assert last < commands.size() : last + " " + commands.size();
        assert to >= 0 : to;
        assert to <= commands.size() : to + " " + commands.size();
        Command[] temp = new Command[last - from + 1];
        for (int i = 0; i < temp.length; i++)
            temp[i] = commands.remove(from);
        // Indexes are rebuilt before each event, so listeners never see stale positions.
        rebuildIndexMap();
        listListeners.fireRemoved(this, from, last);
        // to is a position in the list before removal. For example, moving 1..2 of [A,B,C,D,E] to
        // 4 leaves [A,D,E], and to becomes 2, giving [A,D,B,C,E].
        if (to >= from)
            to = Math.max(from, to - temp.length);
        for (int i = 0; i < temp.length; i++)
            commands.add(to + i, temp[i]);
        rebuildIndexMap();
        listListeners.fireInserted(this, to, to + temp.length - 1);
    } // moveCommands

    /**
     * Delete a command from the list.
     * 
     * @param command
     *            the command to be deleted
     */
    public void deleteCommand(Command command) {
        Event.checkIsEventDispatchThread();
        // If the command is selected, clear the selection first. lastSelectedIndex then still
        // holds the deleted command's index, so ensureCommandSelected picks the command that moved
        // into its place, or the new last one.
        if (selectedCommand.getValue() == command)
            selectedCommand.setValue(null);
        int index = getIndex(command);
        Command result = commands.remove(index);
        assert result != null;
        result = nameMap.remove(command.toString());
        assert result != null;
        // Every later command has shifted down by one, so all indexes are rebuilt.
        rebuildIndexMap();
        Command selected = selectedCommand.getValue();
        if (selected != null)
            lastSelectedIndex = getIndex(selected);
        listListeners.fireRemoved(this, index, index);
        ensureCommandSelected();
    } // deleteCommand

    /**
     * Delete all commands
     */
    public void deleteAll() {
        Event.checkIsEventDispatchThread();
        int size = commands.size();
        // An empty list fires no event. lastSelectedIndex is kept and is clamped when commands are
        // added again.
        if (size > 0) {
            selectedCommand.setValue(null);
            commands.clear();
            nameMap.clear();
            indexMap.clear();
            listListeners.fireRemoved(this, 0, size - 1);
        }
    } // deleteAll

    /**
     * Add a value-change event listener
     * 
     * @param newListener
     *            the new listener
     */
    public void addValueListener(ValueListener newListener) {
        valueListeners.addListener(newListener);
    } // addValueListener

    /**
     * Remove a value-change event listener
     * 
     * @param oldListener
     *            the listener to be removed
     */
    public void removeValueListener(ValueListener oldListener) {
        valueListeners.removeListener(oldListener);
    } // removeValueListener

    /**
     * Fire an event when command list values have been programmatically
     * changed.
     */
    public void fireValueChanged() {
        valueListeners.fireValueChanged(this);
    } // fireValueChanged

    /**
     * Add a list-change event listener
     * 
     * @param newListener
     *            the new listener
     */
    public void addListListener(ListDataListener newListener) {
        listListeners.addListener(newListener);
    } // addListListener

    /**
     * Remove a list-change event listener
     * 
     * @param oldListener
     *            the listener to be removed
     */
    public void removeListListener(ListDataListener oldListener) {
        listListeners.removeListener(oldListener);
    } // removeListListener

    /**
     * Return the object that stores the currently-selected command.
     * 
     * @return the selected command
     */
    public Variable<Command> getSelectedCommand() {
        return selectedCommand;
    } // getSelectedCommand

    /**
     * Create a component for selecting a command from the list.
     * 
     * @return the component
     */
    public Selector createSelector() {
        return new Selector();
    } // createSelector

    /**
     * A combo-box for displaying the command list.
     */
    public class Selector extends WAbstractComponent<Command> {
        private JComboBox combo;

        private Selector() {
            combo = new JComboBox(comboModel);
            initialize(combo, "Command");

            Dimension size = combo.getPreferredSize();
            combo.setPreferredSize(new Dimension(Gui.getTextWidth(20),
                size.height));

            // The default renderer is wrapped, so only a tooltip with the command's type name is
            // added.
            final ListCellRenderer renderer = combo.getRenderer();
            combo.setRenderer(new ListCellRenderer() {
                public Component getListCellRendererComponent(JList list,
                        Object value,
                        int index,
                        boolean isSelected,
                        boolean cellHasFocus) {
                    JComponent renderComp = (JComponent) renderer
                        .getListCellRendererComponent(list,
                            value,
                            index,
                            isSelected,
                            cellHasFocus);
                    // Index -1 is passed when drawing the closed combo-box's selected item. That
                    // item gets no tooltip.
                    if (index >= 0 && index < commands.size()) {
                        Command cmd = commands.get(index);
                        renderComp.setToolTipText(cmd.getTypeName());
                    } // if valid index
                    return renderComp;
                } // getListCellRendererComponent
            });
            setToolTipText("Select saved Modbus command");
            setMnemonic(KeyEvent.VK_C);
        } // Selector

        public void addValueListener(ValueListener newListener) {
            selectedCommand.addValueListener(newListener);
        } // addValueListener

        public void removeValueListener(ValueListener oldListener) {
            selectedCommand.removeValueListener(oldListener);
        } // removeValueListener

        public void setValue(Command value) {
            selectedCommand.setValue(value);
        } // setValue

        public Command getValue() {
            return selectedCommand.getValue();
        } // getValue

    } // class Selector

    /**
     * List model for the combo-box in the Selector class
     */
    private class ComboModel implements ComboBoxModel {

        private ComboModel() {
            selectedCommand.addValueListener(new ValueListener() {
                public void valueChanged(ValueEvent event) {
                    // JComboBox checks its model's selected item on a contents-changed event.
                    // Indexes of -1 mark that no row changed.
                    listListeners.fireChanged(CommandList.this, -1, -1);
                } // valueChanged
            });
        } // ComboModel

        public Command getElementAt(int index) {
            if (index >= 0 && index < commands.size())
                return commands.get(index);
            else
                return null;
        } // getElementAt

        public int getSize() {
            return commands.size();
        } // getSize

        public void setSelectedItem(Object value) {
            selectedCommand.setValue((Command) value);
        } // setSelectedItem

        public Object getSelectedItem() {
            return selectedCommand.getValue();
        } // getSelectedItem

        public void addListDataListener(ListDataListener newListener) {
            listListeners.addListener(newListener);
        } // addListDataListener

        public void removeListDataListener(ListDataListener oldListener) {
            listListeners.removeListener(oldListener);
        } // removeListDataListener

    } // class ComboModel

    /**
     * Save all of the commands as XML.
     * The command objects supply their own XML tags.
     */
    public void save(Xml.Saver saver)
        throws IOException {
        // Commands are saved in list order, so loading them back appends them in the same order.
        for (Command cmd: commands)
            saver.saveValue(cmd.getTag(), cmd);
    } // save

    public Xml.Loader getXmlLoader(boolean isTester) {
        return new XmlLoader(isTester);
    } // getXmlLoader

    /**
     * Load commands from an XML file.
     */
    private class XmlLoader
            extends Xml.AbstractLoader {
        private final Xml.Receiver<Command> receiver;

        private final boolean isTester;

        private XmlLoader(boolean isTester) {
            this.isTester = isTester;
            this.receiver = new Xml.Receiver<Command>() {
                public void receive(Command element)
                    throws ValueException {
                    // A loaded command whose name already exists replaces that command in place.
                    // Otherwise it is appended.
                    String name = element.toString();
                    Command cmd = getCommand(name);
                    if (cmd != null)
                        replaceCommand(cmd, element);
                    else
                        addCommand(element);
                } // receive
            };
        } // XmlLoader

        public Xml.Loader startChild(String tag)
            throws ValueException {
            // Tags are matched ignoring case. An unknown tag returns null.
            if (tag.equalsIgnoreCase("cmd_custom"))
                return CommandCustom.getXmlLoader(receiver, isTester);
            else if (tag.equalsIgnoreCase("cmd_raw"))
                return CommandRaw.getXmlLoader(receiver, isTester);
            else if (tag.equalsIgnoreCase("cmd_1"))
                return Command1.getXmlLoader(receiver, isTester);
            else if (tag.equalsIgnoreCase("cmd_2"))
                return Command2.getXmlLoader(receiver, isTester);
            else if (tag.equalsIgnoreCase("cmd_3"))
                return Command3.getXmlLoader(receiver, isTester);
            else if (tag.equalsIgnoreCase("cmd_4"))
                return Command4.getXmlLoader(receiver, isTester);
            else if (tag.equalsIgnoreCase("cmd_5"))
                return Command5.getXmlLoader(receiver, isTester);
            else if (tag.equalsIgnoreCase("cmd_6"))
                return Command6.getXmlLoader(receiver, isTester);
            else if (tag.equalsIgnoreCase("cmd_7"))
                return Command7.getXmlLoader(receiver, isTester);
            else if (tag.equalsIgnoreCase("cmd_8"))
                return Command8.getXmlLoader(receiver, isTester);
            else if (tag.equalsIgnoreCase("cmd_11"))
                return Command11.getXmlLoader(receiver, isTester);
            else if (tag.equalsIgnoreCase("cmd_12"))
                return Command12.getXmlLoader(receiver, isTester);
            else if (tag.equalsIgnoreCase("cmd_15"))
                return Command15.getXmlLoader(receiver, isTester);
            else if (tag.equalsIgnoreCase("cmd_16"))
                return Command16.getXmlLoader(receiver, isTester);
            else if (tag.equalsIgnoreCase("cmd_17"))
                return Command17.getXmlLoader(receiver, isTester);
            else if (tag.equalsIgnoreCase("cmd_20"))
                return Command20.getXmlLoader(receiver, isTester);
            else if (tag.equalsIgnoreCase("cmd_21"))
                return Command21.getXmlLoader(receiver, isTester);
            else if (tag.equalsIgnoreCase("cmd_22"))
                return Command22.getXmlLoader(receiver, isTester);
            else if (tag.equalsIgnoreCase("cmd_23"))
                return Command23.getXmlLoader(receiver, isTester);
            else if (tag.equalsIgnoreCase("cmd_24"))
                return Command24.getXmlLoader(receiver, isTester);
            else if (tag.equalsIgnoreCase("cmd_43"))
                return Command43.getXmlLoader(receiver, isTester);
            else
                return null; // unknown element tag
        } // startChild

        public void cleanup() {
            // Notify listeners after a load, then select a command if none is selected.
            listListeners.fireChanged(CommandList.this, -1, 0);
            ensureCommandSelected();
        } // cleanup

    } // class XmlLoader

} // class CommandList
