/*
 * Contract for a Modbus command that can be sent with a client and settings and saved as XML. It
 * exposes its actual result and optional expected result, each reporting its exception and
 * response time and supporting a matches test.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

public interface Command<R extends Command.Result> extends Xml.Savable {

	void send(ModbusClient client, Settings settings)
			throws InterruptedException, IOException, ValueException;

	String getTag();

	String getTypeName();

	String getDescription();

	R getActualResult();

	R getExpectedResult();

	interface Result {

		ModbusException getException();

		long getResponseTime();

		boolean matches(Result result);
	}

}
