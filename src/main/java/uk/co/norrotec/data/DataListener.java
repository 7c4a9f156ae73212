package uk.co.norrotec.data;

import java.util.EventListener;

/**
 * Superinterface to all types of data listeners.
 */

public interface DataListener extends EventListener {}
