package uk.co.norrotec.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Version {
	private Version() {}

	/**
	 * Cached after the first lookup. An empty string means there was no VERSION resource. If
	 * reading fails, version stays null and the next call tries again.
	 */
	static String version = null;

	public static String getProductVersion() {
		if (version != null) {
			return version;
		}

		// Looked up through the system class loader. Only the first line is used, read with the
		// platform default charset.
		InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream("VERSION");
		if (is == null) {
			version = "";
		} else {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			try {
				version = reader.readLine();
			} catch (IOException e) {
				// version stays unset
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
					// nothing more to do
				}
			}
		}
		return version;
	}

	/**
	 * The major version is the number before the first dot of the product version, for example
	 * 2 for "2.0.1".
	 * 
	 * @return the major version, or 0 if the product version does not start with a number
	 */
	public static int getMajorVersion() {
		String v = getProductVersion();
		if (v == null) {
			return 0;
		}
		int dot = v.indexOf('.');
		try {
			return Integer.parseInt(dot < 0 ? v.trim() : v.substring(0, dot).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
