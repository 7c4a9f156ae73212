/*
 * Holds one Modbus request with an arbitrary function code and a payload of 8-bit values. send()
 * runs it through a ModbusClient and stores the reply, or the ModbusException, as the actual
 * Result. The tester constructor also stores an expected Result, which can be compared with the
 * actual one using Result.matches. save writes the command as XML. The private XmlLoader reads it
 * back, collecting child tags into its own fields until end() builds the command and passes it to
 * the receiver.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusRequest;
import uk.co.norrotec.modbus.ModbusResponse;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * A custom command is an arbitrary function and an array of 8-bit integers to
 * send.
 */
public class CommandCustom implements Command<CommandCustom.Result>
    {
    /**
     * XML tag for a custom command in a suite
     */
    public static final String tag = "cmd_custom";
    /**
     * Human-readable name for this type of command
     */
    public static final String typeName = "Custom Command";

    private final String name;
    private final int slaveId;
    private final int function;
    /**
     * Cloned on construction, but getSendData returns this array itself.
     */
    private final Numeric.Value[] sendData;
    /**
     * Null until send() runs, and replaced on every send.
     */
    private Result actualResult;
    /**
     * Null when built with the four-argument constructor. equals and save treat null as "no
     * expected result".
     */
    private final Result expectedResult;


    /**
     * A sequence of received data bytes, or an exception.
     */
    @SuppressWarnings ("synthetic-access")
    public class Result implements Command.Result
        {
        // Empty when send() caught an exception. From the loader it may also be empty when
        // comparison is off.
        private final Numeric.Value[] receiveData;
        private final ModbusException exception;


        Result (Numeric.Value[] receiveData, 
                ModbusException exception)
            {
            this.receiveData = receiveData;
            this.exception = exception;
            }


        public ModbusException getException ()
            {
            return (exception);
            }


        public Numeric.Value[] getReceiveData ()
            {
            return (receiveData);
            }


        // The argument is the reference result and must be a CommandCustom Result, because it is
        // cast. If the reference holds an exception, only the exceptions are compared. If it holds
        // none but this result does, there is no match. Otherwise the data arrays are compared
        // element by element with Numeric.matches.
        public boolean matches (Command.Result result)
            {
            Result cr = (Result) result;

            if (cr.exception != null)
                return (cr.exception.matches (exception));
            if (exception != null)
                return (false);

            return (Numeric.matches (cr.receiveData, receiveData));
            }

        // Same order as matches but with exact equality. When the other result has an exception,
        // only exception equality decides. Otherwise the data arrays must be equal under
        // Arrays.equals.
        public boolean equals (Object o)
            {
            if (this == o)
                return true;
            if (o == null)
                return false;
            if (o.getClass () != getClass ())
                return false;

            Result cr = (Result) o;

            if (cr.exception != null)
                return (cr.exception.equals (exception));
            if (exception != null)
                return (false);
            if (! Arrays.equals (cr.receiveData, receiveData))
                return (false);
            return (true);
            }


        // Returning the same value for every Result keeps hashCode consistent with equals whatever
        // the contents.
        public int hashCode ()
            {
            return (0);
            }
        }


    /**
     * Constructs a new <code>CommandCustom</code>.
     *
     * @param name command name
     * @param slaveId modbus slave ID to use
     * @param function function code
     * @param sendData data to send in request
     * @param expectedException expected exception
     * @param expectedResult expected receive data
     */
    CommandCustom (String name, 
                 int slaveId, 
                 int function, 
                 Numeric.Value[] sendData,
                 ModbusException expectedException, 
                 Numeric.Value[] expectedResult)
        {
        // sendData is cloned, so later changes to the caller's array do not reach this command. A
        // null array throws NullPointerException. The expected data and exception are wrapped
        // together even if both are null.
        super ();
        this.name = name;
        this.slaveId = slaveId;
        this.function = function;
        this.sendData = sendData.clone ();
        this.expectedResult =
            new Result (expectedResult, expectedException);
        this.actualResult = null;
        }


    /**
     * Constructs a new <code>CommandCustom</code>.
     *  
     * @param name command name
     * @param slaveId modbus slave ID to use
     * @param function function code
     * @param sendData data to send in request
     */
    CommandCustom (String name, 
                   int slaveId,
                   int function,
                   Numeric.Value[] sendData)
        {
        super ();
        this.name = name;
        this.slaveId = slaveId;
        this.function = function;
        this.sendData = sendData.clone ();
        // Without an expected result, the command holds nothing for a later comparison.
        this.expectedResult = null;
        this.actualResult = null;
        }


    public int getSlaveId ()
        {
        return (slaveId);
        }


    public int getFunction ()
        {
        return (function);
        }


    /**
     * Returns the internal array, not a copy.
     */
    public Numeric.Value[] getSendData ()
        {
        return (sendData);
        }


    public Result getActualResult ()
        {
        return (actualResult);
        }


    public Result getExpectedResult ()
        {
        return (expectedResult);
        }


    /**
     * Compares name, slave ID, function, send data and expected result. actualResult is ignored,
     * so a sent command equals an unsent copy.
     */
    @Override
    public boolean equals (Object o)
        {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (o.getClass () != getClass ())
            return false;

        CommandCustom cmd = (CommandCustom) o;
        if (!cmd.name.equals (name))
            return false;
        if (cmd.slaveId != slaveId)
            return false;
        if (cmd.function != function)
            return false;

        if (!Arrays.equals (cmd.sendData, sendData))
            return false;
          
        if (expectedResult == null)
            return (cmd.expectedResult == null);

        return (expectedResult.equals (cmd.expectedResult));
        }


    @Override
    public int hashCode ()
        {
        // Uses every field equals compares except expectedResult, so equal commands still get
        // equal hashes. The seed is 3, and each field is mixed in with a multiplier of 29.
        int hash = 3;
        hash = 29 * hash + name.hashCode ();
        hash = 29 * hash + slaveId;
        hash = 29 * hash + function;
        hash = 29 * hash + Arrays.hashCode (sendData);
        return hash;
        }


    @Override
    public String toString ()
        {
        return (name);
        }


    public String getTypeName ()
        {
        return (typeName);
        }


    public String getTag ()
      {
      return tag;
      }


    /**
     * Builds the request from the slave ID, the function, a transaction ID from the client and
     * sendData packed into bytes. The reply bytes are unpacked back into values. A ModbusException
     * is stored as a result with empty data instead of being thrown. InterruptedException,
     * IOException and ValueException propagate and leave actualResult as it was.
     */
    public void send (ModbusClient client, Settings settings)
        throws InterruptedException, IOException, ValueException
        {
        try
            {
            ModbusRequest request =
                new ModbusRequest (slaveId, 
                                   function,
                                   client.genTransId (),
                                   Numeric.toByteArray (sendData));
            ModbusResponse response = client.handleRequest (request);
            actualResult =
                new Result (Numeric.fromByteArray (response.getData ()), 
                            null);

            }
        catch (ModbusException e)
            {
            actualResult = new Result (new Numeric.Value[0], e);
            }
        }


    public void save (Xml.Saver saver)
        throws IOException
        {
        saver.saveValue ("name", name);
        saver.saveValue ("slaveid", slaveId);
        saver.saveValue ("function", function);
        // Tag names here match those that XmlLoader.startChild recognises.
        saver.saveValue ("senddata", sendData, 16);
        // The result element is written only when an expected result exists. Inside it,
        // receivedata is always written and exception only when one is set.
        if (expectedResult != null)
            {
            saver.startTag ("result");
            saver.saveValue ("receivedata", expectedResult.receiveData, 16);
        
            if (expectedResult.exception != null)
              CommandResult.saveException (saver, expectedResult.exception);
        
            saver.endTag ("result");
            }
        }

    /**
     * Gets a {@link Xml.Loader} that can load a custom function command from
     * a suite XML document.
     *
     * @param receiver the receiver for the loaded command
     * @param isTester is loading for the Tester tab
     * @return a new {@link Xml.Loader}
     */
    public static Xml.Loader
    getXmlLoader (Xml.Receiver<Command> receiver, boolean isTester)
        {
        return (new XmlLoader (receiver, isTester));
        }


    /**
     * XmlLoader loads a command from a suite document.
     */
    private static class XmlLoader extends Xml.AbstractLoader
        {
        /**
         * Collects values from child tags as they are parsed, then end() uses them to build the
         * command.
         */
        private final Xml.Receiver<Command> receiver;
        private final boolean isTester;
        private String name;
        private int slaveId;
        private int function;
        private Numeric.Value[] sendData;
        private boolean compareData;
        private Numeric.Value[] receiveData;
        private ModbusException exception;


        XmlLoader (Xml.Receiver<Command> receiver, boolean isTester)
            {
            super ();
            this.receiver = receiver;
            this.isTester = isTester;
            // Defaults: an empty name and no send data (both rejected by end()), slave 1, function
            // 0, and comparison on.
            name = "";
            slaveId = 1;
            function = 0;
            sendData = null;
            compareData = true;
            receiveData = null;
            exception = null;
            }

        /**
         * Returns a child loader for each known tag, and each child loader stores its parsed value
         * in this loader's fields. Unknown tags return null.
         */
        public Xml.Loader startChild (String tag)
            {
            if (tag.equals ("name"))
                {
                return (new Xml.StringLoader (new Xml.Receiver<String> ()
                  {
                  public void receive (String value)
                      throws ValueException
                    {
                    // An empty name is rejected as soon as the tag is read, not only in end().
                    if (value.equals (""))
                        throw new ValueException ("Name missing");
                    name = value;
                    }
                  }));
                }
            if (tag.equals ("slaveid"))
                {
                // Slave IDs are limited to 1 to 255, the same range as the GUI field.
                return (new Xml.IntegerLoader (1, 255,
                                           new Xml.Receiver<Integer> ()
                  {
                  public void receive (Integer value)
                    {
                    slaveId = value;
                    }
                  }));
                }
            if (tag.equals ("function"))
                {
                // Any function code from 0 to 255 is accepted.
                return (new Xml.IntegerLoader (0, 255,
                                           new Xml.Receiver<Integer> ()
                  {
                  public void receive (Integer value)
                    {
                    function = value;
                    }
                  }));
                }
            if (tag.equals ("senddata"))
                {
                // Send data is parsed as an array of int8 values.
                return (new Xml.NumericArrayLoader (Numeric.Type.int8, 16, true,
                                                new Xml.Receiver<Numeric.Value[]> ()
                    {
                    public void receive (Numeric.Value[] value)
                        {
                        sendData = value;
                        }
                    }));
                }
            if (tag.equals ("comparevalues"))
                {
                return (new Xml.BooleanLoader (new Xml.Receiver<Boolean> ()
                    {
                    public void receive (Boolean value)
                        throws ValueException
                        {
                        compareData = value;
                        }
                    }));
                }
            if (tag.equals ("result"))
                {
                // The result element gets its own nested loader, which accepts only receivedata
                // and exception children and writes into the outer loader's fields.
                return (new Xml.AbstractLoader ()
                    {
                    public Xml.Loader startChild (String tag)
                        {
                        if (tag.equals ("receivedata"))
                            {
                            return (new Xml.NumericArrayLoader (Numeric.Type.int8, 16, true,
                                                            new Xml.Receiver<Numeric.Value[]> ()
                                {
                                public void receive (Numeric.Value[] value)
                                    {
                                    receiveData = value;
                                    }
                                }));
                            }
                        if (tag.equals ("exception"))
                            {
                            return (CommandResult.getExceptionLoader 
                                        (new Xml.Receiver<ModbusException> ()
                                {
                                public void receive (ModbusException value)
                                    {
                                    exception = value;
                                    }
                                }));
                            }
                        return (null);
                        }

                    });
                }
            return (null);
            }


        /**
         * Runs after all children are read. Text directly inside the command element is rejected,
         * and name and senddata are required.
         */
        public void end (String value) throws ValueException
            {
            if (!value.equals (""))
                throw new ValueException ("Value not allowed");
            if (name.equals (""))
                throw new ValueException ("<name> missing");
            if (sendData == null)
                throw new ValueException ("<senddata> missing");

            CommandCustom cmd;
            if (isTester)
                {
                // In the tester, the expected data becomes empty if none was loaded, if an
                // exception is expected, or if comparevalues was false. Example: comparevalues
                // false with receivedata present clears the data but keeps any exception.
                if (receiveData == null || exception != null || !compareData)
                    receiveData = new Numeric.Value[0];
                cmd = new CommandCustom (name, 
                                         slaveId, 
                                         function, 
                                         sendData,
                                         exception, 
                                         receiveData);
                receiver.receive (cmd);
                }
            else
                {
                // The commands tab ignores loaded result data, exception and comparevalues.
                cmd = new CommandCustom (name,
                                         slaveId, 
                                         function, 
                                         sendData);
                receiver.receive (cmd);
                }
            }
        }
    }
