package uk.co.norrotec.modbusgui;

/**
 * One product built on the common front end: its registration code, version and name, and
 * which parts of the front end it shows.
 */
public interface Product {

	/** @return The main class of the product, whose package holds its resources. */
	public Class getProductClass();

	/** @return The product code used by the registration. */
	public int getCode();

	/** @return The major version that the registration is for. */
	public int getMajorVersion();

	/** @return The version, major.minor, such as 2.05. */
	public String getVersion();

	/** @return The short name of the product, such as ModTest. */
	public String getName();

	/** @return A few words on what the product is. */
	public String getDescription();

	/** @return True if the product can be a Modbus slave as well as a master. */
	public boolean hasSlaveMode();

	/** @return True if the product tests a slave: commands have expected results. */
	public boolean isTester();
}
