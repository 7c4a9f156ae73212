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
			}
		}
		return version;
	}
}
