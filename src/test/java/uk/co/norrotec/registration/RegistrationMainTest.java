package uk.co.norrotec.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Registration's main prints the key-space figures of Crypt: six named numbers, then three lines
 * each giving a field-maxima product and how it divides into the modulus. main ends with
 * System.exit, so it runs in a JVM of its own.
 */
public class RegistrationMainTest {

    @Test
    public void printsTheKeySpaceFigures() throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
                + File.separator + "java", "-cp", System.getProperty("java.class.path"),
                Registration.class.getName()).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        List<String> lines = new ArrayList<String>();
        for (String line = in.readLine(); line != null; line = in.readLine())
            lines.add(line);
        assertEquals(0, p.waitFor());
        assertEquals(lines.toString(), 9, lines.size());

        String[] names = {"oldCryptMult", "oldCryptMod", "oldCryptMultInv", "cryptMultC",
                "cryptModC", "cryptMultInvC"};
        for (int i = 0; i < names.length; i++)
            assertTrue(lines.get(i), lines.get(i).matches(names[i] + " [1-9][0-9]*"));
        BigInteger cryptModC = new BigInteger(lines.get(4).substring("cryptModC ".length()));

        // "max <what> <product> = cryptMod... / <modulus / product> = <product / modulus> / cryptMod"
        String[] what = {"key value", "product id", "transfer key"};
        for (int i = 0; i < what.length; i++) {
            Matcher m = Pattern.compile("max " + what[i]
                    + " ([1-9][0-9]*) = cryptModC? / ([0-9]+) = ([0-9]+) / cryptMod")
                    .matcher(lines.get(6 + i));
            assertTrue(lines.get(6 + i), m.matches());
            if (i < 2) {
                // The first two divide by cryptModC, printed above.
                BigInteger max = new BigInteger(m.group(1));
                assertEquals(cryptModC.divide(max), new BigInteger(m.group(2)));
                assertEquals(max.divide(cryptModC), new BigInteger(m.group(3)));
            }
        }
    }
}
