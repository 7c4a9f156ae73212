/*
 * Starts the Modbus tester: main wraps a fixed product description in a FrontendT and hands it the
 * command-line arguments. The nested product reports product code 37, major version 2, tester mode
 * on and slave mode off. Asking it for the version string also checks that the build's major
 * version matches that constant.
 */
package uk.co.norrotec.modtest;

import uk.co.norrotec.modbusgui.FrontendT;
import uk.co.norrotec.modbusgui.Product;
import uk.co.norrotec.util.Version;

public class ModTest {
    private FrontendT frontend = null;
    private static class ModTestProduct implements Product {
        final static int code = 37;
        final static int majorVersion = 2;

        public Class getProductClass() {
            return ModTest.class;
        }

        public int getCode() {
            return code;
        }

        public int getMajorVersion() {
            return majorVersion;
        }

        /**
         * Exits the whole process with status 22 when Version reports a major version other than
         * 2, so a mismatched build stops before any version text is returned.
         */
        public String getVersion() {
            if (Version.getMajorVersion() != majorVersion)
                System.exit(22);

            return Version.getProductVersion();
        }

        public String getName() {
            return "ModTest";
        }

        public String getDescription() {
            return "Modbus Tester";
        }

        public boolean hasSlaveMode() {
            return false;
        }

        public boolean isTester() {
            return true;
        }
    }

    public static void main(String[] args) {
        FrontendT fe = new FrontendT(new ModTestProduct());

        fe.topLevel(args);
    }
}
