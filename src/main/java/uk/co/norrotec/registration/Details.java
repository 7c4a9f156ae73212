/*
 * Holds one installation's registration state: the current key, the user and company names,
 * product and version numbers, and a snapshot of the Java runtime and OS. The constructor fills
 * the machine fields and a random value. getProductId packs them with an optional previous
 * installation's key into an encrypted identifier string. setKey and setStatus derive status and
 * remaining seconds from a Key. The build methods replace the key with a new, expired or
 * deregistered one built from the current names. daysLeft combines the key's own day count with
 * the seconds stored by setKey.
 */
package uk.co.norrotec.registration;

import java.math.BigInteger;
import java.util.Random;

import uk.co.norrotec.io.SerialConnection;
import uk.co.norrotec.util.Installer;

class Details {
    public Key key;
    public String user;
    public String company;

    public String newUser;
    public String newCompany;

    public int product;
    public int majorVersion;
    public int minorVersion;
    public int modTime;
    public int random;
    /**
     * timeLast is the epoch-second time at which setKey ran, and 0 means it never ran. timeLeft is
     * the number of seconds still remaining from that moment.
     */
    public int timeLast;
    public int timeLeft;

    int modTime1;
    int modTime2;

    /**
     * Holds one of the constants NEW to EXPIREDF below; the product ID packs it with radix 10.
     */
    public int status;
    public boolean writeRequired;

    public static final int NEW = 0;
    public static final int CORRUPT = 1;
    public static final int EVAL = 2;
    public static final int EXPIRED = 3;
    public static final int FULL = 4;
    public static final int DEREGISTERED = 5;
    public static final int EXPIREDF = 6;

    /**
     * The five machine fields hold small codes chosen in the constructor, and each must stay below
     * its Crypt radix so it can be packed.
     */
    int javaVersion;
    int os;
    int bits;
    int vendor;
    int hasSerial;

    /**
     * The asserts fix product to 1-49 and major version to 1-9, the ranges the product ID packing
     * allows.
     */
    public Details(int pr, int mv) {
        assert pr >= 1 && pr < Crypt.MAX_PRODUCT : pr;
        assert mv >= 1 && mv < Crypt.MAX_MAJOR_VERSION : mv;

        user = "";
        company = "";
        newUser = "";
        newCompany = "";
        key = null;
        status = NEW;
        writeRequired = false;
        timeLast = 0;
        timeLeft = 0;

        product = pr;
        majorVersion = mv;
        minorVersion = 0;
        // Seconds since the epoch, taken modulo 67, give a value from 0 to 66.
        modTime = (int) (System.currentTimeMillis() / 1000 % Crypt.MAX_MODTIME);
        modTime1 = modTime;
        modTime2 = modTime;
        random = new Random().nextInt(Crypt.MAX_RANDOM);
        javaVersion = Installer.getJavaVersion();
        // Reduced modulo 10 to fit its field, so runtime versions 8 and 18 give the same code.
        javaVersion %= Crypt.MAX_JAVAVERSION;
        String osname = System.getProperty("os.name").toLowerCase();
        // Specific Windows names are tested before the plain "windows" test, which maps any other
        // Windows to 2. Names that match nothing give 0.
        if (osname.contains("linux"))
            os = 1;
        else if (osname.contains("solaris"))
            os = 3;
        else if (osname.contains("sunos"))
            os = 4;
        else if (osname.contains("mac"))
            os = 5;
        else if (osname.contains("aix"))
            os = 6;
        else if (osname.contains("freebsd"))
            os = 7;
        else if (osname.contains("windows 2000"))
            os = 8;
        else if (osname.contains("windows 95"))
            os = 9;
        else if (osname.contains("windows 98"))
            os = 10;
        else if (osname.contains("windows nt"))
            os = 11;
        else if (osname.contains("windows xp"))
            os = 12;
        else if (osname.contains("windows 8"))
            os = 13;
        else if (osname.contains("windows vista"))
            os = 14;
        else if (osname.contains("windows me"))
            os = 15;
        else if (osname.contains("windows 2003"))
            os = 16;
        else if (osname.contains("windows server 2008"))
            os = 17;
        else if (osname.contains("windows 7"))
            os = 18;
        else if (osname.contains("windows 10"))
            os = 19;
        else if (osname.contains("windows"))
            os = 2;
        else
            os = 0;
        // The bitness property is read from one runtime-specific name and then the other. The
        // value "32" maps to 1, "64" maps to 2, and anything else or an absent property maps to 0.
        String b = System.getProperty("sun.arch.data.model");
        if (b == null)
            b = System.getProperty("com.ibm.vm.bitmode");
        if (b == null)
            bits = 0;
        else if (b.equals("32"))
            bits = 1;
        else if (b.equals("64"))
            bits = 2;
        else
            bits = 0;
        // Gives 2 when a serial port library is available and 1 otherwise, so 0 is never produced
        // here.
        hasSerial = SerialConnection.isAvailable() ? Crypt.MAX_HASSERIAL - 1 : 1;

        String v = System.getProperty("java.vendor");
        if (v.contains("Sun"))
            vendor = 1;
        else if (v.contains("IBM"))
            vendor = 2;
        else if (v.contains("Apple"))
            vendor = 3;
        else if (v.contains("Oracle"))
            vendor = 4;
        else if (v.contains("Free Software Foundation"))
            vendor = 5;
        else
            vendor = 0;
    }

    /**
     * Packs every field into one number in mixed radix, then encrypts it with the current version
     * and prefixes the version and product-ID letters. The first field packed ends up most
     * significant, so unpacking starts from the last field with repeated divide and mod. For
     * example, v mod 50 gives back the product, 37 for ModTest. The product of all radices is near
     * 10^37, below the 2^128 - 159 modulus. oldDetails may be null, but when given, its key must
     * be set.
     */
    String getProductId(Details oldDetails) {
        assert product >= 1 && product < Crypt.MAX_PRODUCT : product;
        assert majorVersion >= 1 && majorVersion < Crypt.MAX_MAJOR_VERSION : majorVersion;
        assert minorVersion >= 0 && minorVersion < Crypt.MAX_MINOR_VERSION : minorVersion;

        int oldLogId = 0;
        int oldMajorVersion = 0;
        int oldLicenceLevel = 0;

        if (oldDetails != null) {
            oldLogId = oldDetails.key.logId;
            oldMajorVersion = oldDetails.key.majorVersion;
            oldLicenceLevel = oldDetails.key.licenceLevel;
        }

        int hash = Crypt.hash(newUser + newCompany);
        int logId = key == null ? 0 : key.logId;

        // days since the epoch
        int time = (int) (System.currentTimeMillis() / 86400000);

        // pack all fields into a single number, each in its own range
        BigInteger v;

        v = BigInteger.ZERO;

        // The three old-key fields are packed above the current ones, and the fixed digit 4 in
        // radix 10 separates the two groups.
        v = v.multiply(Crypt.maxLicenceLevel).add(BigInteger.valueOf(oldLicenceLevel));
        v = v.multiply(Crypt.maxDate).add(BigInteger.valueOf(time));
        v = v.multiply(Crypt.maxHasSerial).add(BigInteger.valueOf(hasSerial));
        v = v.multiply(Crypt.maxRandom).add(BigInteger.valueOf(random));
        // Log IDs are reduced modulo 100000 so they fit their field.
        v = v.multiply(Crypt.maxLogId).add(BigInteger.valueOf(oldLogId % Crypt.MAX_LOGID));
        v = v.multiply(Crypt.maxMajorVersion).add(BigInteger.valueOf(oldMajorVersion));

        v = v.multiply(BigInteger.valueOf(10)).add(BigInteger.valueOf(Crypt.MAGIC_PRODUCTID));

        v = v.multiply(Crypt.maxStatus).add(BigInteger.valueOf(status));
        v = v.multiply(Crypt.maxLogId).add(BigInteger.valueOf(logId % Crypt.MAX_LOGID));
        v = v.multiply(Crypt.maxVendor).add(BigInteger.valueOf(vendor));
        v = v.multiply(Crypt.maxOS).add(BigInteger.valueOf(os));
        v = v.multiply(Crypt.max64Bit).add(BigInteger.valueOf(bits));
        v = v.multiply(Crypt.maxJavaVersion).add(BigInteger.valueOf(javaVersion));
        v = v.multiply(Crypt.maxHash).add(BigInteger.valueOf(hash));
        v = v.multiply(Crypt.maxModTime).add(BigInteger.valueOf(modTime));
        v = v.multiply(Crypt.maxMajorVersion).add(BigInteger.valueOf(majorVersion));
        v = v.multiply(Crypt.maxMinorVersion).add(BigInteger.valueOf(minorVersion));
        v = v.multiply(Crypt.maxProduct).add(BigInteger.valueOf(product));

        return "" + Crypt.CHAR_VERSION_CURRENT + Crypt.CHAR_PRODUCTID + Crypt.encrypt(v, Crypt.CHAR_VERSION_CURRENT);
    }

    /**
     * The six special expiry codes map straight to a status. Any other expiry is treated as a real
     * date or period, and the key itself decides between EXPIRED and EVAL.
     */
    void setStatus() {
        if (key == null)
            status = NEW;
        else
            switch (key.expiry) {
            case Crypt.NEW_LICENCE:
                status = NEW;
                break;
            case Crypt.FULL_LICENCE:
                status = FULL;
                break;
            case Crypt.CORRUPT_LICENCE:
                status = CORRUPT;
                break;
            case Crypt.OLD_LICENCE:
                status = DEREGISTERED;
                break;
            case Crypt.EXPIRED_LICENCE:
                status = EXPIRED;
                break;
            case Crypt.EXPIREDF_LICENCE:
                status = EXPIREDF;
                break;
            default:
                if (key.hasExpired())
                    status = EXPIRED;
                else
                    status = EVAL;
                break;
            }
    }

    /**
     * k must be non-null. The status is set before the key's modTime is copied in.
     */
    void setKey(Key k) {
        key = k;
        setStatus();
        modTime = k.modTime;

        timeLast = (int) (System.currentTimeMillis() / 1000);
        // With an evaluation period, the time left is that many days in seconds. Otherwise expiry
        // is read as a day number, and the time left runs to the end of that day. For example, at
        // midday on the expiry day the result is 43200 seconds. Negative results are clamped to 0.
        timeLeft = key.evalPeriod != 0 ? key.evalPeriod * 24 * 60 * 60 : (key.expiry + 1) * 24 * 60 * 60 - timeLast;

        if (timeLeft < 0)
            timeLeft = 0;
    }

    /**
     * oldDetails must be non-null because its key is read whenever this key's logId is 0.
     */
    void buildExpiredKey(Details oldDetails, int status) {
        int logId = key == null ? 0 : key.logId;

        // The log ID falls back from the current key to the old key and finally to 1, so the new
        // key never carries 0.
        if (logId == 0)
            logId = oldDetails.key == null ? 0 : oldDetails.key.logId;

        if (logId == 0)
            logId = 1; // take a guess

        // The new names are used when either current name is empty. Any name still empty becomes
        // "None".
        if (user.equals("") || company.equals("")) {
            user = newUser;
            company = newCompany;
        }

        if (user.equals(""))
            user = "None";

        if (company.equals(""))
            company = "None";

        int expiry = Crypt.EXPIRED_LICENCE;

        // Status values not listed here, such as NEW or EVAL, keep the EXPIRED_LICENCE code. The
        // status field is still set to the value passed in.
        switch (status) {
        case DEREGISTERED:
            expiry = Crypt.OLD_LICENCE;
            break;
        case CORRUPT:
            expiry = Crypt.CORRUPT_LICENCE;
            break;
        case EXPIRED:
            expiry = Crypt.EXPIRED_LICENCE;
            break;
        case EXPIREDF:
            expiry = Crypt.EXPIREDF_LICENCE;
            break;
        }

        key = new Key(product, majorVersion, modTime, Crypt.hash(user + company), expiry, logId, 0, random, 0, 0,
                Crypt.CHAR_VERSION_CURRENT);

        this.status = status;
    }

    /**
     * Gives a key with the NEW_LICENCE code and log ID 0. The status field is left unchanged.
     */
    void buildNewKey() {
        if (user.equals("") || company.equals("")) {
            user = newUser;
            company = newCompany;
        }

        key = new Key(product, majorVersion, modTime, Crypt.hash(user + company), Crypt.NEW_LICENCE, 0, 0, random, 0,
                0, Crypt.CHAR_VERSION_CURRENT);
    }

    /**
     * Returns early if already deregistered. Otherwise key must be non-null, since its log ID is
     * carried into the replacement key.
     */
    void buildOldKey() {
        if (status == DEREGISTERED)
            return;

        key = new Key(product, majorVersion, modTime, Crypt.hash(user + company), Crypt.OLD_LICENCE, key.logId, 0,
                random, 0, 0, Crypt.CHAR_VERSION_CURRENT);
        status = DEREGISTERED;
    }

    /**
     * With no key the starting value is 3. When setKey has run, the result is the smaller of the
     * key's count and the stored seconds rounded up to whole days. For example, 90000 seconds
     * gives (90000 + 86399) / 86400 = 2 days.
     */
    int daysLeft() {
        int r = 3;

        if (key != null)
            r = key.daysLeft();

        if (timeLast != 0) {
            int days = (timeLeft + 86400 - 1) / 86400;

            if (days < r)
                r = days;
        }

        return r;
    }
}
