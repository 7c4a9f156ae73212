package uk.co.norrotec.modbus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Device identification objects, as returned by a "read device
 * identification" request. It is a map whose keys
 * are object IDs and values are strings.
 */
public class DeviceId implements Cloneable {

/* Fields */

    private Map<Integer,String> objects = new TreeMap<Integer,String>();
    /* Names for device identification objects */
    private Map<Integer,String> names = new TreeMap<Integer,String>();
    /**
     * 0 means no level; matches() treats 0 as a wildcard. It is set from responses in readDeviceId
     * or by computeConformityLevel.
     */
    private int conformityLevel;

/* Constructors */

    private void checkId(int idnum) {
        // Object IDs occupy one byte in the protocol, so valid IDs are 0 to 255.
        if (idnum >= 0 && idnum <= 0xff)
            return;
        throw new IllegalArgumentException("ID out of range: " + idnum);
    }

    /**
     * Create an empty map with names for the standard objects.
     * The conformity level is initially 0.
     */
    public DeviceId() {
        names.put(Modbus.DEVICE_VENDOR_NAME, "Vendor Name");
        names.put(Modbus.DEVICE_PRODUCT_CODE, "Product Code");
        names.put(Modbus.DEVICE_MAJOR_MINOR_REVISION, "Major/Minor Revision");
        names.put(Modbus.DEVICE_VENDOR_URL, "Vendor URL");
        names.put(Modbus.DEVICE_PRODUCT_NAME, "Product Name");
        names.put(Modbus.DEVICE_MODEL_NAME, "Model Name");
        names.put(Modbus.DEVICE_USER_APPLICATION_NAME, "User Application Name");
        conformityLevel = 0;
    }

/* Methods */

    /**
     * Get the object with the specified ID.
     *
     * @param idnum the numeric ID
     * @return a string, or null if the object is not set
     */
    public String get(int idnum) {
        checkId(idnum);
        return (objects.get(idnum));
    }

    /**
     * Get the object with the specified ID as UTF-8 encoded bytes.
     *
     * @param idnum the numeric ID
     * @return an array of bytes, or null if the object is not set
     */
    public byte[] getBytes(int idnum) {
        checkId(idnum);
        String s = objects.get(idnum);
        if (s == null)
            return (null);
        try {
            // Every Java platform must support UTF-8, so the catch below cannot be reached.
            return (s.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException exc) {
            throw new AssertionError("Unreachable");
        }
    }

    /**
     * Put the specified object with the given ID. A null value
     * removes the object. The UTF-8 encoding of the value may
     * not be longer than 255 bytes.
     *
     * @param idnum the numeric ID
     * @param value the value to be stored
     */
    public void put(int idnum, String value) {
        checkId(idnum);
        if (value == null)
            objects.remove(idnum);
        else {
            try {
                // The limit is on encoded bytes, not characters, because the length travels in one
                // byte. For example, 200 two-byte characters make 400 bytes and are rejected. The
                // check runs before the put, so a rejected value leaves any existing entry
                // unchanged.
                int sz = value.getBytes("UTF-8").length;
                if (sz > 0xff)
                    throw new IllegalArgumentException
                            ("Object too long: " + value);
            }
            catch (UnsupportedEncodingException exc) {
                throw new AssertionError("Unreachable");
            }
            objects.put(idnum, value);
        }
    }

    /**
     * Get the name for this ID.
     *
     * @param idnum a numeric ID
     * @return a String, or an empty string if there is no name
     */
    public String getName(int idnum) {
        String nm = names.get(idnum);
        return (nm == null ? "" : nm);
    }

    /**
     * Set the name for this ID. An empty name removes the name.
     *
     * @param idnum a numeric ID
     * @param name a String
     */
    public void setName(int idnum, String name) {
        // name must not be null, since equals is called on it. An empty string removes the entry.
        if (name.equals(""))
            name = null;
        if (name == null)
            names.remove(idnum);
        else
            names.put(idnum, name);
    }

    /**
     * Put the specified object, given as UTF-8 encoded bytes,
     * with the given ID.
     *
     * @param idnum the numeric ID
     * @param b an array of bytes
     */
    public void putBytes(int idnum, byte[] b) {
        if (b.length > 0xff)
            throw new IllegalArgumentException("Object too long: " + b);
        try {
            objects.put(idnum, new String(b, "UTF-8"));
        }
        catch (UnsupportedEncodingException exc) {
            throw new AssertionError("Unreachable");
        }
    }

    /**
     * Get a (sorted) list of all the IDs for which an object has been
     * set.
     * @return an ArrayList of Integer
     */
    public ArrayList<Integer> getIds() {
        // TreeMap keys iterate in ascending order, so the returned list is sorted. It is a new
        // list, so changing it does not change the map.
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (Integer id : objects.keySet())
            list.add(id);
        return (list);
    }

    /**
     * Get a list of all the basic IDs for which an object has been
     * set, starting from ID number 'from'.
     * @param from the first ID to return
     * @return a List of Integer
     */
    public List<Integer> getBasicIds(int from) {
        List<Integer> list = new ArrayList<Integer>();
        for (Integer id : objects.keySet()) {
            // Basic IDs are 0 to 2. Because iteration is ascending, the result is sorted; 'from'
            // skips lower IDs when a read resumes.
            if (id >= from && id <= Modbus.DEVICE_MAJOR_MINOR_REVISION)
                list.add(id);
        }
        return (list);
    }

    /**
     * Get a list of all the regular IDs for which an object has been
     * set, starting from ID number 'from'.
     * @param from the first ID to return
     * @return a List of Integer
     */
    public List<Integer> getRegularIds(int from) {
        List<Integer> list = new ArrayList<Integer>();
        for (Integer id : objects.keySet()) {
            // Regular IDs run from 3 up to 0x7f, including the reserved range.
            if (id >= from
                    && id >= Modbus.DEVICE_VENDOR_URL
                    && id <= Modbus.DEVICE_MAX_RESERVED)
                list.add(id);
        }
        return (list);
    }

    /**
     * Get a list of all the extended IDs for which an object has been
     * set, starting from ID number 'from'.
     * @param from the first ID to return
     * @return a List of Integer
     */
    public List<Integer> getExtendedIds(int from) {
        List<Integer> list = new ArrayList<Integer>();
        for (Integer id : objects.keySet()) {
            // Extended IDs are the private ones, 0x80 and above.
            if (id >= from
                    && id >= Modbus.DEVICE_MIN_PRIVATE)
                list.add(id);
        }
        return (list);
    }

    /**
     * Set the conformity level.
     *
     * @param lvl the level
     */
    public void setConformityLevel(int lvl) {
        conformityLevel = lvl;
    }

    /**
     * Get the conformity level.
     *
     * @return the level
     */
    public int getConformityLevel() {
        return (conformityLevel);
    }

    /**
     * Compute the conformity level based on the object IDs that
     * are present.
     *
     * @return the computed level
     */
    public int computeConformityLevel() {
        // Levels 0x81, 0x82 and 0x83 are the individual-access codes listed in readDeviceId. Start
        // at 0x81, so an empty map also gives 0x81. Any ID of 3 or more raises it to 0x82. The
        // first private ID (0x80 or above) gives 0x83 and ends the loop; keys come in ascending
        // order, so no later ID could change that. The stored level is overwritten.
        conformityLevel = 0x81;
        for (Integer id : objects.keySet()) {
            if (id >= Modbus.DEVICE_MIN_PRIVATE) {
                conformityLevel = 0x83;
                break;
            }
            if (id >= Modbus.DEVICE_VENDOR_URL)
                conformityLevel = 0x82;
        }
        return (conformityLevel);
    }

    /**
     * Return a copy of the objects and names of this DeviceId.
     *
     * @return the new copy
     */
    @Override
    public DeviceId clone() {
        // The new instance starts with the standard names and conformity level 0. Only objects and
        // names are copied over.
        DeviceId id = new DeviceId();
        id.objects.putAll(objects);
        id.names.putAll(names);
        return (id);
    }

    /**
     * Determine whether two device ID maps are equal. If the other
     * object is not a DeviceId, return false.
     * @return true if they are the same, false otherwise
     */
    @Override
    public boolean equals(Object other) {
        if (! (other instanceof DeviceId))
            return (false);
        DeviceId oid = (DeviceId)other;
        if (oid.conformityLevel != conformityLevel)
            return (false);
        return (oid.objects.equals(objects)
                && oid.names.equals(names));
    }

    /**
     * Compute a hash code consistent with equals.
     * @return the hash code
     */
    @Override
    public int hashCode() {
        int h = conformityLevel;
        h = 31 * h + objects.hashCode();
        h = 31 * h + names.hashCode();
        return (h);
    }

    /**
     * Check whether a device ID matches this one. Two devices ID
     * match only if they have the same set of objects. A
     * conformity level of 0 is a wildcard, and matches anything.
     * @param other the device ID to check
     * @return true if they match
     */
    public boolean matches(DeviceId other) {
        // Names are ignored here, while the object maps must be equal. A level of 0 on either side
        // accepts any level.
        if (! other.objects.equals(objects))
            return (false);
        if (conformityLevel == 0)
            return (true);
        if (other.conformityLevel == 0)
            return (true);
        if (other.conformityLevel != conformityLevel)
            return (false);
        return (true);
    }

    /**
     * Read the device ID objects from the specified
     * target.
     * @param target the modbus target
     * @param unit the unit address
     * @param readCode the 'Read Device ID Code'
     * @param objectId the starting object ID
     * @param dataError do we throw an exception if the response
     * is not well-formed?
     */
    public void readDeviceId(ModbusClient target, int unit, int readCode, int objectId, boolean dataError)
            throws ModbusException, InterruptedException {
        // The request format is: [MEI type, read code, object ID]
        // The response is: [MEI type, read code, conformity, more follows,
        //       next object ID, number of objects,
        //       [object ID, length, data ...]*]
        // Continue with another request if 'more follows' is not 0.
        // Read code 4 requests a single individual object.

        while (true) {
            MessageBuilder build = new MessageBuilder();
            build.addByte(Modbus.MEI_READ_DEVICE_IDENTIFICATION);
            build.addByte(readCode);
            build.addByte(objectId);
            // The request PDU is function 43 followed by three bytes: MEI type, read code and
            // object ID.
            ModbusTransaction tr = target.createTransaction(unit,
                    Modbus.FUNC_ENCAPSULATED_INTERFACE_TRANSPORT,
                    build.getData());
            target.handleTransaction(tr);
            assert (tr.isFinished()) : tr.getState();
            // The tracer's transaction is ended before any exception is rethrown, so tracing is
            // closed on failure too.
            Tracer tr2 = target.getTracer();
            if (tr2 != null)
                tr2.endTransaction();
            ModbusException exc = tr.getException();
            if (exc != null)
                throw exc;
            ModbusMessage rsp = tr.getResponse();
            int n = 0;
            // Fields are read in fixed wire order; n is the running offset into the response.
            int eitType = rsp.getByte(n++);
            if (dataError && eitType != Modbus.MEI_READ_DEVICE_IDENTIFICATION)
                Modbus.dataError("C102", "Wrong 'MEI Type' in response: "
                        + eitType + " instead of "
                        + Modbus.MEI_READ_DEVICE_IDENTIFICATION);
            int rc = rsp.getByte(n++);
            if (dataError && rc != readCode)
                Modbus.dataError("C103", "Wrong 'Read Device ID Code' in response: "
                        + rc + " instead of " + readCode);
            int conf = rsp.getByte(n++);
            // Valid levels: 1-3 (stream access), 0x81-0x83 (individual access)
            if (dataError
                    && conf != 1
                    && conf != 2
                    && conf != 3
                    && conf != 0x81
                    && conf != 0x82
                    && conf != 0x83)
                Modbus.dataError("C104", "Invalid 'Conformity Level' in response: "
                        + String.format("%02x", conf));
            // The level is stored even when it failed validation with dataError false. Each pass
            // overwrites it, so the last response decides.
            setConformityLevel(conf);
            int more = rsp.getByte(n++);
            // 'More Follows' must be 0 or 0xff. For a single-object read (code 4) it must be 0.
            if (dataError && (more != 0 && more != 0xff
                    || (readCode == 4
                    && more != 0)))
                Modbus.dataError("C105", "Invalid 'More Follows' in response: "
                        + String.format("%02x", more));
            int nextId = rsp.getByte(n++);
            if (dataError && more == 0 && nextId != 0)
                Modbus.dataError("C106", "Invalid 'Next Object ID' in response: "
                        + String.format("%02x", nextId) + " instead of 0");
            int nobj = rsp.getByte(n++);
            // Unlike the other checks, this one does not depend on dataError: read code 4 always
            // demands exactly one object.
            if (readCode == 4 && nobj != 1)
                Modbus.dataError("C107", "Invalid 'Number of Objects' in response: "
                        + nobj + " instead of 1");
            for (int i = 0; i < nobj; ++i) {
                // The size is checked before reading each object's ID/length pair and again before
                // its data bytes.
                rsp.checkMinSize(n + 2);
                int objId = rsp.getByte(n++);
                int objSize = rsp.getByte(n++);
                rsp.checkMinSize(n + objSize);
                // The object ID and length come from the response, so each object goes through
                // putBytes and its 255-byte limit.
                putBytes(objId, rsp.getData(n, objSize));
                n += objSize;
            }
            if (dataError)
                rsp.checkSize(n);
            // Read code 4 asks for one object, so a single pass is enough. Otherwise keep
            // requesting from the server's 'Next Object ID' until 'More Follows' is 0.
            if (readCode == 4 || more == 0)
                break;
            objectId = nextId;
        }
    }
}
