package uk.co.norrotec.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for Reporter which replaces matching messages by substitute messages.
 */

public class SubstituteReporter implements Reporter {
	/**
	 * Receives every message, substituted or not; clear() is passed straight through to it.
	 */
	private final Reporter reporter;
	/**
	 * Checked in insertion order; the first matching rule wins, so later rules never see a message
	 * an earlier rule took.
	 */
	private final List<Rule> rules;

	private class Rule {
		final Level level;
		final Substituter substituter;
		final Level newLevel;
		final String helpId;

		Rule(Level level, Substituter substituter, Level newLevel,
		    String helpId) {
			this.level = level;
			this.substituter = substituter;
			this.newLevel = newLevel;
			this.helpId = helpId;
		}

		/**
		 * Returns true when the message was consumed here, so the caller must not also pass on the
		 * original. A rule matches only on an identical level and a non-null result from the
		 * substituter.
		 */
		boolean apply(Level level, String arg, String message, Throwable e) {
			if (level != this.level)
				return false;
			String newMessage = substituter.substitute(message);
			if (newMessage == null)
				return false;
			if (helpId != null)
				arg = helpId;
			// Only FATAL keeps the throwable and returns the delegate's result; every other target
			// level returns true. ERROR, WARN, INFO and TRACE carry arg, which is the rule's
			// helpId when one is set; DEBUG takes no arg.
			switch (newLevel) {
			case FATAL:
				if (e == null)
					return reporter.fatal("%s", newMessage);
				else
					return reporter.fatal(e, "%s", newMessage);
			case ERROR:
				reporter.error(arg, "%s", newMessage);
				return true;
			case WARN:
				reporter.warn(arg, "%s", newMessage);
				return true;
			case INFO:
				reporter.info(arg, "%s", newMessage);
				return true;
			case TRACE:
				reporter.trace(arg, "%s", newMessage);
				return true;
			case DEBUG:
				reporter.debug("%s", newMessage);
				return true;
			}
			return true;
		}
	}

	/**
	 * Initialize a new SubstituteReporter instance. The new instance will initially have no
	 * substitution rules loaded.
	 * 
	 * @param reporter
	 *            Passthrough Reporter receiving messages that do not match any substitution rule
	 */

	public SubstituteReporter(Reporter reporter) {
		if (reporter == null)
			throw new NullPointerException("reporter must not be null");
		this.reporter = reporter;
		rules = new ArrayList<Rule>();
	}

	/**
	 * Add a rule to the end of the rule list. If helpId is not null, it replaces the help id of
	 * a substituted message.
	 * 
	 * @param level
	 *            Level of messages to be substituted
	 * @param substituter
	 *            Substituter which searches for messages to replace
	 * @param newLevel
	 *            New message level
	 * @param helpId
	 *            Help id for the substituted message, or null to keep the original one
	 */

	public void addRule(Level level, Substituter substituter, Level newLevel,
	    String helpId) {
		rules.add(new Rule(level, substituter, newLevel, helpId));
	}

	/**
	 * Convenience method to add a rule to the end of the rule list which uses a Substituter
	 * built from a search string and a replacement.
	 * 
	 * @param level
	 *            Level of messages to be substituted
	 * @param searchString
	 *            String to be replaced
	 * @param replacement
	 *            Replacement string
	 * @param newLevel
	 *            New message level
	 * @param helpId
	 *            Help id for the substituted message, or null to keep the original one
	 */

	public void addRule(Level level, String searchString, String replacement,
	    Level newLevel, String helpId) {
		rules.add(new Rule(level, new Substituter(searchString, replacement),
		    newLevel, helpId));
	}

	private boolean applyRules(Level level, String arg, Throwable e,
	    String format, Object... args) {
		// Formatting happens once, before matching, so substituters see the final text rather than
		// the format string.
		String message = String.format(format, args);
		for (Rule rule : rules)
			if (rule.apply(level, arg, message, e))
				return true;
		return false;
	}

	@Override
	public boolean fatal(String format, Object... args) {
		if (applyRules(Level.FATAL, null, null, format, args))
			return true;
		return reporter.fatal(format, args);
	}

	@Override
	public boolean fatal(Throwable e, String format, Object... args) {
		if (applyRules(Level.FATAL, null, e, format, args))
			return true;
		return reporter.fatal(e, format, args);
	}

	@Override
	public void error(String arg, String format, Object... args) {
		if (!applyRules(Level.ERROR, arg, null, format, args))
			reporter.error(arg, format, args);
	}

	@Override
	public void warn(String arg, String format, Object... args) {
		if (!applyRules(Level.WARN, arg, null, format, args))
			reporter.warn(arg, format, args);
	}

	@Override
	public void info(String arg, String format, Object... args) {
		if (!applyRules(Level.INFO, arg, null, format, args))
			reporter.info(arg, format, args);
	}

	@Override
	public void trace(String arg, String format, Object... args) {
		if (!applyRules(Level.TRACE, arg, null, format, args))
			reporter.trace(arg, format, args);
	}

	@Override
	public boolean debug(String format, Object... args) {
		if (!applyRules(Level.DEBUG, null, null, format, args))
			reporter.debug(format, args);
		// Always true, whether or not a rule matched.
		return true;
	}

	@Override
	public void clear() {
		reporter.clear();
	}
}
