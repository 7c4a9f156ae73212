package uk.co.norrotec.util;

/**
 * A reporter that discards every report, for code that needs a reporter when nothing is to be
 * reported.
 */
public class DummyReporter implements Reporter {

	@Override
	public boolean fatal(String format, Object... args) {
		// Rejected, since it is not reported anywhere.
		return false;
	}

	@Override
	public boolean fatal(Throwable cause, String format, Object... args) {
		return false;
	}

	@Override
	public void error(String helpId, String format, Object... args) {
	}

	@Override
	public void warn(String helpId, String format, Object... args) {
	}

	@Override
	public void info(String helpId, String format, Object... args) {
	}

	@Override
	public void trace(String helpId, String format, Object... args) {
	}

	@Override
	public boolean debug(String format, Object... args) {
		return true;
	}

	@Override
	public void clear() {
	}
}
