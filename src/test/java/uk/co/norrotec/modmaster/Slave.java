package uk.co.norrotec.modmaster;

import java.net.DatagramSocket;
import java.net.InetAddress;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.Service;
import uk.co.norrotec.io.SocketServer;
import uk.co.norrotec.modbus.AddressMap;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusServiceFactory;
import uk.co.norrotec.modbus.ModbusSlave;
import uk.co.norrotec.modbus.PacketType;
import uk.co.norrotec.modbus.Tracer;
import uk.co.norrotec.modbus.TracerFactory;
import uk.co.norrotec.modbusgui.Register;
import uk.co.norrotec.modbusgui.Registers;
import uk.co.norrotec.util.DummyReporter;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.Reporter;

/**
 * The project's slave, built as Backend's slave mode builds it: a ModbusSlave behind a
 * ModbusServiceFactory, served by a SocketServer on 127.0.0.1, or by a service on a UDP or serial
 * connection. Holding (and input) registers 0 to 99, coils (and discrete inputs) 0 to 99 at model
 * addresses 100 to 199, the exception status in register 99, report slave ID data 9, OFF, "ABC".
 */
final class Slave {
    private static final Reporter reporter = new DummyReporter();

    private final Registers registers;
    private final ModbusServiceFactory factory;
    private SocketServer server;
    private Service service;

    private Slave(PacketType packetType) throws Exception {
        final Registers[] made = new Registers[1];
        EventThread.call(new EventThread() {
            void run() {
                AddressMap map = new AddressMap();
                map.getCoilMap().setBase(100);
                map.getCoilMap().setSize(100);
                map.getDiscreteInputMap().setBase(100);
                map.getDiscreteInputMap().setSize(100);
                map.setExceptionStatusRegister(99);
                made[0] = new Registers(new BigValueFlags(), map);
                for (int address = 0; address < 200; address++) {
                    Register register = new Register(0, address);
                    if (address >= 100)
                        register.setType(Numeric.Type.int1);
                    register.setWritable(true);
                    made[0].addRegister(register);
                }
                made[0].registersChanged();
            }
        });
        registers = made[0];
        ModbusSlave slave = new ModbusSlave(registers, 1, false);
        slave.setCmd17Data("\u0009\u0000ABC");
        factory = new ModbusServiceFactory(slave, packetType, false, reporter,
                slave.getCounters(), new TracerFactory() {
                    public Tracer createTracer(Reporter reporter) {
                        return new Tracer(reporter);
                    }

                    public void deleteTracer(Tracer tracer) {
                    }
                });
    }

    /**
     * The slave on a TCP port of 127.0.0.1.
     */
    static Slave tcp(PacketType packetType, int port) throws Exception {
        Slave slave = new Slave(packetType);
        slave.server = new SocketServer("127.0.0.1", port, slave.factory, reporter);
        return slave;
    }

    /**
     * The slave on an open UDP or serial connection.
     */
    static Slave on(PacketType packetType, Connection connection) throws Exception {
        Slave slave = new Slave(packetType);
        slave.service = slave.factory.createService(connection);
        return slave;
    }

    /**
     * A port of 127.0.0.1 that nothing uses now.
     */
    static int freePort() throws Exception {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    long get(int address) throws Exception {
        return registers.getLongValue(address);
    }

    void set(int address, long value) throws Exception {
        registers.setValue(address, value);
    }

    void close() {
        if (server != null)
            server.shutdown();
        if (service != null)
            service.terminate();
    }
}
