package uk.co.norrotec.data;

/**
 * Interface to an object that can get and set arbitrary types of objects.
 */

public interface Accessor {
    /**
     * Values are untyped Objects, so callers must cast what get returns.
     */
    Object get();

    void set(Object value);
}
