package uk.co.norrotec.util;

import java.util.ArrayList;

/**
 * Lines of comma-separated values, as spreadsheets read and write them. A field that holds a
 * comma, a double quote or a line break is put in double quotes, and each double quote within it
 * is doubled: the fields <code>a</code>, <code>b,c</code> and <code>say "hi"</code> make the line
 * <code>a,"b,c","say ""hi"""</code>.
 */
public final class Csv {

	private Csv() {
	}

	/**
	 * Builds a line from fields.
	 * 
	 * @param fields
	 *            the fields
	 * @return the line, without a line end
	 */
	public static String buildLine(String[] fields) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (i != 0)
				line.append(',');
			String field = fields[i];
			if (field.indexOf(',') >= 0 || field.indexOf('"') >= 0
					|| field.indexOf('\n') >= 0 || field.indexOf('\r') >= 0)
				line.append('"').append(field.replace("\"", "\"\"")).append('"');
			else
				line.append(field);
		}
		return line.toString();
	}

	/**
	 * Splits a line into its fields. An empty line is one empty field.
	 * 
	 * @param line
	 *            the line, without a line end
	 * @return the fields, with the quotes of quoted fields removed
	 * @throws ValueException
	 *             if a quoted field has no closing quote, or text follows its closing quote
	 */
	public static String[] splitLine(String line) throws ValueException {
		ArrayList<String> fields = new ArrayList<String>();
		int i = 0;
		while (true) {
			StringBuilder field = new StringBuilder();
			if (i < line.length() && line.charAt(i) == '"') {
				// A quoted field ends at a single quote; a doubled quote stands for one quote.
				i++;
				while (true) {
					if (i >= line.length())
						throw new ValueException("Closing quote missing");
					char c = line.charAt(i++);
					if (c != '"')
						field.append(c);
					else if (i < line.length() && line.charAt(i) == '"')
						field.append(line.charAt(i++));
					else
						break;
				}
				if (i < line.length() && line.charAt(i) != ',')
					throw new ValueException("Comma missing after closing quote");
			} else {
				int comma = line.indexOf(',', i);
				if (comma < 0)
					comma = line.length();
				field.append(line, i, comma);
				i = comma;
			}
			fields.add(field.toString());
			// i is now at the comma after the field, or at the end of the line.
			if (i >= line.length())
				break;
			i++;
		}
		return fields.toArray(new String[fields.size()]);
	}
}
