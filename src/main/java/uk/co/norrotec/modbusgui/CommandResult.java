/*
 * Carries the outcome of running a command: a Modbus exception or none, plus a response time in
 * milliseconds. Factory methods hand back one shared no-error instance when there is neither, and
 * equality, hashing and matching look only at the exception, never the time. Saving writes just
 * the exception as an exception element with error and is_response children; the nested loader
 * reads that element back and passes a rebuilt ModbusException to a receiver.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/** Result of executing a Command. */
public class CommandResult
  implements Command.Result, Xml.Savable
  {
    // Instance data

    private final ModbusException exception;
    /**
     * Not part of equals, hashCode or save.
     */
    private final long responseTime; // milliseconds

    /**
     * Shared instance returned by every factory method when there is no exception and no response
     * time.
     */
    private static CommandResult NO_ERROR = new CommandResult (null, 0);
    
    // Constructors

    private CommandResult (ModbusException exception, 
                               long responseTime)
      {
        this.exception = exception;
        this.responseTime = responseTime;
      }

    // Factory methods

    public static CommandResult create (ModbusException exception)
      {
        if (exception == null)
          return NO_ERROR;
        
        // A result with an exception always has a response time of zero.
        return new CommandResult (exception, 0);
      }
    
    public static CommandResult create (long responseTime)
      {
        // A zero time cannot be told apart from no time and gives the shared instance.
        if (responseTime == 0)
          return NO_ERROR;
        
        return new CommandResult (null, responseTime);
      }
    
    public static CommandResult create ()
      {
        return NO_ERROR;
      }
    
    // Instance methods

    /** Get ModbusException if present.
      * @return response exception, if present; otherwise null. */
    @Override
    public ModbusException getException ()
      {
        return exception;
      }

    /** Get response time if available.
      * Note: the response time is not saved, so it is not
      * available when a file is re-loaded. 
      * @return response time in milliseconds. */
    @Override
    public long getResponseTime ()
      {
        return responseTime;
      }

    @Override
    public boolean matches (Command.Result other)
      {
        // The other result must be a CommandResult or the cast throws; matching is left to the
        // other's exception.
        CommandResult o = (CommandResult)other;
        if (o.exception == null)
          return exception == null;
        return o.exception.matches (exception);
      }
    
    // ---------- Overridden methods
    
    @Override
    public boolean equals (Object o)
      {
        if (this == o) return true;
        if (o == null) return false;
        // Requires the exact same class, not a subclass.
        if (o.getClass () != getClass ())
          return false;
        CommandResult cr = (CommandResult)o;
        if (cr.exception == null)
          return exception == null;
        return cr.exception.equals (exception);
      }

    @Override
    public int hashCode ()
      {
        // Depends only on the exception, as equals does.
        return exception == null ? 0 : exception.hashCode ();
      }

    // ---------- Implementation of Xml.Savable interface

    @Override
    public void save (Xml.Saver saver)
      throws IOException
      {
        saveException (saver,
                       exception);
      }

    // ---------- Static methods
    
    public static void saveException (Xml.Saver saver,
                                      ModbusException exception)
      throws IOException
      {
        // A result without an exception writes nothing, so no exception element is saved for it.
        if (exception == null)
          return;
        saver.startTag ("exception");
        saver.saveValue ("error",
                         exception.getErrorCode ());
        saver.saveValue ("is_response",
                         exception.isResponse ());
        saver.endTag ("exception");        
      }

    public static Xml.Loader getExceptionLoader (Xml.Receiver<ModbusException> receiver)
      {
        return new XmlLoader (receiver);
      }
    
    // ---------- Nested classes

    private static class XmlLoader extends Xml.AbstractLoader
      {
        private final Xml.Receiver<ModbusException> receiver;
        /**
         * Zero marks the error code as not yet read; end rejects it.
         */
        private int error;
        private boolean isResponse;

        XmlLoader (Xml.Receiver<ModbusException> receiver)
          {
            this.receiver = receiver;
            error = 0;
            isResponse = false;
          }

        // ---------- Overridden methods

        @Override
        public Xml.Loader startChild (String tag)
          {
            // Error codes are accepted from 0 to 255; any other tag gets a null loader.
            if (tag.equalsIgnoreCase ("error"))
              return new Xml.IntegerLoader (0, 255,
                              new Xml.Receiver<Integer> ()
                                {
                                  @Override
                                  public void receive (Integer value)
                                    {
                                      error = value;
                                    }
                                  });
            if (tag.equalsIgnoreCase ("is_response"))
              return new Xml.BooleanLoader (
                              new Xml.Receiver<Boolean> ()
                                {
                                  @Override
                                  public void receive (Boolean value)
                                    {
                                      isResponse = value;
                                    }
                                  });
            return null;
          }

        @Override
        public void end (String value)
          throws ValueException
          {
            // The element may hold child elements but no text of its own.
            if (!value.equals (""))
              throw (new ValueException ("Value not allowed"));

            if (error == 0)
              throw (new ValueException ("<error> missing"));

            // The saved error code is ignored if the result is not a
            // response; only a time-out is kept as such.
            String message = null;
            // Example: is_response false with error 11 keeps 11 as "Timed out"; with error 5 the
            // code becomes 3 with "Invalid response". Responses keep their code with a null
            // message.
            if (! isResponse)
              {
                if (error == 11)
                  message = "Timed out";
                else
                  {
                    error = 3;
                    message = "Invalid response";
                  }
              }

            ModbusException e =
              new ModbusException (error, null, message, isResponse);
            receiver.receive (e);
          }
        }
  }
