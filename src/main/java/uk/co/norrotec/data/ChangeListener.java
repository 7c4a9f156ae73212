package uk.co.norrotec.data;

/** Interface to a ChangeListener */

public interface ChangeListener extends DataListener {}
