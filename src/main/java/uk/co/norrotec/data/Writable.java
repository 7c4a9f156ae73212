package uk.co.norrotec.data;

/**
 * Interface for objects that can write Java values.
 */

public interface Writable {
    /**
     * Throws DataException when the value cannot be written.
     */
    void write(Object value) throws DataException;
}
