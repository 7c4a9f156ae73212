/*
 * Keeps two integers, lastTime and clockSkew, encoded at fixed byte offsets inside a data entry of
 * the jar file this code runs from. open locates the jar and opens it read-write once. load reads
 * the entry into data and decodes both values, and callers then change the static fields. save
 * encodes the values back into the same array and writes the entry, and close releases the archive
 * so the next load reads again. All state is static and nothing synchronizes concurrent callers.
 */
package uk.co.norrotec.licence;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import uk.co.norrotec.archive.ArchiveEntry;
import uk.co.norrotec.archive.ArchiveFile;

//--------------------------------------------------------------------
// Stores obfuscated timing data within an entry of the runtime JAR
//--------------------------------------------------------------------

final class LicenseFile {
    /**
     * These are valid only after load; save writes whatever values they hold.
     */
    static int lastTime;
    static int clockSkew;

    private static ArchiveFile file = null;
    private static ArchiveEntry imageEntry = null;
    private static byte[] data = null;

//--------------------------------------------------------------------
// Constructor
//--------------------------------------------------------------------

    private LicenseFile() {
        //nothing
    }

//--------------------------------------------------------------------
// Open the file
//--------------------------------------------------------------------

    static void open() throws FileNotFoundException {
        // Only the first call opens the archive; later calls reuse it until close.
        if (file == null) {
            Class myClass = new CtorAccessTag().getClass();
            // The archive is the program's own jar, where this class was loaded from, opened
            // read-write.
            URL url = myClass.getProtectionDomain().getCodeSource().getLocation();
            try {
                // Going through URI turns escapes such as %20 in the location back into plain path
                // characters.
                URI uri = new URI(url.toString());
                String jarFile = uri.getPath();
                file = new ArchiveFile(jarFile, "rw");
            }
            catch (URISyntaxException e) {
                throw new FileNotFoundException(url.toString());
            }
        }
    }

//--------------------------------------------------------------------
// Load data from the file
//--------------------------------------------------------------------

    static void load()
    throws IOException {
        open();
        // The entry is read only once per open archive, so a repeated load keeps the current field
        // values instead of rereading them. A missing entry throws while the archive stays open.
        if (imageEntry == null) {
            imageEntry = file.findEntry("image/down.png");
            if (imageEntry == null) {
                throw new IOException();
            }
            data = imageEntry.readData();
            // Each value takes four bytes, so the two values occupy offsets 33 to 40.
            lastTime = readInt(33);
            clockSkew = readInt(37);
        }
    }

//--------------------------------------------------------------------
// Transform an integer
//--------------------------------------------------------------------

    private static void writeInt(int offset, int value) {
        // Each byte of value is XORed with its own fixed mask and stored in a shuffled byte order.
        // readInt undoes both steps, so readInt(o) returns the v that writeInt(o, v) stored.
        data[offset + 3] = (byte)(value ^ 0x4A);
        data[offset + 1] = (byte)((value >> 8) ^ 0xB2);
        data[offset] = (byte)((value >> 16) ^ 0x31);
        data[offset + 2] = (byte)((value >> 24) ^ 0x78);
    }

//--------------------------------------------------------------------
// Reverse transformation of an integer
//--------------------------------------------------------------------

    private static int readInt(int offset) {
        // The & 0xFF after each XOR removes the sign extension of Java's signed bytes before
        // shifting.
        return (((data[offset + 3] ^ 0x4A) & 0xFF)
            | ((((data[offset + 1] ^ 0xB2) & 0xFF) << 8))
            | ((((data[offset] ^ 0x31) & 0xFF) << 16))
            | ((((data[offset + 2] ^ 0x78) & 0xFF) << 24)));
    }

//--------------------------------------------------------------------
// Write out the data to the file
//--------------------------------------------------------------------

    static void save()
    throws IOException {
        // Without a prior load, nothing is written.
        if (imageEntry != null) {
            writeInt(33, lastTime);
            writeInt(37, clockSkew);
            imageEntry.writeData(data);
        }
    }

//--------------------------------------------------------------------
// Release resources
//--------------------------------------------------------------------

    static void close() {
        if (file != null) {
            file.close();
            file = null;
            // data is kept here but is replaced by the next load.
            imageEntry = null;
        }
    }

}
