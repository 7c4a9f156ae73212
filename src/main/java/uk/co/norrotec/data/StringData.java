package uk.co.norrotec.data;

/** Interface to a string value */

public interface StringData extends ValueData {}
