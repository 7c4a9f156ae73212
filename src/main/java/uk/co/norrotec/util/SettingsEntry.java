/*
 * Holds one key with a value that SettingsStore.put overwrites in place.
 */
package uk.co.norrotec.util;

/**
 * Represents a single key-value entry.
 */

final class SettingsEntry
{
    final String key;
    String value;

    /**
     * The store argument is not kept.
     */
    SettingsEntry(final SettingsStore store, final String key,
	    final String value)
    {
	this.key = key;
	this.value = value;
    }
}
