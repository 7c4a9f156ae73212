package uk.co.norrotec.licence;

/**
 * Holds no state; its package-level constructor only delegates to the private one.
 */
final class CtorAccessTag
{
    private CtorAccessTag(byte unused)
    {
    }

    CtorAccessTag()
    {
        this((byte) 0);
    }
}
