/*
 * Holds the numeric fields of a registration key. One constructor builds a new key from a name and
 * company. The other unlocks a key string to a BigInteger through LicenceManager and peels off
 * mixed-radix digits, lowest field first. LicenceManager uses the type and date checks here to
 * classify a loaded registration.
 */
package uk.co.norrotec.licence;

import java.math.BigInteger;

/*
 * Fields packed into a registration key.
 */
public final class LicenceKey
{
    public int productId;
    public int dayStamp;
    public int nameHash;
    public int keyType; // 31 = full, 37 = trial, 39 = new, else expiry day number
    public int reference;
    public int flags;
    public int version;

    /**
     * Builds a new-type key (keyType 39) with version 1 and no flags; nameHash covers the name and
     * company joined with no separator.
     */
    public LicenceKey(int productId, int dayStamp, String name,
                      String company, int keyType, int serial)
    {
        this.productId = productId;
        this.dayStamp = dayStamp;
        this.nameHash = LicenceManager.getChecksum(name + company);
        this.keyType = 39;
        this.reference = serial;
        this.version = 1;
        this.flags = 0;
    }

    /**
     * Digits come off in this order: keyType mod 20000, nameHash mod 65536, dayStamp mod 67,
     * productId mod 500, flags mod 2, reference mod 1000, then version mod 2. The packing side
     * must use the same order. For example, an unlocked value of 20000 * 5 + 31 gives keyType 31
     * and nameHash 5, with every other field 0. A non-numeric key unlocks to zero, so every field
     * is 0.
     */
    public LicenceKey(String key)
    {
        BigInteger k = LicenceManager.unlockKey(key);
        BigInteger[] qr;
        qr = k.divideAndRemainder(LicenceManager.getRadix20000());
        keyType = qr[1].intValue();
        k = qr[0];
        qr = k.divideAndRemainder(LicenceManager.getRadix65536());
        nameHash = qr[1].intValue();
        k = qr[0];
        qr = k.divideAndRemainder(LicenceManager.getRadix67());
        dayStamp = qr[1].intValue();
        k = qr[0];
        qr = k.divideAndRemainder(LicenceManager.getRadix500());
        productId = qr[1].intValue();
        k = qr[0];
        qr = k.divideAndRemainder(LicenceManager.getRadix2B());
        flags = qr[1].intValue();
        k = qr[0];
        qr = k.divideAndRemainder(LicenceManager.getRadix1000());
        reference = qr[1].intValue();
        k = qr[0];
        qr = k.divideAndRemainder(LicenceManager.getRadix2C());
        version = qr[1].intValue();
    }

    /**
     * flags is not part of the comparison, so keys that differ only in flags are equal.
     */
    public final boolean equals(Object o)
    {
        if (!(o instanceof LicenceKey))
            return false;
        LicenceKey k = (LicenceKey)o;
        return k.productId == productId
               && k.dayStamp == dayStamp
               && k.nameHash == nameHash
               && k.keyType == keyType
               && k.reference == reference
               && k.version == version;
    }

    /* true if the key matches the product, names and file time seeds */

    final boolean matchesRecord(KeyGenerator state, String name, String company)
    {
        // The key's productId must equal the generator's serial number.
        if (productId != state.serial)
            return false;

        int nameHash = LicenceManager.getChecksum(name + company);
        if (this.nameHash != nameHash)
            return false;

        // Passes if dayStamp is within 2 of at least one of the three seeds. For example, dayStamp
        // 10 with seed 13 and timeSeedA 12 passes through timeSeedA.
        if (Math.abs(dayStamp - state.seed) > 2 && Math.abs(dayStamp - state.timeSeedA) > 2
            && Math.abs(dayStamp - state.timeSeedB) > 2)
            return false;
        return true;
    }

    final boolean isFullLicence()
    {
        return keyType == 31;
    }

    final boolean isTrialLicence()
    {
        return keyType == 37;
    }

    final boolean isFlagged()
    {
        return flags != 0;
    }

    /**
     * For expiry keys, keyType is a day count since the epoch, and this number of whole UTC days
     * is compared with it. For example, keyType 20000 on day 19990 gives 20000 - 19990 + 1 = 11
     * days left.
     */
    final int getDaysLeft()
    {
        int days = (int)(System.currentTimeMillis() / (24 * 60 * 60 * 1000L));
        int daysLeft = keyType - days + 1;
        return daysLeft;
    }

    final boolean isValidDate()
    {
        /* full, trial and new keys have no expiry date */
        if (isFullLicence() || isTrialLicence() || keyType == 39)
            return true;

        // An expiry key is accepted only when daysLeft is between -729 and 29, so a key expiring
        // 30 or more days ahead is rejected.
        int daysLeft = getDaysLeft();
        if (daysLeft >= 30 || daysLeft <= -730)
            return false;
        return true;
    }
}
