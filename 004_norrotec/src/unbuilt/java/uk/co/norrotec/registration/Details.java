package uk.co.norrotec.registration;

import java.math.BigInteger;
import java.util.Random;

import uk.co.norrotec.io.SerialConnection;

/**
 * Product registration details for either a user, company or computer.
 */
class Details {

	/**
	 * The software licence key.
	 */
	public Key key;

	/**
	 * The user name we will record against the key. Empty if user details will
	 * not be included in the key.
	 */
	public String user;

	/**
	 * The company name we will record against the key. Empty if company details
	 * will not be included in the key.
	 */
	public String company;

	/**
	 * The new user name we will encode into the product ID.
	 */
	public String newUser;

	/**
	 * The new company name we will encode into the product ID.
	 */
	public String newCompany;

	/**
	 * The product code of the associated product, such as 12.
	 */
	public int product;

	/**
	 * The major version of the associated product, such as 6.
	 */
	public int majorVersion;

	/**
	 * The minor version of the associated product, such as 34.
	 */
	public int minorVersion;

	/**
	 * The key modification time to encode into the product ID.
	 */
	public int modTime;

	/**
	 * The random value to include in the product ID.
	 */
	public int random;

	/**
	 * The time at which the key was set, in seconds since 1970, or zero if no
	 * key has been set.
	 */
	public int timeLast;

	/**
	 * The period in seconds left in the trial license prior to the
	 * saved time.
	 */
	public int timeLeft;

	int modTime1;

	int modTime2;

	/**
	 * The product status flag to include in the product ID. This can be one of
	 * {@link #EVAL}, {@link #EXPIRED}, {@link #FULL}, {@link #NEW},
	 * {@link #CORRUPT}, {@link #DEREGISTERED} or {@link #EXPIREDF}.
	 */
	public int status;

	public boolean writeRequired;

	/**
	 * Product ID status code meaning the product is new. There is no valid old
	 * key on the computer.
	 */
	public static final int NEW = 0;

	/**
	 * Product ID status code meaning the existing key is corrupt.
	 */
	public static final int CORRUPT = 1;

	/**
	 * Product ID status code meaning that the evaluation version is
	 * installed.
	 */
	public static final int EVAL = 2;

	/**
	 * Product ID status code meaning that the expired product is installed.
	 */
	public static final int EXPIRED = 3;

	/**
	 * Product ID status code meaning that the fully licensed product is
	 * installed.
	 */
	public static final int FULL = 4;

	/**
	 * Product ID status code meaning that the product has been deregistered.
	 */
	public static final int DEREGISTERED = 5;

	/**
	 * Alternative product ID status code for an expired product.
	 */
	public static final int EXPIREDF = 6;

	/**
	 * The numeric code for the Java program version.
	 */
	int javaVersion;

	/**
	 * The numeric code for the operating system.
	 */
	int os;

	/**
	 * 0 = 32/64 bit Java unknown, 1 = 32-bit Java, 2 = 64-bit Java.
	 */
	int bits;

	/**
	 * The numeric code for the Java vendor & implementation.
	 */
	int vendor;

	/**
	 * 1 if there is no valid serial port driver, 2 if there is one.
	 */
	int hasSerial;

	/**
	 * Construct a details block.
	 * 
	 * @param product
	 *            The product code.
	 * @param majorVersion
	 *            The major version number.
	 */
	public Details(int product, int majorVersion) {
		assert product >= 1 && product < 50 : product; // fit in 2 digits
		assert majorVersion >= 1 && majorVersion < 10 : majorVersion; // 1 digit

		user = "";
		company = "";
		newUser = "";
		newCompany = "";
		key = null;
		status = NEW;
		writeRequired = false;
		timeLast = 0;
		timeLeft = 0;

		this.product = product;
		this.majorVersion = majorVersion;
		this.minorVersion = 0;

		// The current time in seconds, modulo 67.
		modTime = (int) (System.currentTimeMillis() / 1000 % 67);

		modTime1 = modTime;
		modTime2 = modTime;

		// A random value from 0 to 99.
		random = new Random().nextInt(100);

		// The Java version.
		String specVersion = System.getProperty("java.specification.version");
		if (specVersion == null)
			javaVersion = 0;
		else {
			specVersion = specVersion.trim();
			// Accepts both "1.x" and bare major numbers. Any other version gives 0.
			if (specVersion.startsWith("1.7") || specVersion.startsWith("7"))
				javaVersion = 7;
			else if (specVersion.startsWith("1.6")
					|| specVersion.startsWith("6"))
				javaVersion = 6;
			else if (specVersion.startsWith("1.5")
					|| specVersion.startsWith("5"))
				javaVersion = 5;
			else
				javaVersion = 0;
		}

		// The operating system.
		String osName = System.getProperty("os.name").toLowerCase();
		// The tests run in order and the first match wins. The plain "windows" test comes last, so
		// it only catches Windows names not matched above. Unmatched names give 0.
		if (osName.contains("linux"))
			os = 1;
		else if (osName.contains("solaris"))
			os = 3;
		else if (osName.contains("sunos"))
			os = 4;
		else if (osName.contains("mac"))
			os = 5;
		else if (osName.contains("aix"))
			os = 6;
		else if (osName.contains("freebsd"))
			os = 7;
		else if (osName.contains("windows 2000")) {
			os = 8;
		}
		else if (osName.contains("windows 95")) {
			os = 9;
		}
		else if (osName.contains("windows 98")) {
			os = 10;
		}
		else if (osName.contains("windows nt")) {
			os = 11;
		}
		else if (osName.contains("windows xp")) {
			os = 12;
		}
		else if (osName.contains("windows 8")) {
			os = 13;
		}
		else if (osName.contains("windows vista")) {
			os = 14;
		}
		else if (osName.contains("windows me")) {
			os = 15;
		}
		else if (osName.contains("windows 2003")) {
			os = 16;
		}
		else if (osName.contains("windows server 2008")) {
			os = 17;
		}
		else if (osName.contains("windows 7")) {
			os = 18;
		}
		else if (osName.contains("windows ce"))
			os = 19;
		else if (osName.contains("windows"))
			// This covers windows other than those matched above.
			os = 2;
		else
			os = 0;

		// Whether this is 32-bit or 64-bit Java.
		String bitmode = System.getProperty("sun.arch.data.model");
		// Falls back to the IBM property. Any value but "32" or "64" gives 0.
		if (bitmode == null) {
			bitmode = System.getProperty("com.ibm.vm.bitmode");
		}
		if (bitmode == null) {
			bits = 0;
		}
		else if (bitmode.equals("32"))
			bits = 1;
		else if (bitmode.equals("64"))
			bits = 2;
		else {
			bits = 0;
		}

		// Whether serial drivers are available (values are 1 and 2).
		hasSerial = SerialConnection.isAvailable() ? 2 : 1;

		// The Java vendor.
		String javaVendor = System.getProperty("java.vendor");
		// Matched case-sensitively, unlike os.name, which is lowercased first.
		if (javaVendor.contains("Sun"))
			vendor = 1;
		else if (javaVendor.contains("IBM"))
			vendor = 2;
		else if (javaVendor.contains("Apple"))
			vendor = 3;
		else if (javaVendor.contains("Oracle"))
			vendor = 4;
		else if (javaVendor.contains("Free Software Foundation"))
			vendor = 5;
		else
			vendor = 0;
	}

	/**
	 * Get the product ID from the local computer and product details.
	 * 
	 * @param details
	 *            The old details, or null.
	 * @return The product ID as a 'db' code string.
	 */
	String getProductId(Details details) {
		assert product >= 1 && product < 50 : product; // fit in 2 digits
		assert majorVersion >= 1 && majorVersion < 10 : majorVersion; // 1 digit
		assert minorVersion >= 0 && minorVersion < 100 : minorVersion; // 2 dig

		int oldLogId = 0;
		int oldMajorVersion = 0;
		int oldLicenceLevel = 0;
		// When details is given, its key must be non-null, or this throws NullPointerException.
		if (details != null) {
			oldLogId = details.key.logId;
			oldMajorVersion = details.key.majorVersion;
			oldLicenceLevel = details.key.licenceLevel;
		}

		int hash = Crypt.hash(newUser + newCompany);
		int currentLogId = key == null ? 0 : key.logId;

		// Mixed-radix packing: each step multiplies by the field's Crypt maximum and adds the
		// field. The first field therefore ends up most significant and product least. For
		// example, radix 10 with fields 3 then 7 gives 37. A field must be below its maximum, or
		// it spills into the next one.
		BigInteger result = BigInteger.ZERO;

		// Days since 1970 (UTC).
		int day = (int) (System.currentTimeMillis() / (1000 * 60 * 60 * 24));

		result = result.multiply(Crypt.maxLicenceLevel).add(
				BigInteger.valueOf(oldLicenceLevel));

		result = result.multiply(Crypt.maxDate).add(BigInteger.valueOf(day));

		result = result.multiply(Crypt.maxHasSerial).add(
				BigInteger.valueOf(hasSerial));

		result = result.multiply(Crypt.maxRandom).add(BigInteger.valueOf(random));

		result = result.multiply(Crypt.maxLogId).add(BigInteger.valueOf(oldLogId));

		result = result.multiply(Crypt.maxMajorVersion).add(
				BigInteger.valueOf(oldMajorVersion));

		// Product ID format version.
		result = result.multiply(BigInteger.valueOf(10)).add(
				BigInteger.valueOf(0x4L));

		result = result.multiply(Crypt.maxStatus).add(BigInteger.valueOf(status));

		result = result.multiply(Crypt.maxLogId).add(BigInteger.valueOf(currentLogId));

		result = result.multiply(Crypt.maxVendor).add(BigInteger.valueOf(vendor));

		result = result.multiply(Crypt.maxOS).add(BigInteger.valueOf(os));

		result = result.multiply(Crypt.max64Bit).add(BigInteger.valueOf(bits));

		result = result.multiply(Crypt.maxJavaVersion).add(
				BigInteger.valueOf(javaVersion));

		result = result.multiply(Crypt.maxHash).add(BigInteger.valueOf(hash));

		result = result.multiply(Crypt.maxModTime).add(BigInteger.valueOf(modTime));

		result = result.multiply(Crypt.maxMajorVersion).add(
				BigInteger.valueOf(majorVersion));

		result = result.multiply(Crypt.maxMinorVersion).add(
				BigInteger.valueOf(minorVersion));

		result = result.multiply(Crypt.maxProduct).add(BigInteger.valueOf(product));

		return "db" + Crypt.encrypt(result, 'd');
	}

	/**
	 * Set the product status flag, based on the type of key supplied (if any).
	 */
	void setStatus() {
		// The expiry values 26, 31, 35, 37, 39 and 40 map directly to a status. buildNewKey and
		// buildExpiredKey write the same values, so the two sets must stay in step. Any other
		// expiry gives EVAL, or EXPIRED once key.hasExpired().
		if (key == null)
			status = NEW;
		else
			switch (key.expiry) {
			case 26:
				status = NEW;
				break;
			case 31:
				status = FULL;
				break;
			case 35:
				status = CORRUPT;
				break;
			case 37:
				status = DEREGISTERED;
				break;
			case 39:
				status = EXPIRED;
				break;
			case 40:
				status = EXPIREDF;
				break;
			default:
				status = key.hasExpired() ? EXPIRED : EVAL;
				break;
			}
	}

	/**
	 * Set the key. This updates the status, the modification time, the time
	 * the key was set, and the length of the trial period left.
	 * 
	 * @param key
	 *            The product key.
	 */
	void setKey(Key key) {
		// key must be non-null.
		this.key = key;
		setStatus();
		modTime = key.modTime;
		timeLast = (int) (System.currentTimeMillis() / 1000);
		// With evalPeriod set, timeLeft is that many days in seconds, e.g. 30 gives 2,592,000.
		// Otherwise it is the seconds from now to the end of day expiry. This is int arithmetic,
		// so it holds only for values below 24,855 days. Negative results are clamped to 0.
		timeLeft = key.evalPeriod != 0 ? key.evalPeriod * 24 * 60 * 60
				: (key.expiry + 1) * 24 * 60 * 60 - timeLast;
		if (timeLeft < 0)
			timeLeft = 0;
	}

	/**
	 * Build a key for the given expired status, taking the log ID from the
	 * current key or, failing that, from the supplied details block.
	 * 
	 * @param newDetails
	 *            The details supplying a fallback log ID.
	 * @param expiredStatus
	 *            The expired software status desired.
	 */
	void buildExpiredKey(Details newDetails, int expiredStatus) {
		// Log ID comes from this key, then from newDetails' key, then defaults to 1, so the built
		// key never has log ID 0.
		int logId = key == null ? 0 : key.logId;

		if (logId == 0)
			logId = newDetails.key == null ? 0 : newDetails.key.logId;

		if (logId == 0)
			logId = 1;

		// If either name is empty, both are taken from the new names, and any name still empty
		// becomes "None".
		if (user.equals("") || company.equals("")) {
			user = newUser;
			company = newCompany;
		}
		if (user.equals(""))
			user = "None";
		if (company.equals(""))
			company = "None";

		int expiry;
		switch (expiredStatus) {
		case CORRUPT:
			expiry = 35;
			break;
		case DEREGISTERED:
			expiry = 37;
			break;
		case EXPIREDF:
			expiry = 40;
			break;
		case EXPIRED:
		default:
			expiry = 39;
			break;
		}
		key = new Key(product, majorVersion, modTime, Crypt.hash(user + company),
				expiry, logId, 0, random, 0, 0);
		status = expiredStatus;
	}

	/**
	 * Create a new NEW software licence key on this machine.
	 */
	void buildNewKey() {
		if (user.equals("") || company.equals("")) {
			user = newUser;
			company = newCompany;
		}
		key = new Key(product, majorVersion, modTime, Crypt.hash(user + company),
				26, 0, 0, random, 0, 0);
	}

	/**
	 * Install a deregistered key, unless the status is already deregistered.
	 */
	void buildOldKey() {
		// Unless status is already DEREGISTERED, key must be non-null here.
		if (status == DEREGISTERED)
			return;
		key = new Key(product, majorVersion, modTime, Crypt.hash(user + company),
				37, key.logId, 0, random, 0, 0);
		status = DEREGISTERED;
	}

	/**
	 * Get the number of days until expiry of the trial licence.
	 * 
	 * @return The number of days left.
	 */
	int daysLeft() {
		int ms = 3; // assume three days in case no key present
		if (key != null)
			ms = key.daysLeft();
		// Use the saved time left if it is smaller.
		if (timeLast != 0) {
			// Rounds seconds up to whole days: 1 s and 86,400 s give 1, 86,401 s gives 2, and 0
			// gives 0.
			int msi = (timeLeft + 24 * 60 * 60 - 1) / (24 * 60 * 60);
			if (msi < ms)
				ms = msi;
		}

		return (ms);
	}

}
