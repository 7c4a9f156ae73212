/*
 * Writes each file register group as a group element with filenum, address and nvalues children,
 * and reads that layout back through nested loaders. The outer loader collects one FileGroup for
 * each completed group element and hands the whole array to the receiver when its own element
 * ends. The inner loader fills three fields through integer child loaders and builds a group only
 * when all three have arrived.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.ArrayList;

import uk.co.norrotec.modbus.FileGroup;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/** Methods for reading and writing Modbus file register groups as XML. */

public final class FileGroupXml {

    private FileGroupXml() {
        // Prevent construction
    }

    /**
     * Save file register groups in an enclosed XML file.
     * @param xml is an XML writer
     * @param groups is the data to be saved
     */

    public static void save(Xml.Saver xml, FileGroup[] groups)
            throws IOException {

        // No enclosing element is written here; the caller opens and closes it around the group
        // elements.
        for (FileGroup group : groups) {
            xml.startTag("group");
            xml.saveValue("filenum", group.fileNum);
            xml.saveValue("address", group.address);
            xml.saveValue("nvalues", group.nvalues);
            xml.endTag("group");
        }
    }

    /**
     * Return a loader for file register groups.
     * @param receiver will be notified when loading has completed
     * @return the loader
     */

    public static Xml.Loader getXmlLoader(
            final Xml.Receiver<FileGroup[]> receiver) {
        return new XmlLoader(receiver);
    }

    private static class XmlLoader extends Xml.AbstractLoader {

        private final Xml.Receiver<FileGroup[]> receiver;
        private ArrayList<FileGroup> groups;

        XmlLoader(Xml.Receiver<FileGroup[]> receiver) {
            this.receiver = receiver;
            groups = new ArrayList<FileGroup>();
        }

        public Xml.Loader startChild(String name) {
            // Child names are matched without regard to case; any other name returns null.
            if (name.equalsIgnoreCase("group"))
                return new Xml.AbstractLoader() {

                    // -1 marks a field not yet received, so end can tell a missing child from a
                    // value of zero; if a child appears twice, the later value wins.
                    int fileNum = -1;
                    int address = -1;
                    int nvalues = -1;

                    public Xml.Loader startChild(String name) {
                        if (name.equalsIgnoreCase("filenum"))
                            return new Xml.IntegerLoader(1, 0xffff, 10,
                                    new Xml.Receiver<Integer>() {
                                        public void receive(Integer value) {
                                            fileNum = value;
                                        }
                            });
                        if (name.equalsIgnoreCase("address"))
                            return new Xml.IntegerLoader(0, 0xffff, 10,
                                    new Xml.Receiver<Integer>() {
                                        public void receive(Integer value) {
                                            address = value;
                                        }
                            });
                        if (name.equalsIgnoreCase("nvalues"))
                            return new Xml.IntegerLoader(0, 0xffff, 10,
                                    new Xml.Receiver<Integer>() {
                                        public void receive(Integer value) {
                                            nvalues = value;
                                        }
                            });
                        return null;
                    }

                    public void end(String text) throws ValueException {
                        // Text directly inside a group is refused, and each of the three children
                        // must have appeared, otherwise the error names the first one missing.
                        if (!text.equals(""))
                            throw new ValueException("Value not allowed");
                        if (fileNum < 0)
                            throw new ValueException("<filenum> missing");
                        if (address < 0)
                            throw new ValueException("<address> missing");
                        if (nvalues < 0)
                            throw new ValueException("<nvalues> missing");
                        // Groups are added to the shared list in document order.
                        groups.add(new FileGroup(fileNum, address, nvalues));
                    }
                };
            return null;
        }

        public void end(String text) throws ValueException {
            if (!text.equals(""))
                throw new ValueException("Value not allowed");
            // The array is built once, when the enclosing element ends, so the receiver gets all
            // groups together, or an empty array when there were none.
            FileGroup[] groupArray = new FileGroup[groups.size()];
            receiver.receive(groups.toArray(groupArray));
        }

    }

}
