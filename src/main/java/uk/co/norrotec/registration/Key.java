package uk.co.norrotec.registration;

import java.math.BigInteger;

class Key {
	
    public final int product;
    public final int majorVersion;
    public final int modTime;
    public final int hash;
    public final int expiry;
    public final int evalPeriod;
    public final int logId;
    public final int random;
    public final int manual;
    public final int licenceLevel;

    public final char keyVersion;

    /**
     * Construct a Key object by specifying fields.
     *
     * @param product the product id
     * @param majorVersion the major version
     * @param modTime the last modification time (in days)
     * @param hash the hash of the details string
     * @param expiry the expiry date (in days)
     * @param logId the log id
     * @param manual the manual number
     * @param random the random value
     * @param evalPeriod the evaluation period
     * @param licenceLevel the licence level
     * @param keyVersion the key version
     */
    Key(int product, int majorVersion, int modTime, int hash,
	    int expiry, int logId, int manual, int random,
	    int evalPeriod, int licenceLevel, char keyVersion) {
		assert product >= 1 && product < 50 : product;
		assert majorVersion >= 1 && majorVersion < 10 : majorVersion;
		this.product = product;
		this.majorVersion = majorVersion;
		this.modTime = modTime;
		this.hash = hash;
		this.expiry = expiry;
		this.logId = logId;
		this.manual = manual;
		this.random = random;
		this.evalPeriod = evalPeriod;
		this.licenceLevel = licenceLevel;
		this.keyVersion = keyVersion;
    }

    /**
     * Create a valid key from the binary number. This should follow <tt>Crypt.decrypt</tt>.
     *
     * @param magic the magic number to be converted to a key.
     * @param version the key version
     * @return the key from the given magic number, or null.
     */
    public static Key create(BigInteger magic, char version) {
		int random = 0;
		
		// remove the random value for versions b onwards
		if (version >= 'b') {
			random = magic.mod(Crypt.maxRandom).intValue();
			magic = magic.divide(Crypt.maxRandom);
		}
		
	    int expiry = magic.mod(Crypt.maxDate).intValue();
	    if (version >= 'f' && expiry > 100)		// from key version 'f' onwards, the expiry date
	    	expiry += 19000;			// is stored with an offset
    	magic = magic.divide(Crypt.maxDate);
    	
	    int hash = magic.mod(Crypt.maxHash).intValue();
    	magic = magic.divide(Crypt.maxHash);
    	
	    int modTime = magic.mod(Crypt.maxModTime).intValue();
    	magic = magic.divide(Crypt.maxModTime);

	    int product = magic.mod(Crypt.maxProduct).intValue();
    	magic = magic.divide(Crypt.maxProduct);
    	
	    int check = magic.mod(BigInteger.valueOf(10)).intValue();
    	magic = magic.divide(BigInteger.valueOf(10));
    	
	    int majorVersion = magic.mod(Crypt.maxMajorVersion).intValue();
    	magic = magic.divide(Crypt.maxMajorVersion);
    	
	    int manual = magic.mod(Crypt.maxManual).intValue();
    	magic = magic.divide(Crypt.maxManual);
    	
	    int logId = magic.mod(Crypt.maxLogId).intValue();
    	if (version >= 'e')
    		logId += 100000;
        magic = magic.divide(Crypt.maxLogId);

        int evalPeriod = 0;
        if (version >= 'c') {
		    evalPeriod = magic.mod(Crypt.maxEvalPeriod).intValue();
	    	magic = magic.divide(Crypt.maxEvalPeriod);
    	}

        int licenceLevel = 0;
        if (version >= 'd') {
		    licenceLevel = magic.mod(Crypt.maxLicenceLevel).intValue();
	    	magic = magic.divide(Crypt.maxLicenceLevel);
    	}

    	// check the check digit and that the original number was reduced to zero
    	boolean valid = (check == 3) && (magic.intValue() == 0);
		if (valid)
			return new Key(product, majorVersion, modTime, hash,
			expiry, logId, manual, random, evalPeriod, licenceLevel, version);
		else
			return null;
    }
    
    /**
     * Create a valid key from the binary number. This should follow Crypt.oldDecrypt.
     *
     * @param magic the magic number to be converted to a key.
     * @return the key from the given magic number, or null.
     */
    public static Key createOld(BigInteger magic) {
	    int expiry = magic.mod(Crypt.maxDate).intValue();
    	magic = magic.divide(Crypt.maxDate);
    	
	    int hash = magic.mod(Crypt.maxHash).intValue();
    	magic = magic.divide(Crypt.maxHash);
    	
	    int modTime = magic.mod(Crypt.maxModTime).intValue();
    	magic = magic.divide(Crypt.maxModTime);
    	
	    int product = magic.mod(Crypt.maxProduct).intValue();
    	magic = magic.divide(Crypt.maxProduct);
    	
	    int majorVersion = magic.mod(Crypt.maxMajorVersion).intValue() + 1;
    	magic = magic.divide(Crypt.maxMajorVersion);
    	
	    int manual = magic.mod(Crypt.maxManual).intValue();
    	magic = magic.divide(Crypt.maxManual);
    	
	    int logId = magic.mod(Crypt.oldMaxLogId).intValue();
    	magic = magic.divide(Crypt.oldMaxLogId);
    	
	    int regVer = magic.mod(Crypt.maxRegVersion).intValue();
    	magic = magic.divide(Crypt.maxRegVersion);
    	
    	// check that the original number was reduced to zero
    	boolean valid = (magic.intValue() == 0) &&
			(product > 0);
		if (valid)
			return new Key(product, majorVersion, modTime, hash,
			expiry, logId, manual, 0, 0, 0, 'a');
		else
			return null;
    }

	public static Key create(String text) {
		if (text.length() > 3 && text.charAt(0) >= 'a' &&
			text.charAt(0) <= 'f' && text.charAt(1) == 'a') {
			
			// new format key
			BigInteger magic = Crypt.decrypt(text.substring(2), text.charAt(0));
			if (magic == null)
				return null;

			return create(magic, text.charAt(0));
		}
		
		// old key
		BigInteger magic = Crypt.oldDecrypt(text);
		return createOld(magic);
	}
	
	/**
     * Encodes this key as a number.
     *
     * @return the encoded key number.
     */
    BigInteger encode() {
		assert product >= 1 && product < 50 : product;
		assert majorVersion >= 1 && majorVersion < 10 : majorVersion;
		
	    BigInteger magic = BigInteger.ZERO;

		// add the licence level
	    magic = magic.multiply(Crypt.maxLicenceLevel).add(BigInteger.valueOf(licenceLevel));
	    
		// add the evaluation period
	    magic = magic.multiply(Crypt.maxEvalPeriod).add(BigInteger.valueOf(evalPeriod));
	    
	    magic = magic.multiply(Crypt.maxLogId).add(BigInteger.valueOf(logId % 100000));
	    magic = magic.multiply(Crypt.maxManual).add(BigInteger.valueOf(manual));
	    magic = magic.multiply(Crypt.maxMajorVersion).add(BigInteger.valueOf(majorVersion));
	    magic = magic.multiply(BigInteger.valueOf(10)).add(BigInteger.valueOf(3));
	    magic = magic.multiply(Crypt.maxProduct).add(BigInteger.valueOf(product));
	    magic = magic.multiply(Crypt.maxModTime).add(BigInteger.valueOf(modTime));
	    magic = magic.multiply(Crypt.maxHash).add(BigInteger.valueOf(hash));
	    magic = magic.multiply(Crypt.maxDate);
	    
	    int exp = expiry;
	    if (keyVersion >= 'f' && expiry > 100)		// from key version 'f' onwards, the expiry date
	    	exp = expiry - 19000;			// is stored with an offset

	    magic = magic.add(BigInteger.valueOf(exp));
	    
	    magic = magic.multiply(Crypt.maxRandom).add(BigInteger.valueOf(random));
	    return magic;
    }

	/**
	 * Encrypts this key and gets the string.
	 *
	 * @return the encrypted key string.
	 */
	String encodeStr() {
		BigInteger magic = encode();
		
		// add the key version and 'a' to the start
		return "" + keyVersion + 'a' + Crypt.encrypt(magic, keyVersion);
	}

	/**
	 * Encrypts this key and gets the bytes.
	 *
	 * @return the encrypted key bytes.
	 */
	byte[] encodeBytes() {
		BigInteger magic = encode();
		
		return Crypt.addCheck(magic.multiply(Crypt.cryptMultC).mod(Crypt.cryptModC).multiply(Crypt.cryptMultC).mod(Crypt.cryptModC)).toByteArray();
	}

	/**
	 * Creates a valid key from the byte array.
	 *
	 * @param k  the byte array to be converted to a key.
	 * @param version the key version
	 * @return the key derived from the given byte array, or null.
	 */
    public static Key create(byte[] k, char version) {
		BigInteger magic = new BigInteger(k);
		
		magic = Crypt.removeCheck(magic);
		if (magic != null) {
			// new key
			magic = magic.multiply(Crypt.cryptMultInvC).mod(Crypt.cryptModC).multiply(Crypt.cryptMultInvC).mod(Crypt.cryptModC);
			return create(magic, version);
		}

		// old key
		magic = (new BigInteger(k)).multiply(Crypt.oldCryptMultInv).mod(Crypt.oldCryptMod).multiply(Crypt.oldCryptMultInv).mod(Crypt.oldCryptMod);
		magic = magic.divide(Crypt.maxRand);
		return createOld(magic);
    }
    
	/**
	 * Get the transfer key string.
	 * 
	 * @return an encoded version of another magic number
	 */
	String getTransferKey() {
		assert product >= 1 && product < 50 : product;
		assert majorVersion >= 1 && majorVersion < 10 : majorVersion;
		
	    BigInteger magic = BigInteger.ZERO;

		// add the licence level
		if (keyVersion >= 'd')
	    magic = magic.multiply(Crypt.maxLicenceLevel).add(BigInteger.valueOf(licenceLevel));
	    
	    magic = magic.multiply(Crypt.maxHash).add(BigInteger.valueOf(hash));
	    magic = magic.multiply(Crypt.maxModTime).add(BigInteger.valueOf(modTime));
	    magic = magic.multiply(BigInteger.valueOf(10)).add(BigInteger.valueOf(6));
	    magic = magic.multiply(Crypt.maxLogId).add(BigInteger.valueOf(logId % 100000));
	    magic = magic.multiply(Crypt.maxDate).add(BigInteger.valueOf(expiry));
	    magic = magic.multiply(Crypt.maxMajorVersion).add(BigInteger.valueOf(majorVersion));
	    magic = magic.multiply(Crypt.maxProduct).add(BigInteger.valueOf(product));
	    
		// add the key version and 'd' to the start
		return "" + keyVersion + 'd' + Crypt.encrypt(magic, keyVersion);
	}

    /**
     * Test if this key is valid for the given details.
     *
     * @param dets the details
     * @param regId the user id
     * @param regDetails the user details
     * @return true if this key is valid.
     */
    boolean isValid(Details dets, String regId, String regDetails) {
		if (product!= dets.product)
			return false;
	 	if (majorVersion != dets.majorVersion)
			return false;
	 	
	 	if (hash != Crypt.hash(regId + regDetails))
	 		return false;
	 	
		if (random != dets.random)
			return false;
		if (Math.abs(modTime - dets.modTime) > 2 &&
			Math.abs(modTime - dets.modTime1) > 2 &&
			Math.abs(modTime - dets.modTime2) > 2)
			return false;
		return true;
    }

	boolean hasExpired() {
		switch (expiry) {
		case 26:
		case 31:
			return false;

		case 35:
		case 37:
		case 39:
		case 40:
			return true;
			
		default:
			return daysLeft() < 0;
		}
	}

	boolean isNewLicence() {
		return expiry == 26;
	}

	boolean isFullLicence() {
		return expiry == 31;
	}

	boolean isOldLicence() {
		return expiry == 37;
	}

	boolean isManual() {
		return manual != 0;
	}

	int daysLeft() {
    	// this is the current number of days since the start of the epoch
    	// time is in milliseconds
	    int currentDays = (int) (System.currentTimeMillis() / 86400000L);
	    return expiry - currentDays + 1;
	}

	boolean hasValidExpiry() {
		switch (expiry) {
		// check the special values:
		case 26:
		case 31:
		case 35:
		case 37:
		case 39:
		case 40:
			return true;
		}
		
		// otherwise check for a sensible expiry date
		int daysLeft = daysLeft();
		return (daysLeft < 50) && (daysLeft > -730);
	}

	boolean checkDate() {
		switch (expiry) {
		case 26:
		case 31:
		case 35:
		case 37:
		case 39:
		case 40:
			return true;
		}

		int currentDays = (int) (System.currentTimeMillis() / 86400000L);
		int endDate = expiry;
		if (this.evalPeriod != 0)
			return currentDays >= endDate - (evalPeriod - 1) &&
				currentDays <= endDate - (evalPeriod - 1) + 1;

		return currentDays >= endDate - 3 - 2 && currentDays <= endDate - 3 + 1;
	}

    public boolean equals(Object o) {
	if (!(o instanceof Key))
	    return false;
	Key k = (Key) o;
	return k.product == product &&
	    k.majorVersion == majorVersion &&
	    k.modTime == modTime &&
	    k.hash == hash &&
	    k.expiry == expiry &&
	    k.logId == logId;
    }
}
