package uk.co.norrotec.modbus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Waiter;

/**
 * Provides cached access to variables held in a Modbus device.
 *
 * Variables are identified by an address. Polled variables are read
 * periodically. A client can read or write any given address, specifying
 * how old a cached value may be.
 */
public class ModbusCache {
    // Variable fields may only be written (by the constructor and
    // initialize) before associated objects are in use by other
    // threads.

    /** The underlying client. Used to access the Modbus device. */
    private final ModbusClient client;
    /** The slave ID used when addressing the Modbus device. */
    private final int masterSlaveId;
    /** Whether registers are written one at a time. */
    private final boolean singleWrite;

    /** Contains the variables, keyed by address. */
    private final TreeMap<Integer, ModbusVariable> variables;

    /** Model used by the master. */
    private final MasterModel masterModel;
    /** Model used by the slaves. */
    private final SlaveModel slaveModel;
    /**
     * The master used to access the Modbus device.
     */
    private final ModbusMaster master;
    /** Where to report problems. */
    private final Reporter reporter;

    /** A sorted array of the addresses of variables in the cache. */
    private int[] addresses;
    /** A list of the lengths of variables in the cache. */
    private int[] sizes;
    /** The groups of cached variables which are configured for polling. */
    private List<ModbusVarGroup> pollGroups;

    /**
     * Guards the write-related state of the variables.
     */
    private final Object writeLock;

    /** Represents a value within the cache. */
    private static class ModbusVariable implements Comparable<ModbusVariable> {

        /** What type of variable is in the cache */
        private final ModbusType type;
        /**
         * The address of the Modbus register holding the first word of the
         * variable.
         */
        private final int address;
        /** How many Modbus registers are used to hold the variable's value. */
        private final int size;
        /** How long a value from the device is valid in the cache. */
        private final int lifetime;
        /** Whether the variable is in the polled list. */
        private final boolean poll;
        /**
         * Whether a successfully written value is copied into the read cache.
         */
        private final boolean cacheWrite;

        /** The group to which the variable belongs (when initialized). */
        private ModbusVarGroup group;

        /** The value as read from the device. */
        private long value;
        /**
         * The system.nanotime() value when the value was read, or the exception
         * was received.
         */
        private long timeSet;
        /**
         * An exception raised on attempts to read the variable, or null if no
         * exception.
         */
        private ModbusException readException;

        /**
         * The value to be written to the device.
         */
        private long writeValue;
        /** The number of outstanding writes to the register */
        private int writeCount;
        /**
         * The system.nanotime() value when the value was written, or the
         * exception received.
         */
        private long timeWritten;
        /**
         * An exception raised on attemps to write the variable, or null if no
         * exception.
         */
        private ModbusException writeException;

        /**
         * A new variable carries a read exception and no value. It yields that exception, never
         * the zero value, until a read or a cached write succeeds.
         */
        ModbusVariable(ModbusType type, int address, int size, int lifetime, boolean poll, boolean cacheWrite) {
            this.type = type;
            this.address = address;
            this.size = size;
            this.lifetime = lifetime; // in milliseconds
            this.poll = poll;
            this.cacheWrite = cacheWrite;
            group = null; // initialized later, in ModbusCache.initialize()
            value = 0;
            writeValue = 0;
            timeSet = 0;
            readException = new ModbusException(11); // no value read yet
            timeWritten = 0;
            writeException = null;
            writeCount = 0;
        }

        /**
         * @return the difference between the lifetime and how long ago the
         * variable's value was last refreshed (in milliseconds). Positive
         * values indicate time left, negative values indicate time expired.
         */
        private synchronized int lifetimeLeft(long now) {
            // approx. difference in milliseconds
            return (int)((timeSet - now) / 1000000) + lifetime;
        }

        /** Compares based upon the associated register's address. */
        @Override
        public int compareTo(ModbusVariable variable) {
            // Ordering, equality and hash code all use the address alone.
            if (address < variable.address) {
                return -1;
            }
            if (address > variable.address) {
                return 1;
            }
            return 0;
        }

        /** Compares based upon the associated register's address. */
        @Override
        public boolean equals(Object o) {
            if (o instanceof ModbusVariable) {
                return ((ModbusVariable)o).address == address;
            }
            return false;
        }

        /** Returns a hash code based on this variable's address */
        @Override
        public int hashCode() {
            return address;
        }

        /** Returns a representation for debugging */
        @Override
        public String toString() {
            return Integer.toString(address);
        }
    }

    /**
     * Represents a group of variables which correspond to successive Modbus
     * registers, and which are read as a unit.
     */
    private class ModbusVarGroup implements ModbusWaiter {
        /** The first variable in the group. All others are after this one. */
        private final ModbusVariable firstVar;
        /** The number of variables in the group. At least one. */
        private final int nvars;
        /**
         * Waiters which are waiting for a read of the group including the
         * address they are interested in.
         */
        private final Set<Waiter> waiters;
        /** Whether a read is being performed */
        private boolean reading;

        /** firstVar is the first variable. All others are after this one. */
        ModbusVarGroup(ModbusVariable firstVar, int nvars) {
            // nvars counts cache variables, not registers. Members are reached by walking nextVar
            // from firstVar, so they must be consecutive entries in the variables map.
            this.firstVar = firstVar;
            this.nvars = nvars;
            waiters = new HashSet<>();
            reading = false;
        }

        /**
         * Reads the variable. Ensures the request is sent the underlying
         * master. Returns immediately. When the read completes, the corrsponding
         * waiter is informed.
         */
        private synchronized void read(Waiter waiter) throws ModbusException,
        InterruptedException {
            // Only one read per group is in flight at a time. Later callers just join the waiter
            // set and are all informed by that single completion. The set holds each waiter once,
            // so a waiter that asks repeatedly is informed once per completion.
            waiters.add(waiter);
            if (!reading) {
                reading = true;
                // reading is cleared only in inform.
                master.read(firstVar.address, nvars, this);
            }
        }

        /**
         * Unlike read(Waiter), this neither marks the group as reading nor informs any waiters.
         */
        private synchronized void read() throws ModbusException,
        InterruptedException {
            master.read(firstVar.address, nvars);
        }

        /**
         * Called when a read of the group completes. If the read failed, the
         * exception is recorded in every variable of the group. All waiters
         * are then informed.
         *
         * @param e if the read failed, the exception describing the failure.
         */
        @Override
        public synchronized void inform(final ModbusException e) {
            // reading is cleared before the waiters run, so a waiter that reads again from inform
            // starts a fresh read instead of joining the finished one.
            reading = false;

            // On success nothing is recorded here; each value and its timestamp are set through
            // MasterModel.setValue.
            if (e != null) {
                // Timestamp the whole group at once, using the current time
                // rather than the start of the transaction.

                long now = System.nanoTime();
                ModbusVariable var = firstVar;
                for (int i = 0; i < nvars; i++) {
                    assert var != null;
                    assert var.group == this;
                    // Synchronize on var for the timeSet and readException
                    // values, so that other threads can be assured of
                    // atomic access.
                    synchronized (var) {
                        var.timeSet = now; // even if exception itself may be older
                        var.readException = e;
                    }
                    var = nextVar(var);
                }
            }
            // Inform waiters.
            // Work on a clone of waiters, because when we inform a waiter the
            // waiter may call read, and that re-enterer this ModbusVarGroup
            // and adds itself to waiters.

            Set<Waiter> cloneWaiters = new HashSet<>(waiters);
            // The set is cleared before informing, so waiters that re-register during the loop
            // wait for the next read rather than being lost.
            waiters.clear();
            for (Waiter waiter : cloneWaiters) {
                waiter.inform();
            }
        }

        /** @return the lifetime of the group's first variable */
        private int getLifetime() {
            return firstVar.lifetime;
        }

        /**
         * @return the minimum between its own lifetime and the lifetimes left
         *         of its variables.
         */
        private int lifetimeLeft(long now) {
            ModbusVariable var = firstVar;
            // Starting from the configured lifetime caps the result. All members share that
            // lifetime, since createGroups splits on it, so the result is the least time left
            // among them.
            int lifetimeLeft = var.lifetime;
            for (int i = 0; i < nvars; i++) {
                assert var != null;
                assert var.group == this;
                int thisLifetime = var.lifetimeLeft(now);
                if (thisLifetime < lifetimeLeft) {
                    lifetimeLeft = thisLifetime;
                }
                var = nextVar(var);
            }
            return lifetimeLeft;
        }
    }

    /**
     * Constructs a Modbus cache.
     *
     * @param addressMap the Modbus address map to represent the variables as
     * @param bigValueFlags define how 32-bit and 64-bit values are laid out
     * @param singleWrite whether registers are written one at a time
     * @param client the Modbus client used to access the device
     * @param masterSlaveId the slave ID used when addressing the device
     * @param reporter where messages are sent
     */
    public ModbusCache(AddressMap addressMap, final BigValueFlags bigValueFlags,
            boolean singleWrite, final ModbusClient client,
            final int masterSlaveId, final Reporter reporter) {
        if (reporter == null) {
            throw new NullPointerException("reporter must not be null");
        }
        this.client = client;
        this.masterSlaveId = masterSlaveId;
        this.reporter = reporter;
        this.singleWrite = singleWrite;
        variables = new TreeMap<>();
        masterModel = new MasterModel(bigValueFlags, addressMap);
        slaveModel = new SlaveModel(bigValueFlags, addressMap);

        master = new ModbusMaster(masterModel, client, masterSlaveId, 253, true,
                true, false, singleWrite);

        writeLock = new Object();
        addresses = null;
    }

    /**
     * Initializes all variables added to the cache, performing consistency
     * checks. Once this method had been called, {@link #addVariable} can no
     * longer be used.
     * 
     * @throws ValueException if any inconsistencies are found
     */
    public void initialize() throws ValueException {
        // variables is a TreeMap, so values() runs in ascending address order. This leaves
        // addresses sorted, with sizes[i] belonging to addresses[i].
        addresses = new int[variables.size()];
        sizes = new int[variables.size()];
        int i = 0;
        for (ModbusVariable variable : variables.values()) {
            addresses[i] = variable.address;
            sizes[i] = variable.size;
            i++;
        }

        // pollGroups must exist before createGroups appends to it, and addresses must already be
        // filled because createGroups walks it.
        this.pollGroups = new ArrayList<>();
        createGroups();

        // Check consistency (duplicate ranges etc.)
        masterModel.checkModel();
        slaveModel.checkModel();
    }

    /**
     * Checks whether {@link #initialize} has been called.
     * 
     * @throws IllegalStateException if {@link #initialize} has not been called.
     */
    private void checkInitialized() {
        // addresses serves as the marker: it stays null until initialize assigns it.
        if (addresses == null) {
            throw new IllegalStateException("ModbusCache not initialized");
        }
    }

    /**
     * Adds a variable to the cache. Must not be called after
     * {@link #initialize} has been called.
     *
     * @param type This value's type
     * @param address This value's address
     * @param size how many Modbus registers the variable occupies
     * @param lifetime (in ms) After the variable's value is read from the Modbus
     * device, the cached value is reused for reads until this interval expires.
     * @param poll whether the variable is polled
     * @param cacheWrite whether a successfully written value is copied into
     * the read cache
     *
     * @throws ValueException if a variable is already in the cache at the same
     * address with different settings.
     */
    public void addVariable(ModbusType type, int address, int size, int lifetime, boolean poll, boolean cacheWrite)
            throws ValueException {
        // Adding a variable again with identical settings is a no-op. Any difference in type,
        // size, lifetime, poll or cacheWrite is rejected. Variables added after initialize are
        // missing from addresses and have no group.
        ModbusVariable variable = variables.get(address);
        if (variable != null) {
            if (variable.type != type) {
                throw new ValueException("Inconsistent types for Modbus register");
            }
            if (variable.size != size) {
                throw new ValueException("Inconsistent sizes for Modbus register");
            }
            if (variable.lifetime != lifetime) {
                throw new ValueException("Inconsistent lifetimes for Modbus register");
            }
            if (variable.poll != poll) {
                throw new ValueException("Inconsistent poll settings for Modbus register");
            }
            if (variable.cacheWrite != cacheWrite) {
                throw new ValueException("Inconsistent cache-write settings for Modbus register");
            }
        } else {
            ModbusVariable newvar = new ModbusVariable(type, address, size, lifetime, poll, cacheWrite);
            variables.put(address, newvar);
        }
    }

    /**
     * @return the next variable above this one in the list. Returns null if
     * the given address is the last.
     */
    private ModbusVariable nextVar(ModbusVariable variable) {
        // Each step is a TreeMap lookup, so walking n variables costs n log n. Null marks the
        // highest address.
        Integer next = variables.higherKey(variable.address);
        if (next != null) {
            return variables.get(next);
        }
        return null;
    }


    /**
     * Creates the read groups, and collects the polled ones. The variables
     * in a group have the same size, lifetime and poll setting.
     */
    private void createGroups() {
        int i = 0;
        while (i < addresses.length) {
            // Every variable ends up in exactly one group: each pass starts at the first ungrouped
            // address and advances i by that group's nvars.
            int base = addresses[i];
            // At most 250 registers per group.
            int nvars = masterModel.getGroup(base, 250, false);
            ModbusVariable basevar = variables.get(base);
            int basesize = basevar.size;
            int baseLifetime = basevar.lifetime;
            boolean basePoll = basevar.poll;
            for (int j = 1; j < nvars; j++) {
                ModbusVariable var = variables.get(addresses[i+j]);
                if (var.size != basesize || var.lifetime != baseLifetime || var.poll != basePoll) {
                    nvars = j;
                    break;
                }
            }
            ModbusVarGroup vg = new ModbusVarGroup(basevar, nvars);
            for (int j = 0; j < nvars; j++) {
                // requestValues relies on every variable's group being set here.
                variables.get(addresses[i+j]).group = vg;
            }
            i += nvars;
            if (basePoll) {
                pollGroups.add(vg);
            }
        }
    }

    /**
     * Starts reads of the polled groups whose values have expired, or will
     * expire within the expected response time. Does not wait for the reads
     * to complete.
     *
     * @return the minimum time (in milliseconds) of the remaining lifetimes of
     * polled variables.
     *
     * @throws InterruptedException if the waiting thread is interrupted
     */
    public int poll() throws InterruptedException {
        checkInitialized();
        // The response time plus two deviations, divided by 1,000,000 into milliseconds. For
        // example, 40,000,000 and 5,000,000 give 50, so a group is read once it has 50 ms or less
        // left.
        int respTime = (int)((master.getResponseTime() +
                2 * master.getResponseTimeDeviation()) / 1000000);
        long nowTime = System.nanoTime();
        // This is the upper bound on the result; with no polled groups, poll returns 100000.
        int minLifetime = 100000;
        for (ModbusVarGroup vg : pollGroups) {
            int lifeLeft = vg.lifetimeLeft(nowTime) - respTime;
            reporter.debug("cache.poll: time left " + lifeLeft
                    + ", lifetime " + vg.getLifetime());
            if (lifeLeft <= 0) {
                try {
                    // The waiter does nothing, because polling only refreshes the cache. Values
                    // and failures are recorded in the variables.
                    vg.read(new Waiter() {
                        @Override
                        public void inform() {
                            // nothing
                        }
                    });
                } catch (ModbusException e) {
                    // A failed start is reported, and polling continues with the remaining groups.
                    reporter.error(e.getHelpId(), Exceptions.getMessage(e));
                }
                lifeLeft = vg.getLifetime() - respTime;
            }
            if (lifeLeft < minLifetime) {
                minLifetime = lifeLeft;
            }
        }
        return minLifetime;
    }

    /** @return the variable with the given address */
    private ModbusVariable getVariable(int address) throws ModbusException {
        // Only exact variable addresses are accepted; any other address, including one inside a
        // multi-register variable, is rejected.
        ModbusVariable variable = variables.get(address);
        if (variable == null) {
            throw new ModbusException(2);
        }
        return variable;
    }

    /**
     * Model giving access to the cached variables.
     */
    private abstract class Model extends ModbusModel {
        Model(BigValueFlags bigValueFlags, AddressMap addressMap) {
            super(bigValueFlags, addressMap);
        }

        /** {@inheritDoc} */
        @Override
        public int getValueSize(int address) throws ModbusException {
            return getVariable(address).size;
        }

        /** {@inheritDoc} */
        @Override
        public boolean isSigned(int address) throws ModbusException {
            // Every cached value is reported as unsigned and decimal, whatever the variable's
            // type.
            return false;
        }

        /** {@inheritDoc} */
        @Override
        public int getRadix(int address) throws ModbusException {
            return 10;
        }

        /** {@inheritDoc} */
        @Override
        public int[] getAddresses() {
            // These return the cache's own arrays, which are null before initialize. Callers must
            // not modify them.
            return addresses;
        }

        /** {@inheritDoc} */
        @Override
        public int[] getValueSizes() {
            return sizes;
        }
    }

    /**
     * Model used by the master: values read from the device are stored in
     * the cache, and values to be written are taken from the pending write
     * values.
     */
    private class MasterModel extends Model {
        MasterModel(BigValueFlags bigValueFlags, AddressMap addressMap) {
            super(bigValueFlags, addressMap);
        }

        @Override
        public void setValue(int address, long value) throws ModbusException {
            // Clearing readException and stamping the time makes the stored value fresh for its
            // lifetime.
            ModbusVariable var = getVariable(address);
            synchronized (var) {
                var.value = value;
                var.timeSet = System.nanoTime();
                var.readException = null;
            }
        }

        @Override
        public long getLongValue(int address) throws ModbusException {
            // When building a write request, the master takes the pending write value, not the
            // cached read value.
            ModbusVariable var = getVariable(address);
            long value;
            synchronized (writeLock) {
                value = var.writeValue;
            }
            return value;
        }
    }

    /**
     * Model used by the slaves: values read are taken from the cache, and
     * values set become the pending write values.
     */
    private class SlaveModel extends Model {
        SlaveModel(BigValueFlags bigValueFlags, AddressMap addressMap) {
            super(bigValueFlags, addressMap);
        }

        @Override
        public void setValue(int address, long value) throws ModbusException {
            ModbusVariable var = getVariable(address);
            // A value set while a write of this variable is outstanding is dropped, so the value
            // being sent cannot change mid-write.
            synchronized (writeLock) {
                // not changed while a write is outstanding
                if (var.writeCount == 0) {
                    var.writeValue = value;
                }
            }
        }

        @Override
        public long getLongValue(int address) throws ModbusException {
            // Slave reads see only the cached read value, never a pending write value.
            ModbusVariable var = getVariable(address);
            long value;
            synchronized (var) {
                value = var.value;
            }
            return value;
        }
    }

    /**
     * Uses the {@link #requestValues} and {@link #writeValues} methods of the
     * enclosing ModbusCache to refresh requested data that has expired, and
     * to write data.
     */
    private class Forwarder implements ModbusForwarder {
        /**
         * Ensures the values are retrieved before calling the provided
         * waiter's inform method.
         * 
         * <p> If the values are not yet available, a read is started and the
         * waiter is informed when it completes.
         *
         * @param address the first Modbus register's address
         * @param nvalues the number of Modbus registers
         * @param requestTime the system nano timestamp at the time of the request.
         * @param waiter the waiter to inform.
         */
        @Override
        public void requires(final int address, final int nvalues,
                final long requestTime, final ModbusWaiter waiter)
                throws InterruptedException {

            // The waiter is called now, and again each time a read that
            // it waits for completes.
            new Waiter() {
                // This same waiter is handed to the group reads. Each completion therefore re-runs
                // requestValues with the original requestTime, and the outer waiter is informed
                // when all values are fresh or one of them has a read exception.
                @Override public void inform() {
                    try {
                        if (requestValues(address, nvalues, requestTime, this) != null) {
                            reporter.debug("requires " + address + " " + nvalues + ": OK");
                            waiter.inform(null);
                        }
                        else {
                            reporter.debug("requires " + address + " " + nvalues + ": waiting");
                            // Inform deferred until value available.
                        }
                    }
                    catch (ModbusException e) {
                        reporter.debug("requires " + address + " " + nvalues + ": exception: " + e.getMessage());
                        waiter.inform(e);
                    }
                    catch (InterruptedException e) {
                        // restore the interrupt status
                        Thread.currentThread().interrupt();
                    }
                }
            }.inform();
        }

        /**
         * Ensures the values are written before calling the provided
         * waiter's inform method.
         * 
         * <p> If the values are not yet written, a write is started and the
         * waiter is informed when it completes.
         *
         * @param address the first Modbus regiter's address to be written
         * @param nvalues the number of Modbus registers to be written
         * @param waiter the waiter to inform.
         */
        @Override
        public void updated(final int address, final int nvalues,
                final ModbusWaiter waiter) throws InterruptedException {
            // The time is taken once, so every re-run compares against the moment of the update.
            // Only writes completing after it satisfy the request.
            final long now = System.nanoTime();
            // The waiter is called now, and again each time a write that
            // it waits for completes.
            new Waiter() {
                @Override public void inform() {
                    try {
                        ModbusVariable var = getVariable(address);
                        if (writeValues(var, nvalues, now, this)) {
                            waiter.inform(null);
                        }
                    }
                    catch (ModbusException e) {
                        waiter.inform(e);
                    }
                    catch (InterruptedException e) {
                        // restore the interrupt status
                        Thread.currentThread().interrupt();
                    }
                }
            }.inform();
        }

    }

    /**
     * A slave which only permits a single device ID (or 0) as address.
     */
    private class Slave implements ModbusTransactionHandler {
        private final int slaveId;
        private final ModbusSlave slave;

        /**
         * Creates a slave to be used by the client.
         *
         * @param slaveId The only slave ID accepted in requests destined for
         * the client.
         */
        private Slave(int slaveId) {
            this.slaveId = slaveId;

            slave = new ModbusSlave(slaveModel, slaveId);
            slave.setForwarder(new Forwarder());
        }

        /**
         * Handles a transaction.
         *
         * <p> Requests with any slave ID other than the specified one (or 0,
         * for broadcast) are rejected. Read and write requests for coils and
         * registers are handled locally using the cache. Requests with other
         * function codes are forwarded to the device.
         *
         * @param trans the transaction to handle.
         * @throws InterruptedException if the thread is interrupted
         */
        @Override
        public void handleTransaction(final ModbusTransaction trans)
                throws InterruptedException {
            ModbusMessage request = trans.getRequest();
            int id = request.getSlaveId();
            // Slave ID 0 and the configured ID are accepted; any other ID fails the transaction
            // without contacting the device.
            if (id != 0 && id != slaveId) {
                trans.setException(new ModbusException(10,
                        "S001", "Wrong slave ID: " + id + " instead of " + slaveId));
                return;
            }
            switch (request.getFunctionCode()) {
            // read/write coils and registers
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 15:
            case 16:
                // These function codes are answered from the cache, through slaveModel and the
                // forwarder.
                slave.handleTransaction(trans);
                break;
            default:
                // pass it on to the device
                trans.setActive();
                // The request is re-addressed to the device's slave ID, and the response is
                // re-addressed back to the ID this slave answers to.
                ModbusTransaction masterTrans = new ModbusTransaction(new ModbusMessage(
                        masterSlaveId, request), reporter, new ModbusResponseHandler() {
                            @Override
                            public void handleResponse(ModbusTransaction transaction) {
                                ModbusException e = transaction.getException();
                                if (e != null) {
                                    trans.setException(e);
                                } else {
                                    ModbusMessage response = transaction.getResponse();
                                    trans.setResponse(new ModbusMessage(slaveId, response));
                                }
                            }
                        });
                client.handleTransaction(masterTrans);
                break;
            }
            // Without a response handler, the caller is blocked until the transaction finishes,
            // whether it was answered locally or by the device.
            if (! trans.hasResponseHandler()) {
                trans.waitUntilFinished();
            }
        }
    }

    /**
     * @param slaveId the slave ID used to designate the "device" this cache
     * represents to external devices and applications.
     * @return a slave (for use of, not hosted by, the client). The slave ID
     * of the device is the one provided.
     */
    public ModbusTransactionHandler createModbusSlave(int slaveId) {
        // The slave serves slaveModel from the cache arrays, so initialize must come first.
        checkInitialized();
        return new Slave(slaveId);
    }


    /**
     * Returns the cached values of variables, if none has expired. Otherwise
     * starts reads of the groups holding expired variables.
     *
     * @param address the address in the range of interest
     * @param nvalues the number of variables in the range of interest.
     * @param requestTime the system.nanotime timestamp value describing when a
     * value is requested. Cached values which have expired at this time are
     * refreshed from the underlying Modbus device.
     * @param waiter the waiter to inform when a read completes.
     *
     * @return an array of values if the cached values were returned. The
     * length of the array is {@code nvalues}. If a read had to be started,
     * null is returned. The order of the values is that defined by the
     * address and nvalues arguments.
     *
     * @throws ModbusException if the data could not be retrieved. The reason
     * for failing to retrieve is described in the exception's message.
     * @throws InterruptedException if the thread was interrupted in a blocking
     * method.
     */
    public long[] requestValues(int address, int nvalues,
            long requestTime, Waiter waiter)
            throws ModbusException, InterruptedException {
        checkInitialized();
        boolean allValuesRead = true;
        long[] values = new long[nvalues];

        for (int i = 0; i < nvalues; i++) {
            // Values follow successive cache variables via higherKey, not successive register
            // numbers. The run must start at a variable and have nvalues variables from there, or
            // ModbusException is thrown.
            ModbusVariable var = getVariable(address);

            assert var != null;
            assert var.group != null;
            // A value is fresh at requestTime if it was set no more than its lifetime before. For
            // example, a value set 300 ms earlier with a lifetime of 500 ms has 200 ms left. A
            // fresh entry whose last read failed throws that exception instead of giving a value.
            if (var.lifetimeLeft(requestTime) >= 0) {
                synchronized (var) {
                    if (var.readException != null) {
                        throw var.readException;
                    }
                    values[i] = var.value;
                }
            } else {
                allValuesRead = false;
                // Every expired group gets a read started and the loop carries on, so all needed
                // reads are started in one pass. The method then returns null, and the waiter is
                // informed as each group completes.
                var.group.read(waiter);
            }
            Integer nextAddr = variables.higherKey(address);
            if (nextAddr != null) {
                address = nextAddr;
            } else if (i != nvalues - 1) {
                // Running out of variables is only an error while values remain; ending exactly on
                // the last variable is fine.
                throw new ModbusException(2, null, "No variable at address " + address
                        + " offset " + (i+1));
            }
        }

        return allValuesRead ? values : null;
    }

    /**
     * A waiter used below in writeValues.
     * When the write completes, this waiter updates the write timestamps
     * and the exception values of the variables, and then informs the
     * enclosed waiter.
     */
    private class WriteWaiter implements ModbusWaiter {
        private final ModbusVariable var;
        private final int nvalues;
        private final Waiter waiter;
        WriteWaiter(ModbusVariable var, int nvalues, Waiter waiter) {
            this.var = var;
            this.nvalues = nvalues;
            this.waiter = waiter;
        }
        /**
         * One decrement per variable matches the one increment made when this write was started.
         */
        @Override public void inform(ModbusException e) {
            reporter.debug("WriteWaiter.inform " + (e == null ? "OK" : e.getMessage()));
            // A timeWritten later than a request's time marks that request as done in writeValues,
            // whether the write succeeded or failed. A failure is then thrown to that caller.
            long now = System.nanoTime();
            synchronized (writeLock) {
                ModbusVariable v = var;
                for (int i = 0; i < nvalues; i++) {
                    assert v.writeCount > 0;
                    v.writeCount--;
                    v.timeWritten = now;
                    v.writeException = e;
                    if (v.cacheWrite && e == null) {
                        // The variable's monitor is taken inside writeLock. The group and model
                        // code lock a variable without then taking writeLock.
                        synchronized (v) {
                            // With cacheWrite the written value becomes the cached read value and
                            // is fresh for its lifetime, so a following read need not go to the
                            // device.
                            v.value = v.writeValue;
                            v.timeSet = now;
                            v.readException = null;
                        }
                    }
                    v = nextVar(v);
                }
            }
            // The waiter is informed after the lock is released, once per completed write request.
            waiter.inform();
        }
    }

    /**
     * Checks whether the values have been written since the request time,
     * and starts writes of those that have not, unless a write is already
     * in progress. Returns immediately; the waiter is informed when a
     * write completes.
     *
     * @param var the first variable to write
     * @param nvalues the number of values to write
     * @param requestTime the time at which the write is requested
     * (for comparison with the time written to the device).
     * @param waiter the waiter to inform when the write completes
     *
     * @return true if all the values have been written since the request
     * time.
     *
     * @throws ModbusException if the data could not be written. The reason
     * for failing to write is described in the exception's message.
     * @throws InterruptedException if the thread was interrupted in a blocking
     * method.
     */
    private boolean writeValues(ModbusVariable var, int nvalues,
            long requestTime, Waiter waiter)
        throws ModbusException, InterruptedException {
        boolean ready = true;
        boolean doWrite = false;
        synchronized (writeLock) {
            ModbusVariable v = var;
            for (int i = 0; i < nvalues; i++) {
                // The nanoTime values are compared by subtracting and testing the sign, which
                // orders them correctly even if the counter wraps.
                if (v.timeWritten - requestTime > 0) {
                    // value was written later than requested
                    // or threw an exception
                    if (v.writeException != null) {
                        // The first failed variable's exception is thrown. In single-write mode,
                        // writes already started earlier in this loop carry on.
                        throw v.writeException;
                    }
                    // (else OK)
                }
                else {
                    ready = false;
                    if (v.writeCount == 0) {
                        if (singleWrite) {
                            // In single-write mode each variable is written by its own request,
                            // with a WriteWaiter covering just that variable.
                            master.write(v.address, 1, new WriteWaiter(v, 1, waiter));
                            v.writeCount++;
                        }
                        else {
                            doWrite = true;
                        }
                    }
                    // otherwise existing write will set writeTime
                    // and notify when done
                }
                v = nextVar(v);
            }
        }
        // Otherwise the whole range goes out in one request, including variables already written
        // or with a write outstanding. Each of them gets one more outstanding write, so that the
        // single decrement per variable in WriteWaiter balances.
        if (doWrite) {
            synchronized (writeLock) {
                ModbusVariable v = var;
                for (int i = 0; i < nvalues; i++) {
                    v.writeCount++;
                    v = nextVar(v);
                }
            }
            // The master takes the data from each variable's writeValue through
            // MasterModel.getLongValue.
            master.write(var.address, nvalues,
                    new WriteWaiter(var, nvalues, waiter));
        }
        return ready;
    }

    /**
     * Sets the values to be written (for variables with no write in
     * progress), and starts writes to update them if necessary. Returns
     * immediately; the waiter is informed when a write completes.
     *
     * @param address the address of the first register to write
     * @param values the values to write
     * @param requestTime a timestamp value indicating when the write of values
     * arrived. The saved value is only considered valid if written after the
     * given value.
     * @param waiter the waiter to inform when the write completes
     *
     * @return true if all the values have been written since the request
     * time.
     *
     * @throws ModbusException if the condition on the cache fails to be
     * met (due to missing variables, or the underlying device producing an
     * exception when the value is written)
     * @throws InterruptedException if the thread was interrupted in a blocking
     * method.
     */
    public boolean requestWrite(int address, long[] values, long requestTime, Waiter waiter)
            throws ModbusException, InterruptedException {
        checkInitialized();
        // Values go into successive cache variables from address, as in requestValues. A variable
        // with a write outstanding keeps its pending value, and the value given here for it is
        // dropped.
        ModbusVariable var = variables.get(address);
        if (var == null) {
            Modbus.addressError(null, "No variable at address " + address);
        }
        // An empty array stores nothing, and writeValues then returns true without writing.
        int nvalues = values.length;
        synchronized (writeLock) {
            ModbusVariable v = var;
            for (int i = 0; i < nvalues; i++) {
                if (v == null) {
                    Modbus.addressError("R101", "No variable at address " + address + " offset " + i);
                }
                if (v.writeCount == 0) {
                    v.writeValue = values[i];
                }
                v = nextVar(v);
            }
        }
        // requestTime is passed on unchanged, so only writes completing after it count.
        return writeValues(var, nvalues, requestTime, waiter);
    }

}
