package uk.co.norrotec.archive;

import java.io.IOException;
import java.util.zip.CRC32;

/**
 * Archive entry.
 * Represents one of the files within a ZIP archive.
 * The archive file must be open for read/write access
 *
 * The standard java classes for handling archives do not permit in situ 
 * updating.  This class allows the updating of fixed-length entries within 
 * an archive.
 * 
 * Entry is represented in archive file as follows:
 * 
 *         +--------------------------+
 *         | 0: signature       4     |
 *         | 4: version         2     |
 *         | 6: flags           2     |
 *         | 8: compression     2     |
 *         |10: time            2     |
 *         |12: date            2     |
 *         |14: crc             4     |
 *         |18: compressed size 4     |
 *         |22: uncompressed size 4   |
 *         |26: name length     2     |
 *         |28: extra length    2     |
 *         |30: file name       var   |
 *         |  : extra fields    var   |
 *         |  : compressed data var   |
 *         |  : descriptor     [0|16]  |
 *         +--------------------------+
 *
 */
public final class ArchiveEntry {
	private long offset;
	private int signature;
	private int flags;
	private int crc;
	private int compressedSize;
	private int nameLength;
	private int extraLength;
	private final ArchiveFile archive;


	/**
	 * Constructor.
	 * @param arc the archive file containing the entry
	 * @param offset the offset of the entry within the archive
	 */
	ArchiveEntry(ArchiveFile arc, long offset) throws IOException {
		this.archive = arc;
		this.offset = offset;
		// The constructor leaves the file pointer just after the file name, at the extra field.
		ArchiveFile.getRaf(arc).seek(offset);
		// Check signature
		signature = ArchiveFile.readInt(arc);
		// Local file header signature from the ZIP format.
		if (signature != 0x04034b50) {
			throw new IOException("Invalid signature: " + Integer.toHexString(signature));
		}
		// Skip version
		ArchiveFile.readShort(arc);
		flags = ArchiveFile.readShort(arc);
		// Skip compression method
		ArchiveFile.readShort(arc);
		// Skip time
		ArchiveFile.readShort(arc);
		// Skip date
		ArchiveFile.readShort(arc);
		// CRC
		crc = ArchiveFile.readInt(arc);
		// Compressed length
		compressedSize = ArchiveFile.readInt(arc);
		// Skip uncompressed length
		ArchiveFile.readInt(arc);
		nameLength = ArchiveFile.readShort(arc);
		extraLength = ArchiveFile.readShort(arc);
		// Skip name
		ArchiveFile.readString(arc, nameLength);
	} //ArchiveEntry(ArchiveFile, long)


	/**
	 * Compute CRC for a byte array.
	 * @param b the block of data for which to compute the CRC
	 * @return the crc
	 */
	private static int computeCrc(byte[] b) {
		CRC32 crcCalc = new CRC32();
		crcCalc.reset();
		crcCalc.update(b);
		// The cast keeps the low 32 bits, which may be negative, to match the signed int read from
		// the header.
		return (int) (crcCalc.getValue());
	} //computeCrc(byte[])


	/**
	 * Read data into this entry.
	 * @return an array of bytes read
	 * @throws IOException if the CRC does not match
	 */
	public final byte[] readData() throws IOException {
		byte[] b = new byte[compressedSize];
		ArchiveFile.getRaf(archive).seek(offset + 30 + nameLength + extraLength);
		ArchiveFile.getRaf(archive).read(b);
		// The header CRC covers uncompressed data, so this check passes only for entries stored
		// without compression.
		if (computeCrc(b) != crc) {
			throw new IOException("bad crc");
		}
		return b;
	} //readData()


	/**
	 * Write data into this entry, and calculate a new checksum.
	 * @param b array of bytes to write
	 * @throws IOException if the data is longer than the compressed size of this entry
	 */
	public final void writeData(byte[] b) throws IOException {
		// Shorter data leaves the old bytes after it in place; the new CRC covers only b.
		if (b.length > compressedSize) {
			throw new IOException("data too long");
		}
		ArchiveFile.getRaf(archive).seek(offset + 30 + nameLength + extraLength);
		ArchiveFile.getRaf(archive).write(b);
		int crc2 = computeCrc(b);
		// Offset 14 is the CRC field of the local header; it is the only CRC rewritten.
		ArchiveFile.getRaf(archive).seek(offset + 14);
		ArchiveFile.writeInt(archive, crc2);
	} //writeData(byte[])


	int setCompressedSize(int compressedSize) {
		this.compressedSize = compressedSize;
		return compressedSize;
	} //setCompressedSize(int)


	int getCrc() {
		return crc;
	} //getCrc()


	int setCrc(int crc) {
		this.crc = crc;
		return crc;
	} //setCrc(int)


	int getNameLength() {
		return nameLength;
	} //getNameLength()


	int getExtraLength() {
		return extraLength;
	} //getExtraLength()


	int getCompressedSize() {
		return compressedSize;
	} //getCompressedSize()


	int getFlags() {
		return flags;
	} //getFlags()


} //class ArchiveEntry
