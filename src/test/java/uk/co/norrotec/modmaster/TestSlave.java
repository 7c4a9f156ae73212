package uk.co.norrotec.modmaster;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A Modbus TCP slave on 127.0.0.1 with 100 registers and 100 coils, for the tests.
 */
final class TestSlave extends Thread {
    final ServerSocket server;
    final int[] registers = new int[100];
    final boolean[] coils = new boolean[100];

    TestSlave() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        setDaemon(true);
        start();
    }

    int getPort() {
        return server.getLocalPort();
    }

    public void run() {
        try {
            while (true) {
                final Socket socket = server.accept();
                Thread t = new Thread() {
                    public void run() {
                        serve(socket);
                    }
                };
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
        }
    }

    void close() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] header = new byte[7];
                in.readFully(header);
                int length = ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
                byte[] pdu = new byte[length - 1];
                in.readFully(pdu);
                byte[] reply = answer(pdu);
                byte[] frame = new byte[7 + reply.length];
                System.arraycopy(header, 0, frame, 0, 4);
                frame[4] = (byte) ((reply.length + 1) >> 8);
                frame[5] = (byte) (reply.length + 1);
                frame[6] = header[6];
                System.arraycopy(reply, 0, frame, 7, reply.length);
                out.write(frame);
            }
        } catch (IOException e) {
        }
    }

    private static int word(byte[] b, int i) {
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }

    private synchronized byte[] answer(byte[] pdu) {
        int fc = pdu[0] & 0xFF;
        int a = pdu.length >= 3 ? word(pdu, 1) : 0;
        int n = pdu.length >= 5 ? word(pdu, 3) : 0;
        switch (fc) {
        case 1:
        case 2:
            if (a + n > 100)
                return new byte[] { (byte) (fc | 0x80), 2 };
            byte[] bits = new byte[2 + (n + 7) / 8];
            bits[0] = (byte) fc;
            bits[1] = (byte) ((n + 7) / 8);
            for (int i = 0; i < n; i++)
                if (coils[a + i])
                    bits[2 + i / 8] |= 1 << (i % 8);
            return bits;
        case 3:
        case 4:
            if (a + n > 100)
                return new byte[] { (byte) (fc | 0x80), 2 };
            return words(fc, a, n);
        case 5:
            coils[a] = n == 0xFF00;
            return pdu;
        case 6:
            if (a >= 100)
                return new byte[] { (byte) (fc | 0x80), 2 };
            registers[a] = n;
            return pdu;
        case 7:
            return new byte[] { 7, 0x55 };
        case 8:
            return pdu;
        case 11:
            return new byte[] { 11, 0, 0, 0, 42 };
        case 15:
            for (int i = 0; i < n; i++)
                coils[a + i] = (pdu[6 + i / 8] & (1 << (i % 8))) != 0;
            return new byte[] { 15, pdu[1], pdu[2], pdu[3], pdu[4] };
        case 16:
            for (int i = 0; i < n; i++)
                registers[a + i] = word(pdu, 6 + 2 * i);
            return new byte[] { 16, pdu[1], pdu[2], pdu[3], pdu[4] };
        case 17:
            return new byte[] { 17, 5, 9, (byte) 0xFF, 'A', 'B', 'C' };
        case 22:
            registers[a] = (registers[a] & n) | (word(pdu, 5) & ~n & 0xFFFF);
            return pdu;
        case 23:
            int wa = word(pdu, 5);
            int wn = word(pdu, 7);
            for (int i = 0; i < wn; i++)
                registers[wa + i] = word(pdu, 10 + 2 * i);
            return words(23, a, n);
        default:
            return new byte[] { (byte) (fc | 0x80), 1 };
        }
    }

    private byte[] words(int fc, int a, int n) {
        byte[] b = new byte[2 + 2 * n];
        b[0] = (byte) fc;
        b[1] = (byte) (2 * n);
        for (int i = 0; i < n; i++) {
            b[2 + 2 * i] = (byte) (registers[a + i] >> 8);
            b[3 + 2 * i] = (byte) registers[a + i];
        }
        return b;
    }
}
