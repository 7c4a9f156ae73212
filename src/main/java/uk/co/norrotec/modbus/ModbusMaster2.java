package uk.co.norrotec.modbus;

/**
 * A {@link RequestHandler} which sends requests through a
 * {@link ModbusConnection} and returns the responses.
 */
public final class ModbusMaster2 implements RequestHandler
{
	/**
	 * The connection to write to.
	 */
	private ModbusConnection connection;

	/**
	 * The number of retries (if necessary).
	 * The maximum number of attempts is one greater than <tt>retries</tt>.
	 */
	private int retries;

	/**
	 * Construct a ModbusMaster2 instance.
	 * The <tt>retries</tt> field is set to 3.
	 * 
	 * @param connection	a ModbusConnection to send through
	 */
	public ModbusMaster2 (ModbusConnection connection)
	{
		this.connection = connection;
		// 3 retries means up to four attempts.
		retries = 3;
	}
	
	/**
	 * Get the connection used by this Master.
	 */
	public final ModbusConnection getConnection ()
	{
		return (connection);
	}

	/**
	 * Set the number of retries.
	 * <p>
	 * The default number of retries is 3 - i.e. a total of four attempts.
	 * 
	 * @param				retries total number of retries
	 */
	public final void setRetries (int retries)
	{
		this.retries = retries;
	}

	/**
	 * Send a request and return its response.
	 * If no response is to be received, an echo response is returned.
	 * Responses from the wrong slave or with the wrong transaction ID
	 * are discarded. An exception response is thrown as a
	 * {@link ModbusResponseException}.
	 * Failed attempts are repeated up to <tt>retries</tt> times, except
	 * for exception codes 1, 2, 3 and 10, which end the attempts at once.
	 * 
	 * @param request	the request to send.
	 * @return the response to the request.
	 */
	public final synchronized ModbusResponse respond (ModbusRequest request)
	{
		try
		{
			ModbusResponse response;
			// Local copy, so reset() nulling the field during a call cannot make this call see
			// null halfway.
			ModbusConnection conn = connection;
			if (conn == null)
				throw new ModbusException (Modbus.ERROR_PATH_UNAVAILABLE,
					"Connection not open");
			
			// Keeps the first failure, or else a slave's exception response, so later failures of
			// the same call do not hide its cause.
			ModbusException deferred = null;

			for (int attempts = 0; attempts <= retries; attempts++)
			{
				try
				{
					// Stale input is dropped before each send, so a late reply to an earlier
					// attempt is not read as this response.
					conn.discardInput ();
					conn.send (request);
					
					// With isBroadcast false and no response expected, an echo is built locally
					// instead of reading.
					if (!conn.isBroadcast ()  &&  !request.getExpectsResponse ())
						return (request.createEchoResponse ());
						
					// Leaves only on a matching response or an exception from receive; each
					// mismatch is logged and skipped.
					for (;;)
					{
						response = (ModbusResponse) conn.receive (false);
						
						if (response.getSlave () != request.getSlave ())
						{
							ModbusPacket.logDiscardedLine (conn.getLog (),
								"Wrong slave id - " + response.getSlave () + " instead of "
									+ request.getSlave ());
							if (deferred == null)
								deferred = new ModbusException (Modbus.ERROR_TIMED_OUT,
									"Wrong slave id: " + response.getSlave ()
									+ " instead of " + request.getSlave ());
						}

						else if (!conn.isBroadcast ()  ||
							(response.getTransactionId () == request.getTransactionId ()))
							
							break;
							
						else
						{
							ModbusPacket.logDiscardedLine (conn.getLog (),
								"Wrong packet id - " + response.getTransactionId () + " instead of "
									+ request.getTransactionId ());
							if (deferred == null)
								deferred = new ModbusException (Modbus.ERROR_TIMED_OUT,
									"Wrong transaction id: " + response.getTransactionId ()
									+ " instead of " + request.getTransactionId ());
						}
					}
					
					if ((response.getFunction () & Modbus.EXCEPTION_BIT) != 0)
						throw new ModbusResponseException (response);
					
					return (response);
				}
				
				catch (ModbusException e)
				{
					if (deferred == null  ||  e instanceof ModbusResponseException)
						deferred = e;
					
					switch (e.getErrorCode ())
					{
						case Modbus.ERROR_ILLEGAL_FUNCTION:
						case Modbus.ERROR_ILLEGAL_DATA_ADDRESS:
						case Modbus.ERROR_ILLEGAL_DATA_VALUE:
						case Modbus.ERROR_PATH_UNAVAILABLE:
							// Pushing attempts past retries ends the loop. Repeating the same
							// request would meet the same rejection.
							attempts = retries + 1;
							break;
					}
				}
			}
			
			if (deferred == null)
				deferred = new ModbusException (Modbus.ERROR_TIMED_OUT, "Timed out");
			
			throw (deferred);
		}

		catch (Throwable t)
		{
			// Rethrows the original throwable unchanged, including checked ModbusException, which
			// respond does not declare.
			throw sneakyThrow (t);
		}
	}
	
	/**
	 * Reset this Master.
	 * If the connection is non-null, close it. Nullify it.
	 */
	public final void reset ()
	{
		// The field is cleared before closing, so later calls to respond fail with code 10.
		ModbusConnection c = connection;
		connection = null;
		if (c != null)
			c.close ();
	}

	/**
	 * Rethrow a throwable without declaring it.
	 */
	@SuppressWarnings ("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow (Throwable t) throws T
	{
		throw (T) t;
	}
}
