package uk.co.norrotec.util;

/**
 * Interface used to pass collections of name-value mappings between objects.
 */

public interface Settings
{
    /**
     * Returns the value of a name.
     * 
     * @param key
     *            key whose value is returned
     */

    public String get(String key);

    /**
     * Adds the name-value pair to the set.
     * 
     * @param key
     *            key to add
     * @param value
     *            value of key
     */

    public void put(String key, String value);

    /**
     * Return all keys in the set.
     */

    public String[] keys();
}
