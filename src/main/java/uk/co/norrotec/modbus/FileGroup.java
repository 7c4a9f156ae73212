package uk.co.norrotec.modbus;

/**
 * Immutable helper class representing one unit of a file
 * operation.  A FileGroup structure contains the file number, offset
 * and number of values to read from (or write to)
 * a file.
 */
public class FileGroup {
    
    public final int fileNum;
    public final int address;
    public final int nvalues;

    public FileGroup(int fileNum, int address, int nvalues) {
        this.fileNum = fileNum;
        this.address = address;
        this.nvalues = nvalues;
    }

    /** 
     * Computes the total number of values for an array of FileGroups. 
     *
     * @param groups an array of FileGroups
     * @return the total number of values
     */
    public static int countValues(FileGroup[] groups) {
        // This is the plain sum of nvalues, so an empty array gives 0. For example, groups of 3
        // and 5 values give 8.
        int n = 0;
        for (FileGroup grp : groups)
            n += grp.nvalues;
        return (n);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return (true);
        if (o == null)
            return (false);
        // Comparing classes, rather than using instanceof, means a subclass instance never equals
        // a FileGroup.
        if (o.getClass() != getClass())
            return (false);
        FileGroup grp = (FileGroup)o;
        return 
            grp.fileNum == fileNum &&
            grp.address == address &&
            grp.nvalues == nvalues;
    }

    @Override
    public int hashCode() {
        return (0);
    }

    @Override
    public String toString() {
        // For example, file 4, address 10 and 2 values print as "[4,10,2]".
        return "[" + fileNum + "," + address + "," + nvalues + "]";
    }
}
