/*
 * Starts the application by giving FrontendR a fixed product description and calling its topLevel
 * with the command-line arguments. The nested product class returns constant identity values,
 * reports no slave mode and no tester role, and checks the library's major version before it
 * returns the version string.
 */
package uk.co.norrotec.modmaster;

import uk.co.norrotec.modbusgui.FrontendR;
import uk.co.norrotec.modbusgui.Product;
import uk.co.norrotec.util.Version;

public class ModMaster {
  
      private FrontendR frontend = null;
      
      private static class ModMasterProduct implements Product {

            final static int code = 31;
            final static int majorVersion = 3;

            public Class getProductClass() {
                  return ModMaster.class;
            }

            public int getCode() {
                  return code;
            }

            public int getMajorVersion() {
                  return majorVersion;
            }

            public String getVersion() {

                  // Ends the whole JVM with exit status 22, instead of returning a version,
                  // whenever the library's major version differs from this product's majorVersion.
                  if (Version.getMajorVersion() != majorVersion)
                        System.exit(22);
                  return Version.getProductVersion();
            }

            public String getName() {
                  return "ModMaster";
            }

            public String getDescription() {
                  return "Modbus Diagnostic Master";
            }

            public boolean hasSlaveMode() {
                  return false;
            }

            public boolean isTester() {
                  return false;
            }

      }

      public static void main (String[] args) {
            new FrontendR(new ModMasterProduct()).topLevel(args);
      }
}
