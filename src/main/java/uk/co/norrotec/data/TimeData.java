package uk.co.norrotec.data;

/** Interface to a time value */

public interface TimeData extends ValueData {}
