package uk.co.norrotec.data;

/** Interface to a value that can be represented as a long */

public interface LongData extends ValueData {}
