package uk.co.norrotec.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used to substitute into a message.
 * 
 **/
public class Substituter {
	private final Pattern pattern;
	private final String format;

	/**
	 * Creates a substitution.
	 * 
	 * @param pattern
	 *            the pattern to filter
	 * @param format
	 *            the format to substitute. Parameters may be of the form %1$s
	 *            or %2$s etc. referring to the groups in the pattern.
	 */
	public Substituter(Pattern pattern, String format) {
		this.pattern = pattern;
		this.format = format;
	}

	/**
	 * Creates a substitution.
	 * 
	 * @param pattern
	 *            the pattern to filter
	 * @param format
	 *            the format to substitute. Parameters may be of the form %1$s
	 *            or %2$s etc. referring to the groups in the pattern.
	 */
	public Substituter(String pattern, String format) {
		this.pattern = Pattern.compile(pattern);
		this.format = format;
	}

	/**
	 * Perform the substitution.
	 * 
	 * @param in
	 *            the input string
	 * @return the matched parameters, formatted as specified in the rule, or
	 *         null if the input does not match
	 */
	public String substitute(String in) {
		int i;
		Matcher matcher;
		String[] param;

		matcher = pattern.matcher(in);
		// matches() requires the whole message to match, not just part of it.
		if (!matcher.matches())
			return null;
		// Index 0 holds group 1, so %1$s refers to group 1. E.g. pattern (\w+) failed on
		// "Disk failed" gives {"Disk"}, and "%1$s is down" yields "Disk is down". A
		// group that took no part in the match formats as "null".
		param = new String[matcher.groupCount()];
		for (i = 0; i < param.length; i++)
			param[i] = matcher.group(i + 1);
		return String.format(format, (Object[]) param);
	}
}
