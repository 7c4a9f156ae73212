/*
 * Each test starts a fresh TCP slave on a free port and a master that EventThread.start points at
 * it, and Run opens the interface. Each check opens one function window from its Action and fills
 * its numbered text fields with EventThread.type. It then sends, and reads the result from the
 * slave's store or from the window's table and fields. send waits for the thread named "send" to
 * end and then flushes the event queue, so the reply is on screen before any assertion. Within a
 * method, later steps read what earlier steps wrote, such as the read-back of registers 10 and 11.
 */
package uk.co.norrotec.modmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import uk.co.norrotec.modbus.TcpPacketType;


/**
 * The Command menu: each function window sends its request to the project's slave on 127.0.0.1 and
 * shows the reply or the slave's exception.
 */
public class CommandTest {
    private Slave slave;
    private ModMaster master;

    @Before
    public void start() throws Exception {
        int port = Slave.freePort();
        slave = Slave.tcp(new TcpPacketType(), port);
        master = EventThread.start(port);
        // Manual mode, the default, opens the interface for the Command menu.
        EventThread.press(ModMaster.getFrameOf(master), "Run");
        // An enabled Read Coils action is the sign that Run has opened the interface.
        assertTrue(ModMaster.getReadCoilsAction(master).isEnabled());
    }

    @After
    public void stop() throws Exception {
        EventThread.stop(master);
        slave.close();
    }

    /**
     * dialog waits up to 5 seconds for a showing window whose title ends with the given text.
     */
    private static Container open(Action action, String title) throws Exception {
        EventThread.perform(action);
        return EventThread.dialog(title);
    }

    /**
     * Sends the request and waits until its reply is shown.
     */
    private static void send(Container window) throws Exception {
        EventThread.press(window, "Send");
        // The window sends from a thread named "send", then shows the reply on the event thread.
        for (int i = 0; i < 100 && sending(); i++)
            Thread.sleep(50);
        // Empties the event queue, so any reply the send thread queued for display is shown before
        // the caller's assertions.
        EventThread.flush();
    }

    /**
     * Scans every live thread, so any thread named "send" counts, whichever window started it.
     */
    private static boolean sending() {
        Iterator threads = Thread.getAllStackTraces().keySet().iterator();
        while (threads.hasNext())
            if (((Thread) threads.next()).getName().equals("send"))
                return true;
        return false;
    }

    @Test
    public void registers() throws Exception {
        Container w = open(ModMaster.getWriteHoldingAction(master), "6 Write Single Holding Register");
        EventThread.type(w, 1, "5");
        EventThread.type(w, 2, "77");
        send(w);
        assertEquals(77, slave.get(5));

        w = open(ModMaster.getWriteMultipleHoldingAction(master), "16 Write Multiple Holding Registers");
        EventThread.type(w, 1, "10");
        EventThread.type(w, 2, "2");
        // Column 1 of the values table holds the values, and rows 0 and 1 go to registers 10 and
        // 11.
        final JTable values = EventThread.table(w, 0);
        EventThread.call(new EventThread() {
            void run() {
                values.getModel().setValueAt("3", 0, 1);
                values.getModel().setValueAt("-4", 1, 1);
            }
        });
        send(w);
        assertEquals(3, slave.get(10));
        assertEquals(-4, slave.get(11));

        w = open(ModMaster.getReadHoldingAction(master), "3 Read Holding Registers");
        EventThread.type(w, 1, "10");
        EventThread.type(w, 2, "2");
        send(w);
        assertEquals("3", EventThread.table(w, 0).getModel().getValueAt(0, 1));
        assertEquals("-4", EventThread.table(w, 0).getModel().getValueAt(1, 1));

        // The assertion expects input register 5 to read 77, the value that function 6 wrote to
        // holding register 5.
        w = open(ModMaster.getReadInputAction(master), "4 Read Input Registers");
        EventThread.type(w, 1, "5");
        send(w);
        assertEquals("77", EventThread.table(w, 0).getModel().getValueAt(0, 1));

        w = open(ModMaster.getMaskWriteAction(master), "22 Mask Write Holding Register");
        EventThread.type(w, 1, "5");
        EventThread.type(w, 2, "15");
        EventThread.type(w, 3, "256");
        send(w);
        // Worked through: 77 & 15 = 13, and 13 | 256 = 269, the value the slave must hold after
        // the mask write.
        assertEquals((77 & 15) | 256, slave.get(5));

        // Reads 1 register from address 10 and writes 1 register at 11, and the reply shows 3,
        // written to register 10 above.
        w = open(ModMaster.getReadWriteAction(master), "23 Read/Write Multiple Holding Registers");
        EventThread.type(w, 1, "10");
        EventThread.type(w, 2, "1");
        EventThread.type(w, 3, "11");
        EventThread.type(w, 4, "1");
        send(w);
        assertEquals("3", EventThread.table(w, 0).getModel().getValueAt(0, 1));
    }

    @Test
    public void coils() throws Exception {
        Container w = open(ModMaster.getWriteCoilAction(master), "5 Write Single Coil");
        EventThread.type(w, 1, "3");
        EventThread.press(w, "Set coil to 1 (ON)?");
        send(w);
        // The assertions read coil n back as slave.get(100 + n), here 103, and 108 and 109 below.
        assertEquals(1, slave.get(103));

        w = open(ModMaster.getWriteMultipleCoilsAction(master), "15 Write Multiple Coils");
        EventThread.type(w, 1, "8");
        EventThread.type(w, 2, "2");
        final JTable bits = EventThread.table(w, 0);
        EventThread.call(new EventThread() {
            void run() {
                // Only row 1 is set, so coil 8 keeps the table's starting value, which the
                // assertion expects to be 0.
                bits.getModel().setValueAt("1", 1, 1);
            }
        });
        send(w);
        assertEquals(0, slave.get(108));
        assertEquals(1, slave.get(109));

        // Reads coils 2 and 3. Coil 2 was never written and reads "0", and coil 3 was set to ON
        // above and reads "1".
        w = open(ModMaster.getReadCoilsAction(master), "1 Read Coils");
        EventThread.type(w, 1, "2");
        EventThread.type(w, 2, "2");
        send(w);
        assertEquals("0", EventThread.table(w, 0).getModel().getValueAt(0, 1));
        assertEquals("1", EventThread.table(w, 0).getModel().getValueAt(1, 1));

        w = open(ModMaster.getReadDiscreteAction(master), "2 Read Discrete Inputs");
        // The assertion expects discrete input 9 to read 1, the coil 9 that function 15 wrote.
        EventThread.type(w, 1, "9");
        send(w);
        assertEquals("1", EventThread.table(w, 0).getModel().getValueAt(0, 1));
    }

    @Test
    public void status() throws Exception {
        slave.set(99, 0x55);
        Container w = open(ModMaster.getExceptionStatusAction(master), "7 Read Exception Status");
        send(w);
        // 0x55 written in binary is 01010101, the text the window shows in field 1.
        assertEquals("01010101", EventThread.field(w, 1));

        w = open(ModMaster.getDiagnosticsAction(master), "8 Diagnostics");
        EventThread.type(w, 1, "4660");
        send(w);
        // The diagnostics reply must echo the data typed into field 1, 4660, in field 2.
        assertEquals("4660", EventThread.field(w, 2));

        w = open(ModMaster.getCommEventAction(master), "11 Get Comm Event Counter");
        send(w);
        // Functions 7 and 8 so far.
        assertEquals("2", EventThread.field(w, 2));

        w = open(ModMaster.getReportSlaveIdAction(master), "17 Report Slave ID");
        send(w);
        assertEquals("9", EventThread.field(w, 1));
        assertEquals("OFF", EventThread.field(w, 2));
        assertEquals("ABC", EventThread.field(w, 3));
    }

    @Test
    public void exceptionResponse() throws Exception {
        Container w = open(ModMaster.getReadHoldingAction(master), "3 Read Holding Registers");
        EventThread.type(w, 1, "300");
        EventThread.type(w, 2, "5");
        // Send is pressed directly instead of through send, because the slave's exception opens a
        // message box. message waits for that box, closes it and returns its text.
        EventThread.press(w, "Send");
        assertTrue(EventThread.message("ModbusResponseException").contains("Illegal data address"));
    }
}
