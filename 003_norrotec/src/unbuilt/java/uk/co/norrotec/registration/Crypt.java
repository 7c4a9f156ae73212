package uk.co.norrotec.registration;

import java.math.BigInteger;

/**
 * Constants and algorithms used in cryptography for the registration package.
 */

class Crypt {

	/** Character used on end of a key for registration version */
	static final char CHAR_VERSION_A = 'a';
	static final char CHAR_VERSION_B = 'b';
	static final char CHAR_VERSION_C = 'c';
	static final char CHAR_VERSION_D = 'd';

	/** Character used on end of a key. */
	static final char CHAR_KEY = 'a';
	
	/** Character used on end of a product ID. */
	static final char CHAR_PRODUCTID = 'b';
	
	/** Character used on end of a licence. */
	static final char CHAR_LICENCE = 'c';
	
	/** Character used on end of a transfer licence. */
	static final char CHAR_TRANSFER = 'd';

	/** Maximum version (old keys) */
	static final int MAX_REGVERSION = 2;
	static final BigInteger maxRegVersion =
		BigInteger.valueOf(MAX_REGVERSION);

	/** Maximum old key (old keys) */
	static final int MAX_OLDKEY = 2;
	static final BigInteger maxOldKey =
		BigInteger.valueOf(MAX_OLDKEY);

	/** Maximum vendor code */
	static final int MAX_VENDOR = 10;
	static final BigInteger maxVendor =
		BigInteger.valueOf(MAX_VENDOR);

	/** Maximum OS code */
	static final int MAX_OS = 20;
	static final BigInteger maxOS =
		BigInteger.valueOf(MAX_OS);

	/** Maximum Java version code */
	static final int MAX_JAVAVERSION = 10;
	static final BigInteger maxJavaVersion =
		BigInteger.valueOf(MAX_JAVAVERSION);
		
	/** Maximum Log ID (old keys) */
	static final int OLD_MAX_LOGID = 1000;
	static final BigInteger oldMaxLogId =
		BigInteger.valueOf(OLD_MAX_LOGID);

	/** Maximum Log ID */
	static final int MAX_LOGID = 100000;
	static final BigInteger maxLogId =
		BigInteger.valueOf(MAX_LOGID);

	/** Maximum hash code */
	static final int MAX_HASH = 1 << 16;
	static final BigInteger maxHash =
		BigInteger.valueOf(MAX_HASH);

	/** Maximum date (days since epoch) */
	static final int MAX_DATE = 20000; // approx year 2025
	static final BigInteger maxDate =
		BigInteger.valueOf(MAX_DATE);

	/** Maximum evaluation period (days) */
	static final int MAX_EVAL_PERIOD = 50;
	static final BigInteger maxEvalPeriod =
		BigInteger.valueOf(MAX_EVAL_PERIOD);

	/** Maximum product number */
	static final int MAX_PRODUCT = 50;
	static final BigInteger maxProduct =
		BigInteger.valueOf(MAX_PRODUCT);

	/** Maximum major version number */
	static final int MAX_MAJOR_VERSION = 10;
	static final BigInteger maxMajorVersion =
		BigInteger.valueOf(MAX_MAJOR_VERSION);

	/** Maximum minor version number */
	static final int MAX_MINOR_VERSION = 100;
	static final BigInteger maxMinorVersion =
		BigInteger.valueOf(MAX_MINOR_VERSION);

	/** Maximum manual number */
	static final int MAX_MANUAL = 2;
	static final BigInteger maxManual =
		BigInteger.valueOf(MAX_MANUAL);

	/** Maximum upgrade number */
	static final int MAX_UPGRADE = 2;
	static final BigInteger maxUpgrade =
		BigInteger.valueOf(MAX_UPGRADE);

	/** Maximum file modification time number */
	static final int MAX_MODTIME = 67;
	static final BigInteger maxModTime =
		BigInteger.valueOf(MAX_MODTIME);

	/** Maximum random number (old keys) */
	static final int MAX_RAND = 101;
	static final BigInteger maxRand =
		BigInteger.valueOf(MAX_RAND);

	/** Maximum registration status code */
	static final int MAX_STATUS = 10;
	static final BigInteger maxStatus =
		BigInteger.valueOf(MAX_STATUS);

	/** Maximum 64-bit code */
	static final int MAX_64BIT = 3;
	static final BigInteger max64Bit =
		BigInteger.valueOf(MAX_64BIT);

	/** Maximum random number */
	static final int MAX_RANDOM = 100;
	static final BigInteger maxRandom =
		BigInteger.valueOf(MAX_RANDOM);

	/** Maximum hasSerial code (old keys only) */
	static final int MAX_HASSERIAL = 3;
	static final BigInteger maxHasSerial =
		BigInteger.valueOf(MAX_HASSERIAL);

	/** Maximum licence level */
	static final int MAX_LICENCE_LEVEL = 100;
	static final BigInteger maxLicenceLevel =
		BigInteger.valueOf(MAX_LICENCE_LEVEL);

    static final BigInteger oldCryptMult = new BigInteger("13891176665706064842");
    static final int OLD_CRYPT_MOD_N = 64;
    static final int OLD_CRYPT_MOD_K = 59;
    static final BigInteger oldCryptMod = makePrime(OLD_CRYPT_MOD_N, OLD_CRYPT_MOD_K);
    static final BigInteger oldCryptMultInv = oldCryptMult.modInverse(oldCryptMod);

    static final BigInteger cryptMultA = new BigInteger("73268029776996600788346432152");
    static final int CRYPT_MOD_N_A = 96;
    static final int CRYPT_MOD_K_A = 17;
    static final BigInteger cryptModA = makePrime(CRYPT_MOD_N_A, CRYPT_MOD_K_A);
    static final BigInteger cryptMultInvA = cryptMultA.modInverse(cryptModA);

    static final BigInteger cryptMultC = new BigInteger("243267374564284687042667403923350539132");
    static final int CRYPT_MOD_N_C = 128;
    static final int CRYPT_MOD_K_C = 159;
    static final BigInteger cryptModC = makePrime(CRYPT_MOD_N_C, CRYPT_MOD_K_C);
    static final BigInteger cryptMultInvC = cryptMultC.modInverse(cryptModC);

    static final BigInteger checkMod = BigInteger.valueOf(991);
    static final int MAX_MAGIC = 10;
    static final int MAGIC_KEY = 3;
    static final int MAGIC_PRODUCTID = 4;
    static final int MAGIC_LICENCE = 5;
    static final int MAGIC_TRANSFER = 6;

		/** Valid licence */
	public final static int NEW_LICENCE = 26;
		/** Full version licence for a user product */
	public final static int FULL_LICENCE = 31;
		/** Corrupted licence */
	public final static int CORRUPT_LICENCE = 35;
		/**  Old format licence */
	public final static int OLD_LICENCE = 37;
		/**  Expired licence */
	public final static int EXPIRED_LICENCE = 39;
		/**  Expired full version licence for a user product */
	public final static int EXPIREDF_LICENCE = 40;

    private static BigInteger makePrime(int n, int k) {
        BigInteger B = BigInteger.valueOf(k);
        return BigInteger.valueOf(2).pow(n).subtract(B);
        }
    
    static BigInteger oldDecrypt(String s) {
        try {
            BigInteger seed0 = new BigInteger(s);
            return seed0.multiply(oldCryptMultInv).mod(oldCryptMod).divide(maxRand);
        }
        catch (NumberFormatException e) {
            return BigInteger.ZERO;
        }
    }
    
    static BigInteger addCheck(BigInteger xx) {
        BigInteger cc = xx.mod(checkMod);
        return xx.multiply(checkMod).add(cc);
        }

    static BigInteger removeCheck(BigInteger xx) {
        BigInteger cc = xx.mod(checkMod);
        BigInteger x = xx.divide(checkMod);
        if (!cc.equals(x.mod(checkMod)))
            return null;
        return x;
        }
    
    static String encrypt(BigInteger s0, char cmd) {
        BigInteger seed;
        if (cmd >= CHAR_LICENCE) // new methods
            seed = s0.multiply(cryptMultC).mod(cryptModC);
        else // old method    
            seed = s0.multiply(cryptMultA).mod(cryptModA);
        return addCheck(seed).toString(16);    
        }
    
    static BigInteger decrypt(String s0, char cmd) {
        try {
            BigInteger seed = removeCheck(new BigInteger(s0, 16));
            if (seed == null)
                return null; // failed check
            BigInteger s1;
            if (cmd >= CHAR_LICENCE) // new methods
                s1 = seed.multiply(cryptMultInvC).mod(cryptModC);
            else // old method    
                s1 = seed.multiply(cryptMultInvA).mod(cryptModA);
            return s1;
        } catch (NumberFormatException e) {
            return null;
        }
    }
    
    /**
     * Generate hash function of a string.
     */
    
    static int hash(String s) {
        int crc = 0;
        s = s.toLowerCase();
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c >= 'a' && c <= 'z') {
                crc ^= c;
                for (int j = 0; j < 8; ++j) {
                    if ((crc & 1) != 0)
                        crc = (crc >> 1) ^ 0xa001;
                    else
                        crc = crc >> 1;
                }
            }
        }
        return crc % (1 << 16);
    }
}
