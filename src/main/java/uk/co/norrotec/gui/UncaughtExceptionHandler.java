package uk.co.norrotec.gui;

import java.awt.HeadlessException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Swing GUI exception handler. Usage is as follows:
 * 
 * <pre>
 * try {
 *    Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(PRODUCT_NAME));
 * } catch (SecurityException e) {
 *    System.err.println(PRODUCT_NAME + " is unable to set uncaught exception handler");
 * }
 * </pre>
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
   /** Product name */
   private final String productName;

   /** Reserved block of memory */
   private byte[] reservedMemory;

   /**
    * Creates the handler.
    * 
    * @param productName
    *           the product's name (e.g. ABTextEditor)
    */
   public UncaughtExceptionHandler(String productName) {
      this.productName = productName;
      // This block is held only so that it can be released on an OutOfMemoryError, leaving room to
      // show the error dialog.
      reservedMemory = new byte[10000];
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.
    * Thread, java.lang.Throwable)
    */
   @Override
   public void uncaughtException(Thread thread, final Throwable e) {
      // Check for headless operation
      if (e instanceof java.awt.HeadlessException) {
         // CHECKSTYLE:OFF
         System.err.println(e.getMessage());
         // CHECKSTYLE:ON
         System.exit(1);
      }

      // CHECKSTYLE:OFF
      System.err.println("Uncaught exception in thread '" + thread.getName() + "'");
      e.printStackTrace();
      // CHECKSTYLE:ON

      // If we have run out of memory, release the reserved block and let the
      // GUI thread report the error and shut down the JVM.
      if (e instanceof java.lang.OutOfMemoryError) {
         // Dropping the only reference lets the garbage collector reclaim the reserved block.
         reservedMemory = null;
         // The dialog is shown on the event dispatch thread. The JVM exits only after the user
         // dismisses the modal dialog.
         SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
               JOptionPane.showMessageDialog(null, "Out of memory: " + e.getMessage(), productName
                     + " - Out of memory", JOptionPane.ERROR_MESSAGE);
               System.exit(1);
            }
         });
      } else {
         // Any other uncaught exception ends the JVM with status 1 once the stack trace has been
         // printed.
         System.exit(1);
      }
   }

} // end of class UncaughtExceptionHandler
