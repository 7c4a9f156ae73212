package uk.co.norrotec.licence;

import uk.co.norrotec.modbus.Modbus;

/**
 * The registration state of a product, as read from and written to the registration files.
 * state is 0 with no registration, 1 when the record is invalid, 2 for an evaluation,
 * 3 when the evaluation has expired and 4 for a full licence.
 */
public final class KeyGenerator
{
    int state = 0;
    int seed;
    int serial;
    int timeSeedA;
    int timeSeedB;
    String key = "";
    String ownerName = "";
    String ownerCode = "";
    String productName = "";
    String productVersion = "";
    LicenceKey keySpec = new LicenceKey("");
    
    
    
    
    
    KeyGenerator(int product)
    {
        serial = product;
    }
    
    
    
    
    
    /**
     * Set the state from the key: full, evaluation, or expired evaluation.
     */
    void updateState()
    {
        if (keySpec.isFullLicence())
            state = 4;
        else if (keySpec.getDaysLeft() > 0)
            state = 2;
        else
            state = 3;
    }
    
    
    
    
    
    /**
     * The product ID shown to the user: the product number and the day stamp of this record.
     */
    String buildKey()
    {
        return serial + "-" + seed;
    }
    
    
    
    
    
    /**
     * Fall back to the key of the given record (this one, when an evaluation has run out):
     * a record with a key is then expired, one without has no registration.
     */
    void rollback(KeyGenerator other)
    {
        key = other.key;
        keySpec = other.keySpec;
        state = key.equals("") ? 0 : 3;
    }
    
    
    
    
    
    /**
     * The text of a Modbus exception code.
     */
    public static String errorText(int code)
    {
        return Modbus.getErrorMessage(code);
    }
    
    
}
