/*
 * Keeps the current 32/64-bit value interpretation flags as an observable variable and tells
 * listeners whenever they are replaced. The flags are saved as three boolean XML children. They
 * are read back through a fresh XmlLoader from getXmlLoader: its child loaders fill local
 * booleans, and its end method builds the new flags object and fires a change event.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;
import uk.co.norrotec.xml.Xml;

/** Information on alternative interpretation of 32- and 64-bit values */
public class BigValueSettings implements Xml.Savable, Variable<BigValueFlags> {
    /**
     * Starts from the no-argument BigValueFlags, so listeners see these defaults until setValue or
     * an XML load replaces them.
     */
    private BigValueFlags flags = new BigValueFlags ();
    private final ValueEventSource listeners = new ValueEventSource ();

    @Override
    public BigValueFlags getValue () {
        return flags;
    }

    @Override
    public void setValue (BigValueFlags value) {
        // Equality is decided by BigValueFlags.equals, so setting flags equal to the current ones
        // fires no event and leaves the stored object unchanged.
        if (!value.equals (flags)) {
            flags = value;
            listeners.fireValueChanged (this);
        }
    }

    @Override
    public void save (Xml.Saver saver) throws IOException {
        // These tag names must match those recognised in XmlLoader.startChild, which compares them
        // without regard to case.
        saver.saveValue ("littleendian", Boolean.toString (flags.getLittleEndian ()));
        saver.saveValue ("wordregisters", Boolean.toString (flags.getWordRegisters ()));
        saver.saveValue ("wordcount", Boolean.toString (flags.getWordCount ()));
    }

    public Xml.Loader getXmlLoader () {
        return new XmlLoader ();
    }

    /** Loader for XML file */
    private class XmlLoader extends Xml.AbstractLoader {
        /**
         * A child missing from the file leaves its flag false.
         */
        private boolean littleEndian = false;
        private boolean wordRegisters = false;
        private boolean wordCount = false;

        @Override
        public Xml.Loader startChild (String tag) {
            if (tag.equalsIgnoreCase ("littleendian")) {
                return new Xml.BooleanLoader (new Xml.Receiver <Boolean> () {
                    @Override
                    public void receive (Boolean value) {
                        littleEndian = value;
                    }
                });
            }
            if (tag.equalsIgnoreCase ("wordregisters")) {
                return new Xml.BooleanLoader (new Xml.Receiver <Boolean> () {
                    @Override
                    public void receive (Boolean value) {
                        wordRegisters = value;
                    }
                });
            }
            if (tag.equalsIgnoreCase ("wordcount")) {
                return new Xml.BooleanLoader (new Xml.Receiver <Boolean> () {
                    @Override
                    public void receive (Boolean value) {
                        wordCount = value;
                    }
                });
            }
            return null;
        }

        @Override
        public void end (String value) throws ValueException {
            // The element may hold only child elements; any text of its own is rejected with a
            // ValueException.
            if (! value.equals ("")) {
                throw new ValueException ("Value not allowed");
            }
            // Unlike setValue, this fires on every load, even when the loaded flags equal the
            // current ones.
            flags = new BigValueFlags (littleEndian, wordRegisters,
                                       wordCount);
            listeners.fireValueChanged (this);
        }
    }

    @Override
    public void addValueListener (ValueListener listener) {
        listeners.addListener (listener);
    }

    @Override
    public void removeValueListener (ValueListener listener) {
        listeners.removeListener (listener);
    }
}
