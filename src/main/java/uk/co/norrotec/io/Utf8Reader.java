package uk.co.norrotec.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * A reader of a text file in UTF-8, line by line.
 * 
 * Some programs start a UTF-8 file with a byte order mark. It is not part of the text, so it is
 * skipped.
 */
public class Utf8Reader extends BufferedReader {
	private boolean atStart = true; /* no line read yet */

	/**
	 * Opens a file for reading.
	 * 
	 * @param file
	 *            the file
	 * @throws FileNotFoundException
	 *             if the file can't be opened
	 */
	public Utf8Reader(File file) throws FileNotFoundException {
		super(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
	}

	/**
	 * Reads a line of text.
	 * 
	 * @return the line, without its line end, or null at the end of the file
	 */
	@Override
	public String readLine() throws IOException {
		String line = super.readLine();
		if (atStart && line != null && line.startsWith("\uFEFF"))
			line = line.substring(1);
		atStart = false;
		return line;
	}
}
