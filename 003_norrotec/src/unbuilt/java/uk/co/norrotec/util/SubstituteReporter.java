package uk.co.norrotec.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Reporter that can rewrite messages with certain patterns and convert to a
 * different message type. Messages that match no rule are forwarded on
 * unchanged.
 * 
 **/
public class SubstituteReporter implements Reporter {

	/**
	 * A pattern and replacement to be applied to messages.
	 * 
	 **/
	private class Rule {
		final ReporterLevel level;
		final Substituter substituter;
		final ReporterLevel newLevel;
		final String helpId;

		Rule(ReporterLevel level, Substituter substituter,
				ReporterLevel newLevel, String helpId) {
			this.level = level;
			this.substituter = substituter;
			this.newLevel = newLevel;
			this.helpId = helpId;
		}

		/**
		 * See if this rule can be applied to a message. If so, apply it.
		 * 
		 * @param level
		 *            the level of the message
		 * @param id
		 *            the help ID of the message, may be null
		 * @param message
		 *            the message
		 * @param exception
		 *            an optional exception that caused the message, may be null
		 * @return true if the rule was applied, false otherwise
		 */
		boolean apply(ReporterLevel level, String id, String message,
				Throwable exception) {
			String newMessage;

			// Only messages reported at exactly this rule's input level are considered.
			if (level != this.level)
				return false;
			// A null result means the pattern did not match, so the next rule is tried.
			newMessage = substituter.substitute(message);
			if (newMessage == null)
				return false;

			// The rule's help id replaces the caller's. A null helpId keeps the caller's, which
			// for fatal, debug and trace is always null.
			if (helpId != null)
				id = helpId;

			// FATAL, DEBUG and TRACE take no id, so it is dropped. The exception is passed on only
			// to FATAL and DEBUG, and is lost when the new level is ERROR, WARNING, INFO or TRACE.
			switch (newLevel) {
			case FATAL:
				if (exception == null)
					reporter.fatal(newMessage);
				else
					reporter.fatal(newMessage, exception);
				break;
			case ERROR:
				reporter.error(id, newMessage);
				break;
			case WARNING:
				reporter.warning(id, newMessage);
				break;
			case INFO:
				reporter.info(id, newMessage);
				break;
			case DEBUG:
				if (exception == null)
					reporter.debug(newMessage);
				else
					reporter.debug(newMessage, exception);
				break;
			case TRACE:
				reporter.trace(newMessage);
				break;
			}
			// Returning true ends the search, so the original message is not forwarded as well.
			return true;
		}
	}

	/**
	 * All output goes to this reporter; rules only change what reaches it.
	 */
	private final Reporter reporter;
	/**
	 * Rules are tried in the order they were added and the first match wins, so specific patterns
	 * must be added before general ones.
	 */
	private final List<Rule> rules;

	/**
	 * Creates a reporter that will forward all messages to another reporter.
	 * 
	 * @param reporter
	 *            the other reporter
	 */
	public SubstituteReporter(Reporter reporter) {
		this.reporter = reporter;
		rules = new ArrayList<Rule>();
	}

	/**
	 * Add a rule to this reporter.
	 * 
	 * @param level
	 *            the level of the input message the rule will accept
	 * @param pattern
	 *            the substitution applied to matching input messages
	 * @param newLevel
	 *            the level of the new message
	 * @param helpId
	 *            the help ID of the new message, or null to leave the old
	 *            message's help ID unchanged
	 */
	public void addRule(ReporterLevel level, Substituter pattern,
			ReporterLevel newLevel, String helpId) {

		rules.add(new Rule(level, pattern, newLevel, helpId));
	}

	/**
	 * Add a rule to this reporter.
	 * 
	 * @param level
	 *            the level of the input message the rule will accept
	 * @param pattern
	 *            a pattern that the input message will match (must match
	 *            entirely)
	 * @param newPrint
	 *            a format string specifying the new message. It can include "%1$s",
	 *            "%2$s" etc.
	 * @param newLevel
	 *            the level of the new message
	 * @param helpId
	 *            the help ID of the new message, or null to leave the old
	 *            message's help ID unchanged
	 */
	public void addRule(ReporterLevel level, String pattern, String newPrint,
			ReporterLevel newLevel, String helpId) {

		// The pattern is compiled here, so an invalid regex fails in addRule with a
		// PatternSyntaxException rather than when a message arrives.
		Substituter subst = new Substituter(pattern, newPrint);
		rules.add(new Rule(level, subst, newLevel, helpId));
	}

	/**
	 * Go through our substitution rules until one of them matches. If one does,
	 * apply it.
	 * 
	 * @param newLevel
	 *            the level of the incoming message
	 * @param helpId
	 *            the input help ID of the message, if any
	 * @param message
	 *            the message
	 * @param exception
	 *            an optional exception that caused the message, may be null
	 * @return True if a rule was applied, false otherwise
	 */
	private boolean applyRules(ReporterLevel newLevel, String helpId,
			String message, Throwable exception) {
		for (Rule rule : rules) {
			if (rule.apply(newLevel, helpId, message, exception)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Output a fatal message.
	 * 
	 * @param message
	 *            the message
	 */
	@Override
	public void fatal(String message) {
		// Fatal messages have no help id, so null is passed.
		if (!applyRules(ReporterLevel.FATAL, null, message, null)) {
			reporter.fatal(message);
		}
	}

	/**
	 * Output a fatal message with a stack trace.
	 * 
	 * @param message
	 *            the message
	 * @param exception
	 *            the exception associated with this error
	 */
	@Override
	public void fatal(String message, Throwable exception) {
		if (!applyRules(ReporterLevel.FATAL, null, message, exception)) {
			reporter.fatal(message, exception);
		}
	}

	/**
	 * Output an error message.
	 * 
	 * @param id
	 *            unique ID for this error, used to enable context sensitive
	 *            help.
	 * @param message
	 *            the message
	 */
	@Override
	public void error(String id, String message) {
		if (!applyRules(ReporterLevel.ERROR, id, message, null)) {
			reporter.error(id, message);
		}
	}

	/**
	 * Output a warning message.
	 * 
	 * @param id
	 *            unique ID for this warning, used to enable context sensitive
	 *            help.
	 * @param message
	 *            the message
	 */
	@Override
	public void warning(String id, String message) {
		if (!applyRules(ReporterLevel.WARNING, id, message, null)) {
			reporter.warning(id, message);
		}
	}

	/**
	 * Output an information message.
	 * 
	 * @param id
	 *            unique ID for this message, used to enable context sensitive
	 *            help. This can be null if the message is not associated with
	 *            any particular area of help.
	 * @param message
	 *            the message
	 */
	@Override
	public void info(String id, String message) {
		if (!applyRules(ReporterLevel.INFO, id, message, null)) {
			reporter.info(id, message);
		}
	}

	/**
	 * Output a debug message.
	 * 
	 * @param message
	 *            the message
	 */
	@Override
	public void debug(String message) {
		if (!applyRules(ReporterLevel.DEBUG, null, message, null)) {
			reporter.debug(message);
		}
	}

	/**
	 * Output a debug message with a stack trace.
	 * 
	 * @param message
	 *            the message
	 * @param exception
	 *            the exception associated with this error
	 */
	@Override
	public void debug(String message, Throwable exception) {
		if (!applyRules(ReporterLevel.DEBUG, null, message, exception)) {
			reporter.debug(message, exception);
		}
	}

	/**
	 * Output a trace message.
	 * 
	 * @param message
	 *            the message
	 */
	@Override
	public void trace(String message) {
		if (!applyRules(ReporterLevel.TRACE, null, message, null)) {
			reporter.trace(message);
		}
	}

	/**
	 * Call clear on the underlying reporter.
	 */
	@Override
	public void clear() {
		// Clearing is not subject to any rule.
		reporter.clear();
	}
}
