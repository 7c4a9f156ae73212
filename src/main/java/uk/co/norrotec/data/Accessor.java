package uk.co.norrotec.data;

/**
 * Interface to an object whose owner, of any type, can be got and set.
 */

public interface Accessor {
    /**
     * Owners are untyped Objects, so callers must cast what getOwner returns.
     */
    Object getOwner();

    void setOwner(Object owner);
}
