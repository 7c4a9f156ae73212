/*
 * Describes a Modbus request that can be saved as XML and sent through a ModbusClient using engine
 * settings. It holds an actual result from sending and an expected result of the same type. Each
 * result exposes any Modbus exception and can be compared with an expected result.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

public
interface Command<R extends Command.Result>
extends Xml.Savable
{
    void send(ModbusClient client, Settings engineSettings)
	throws InterruptedException, IOException, ValueException;
    String getTag();
    String getTypeName();
    R getActualResult();
    R getExpectedResult();

    interface
    Result
    {
	ModbusException getException();
	boolean matches(Result expectedResult);
    }
}
