package uk.co.norrotec.modbusgui;

import java.io.BufferedWriter;
import java.io.IOException;

import uk.co.norrotec.io.Utf8Reader;
import uk.co.norrotec.util.ValueException;

/**
 * Common functionality for elements which can be saved in CSV format.
 * <ul>
 * <li>Something which can be saved in a CSV file can be loaded from such a file.
 * <li>On loading, a CSV file must be checked for errors, using {@link #csvCheck}.
 * <li>Before saving, the element must be checked, using {@link #csvCheck}.
 * </ul>
 */
public interface CsvSavable {

	/**
	 * CSV load an object from a file being read by the Utf8Reader.
	 * Load the element, starting from the beginning of the heading,
	 * leaving just after the terminating linefeed of the last data line.
	 * 
	 * @param reader Utf8Reader to load from.
	 * @throws ValueException if a data error found.
	 * @throws IOException if error reading file.
	 */
	void csvLoad(Utf8Reader reader) throws IOException, ValueException;

	/**
	 * Write an object to a CSV file, starting at the beginning of the heading.
	 * 
	 * @param out The writer to write to.
	 * @throws IOException if unable to write the file.
	 */
	void csvSave(BufferedWriter out) throws IOException;

	/**
	 * Check the object ready to save in a CSV file.
	 * 
	 * @throws ValueException if any field in the object is not valid
	 */
	void csvCheck() throws ValueException;

	/**
	 * @return Name to use in error messages.
	 */
	String csvName();
}
