package uk.co.norrotec.modbus;

/**
 * Takes the lines of a protocol trace, in place of a Reporter.
 */
public interface Logger {
    /**
     * @param helpId the help ID for the line, or null
     * @param text the line
     */
    public void writeLine(String helpId, String text);
}
