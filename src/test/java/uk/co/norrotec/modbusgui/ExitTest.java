package uk.co.norrotec.modbusgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * File > Exit stops the back end and ends the program. It ends the JVM, so ModTest runs in a JVM
 * of its own.
 */
public class ExitTest {

	/** ModTest behind the registration check, then File > Exit; exit code 3 if it stays. */
	public static void main(String[] args) throws Exception {
		Frontends.startModTest();
		Frontends.edt(new Frontends.Task() {
			public void run() {
				Frontends.button("Exit").doClick();
			}
		});
		Thread.sleep(10000);
		System.exit(3);
	}

	@Test
	public void exitEndsTheProgram() throws Exception {
		Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator
				+ "bin" + File.separator + "java", "-cp", System.getProperty("java.class.path"),
				ExitTest.class.getName()).inheritIO().start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
	}
}
