/*
 * Holds the numeric layout and the arithmetic used for registration strings. Callers pack fields
 * into one BigInteger by mixed-radix arithmetic, using the MAX_ constants as the radices. The
 * number is then multiplied by a constant modulo a number of the form 2^n - k, and a check value
 * is appended before it is written as hex. decrypt reverses these steps with the precomputed
 * inverse. hash reduces a user and company name to a 16-bit value that is packed alongside the
 * other fields.
 */
package uk.co.norrotec.registration;

import java.math.BigInteger;

class Crypt {
    final static char CHAR_VERSION_A = 'a';
    final static char CHAR_VERSION_B = 'b';
    final static char CHAR_VERSION_C = 'c';
    final static char CHAR_VERSION_D = 'd';
    final static char CHAR_VERSION_E = 'e';
    final static char CHAR_VERSION_F = 'f';
    /**
     * The version letter leads each generated string, and encrypt and decrypt compare it by char
     * order to choose between the 96-bit and 128-bit schemes.
     */
    final static char CHAR_VERSION_CURRENT = CHAR_VERSION_F;
    final static char CHAR_KEY = CHAR_VERSION_A;
    final static char CHAR_PRODUCTID = CHAR_VERSION_B;
    final static char CHAR_LICENCE = CHAR_VERSION_C;
    final static char CHAR_TRANSFER = CHAR_VERSION_D;

    /**
     * Each MAX_ constant is the exclusive upper bound of one packed field, and its BigInteger twin
     * is the radix for that field. A value at or above its bound would spill into the next field
     * and be unpacked wrongly.
     */
    final static int MAX_REGVERSION = 2;
    final static BigInteger maxRegVersion = BigInteger.valueOf(MAX_REGVERSION);

    final static int MAX_OLDKEY = 2;
    final static BigInteger maxOldKey = BigInteger.valueOf(MAX_OLDKEY);

    final static int MAX_VENDOR = 10;
    final static BigInteger maxVendor = BigInteger.valueOf(MAX_VENDOR);

    final static int MAX_OS = 20;
    final static BigInteger maxOS = BigInteger.valueOf(MAX_OS);

    final static int MAX_JAVAVERSION = 10;
    final static BigInteger maxJavaVersion = BigInteger.valueOf(MAX_JAVAVERSION);

    final static int OLD_MAX_LOGID = 1000;
    final static BigInteger oldMaxLogId = BigInteger.valueOf(OLD_MAX_LOGID);

    final static int MAX_LOGID = 100000;
    final static BigInteger maxLogId = BigInteger.valueOf(MAX_LOGID);

    final static int MAX_HASH = 65536;
    final static BigInteger maxHash = BigInteger.valueOf(MAX_HASH);

    final static int MAX_DATE = 20000;
    final static int MAX_EXPIRY = 100;
    final static BigInteger maxDate = BigInteger.valueOf(MAX_DATE);
    /**
     * DATE_BASE and MAX_EXPIRY are not referenced by the code here.
     */
    final static int DATE_BASE = 19000;

    final static int MAX_EVAL_PERIOD = 50;
    final static BigInteger maxEvalPeriod = BigInteger.valueOf(MAX_EVAL_PERIOD);

    final static int MAX_PRODUCT = 50;
    final static BigInteger maxProduct = BigInteger.valueOf(MAX_PRODUCT);

    final static int MAX_MAJOR_VERSION = 10;
    final static BigInteger maxMajorVersion = BigInteger.valueOf(MAX_MAJOR_VERSION);

    final static int MAX_MINOR_VERSION = 100;
    final static BigInteger maxMinorVersion = BigInteger.valueOf(MAX_MINOR_VERSION);

    final static int MAX_MANUAL = 2;
    final static BigInteger maxManual = BigInteger.valueOf(MAX_MANUAL);

    final static int MAX_UPGRADE = 2;
    final static BigInteger maxUpgrade = BigInteger.valueOf(MAX_UPGRADE);

    final static int MAX_MODTIME = 67;
    final static BigInteger maxModTime = BigInteger.valueOf(MAX_MODTIME);

    final static int MAX_RAND = 101;
    final static BigInteger maxRand = BigInteger.valueOf(MAX_RAND);

    final static int MAX_STATUS = 10;
    final static BigInteger maxStatus = BigInteger.valueOf(MAX_STATUS);

    final static int MAX_64BIT = 3;
    final static BigInteger max64Bit = BigInteger.valueOf(MAX_64BIT);

    final static int MAX_RANDOM = 100;
    final static BigInteger maxRandom = BigInteger.valueOf(MAX_RANDOM);

    final static int MAX_HASSERIAL = 3;
    final static BigInteger maxHasSerial = BigInteger.valueOf(MAX_HASSERIAL);

    final static int MAX_LICENCE_LEVEL = 100;
    final static BigInteger maxLicenceLevel = BigInteger.valueOf(MAX_LICENCE_LEVEL);

    /**
     * The older scheme works modulo 2^64 - 59 and is used only by oldDecrypt.
     */
    final static BigInteger oldCryptMult = new BigInteger("13891176665706064842");

    final static int OLD_CRYPT_MOD_N = 64;
    final static int OLD_CRYPT_MOD_K = 59;

    final static BigInteger oldCryptMod = makePrime(OLD_CRYPT_MOD_N, OLD_CRYPT_MOD_K);
    /**
     * The inverses are computed once at class load; modInverse throws there if a multiplier shares
     * a factor with its modulus.
     */
    final static BigInteger oldCryptMultInv = oldCryptMult.modInverse(oldCryptMod);

    final static BigInteger cryptMultA = new BigInteger("73268029776996600788346432152");

    final static int CRYPT_MOD_N_A = 96;
    final static int CRYPT_MOD_K_A = 17;

    /**
     * Versions a and b use modulus 2^96 - 17.
     */
    final static BigInteger cryptModA = makePrime(CRYPT_MOD_N_A, CRYPT_MOD_K_A);
    final static BigInteger cryptMultInvA = cryptMultA.modInverse(cryptModA);

    final static BigInteger cryptMultC = new BigInteger("243267374564284687042667403923350539132");

    final static int CRYPT_MOD_N_C = 128;
    final static int CRYPT_MOD_K_C = 159;

    /**
     * Versions c and later use modulus 2^128 - 159.
     */
    final static BigInteger cryptModC = makePrime(CRYPT_MOD_N_C, CRYPT_MOD_K_C);
    final static BigInteger cryptMultInvC = cryptMultC.modInverse(cryptModC);

    final static BigInteger checkMod = BigInteger.valueOf(991);

    final static int MAX_MAGIC = 10;

    final static int MAGIC_KEY = 3;
    final static int MAGIC_PRODUCTID = 4;
    final static int MAGIC_LICENCE = 5;
    final static int MAGIC_TRANSFER = 6;

    /**
     * These expiry codes live in a key's expiry field. Details.setStatus maps each code to a
     * status, and any other expiry value is treated as a real expiry.
     */
    public final static int NEW_LICENCE = 26;
    public final static int FULL_LICENCE = 31;
    public final static int CORRUPT_LICENCE = 35;
    public final static int OLD_LICENCE = 37;
    public final static int EXPIRED_LICENCE = 39;
    public final static int EXPIREDF_LICENCE = 40;

    // Returns 2^n - k
    private static BigInteger makePrime(int n, int k) {
        return BigInteger.valueOf(2).pow(n).subtract(BigInteger.valueOf(k));
    }

    /**
     * Parses decimal text, undoes the multiplication modulo the old modulus, then divides by 101
     * to drop the lowest base-101 digit. Text that is not a number yields ZERO rather than null.
     */
    static BigInteger oldDecrypt(String v) {
        try {
            return new BigInteger(v).multiply(oldCryptMultInv).mod(oldCryptMod).divide(maxRand);
        } catch (NumberFormatException ex) {
            return BigInteger.ZERO;
        }
    }

    // Appends v mod checkMod as a check value
    static BigInteger addCheck(BigInteger v) {
        BigInteger check = v.mod(checkMod);

        // Example: v = 1000 gives check 1000 mod 991 = 9, so the result is 1000 * 991 + 9 =
        // 991009.
        return v.multiply(checkMod).add(check);
    }

    /**
     * Reverses addCheck. For 991009 the low digit is 9 and the quotient is 1000, and 1000 mod 991
     * = 9 matches. On a mismatch the method returns null, which decrypt passes on.
     */
    static BigInteger removeCheck(BigInteger v) {
        BigInteger check = v.mod(checkMod);
        BigInteger r = v.divide(checkMod);

        if (!check.equals(r.mod(checkMod)))
            return null;

        return r;
    }

    static String encrypt(BigInteger v, char version) {
        BigInteger w;

        // The packed value must be below the chosen modulus, or decrypt cannot recover it. The
        // check is appended after the multiplication, so it guards the hex text rather than the
        // plain value.
        if (version >= CHAR_VERSION_C)
            w = v.multiply(cryptMultC).mod(cryptModC);
        else
            w = v.multiply(cryptMultA).mod(cryptModA);

        w = addCheck(w);

        return w.toString(16);
    }

    static BigInteger decrypt(String v, char version) {
        // Version letters outside a to f are rejected with null before any parsing. Bad hex and
        // failed checks also return null, so callers see one failure value.
        if (version < CHAR_VERSION_A || version > CHAR_VERSION_F)
            return null;

        try {
            BigInteger w = new BigInteger(v, 16);

            w = removeCheck(w);

            if (w == null)
                return null;

            if (version >= CHAR_VERSION_C)
                return w.multiply(cryptMultInvC).mod(cryptModC);
            else
                return w.multiply(cryptMultInvA).mod(cryptModA);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    // CRC-16 over the letters of the lower-cased string
    static int hash(String s) {
        int i;
        int r = 0;

        s = s.toLowerCase();

        // Characters outside a to z after lower-casing are skipped, so "Acme Ltd." and "acmeltd"
        // hash the same and an empty string hashes to 0.
        for (i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);

            if (c < 'a' || c > 'z')
                continue;

            r ^= c;

            // Each step shifts right and may XOR with a 16-bit constant, so r never exceeds 16
            // bits and the final modulo leaves it unchanged.
            for (int j = 0; j < 8; ++j)
                if ((r & 1) != 0)
                    r = (r >> 1) ^ 0xA001;
                else
                    r >>= 1;
        }

        return r % MAX_HASH;
    }
}
