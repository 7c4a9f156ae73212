package uk.co.norrotec.modbus;

/**
 * Some Modbus constants.
 */
public class Modbus {

/* Constants */

    /** The maximum size for a PDU (protocol data unit). */
    public static final int MAX_PDU_SIZE = 253;

    public static final int MAX_IMP_PDU_SIZE = 65534;

    public static final int MIN_PDU_SIZE = 20;

    public static final int MAX_READ_BYTES = 250;

    public static final int MAX_WRITE_BYTES = 246;

/* Function codes */

    /** Read coils (for discrete inputs, function code 2 is used). */
    public static final int FUNC_READ_COILS = 1;
    /**
     * Read discrete inputs (for coils, function code 1 is used).
     */
    public static final int FUNC_READ_DISCRETE_INPUTS = 2;
    /**
     * Read holding registers (for input registers, function code 4 is used).
     */
    public static final int FUNC_READ_HOLDING_REGISTERS = 3;
    /**
     * Read input registers (for holding registers, function code 3 is used).
     */
    public static final int FUNC_READ_INPUT_REGISTERS = 4;
    /** Write single coil. */
    public static final int FUNC_WRITE_SINGLE_COIL = 5;
    /** Write single holding register. */
    public static final int FUNC_WRITE_SINGLE_REGISTER = 6;
    /** Read exception status. */
    public static final int FUNC_READ_EXCEPTION_STATUS = 7;
    /** Diagnostics. */
    public static final int FUNC_DIAGNOSTICS = 8;
    /** Get communication event counter. */
    public static final int FUNC_GET_COMM_EVENT_COUNTER = 11;
    /** Get communication event log. */
    public static final int FUNC_GET_COMM_EVENT_LOG = 12;
    /** Write multiple coils. */
    public static final int FUNC_WRITE_MULTIPLE_COILS = 15;
    /** Write multiple holding registers. */
    public static final int FUNC_WRITE_MULTIPLE_REGISTERS = 16;
    /** Report Slave ID. */
    public static final int FUNC_REPORT_SLAVE_ID = 17;
    /** Read from a file. */
    public static final int FUNC_READ_FILE_RECORD = 20;
    /** Write to a file. */
    public static final int FUNC_WRITE_FILE_RECORD = 21;
    /** Mask write register. */
    public static final int FUNC_MASK_WRITE_REGISTER = 22;
    /** Read/write multiple holding registers. */
    public static final int FUNC_READ_WRITE_MULTIPLE_REGISTERS = 23;
    /** Read the contents of a first-in-first-out queue of registers. */
    public static final int FUNC_READ_FIFO_QUEUE = 24;
    /** Encapsulated Interface Transport. */
    public static final int FUNC_ENCAPSULATED_INTERFACE_TRANSPORT = 43;

    /** Monitor the input registers. */
    public static final int FUNC_MONITOR_INPUT_REGISTERS = 65;
    /** Monitor the discrete inputs. */
    public static final int FUNC_MONITOR_DISCRETE_INPUTS = 66;
    /** Monitor the holding registers. */
    public static final int FUNC_MONITOR_HOLDING_REGISTERS = 67;
    /** Monitor the coils. */
    public static final int FUNC_MONITOR_COILS = 68;
    /** Monitor the file records. */
    public static final int FUNC_MONITOR_FILE_RECORDS = 69;

    /** Set in the function code of an exception response. */
    public static final int EXCEPTION_BIT = 0x80;


/* Sub-function codes for function 8, diagnostics */

    /** Return query data. */
    public static final int DIAG_RETURN_QUERY_DATA = 0;
    /** Restart communication option. */
    public static final int DIAG_RESTART_COMM_OPTION = 1;
    /** Return diagnostic register. */
    public static final int DIAG_RETURN_DIAGNOSTIC_REGISTER = 2;
    /** Change ASCII input delimiter. */
    public static final int DIAG_CHANGE_ASCII_INPUT_DELIMITER = 3;
    /** Force listen only mode. */
    public static final int DIAG_FORCE_LISTEN_ONLY_MODE = 4;
    /** Clear counters. */
    public static final int DIAG_CLEAR_COUNTERS = 10;
    /** Return bus message count. */
    public static final int DIAG_RETURN_BUS_MESSAGE_COUNT = 11;
    /** Return bus communication error count. */
    public static final int DIAG_RETURN_BUS_COMM_ERROR_COUNT = 12;
    /** Return bus exception count. */
    public static final int DIAG_RETURN_BUS_EXCEPTION_COUNT = 13;
    /** Return slave message count. */
    public static final int DIAG_RETURN_SLAVE_MESSAGE_COUNT = 14;
    /** Return slave no response count. */
    public static final int DIAG_RETURN_SLAVE_NO_RESPONSE_COUNT = 15;
    /** Return slave NAK count. */
    public static final int DIAG_RETURN_SLAVE_NAK_COUNT = 16;
    /** Return slave busy count. */
    public static final int DIAG_RETURN_SLAVE_BUSY_COUNT = 17;
    /** Return bus character overrun count. */
    public static final int DIAG_RETURN_BUS_CHARACTER_OVERRUN_COUNT = 18;
    /** Return overrun error count. */
    public static final int DIAG_RETURN_OVERRUN_ERROR_COUNT = 19;
    /** Clear overrun counter. */
    public static final int DIAG_CLEAR_OVERRUN_COUNTER = 20;
    /** Get/clear Modbus Plus statistics. */
    public static final int DIAG_GET_CLEAR_MODBUS_PLUS_STATISTICS = 21;

/* Comm event log constants */

    public static final int COMM_EVENT_RCV_OK = 0x80;
    /**
     * Receive events all carry bit 0x80 and send events bit 0x40, so the two kinds can be told
     * apart by that bit.
     */
    public static final int COMM_EVENT_RCV_COMM_ERROR = 0x82;
    public static final int COMM_EVENT_RCV_OVERRUN = 0x90;
    public static final int COMM_EVENT_RCV_LISTEN_ONLY = 0xa0;
    public static final int COMM_EVENT_RCV_BROADCAST = 0xc0;
    public static final int COMM_EVENT_SND_OK = 0x40;
    public static final int COMM_EVENT_SND_EXCEPTION = 0x41;
    public static final int COMM_EVENT_SND_ABORT = 0x42;
    public static final int COMM_EVENT_SND_BUSY = 0x44;
    public static final int COMM_EVENT_SND_NAK = 0x48;
    public static final int COMM_EVENT_SND_TIMEOUT = 0x50;
    public static final int COMM_EVENT_SND_LISTEN_ONLY = 0x60;
    public static final int COMM_EVENT_LISTEN_ONLY = 0x04;
    public static final int COMM_EVENT_RESTART = 0x00;

/* Modbus exception codes */

    public static final int ERROR_NONE = 0;
    /** Illegal function code. */
    public static final int ERROR_ILLEGAL_FUNCTION = 1;
    /** Illegal address. */
    public static final int ERROR_ILLEGAL_DATA_ADDRESS = 2;
    /** Illegal data value. */
    public static final int ERROR_ILLEGAL_DATA_VALUE = 3;
    /** Server failure. */
    public static final int ERROR_SERVER_FAILURE = 4;
    /** Acknowledge. */
    public static final int ERROR_ACKNOWLEDGE = 5;
    /** Server busy. */
    public static final int ERROR_SERVER_BUSY = 6;
    /** Memory parity error. */
    public static final int ERROR_MEMORY_PARITY = 8;
    /** Gateway Path Unavailable Error. */
    public static final int ERROR_PATH_UNAVAILABLE = 10;
    /** Gateway Failed-to-Respond Error. */
    public static final int ERROR_TIMED_OUT = 11;

    /** Get the string name for a function code. */
    public static String getFunctionName(int func) {
        String s = null;
        // Masking with 0x7f clears the exception bit that Modbus sets in exception responses. So
        // 0x83 gives the same name as 3, "Read Holding Registers". Codes not listed, including the
        // monitor functions 65 to 69, return null.
        switch (func & 0x7f) {
            case FUNC_READ_COILS:
                s = "Read Coils";
                break;
            case FUNC_READ_DISCRETE_INPUTS:
                s = "Read Discrete Inputs";
                break;
            case FUNC_READ_HOLDING_REGISTERS:
                s = "Read Holding Registers";
                break;
            case FUNC_READ_INPUT_REGISTERS:
                s = "Read Input Registers";
                break;
            case FUNC_WRITE_SINGLE_COIL:
                s = "Write Single Coil";
                break;
            case FUNC_WRITE_SINGLE_REGISTER:
                s = "Write Single Register";
                break;
            case FUNC_READ_EXCEPTION_STATUS:
                s = "Read Exception Status";
                break;
            case FUNC_DIAGNOSTICS:
                s = "Diagnostics";
                break;
            case FUNC_GET_COMM_EVENT_COUNTER:
                s = "Get Comm Event Counter";
                break;
            case FUNC_GET_COMM_EVENT_LOG:
                s = "Get Comm Event Log";
                break;
            case FUNC_WRITE_MULTIPLE_COILS:
                s = "Write Multiple Coils";
                break;
            case FUNC_WRITE_MULTIPLE_REGISTERS:
                s = "Write Multiple Registers";
                break;
            case FUNC_REPORT_SLAVE_ID:
                s = "Report Slave ID";
                break;
            case FUNC_READ_FILE_RECORD:
                s = "Read File Record";
                break;
            case FUNC_WRITE_FILE_RECORD:
                s = "Write File Record";
                break;
            case FUNC_MASK_WRITE_REGISTER:
                s = "Mask Write Register";
                break;
            case FUNC_READ_WRITE_MULTIPLE_REGISTERS:
                s = "Read/Write Multiple Registers";
                break;
            case FUNC_READ_FIFO_QUEUE:
                s = "Read FIFO Queue";
                break;
            case FUNC_ENCAPSULATED_INTERFACE_TRANSPORT:
                s =  "MEI";
                break;
            default:
                s = null;
                break;
        }
        return (s);
    }

    /**
     * The code is matched as given, with no masking. An unlisted sub-function returns null.
     */
    public static String getDiagFunctionName(int code) {
        String s = null;
        switch (code) {
            case DIAG_RETURN_QUERY_DATA:
                s = "Return Query Data";
                break;
            case DIAG_RESTART_COMM_OPTION:
                s = "Restart Comm Option";
                break;
            case DIAG_RETURN_DIAGNOSTIC_REGISTER:
                s = "Return Diagnostic Register";
                break;
            case DIAG_CHANGE_ASCII_INPUT_DELIMITER:
                s = "Change ASCII Input Delimiter";
                break;
            case DIAG_FORCE_LISTEN_ONLY_MODE:
                s = "Force Listen Only Mode";
                break;
            case DIAG_CLEAR_COUNTERS:
                s = "Clear Counters";
                break;
            case DIAG_RETURN_BUS_MESSAGE_COUNT:
                s = "Return Bus Message Count";
                break;
            case DIAG_RETURN_BUS_COMM_ERROR_COUNT:
                s = "Return Bus Comm Error Count";
                break;
            case DIAG_RETURN_BUS_EXCEPTION_COUNT:
                s = "Return Bus Exception Count";
                break;
            case DIAG_RETURN_SLAVE_MESSAGE_COUNT:
                s = "Return Slave Message Count";
                break;
            case DIAG_RETURN_SLAVE_NO_RESPONSE_COUNT:
                s = "Return Slave No Response Count";
                break;
            case DIAG_RETURN_SLAVE_NAK_COUNT:
                s = "Return Slave NAK Count";
                break;
            case DIAG_RETURN_SLAVE_BUSY_COUNT:
                s = "Return Slave Busy Count";
                break;
            case DIAG_RETURN_BUS_CHARACTER_OVERRUN_COUNT:
                s = "Return Bus Character Overrun Count";
                break;
            case DIAG_RETURN_OVERRUN_ERROR_COUNT:
                s = "Return Overrun Error Count";
                break;
            case DIAG_CLEAR_OVERRUN_COUNTER:
                s = "Clear Overrun Counter";
                break;
            case DIAG_GET_CLEAR_MODBUS_PLUS_STATISTICS:
                s = "Get/Clear Modbus Plus Statistics";
                break;
        }
        return (s);
    }

    /* MEI types for function 43 */
    public static final int MEI_CANOPEN = 0X0D; // CANopen General Reference
    public static final int MEI_READ_DEVICE_IDENTIFICATION = 0X0E; // Read Device Identification
        
    /**
     * Only the two MEI types defined here have names; any other value returns null.
     */
    public static String getEitTypeName(int code) {
        String s = null;
        switch (code) {
            case MEI_CANOPEN:
                s = "CANopen General Reference";
                break;
            case MEI_READ_DEVICE_IDENTIFICATION:
                s = "Read Device Identification";
                break;
        }
        return (s);		
    }

    /** Vendor name object ID. */
    public static final int DEVICE_VENDOR_NAME = 0x00;
    /** Product code object ID. */
    public static final int DEVICE_PRODUCT_CODE = 0x01;
    /** Major/minor revision object ID. */
    public static final int DEVICE_MAJOR_MINOR_REVISION = 0x02;
    /** Vendor URL object ID. */
    public static final int DEVICE_VENDOR_URL = 0x03;
    /** Product name object ID. */
    public static final int DEVICE_PRODUCT_NAME = 0x04;
    /** Model name object ID. */
    public static final int DEVICE_MODEL_NAME = 0x05;
    /** User application name object ID. */
    public static final int DEVICE_USER_APPLICATION_NAME = 0x06;

    /** Reserved. */
    public static final int DEVICE_MIN_RESERVED = 0x07;
    /** Reserved. */
    public static final int DEVICE_MAX_RESERVED = 0x7f;
    /** Private Objects. */
    public static final int DEVICE_MIN_PRIVATE = 0x80;
    /** Private Objects. */
    public static final int DEVICE_MAX_PRIVATE = 0xff;
    
    /**
     * The class holds only static members, so no instances are created.
     */
    private Modbus() {
    }

/* Class Methods */

    /**
     * Get explanatory text for an exception code. 
     */
    public static String getErrorMessage(int err) {
        // The default branch embeds the number, so this never returns null. For example, 7 gives
        // "Error code 7".
        String txt = null;
        switch(err) {
            case Modbus.ERROR_NONE:
                txt = "OK";
                break;
            case Modbus.ERROR_ILLEGAL_FUNCTION:
                txt = "Illegal function";
                break;
            case Modbus.ERROR_ILLEGAL_DATA_ADDRESS:
                txt = "Illegal data address";
                break;
            case Modbus.ERROR_ILLEGAL_DATA_VALUE:
                txt = "Illegal data value";
                break;
            case Modbus.ERROR_SERVER_FAILURE:
                txt = "Server failure";
                break;
            case Modbus.ERROR_ACKNOWLEDGE:
                txt = "Acknowledge";
                break;
            case Modbus.ERROR_SERVER_BUSY:
                txt = "Server busy";
                break;
            case Modbus.ERROR_MEMORY_PARITY:
                txt = "Memory parity error";
                break;
            case Modbus.ERROR_PATH_UNAVAILABLE:
                txt = "No path available to target";
                break;
            case Modbus.ERROR_TIMED_OUT:
                txt = "Target device failed to respond";
                break;
            default:
                txt = "Error code " + err;
        }
        return txt;
    }

    static String getHelpId(int code) {
        // Code 0 has no help ID. Each known exception code gives "ME" plus two digits, e.g. 2
        // gives "ME02" and 10 gives "ME10". Any other code gives "MEXX".
        switch (code) {
            case 0:
                return null;
            case ERROR_ILLEGAL_FUNCTION:
            case ERROR_ILLEGAL_DATA_ADDRESS:
            case ERROR_ILLEGAL_DATA_VALUE:
            case ERROR_SERVER_FAILURE:
            case ERROR_ACKNOWLEDGE:
            case ERROR_SERVER_BUSY:
            case ERROR_MEMORY_PARITY:
            case ERROR_PATH_UNAVAILABLE:
            case ERROR_TIMED_OUT:
                return (String.format("ME%02d", code));
        }
        return ("MEXX");
    }

    /** 
     * Throw an "illegal data address" exception. 
     */
    public static void addressError(String id, String msg) 
            throws ModbusException {
        // This always throws, so callers can use it as a statement that ends the current
        // operation.
        throw new ModbusException(ERROR_ILLEGAL_DATA_ADDRESS, id, msg);
    }

    /** 
     * Throw an "illegal data value" exception.
     */
    public static void dataError(String id, String msg) 
            throws ModbusException {
        // This is declared void but never returns normally. Code after a dataError call runs only
        // when the check did not fire, which is how readDeviceId rejects bad responses.
        throw new ModbusException(ERROR_ILLEGAL_DATA_VALUE, id, msg);
    }
}
