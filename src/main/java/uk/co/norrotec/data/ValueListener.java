package uk.co.norrotec.data;

/** Interface to a ValueListener */

public interface ValueListener extends DataListener {}
