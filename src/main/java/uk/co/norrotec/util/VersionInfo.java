package uk.co.norrotec.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Access to application version information, read from the resource VERSION
 * next to the supplied class.
 */

public final class VersionInfo
{
    /** Version of application */

    private static String version = null;

    /**
     * Get the version information for the application. The value is read
     * once and cached.
     * 
     * @param c
     *            class used to locate VERSION resource
     */

    public static String getVersion(final Class c)
    {
	// The value is cached in a static field. An empty string also counts as cached, so a missing
	// resource is looked up only once.
	if (version != null)
	    return version;

	final InputStream in = c.getResourceAsStream("VERSION");

	if (in == null)
	    version = "";
	else
	{
	    final BufferedReader reader = new BufferedReader(
		    new InputStreamReader(in));

	    try
	    {
		// Only the first line is used. An IOException or an empty resource leaves version null, so
		// the next call reads again.
		version = reader.readLine();
	    }
	    catch (final IOException e)
	    {
	    }
	    finally
	    {
		try
		{
		    reader.close();
		}
		catch (final IOException e)
		{
		}
	    }
	}

	return version;
    }
}
