package uk.co.norrotec.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Class used to store named settings and their values.
 */

public final class SettingsStore implements Settings
{
    /**
     * Created on the first put. While it is null, the store holds no entries.
     */
    private List entries = null;

    private SettingsEntry findEntry(final String key)
    {
	if (entries == null)
	    return null;

	for (final Iterator i = entries.iterator(); i.hasNext();)
	{
	    final SettingsEntry e = (SettingsEntry) i.next();

	    // Keys are compared with equals, so each key appears at most once and put replaces an
	    // existing value.
	    if (e.key.equals(key))
		return e;
	}

	return null;
    }

    /**
     * Return the value of the key, or null if the key does not exist.
     */

    public final synchronized String get(final String key)
    {
	final SettingsEntry e = findEntry(key);
	return e == null ? null : e.value;
    }

    /**
     * Changes the value of an entry. If the name does not exist, this method
     * creates it.
     * 
     * @param key
     *            key to set
     * @param value
     *            value of key to set
     */

    public final synchronized void put(final String key, final String value)
    {
	final SettingsEntry e = findEntry(key);

	if (e == null)
	{
	    if (entries == null)
	    {
		entries = new LinkedList();
	    }

	    // New keys are appended, so keys() returns them in insertion order.
	    entries.add(new SettingsEntry(this, key, value));
	}
	else
	    e.value = value;
    }

    /**
     * Return all keys in the store.
     */

    public final synchronized String[] keys()
    {
	if (entries == null)
	    return new String[0];

	final int length = entries.size();
	final String[] keys = new String[length];
	final Iterator it = entries.iterator();

	// The whole walk runs under the store's lock, so the size taken above matches the iteration.
	for (int i = 0; i < length; ++i)
	{
	    final SettingsEntry e = (SettingsEntry) it.next();
	    keys[i] = e.key;
	}

	return keys;
    }
}
