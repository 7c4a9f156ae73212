package uk.co.norrotec.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import uk.co.norrotec.util.DummyReporter;

/**
 * A serial master and slave exchange RTU frames over a pseudo-terminal pair made by socat. Reads
 * follow the Connection contract: wait for the first byte, time out with I120, and report end of
 * file once closed.
 */
public class SerialConnectionTest {
	private Process socat;
	private final String[] ptys = new String[2];

	@Before
	public void startPtyPair() throws IOException {
		try {
			socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0")
					.start();
		} catch (IOException e) {
			Assume.assumeNoException("socat is not installed", e);
		}
		// socat names each pseudo-terminal on its error output as it makes it.
		BufferedReader log = new BufferedReader(new InputStreamReader(socat.getErrorStream()));
		Pattern pty = Pattern.compile("PTY is (\\S+)");
		for (int n = 0; n < 2;) {
			String line = log.readLine();
			Assume.assumeTrue("socat made no pty pair", line != null);
			Matcher m = pty.matcher(line);
			if (m.find())
				ptys[n++] = m.group(1);
		}
		Assume.assumeTrue(SerialConnection.isAvailable());
	}

	@After
	public void stopPtyPair() {
		if (socat != null)
			socat.destroy();
	}

	@Test
	public void rtuFramesCrossThePair() throws Exception {
		SerialConnection master = new SerialConnection(ptys[0], new DummyReporter());
		SerialConnection slave = new SerialConnection(ptys[1], new DummyReporter());
		master.setSerialPortParams(19200, 8, 1, "none");
		master.open();
		slave.open();
		// Read holding registers 0 and 1 of slave 1, then the slave's answer 10 and 11, with CRCs.
		byte[] request = {1, 3, 0, 0, 0, 2, (byte) 0xc4, 0x0b};
		byte[] response = {1, 3, 4, 0, 10, 0, 11, (byte) 0x9b, (byte) 0xf6};
		master.write(request, 0, request.length);
		master.drain();
		assertArrayEquals(request, readFrame(slave, request.length));
		slave.write(response, 0, response.length);
		assertArrayEquals(response, readFrame(master, response.length));

		try {
			master.read(new byte[1], 0, 1, 50, true);
			fail("read with nothing sent");
		} catch (HInterruptedIOException e) {
			assertEquals("I120", e.getHelpId());
		}
		master.close();
		try {
			master.read(new byte[1], 0, 1, 50, true);
			fail("read when closed");
		} catch (HEOFException e) {
			assertEquals("I100", e.getHelpId());
		}
		slave.close();
	}

	private static byte[] readFrame(Connection connection, int length) throws Exception {
		byte[] buffer = new byte[256];
		int n = 0;
		while (n < length)
			n += connection.read(buffer, n, buffer.length - n, 1000, n == 0);
		return Arrays.copyOf(buffer, n);
	}
}
