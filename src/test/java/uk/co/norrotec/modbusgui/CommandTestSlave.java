/*
 * Builds a local Modbus TCP slave from a Modsak product's Settings. Registers and file records are
 * added on the event dispatch thread, then a ModbusSlave over them is served by a SocketServer
 * bound to a free port on 127.0.0.1. Tests call connect to aim their own settings at that port and
 * shutdown to stop the server; product also gives tests a product to build their own settings
 * from.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;

import javax.swing.SwingUtilities;

import uk.co.norrotec.io.SocketServer;
import uk.co.norrotec.modbus.ModbusFilePacker;
import uk.co.norrotec.modbus.ModbusServiceFactory;
import uk.co.norrotec.modbus.ModbusSlave;
import uk.co.norrotec.modbus.TcpPacketType;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.StderrReporter;

/**
 * The project's slave on 127.0.0.1, built as Backend's slave mode builds it, for the command
 * tests. Holding (and input) registers 0 to 19, coils and discrete inputs 0 to 15 (model
 * addresses 100 to 115), file 1 records 0 to 4, exception status in register 19.
 */
class CommandTestSlave {
    /**
     * Holds the registers and file records the slave serves.
     */
    final Settings settings;
    final int port;
    private final SocketServer server;

    CommandTestSlave() throws Exception {
        settings = new Settings(product("uk.co.norrotec.modsak.Modsak$ModsakProduct"), false);
        // invokeAndWait blocks until the task is done, so every register and file record exists
        // before the ModbusSlave below is built over them.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Registers registers = settings.getRegisters();
                for (int address = 0; address < 20; address++)
                    addRegister(registers, address, Numeric.Type.int16);
                for (int address = 100; address < 116; address++)
                    addRegister(registers, address, Numeric.Type.int1);
                // Coils and discrete inputs both start at model address 100 with 16 entries, so a
                // coil write also shows in discrete input reads.
                registers.getAddressMap().getCoilMap().setBase(100);
                registers.getAddressMap().getCoilMap().setSize(16);
                registers.getAddressMap().getDiscreteInputMap().setBase(100);
                registers.getAddressMap().getDiscreteInputMap().setSize(16);
                registers.getAddressMap().setExceptionStatusRegister(19);
                registers.registersChanged();
                // File 1 records 0 to 4 are made writable so file record writes are accepted.
                for (int address = 0; address < 5; address++) {
                    Register register = new Register(1, address);
                    register.setWritable(true);
                    settings.getFileRegisters().addRegister(register);
                }
            }
        });
        ModbusSlave slave = new ModbusSlave(settings.getRegisters(), 1, false);
        slave.setModbusFilePacker(new ModbusFilePacker(settings.getFileRegisters()));
        // Device id and command 17 replies carry whatever the Modsak settings hold.
        slave.setDeviceId(settings.getDeviceId().getDeviceId());
        slave.setCmd17Data(settings.getDeviceId().getCmd17Data());
        ModbusServiceFactory factory = new ModbusServiceFactory(slave, new TcpPacketType(),
                false, StderrReporter.getInstance(), slave.getCounters(), settings.getGeneral());
        // The port is picked before the server binds it.
        port = freePort();
        server = new SocketServer("127.0.0.1", port, factory, StderrReporter.getInstance());
    }

    private static void addRegister(Registers registers, int address, Numeric.Type type) {
        Register register = new Register(0, address);
        register.setType(type);
        register.setWritable(true);
        registers.addRegister(register);
    }

    void shutdown() {
        server.shutdown();
    }

    /** Points the slave interface of master settings at this slave. */
    void connect(Settings master) {
        master.getSlaveInterface().setInterface("tcp");
        master.getSlaveInterface().getTcpSettings().setRemoteHost("127.0.0.1");
        master.getSlaveInterface().getTcpSettings().setRemotePort(port);
    }

    /** A product as its program's main creates it; the products are private classes. */
    static Product product(String className) throws Exception {
        // The no-argument constructor is taken whether or not it is public.
        Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
        constructor.setAccessible(true);
        return (Product) constructor.newInstance();
    }

    /**
     * Binding port 0 lets the system pick an unused port; the socket is closed in finally so the
     * server can bind that port next.
     */
    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }
}
