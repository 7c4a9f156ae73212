package uk.co.norrotec.modbus;

// Passes requests to the upstream handler and returns its response.
// When a downstream handler is present, write requests are passed on to
// it, and the data read by read requests is passed on as derived requests.

public class Monitor implements RequestHandler
{
	private RequestHandler upstream, downstream;

// The downstream handler may be null.

	public Monitor(RequestHandler upstream, RequestHandler downstream)
	{
		this.upstream = upstream;
		this.downstream = downstream;
	}

	/**
	 * The write request copies the request's first four bytes (start and quantity), then adds the
	 * response's byte count and data.
	 */
	private void sendDerived(ModbusRequest request,
		ModbusResponse response, int function)
		throws ModbusException
	{
		if (response == null)
			return;

		RequestHandler to = downstream;
		if (to == null)
			return;

		ModbusRequest derivedRequest = new ModbusRequest(
			request.getSlave(), function);
		derivedRequest.writeShort(request.readUnsignedShort(0));
		derivedRequest.writeShort(request.readUnsignedShort(2));
		int size = response.readUnsignedByte(0);
		derivedRequest.writeByte((byte)size);
		derivedRequest.writeBytes(response.readBytes(1, size));
		to.respond(derivedRequest);
	}

	@Override
	public final ModbusResponse respond(ModbusRequest request)
		throws ModbusException
	{
		RequestHandler from = upstream;
		if (from == null)
			throw new IllegalStateException("Monitor is closed");

// Copy the response, giving it the transaction id of the request.

		ModbusResponse response0 = from.respond(request);
		// The copy carries the request's transaction id instead of the upstream one.
		ModbusResponse response = new ModbusResponse(
			response0.getSlave(), response0.getFunction(), request.getTransactionId());
		response.writeBytes(response0.getData());

		RequestHandler to = downstream;
		if (to != null)
		{
			// Downstream failures are swallowed so that the master always gets the upstream
			// response.
			try
			{
// Pass the request, or a request derived from it, downstream.

				switch (request.getFunction())
				{
				case 1:
					sendDerived(request, response,
						15);
					break;
				case 5:
					to.respond(request);
					break;
				case 15:
					to.respond(request);
					break;
				case 2:
					sendDerived(request, response,
						66);
					break;
				case 4:
					sendDerived(request, response,
						65);
					break;
				case 3:
					sendDerived(request, response,
						16);
					break;
				// The write part is passed on unchanged; the data read back is then sent as a
				// derived function 16 write.
				case 23:
					to.respond(request);
					sendDerived(request, response,
						16);
					break;
				case 6:
					to.respond(request);
					break;
				case 16:
					to.respond(request);
					break;
				case 22:
					to.respond(request);
					break;
				}
			}
			catch (ModbusException e)
			{
// just ignore and proceed
			}
		}

// Now return the value that the master requires:

		return response;
	}

	@Override
	public final void reset()
	{
// First the upstream handler:

		RequestHandler stack = upstream;
		// Both fields are cleared before reset, so any later respond throws IllegalStateException.
		upstream = null;
		if (stack != null)
			stack.reset();

// Then downstream, if present:

		stack = downstream;
		downstream = null;
		if (stack != null)
			stack.reset();
	}

	public static String simpleName(Throwable t)
	{
		String s = t.getClass().getName();
		int n = s.lastIndexOf('.');
		if (n >= 0)
			s = s.substring(n + 1);
		return s;
	}

	public static String describe(Throwable t)
	{
		// Without a message, the simple class name is used; any cause message is appended after a
		// colon.
		String s = t.getMessage();
		if (s == null)
			s = simpleName(t);
		Throwable cause = t.getCause();
		if (cause != null && cause.getMessage() != null)
			s += ": " + cause.getMessage();
		return s;
	}
}
