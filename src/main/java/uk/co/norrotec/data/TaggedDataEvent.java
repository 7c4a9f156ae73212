package uk.co.norrotec.data;

/**
 * Data event constructed with a tag. The tag is not stored.
 */

public final class TaggedDataEvent extends BaseDataEvent {
    /**
     * The tag is not used; only the source is passed on.
     */
    public TaggedDataEvent(final Object source, final String tag) {
        super(source);
    }
}
