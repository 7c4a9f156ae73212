package uk.co.norrotec.data;

/** Interface to a StateListener */

public interface StateListener extends DataListener {}
