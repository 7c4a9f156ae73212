package uk.co.norrotec.util;

import java.io.File;
import java.io.FileFilter;

final class DirectoryFilter implements FileFilter
{
    /**
     * Implement the FileFilter interface.
     * 
     * @param file
     *            file to examine
     * @return boolean result of test
     */

    public final boolean accept(final File file)
    {
	// Matches only directories whose name starts with the prefix CommLoader uses for its temporary
	// files.
	return file.isDirectory() && file.getName().startsWith("f3yoq9");
    }
}
