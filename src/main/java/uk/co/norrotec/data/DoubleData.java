package uk.co.norrotec.data;

/** Interface to a value that can be represented as a double */

public interface DoubleData extends ValueData {}
