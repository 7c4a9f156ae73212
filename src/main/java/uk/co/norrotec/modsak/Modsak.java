/*
 * Entry point that describes the Modsak product through a Product implementation and hands it to
 * FrontendR, whose topLevel receives the command-line arguments. The product reports code 23,
 * major version 2, its name and description, slave mode support and that it is not a tester. The
 * full version string is fetched from Version on each call.
 */
package uk.co.norrotec.modsak;

import uk.co.norrotec.modbusgui.FrontendR;
import uk.co.norrotec.modbusgui.Product;
import uk.co.norrotec.util.Version;

public class Modsak {
    
    private FrontendR frontend = null;

    /** Modsak product */

    private static class ModsakProduct implements Product {

        @Override
        public Class getProductClass() {
            return Modsak.class;
        }
        
        @Override
        public int getCode() {
            return 23;
        }

        @Override
        public int getMajorVersion() {
            return 2;
        }

        @Override
        public String getVersion() {
            return Version.getProductVersion();
        }

        @Override
        public String getName() {
            return "Modsak";
        }

        @Override
        public String getDescription() {
            return "Modbus Diagnostic Tool";
        }

        @Override
        public boolean hasSlaveMode() {
            return true;
        }
        
        @Override
        public boolean isTester() {
            return false;
        }
    }
    
    // ------------------------------------------------------------------------
    // Main program
    // ------------------------------------------------------------------------
    
    public static void main(String[] args) {
    	
		// A fresh product instance is built for this run; main keeps no reference to the frontend
		// it creates.
		new FrontendR(new ModsakProduct()).topLevel(args);
    }
}
