package uk.co.norrotec.archive;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JOptionPane;

import uk.co.norrotec.modbus.Monitor;

/**
 * Archive File.
 */
public class ArchiveFile {
	private String path;
	private File file;
	private RandomAccessFile raf;
	private long lastModified;


	/**
	 * Constructor.
	 * @param path path to archive
	 * @param mode access mode required r/rw
	 */
	public ArchiveFile(String path, String mode) throws FileNotFoundException {
		this.path = path;
		file = new File(path);
		if (! file.exists()) {
			throw new FileNotFoundException(path + ": File not found");
		}
		// The timestamp is saved before opening so that close() can put it back, even after
		// in-place writes.
		lastModified = file.lastModified();
		// Write permission is required even when mode is "r".
		if (! file.canWrite()) {
			throw new FileNotFoundException(path + ": Access denied");
		}
		raf = new RandomAccessFile(file, mode);
	} //ArchiveFile(String, String)


	/**
	 * Constructor.
	 */
	public ArchiveFile() {
	} //ArchiveFile()


	/**
	 * Find an entry in the archive.
	 * @param fileName name of file to find
	 * @return an ArchiveEntry object representing the file, or null if file not found
	 */
	public ArchiveEntry findEntry(String fileName) throws IOException {
		JarFile jar = null;
		try {
			jar = new JarFile(path);
			// Entry offsets are summed on the assumption that local entries are stored back to
			// back from offset 0, in enumeration order.
			Enumeration entries = jar.entries();
			long offset = 0;
			while (entries.hasMoreElements()) {
				JarEntry entry = (JarEntry) entries.nextElement();
				ArchiveEntry arcEntry = new ArchiveEntry(this, offset);
				// The size is taken from JarFile because, when flag bit 3 is set, the ZIP format
				// lets the local header carry zero for size and CRC.
				arcEntry.setCompressedSize((int) entry.getCompressedSize());
				entry.getSize();
				if (fileName.equals(entry.getName())) {
					if (arcEntry.getCrc() == 0) {
						arcEntry.setCrc((int) entry.getCrc());
					}
					return arcEntry;
				}
				// Next entry = 30-byte fixed header + name + extra + data; name 8, extra 0 and
				// data 100 put the next entry at offset + 138.
				offset += 30 + arcEntry.getNameLength() + arcEntry.getExtraLength() + arcEntry.getCompressedSize();
				// Flag bit 3: a data descriptor follows the compressed data
				if ((arcEntry.getFlags() & 8) != 0) {
					// The descriptor is 16 bytes: signature, CRC, compressed size, uncompressed
					// size.
					offset += 16;
				}
			}
		} //try
		finally {
			if (jar != null) {
				jar.close();
			}
		}
		return null;
	} //findEntry(String)


	/**
	 * Close archive file.
	 */
	 public void close() {
		try {
			raf.close();
			// Restores the timestamp saved in the constructor; any IOException is ignored.
			file.setLastModified(lastModified);
		} //try
		catch (IOException e) {}
	} //close()


	/**
	 * Read a 32-bit integer from a specified archive.
	 * @param arc archive from which to read
	 * @return the int
	 */
	static int readInt(ArchiveFile arc) throws IOException {
		byte[] b = new byte[4];
		arc.raf.read(b);
		// ZIP fields are little-endian; bytes 50 4b 03 04 read as 0x04034b50.
		return ((b[3] & 0xff) << 24) | ((b[2] & 0xff) << 16) | ((b[1] & 0xff) << 8) | (b[0] & 0xff);
	} //readInt(ArchiveFile)


	/**
	 * Read a 16-bit short from a specified archive.
	 * @param arc archive from which to read
	 * @return the short
	 */
	static short readShort(ArchiveFile arc) throws IOException {
		byte[] b = new byte[2];
		arc.raf.read(b);
		return (short) (((b[1] & 0xff) << 8) | (b[0] & 0xff));
	} //readShort(ArchiveFile)


	/**
	 * Read a string from a specified archive.
	 * @param arc archive from which to read
	 * @param length length of the string to read
	 * @return the string
	 */
	static String readString(ArchiveFile arc, int length) throws IOException {
		byte[] b = new byte[length];
		arc.raf.read(b);
		// Bytes are decoded with the platform default charset.
		return new String(b);
	} //readString(ArchiveFile, int)


	/**
	 * Write a 32-bit integer to a specified archive.
	 * @param arc archive to which to write
	 * @param n the int to write
	 */
	static void writeInt(ArchiveFile arc, int n) throws IOException {
		byte[] b = new byte[4];
		b[0] = (byte) n;
		b[1] = (byte) (n >> 8);
		b[2] = (byte) (n >> 16);
		b[3] = (byte) (n >> 24);
		arc.raf.write(b);
	} //writeInt(ArchiveFile, int)


	/**
	 * Get private RAF
	 */
	static RandomAccessFile getRaf(ArchiveFile arc) {
		return arc.raf;
	} //getRaf(ArchiveFile)


	/**
	 * Display error message.
	 * @param comp not used; the dialog is shown without a parent
	 * @param thrwbl the Throwable whose message will be displayed
	 */
	public static void showError(Component comp, Throwable thrwbl) {
		JOptionPane.showMessageDialog(null, Monitor.describe(thrwbl), Monitor.simpleName(thrwbl), JOptionPane.ERROR_MESSAGE);
	} //showError(Component, Throwable)


	/**
	 * Display confirmation request.
	 * @param comp component to use as a parent of the dialog
	 * @param message message to display
	 * @param question title of the dialog
	 * @return true if the answer is yes, false otherwise
	 */
	public static boolean confirmDialog(Component comp, String message, String question) {
		Object options[] = {"Yes", "No"};
		// "No" is the default button; closing the dialog also returns false.
		int option = JOptionPane.showOptionDialog(comp, message, question, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
		if (option == JOptionPane.YES_OPTION) {
			return true;
		}
		else {
			return false;
		}
	} //confirmDialog(Component, String, String)


} //ArchiveFile
