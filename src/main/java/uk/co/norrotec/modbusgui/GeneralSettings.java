/*
 * Holds the general settings as observable variables, sets their defaults from the product's
 * capabilities, writes them to the configuration through a Saver, and reads them back through the
 * nested XmlLoader. Some variables exist only for products that are not testers or that have a
 * slave mode; they stay null otherwise, and both saving and loading skip them with null checks.
 * The class also acts as a tracer factory. Each tracer it creates stays in a list until
 * deleteTracer removes it, and a listener shared by the five trace variables pushes every change
 * to the tracers in that list.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.LinkedList;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.modbus.Tracer;
import uk.co.norrotec.modbus.TracerFactory;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.util.SimpleVariable;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;
import uk.co.norrotec.xml.Xml;
import uk.co.norrotec.xml.Xml.AbstractLoader;
import uk.co.norrotec.xml.Xml.BooleanLoader;
import uk.co.norrotec.xml.Xml.IntegerLoader;
import uk.co.norrotec.xml.Xml.Loader;
import uk.co.norrotec.xml.Xml.Receiver;
import uk.co.norrotec.xml.Xml.Saver;
import uk.co.norrotec.xml.Xml.StringLoader;

/**
 * Provides variables for general settings such as mode and tracing. The values
 * are stored in the configuration file.
 */
public class GeneralSettings implements Xml.Savable, TracerFactory {

	/**
	 * Each MIN/MAX pair is passed to an IntegerLoader as the accepted range for the matching
	 * element, so the slave ID read from the configuration must lie between 0 and 255 inclusive.
	 */
	public static final int MIN_SLAVE_ID = 0x00;
	public static final int MAX_SLAVE_ID = 0xff;
	public static final int MIN_REQUEST_DELAY = 0;
	/**
	 * Integer.MAX_VALUE as the upper bound means the delays and timeout are limited only from
	 * below, by zero.
	 */
	public static final int MAX_REQUEST_DELAY = Integer.MAX_VALUE;
	public static final int MIN_RESPONSE_DELAY = 0;
	public static final int MAX_RESPONSE_DELAY = Integer.MAX_VALUE;
	public static final int MIN_PASS_DELAY = 0;
	public static final int MAX_PASS_DELAY = Integer.MAX_VALUE;
	public static final int MIN_RETRIES = 0;
	/**
	 * Retries is the only count here with an upper bound below the int range: a configured value
	 * of 101 is outside the range handed to the loader.
	 */
	public static final int MAX_RETRIES = 100;
	public static final int MIN_REPLY_TIMEOUT = 0;
	public static final int MAX_REPLY_TIMEOUT = Integer.MAX_VALUE;

	/**
	 * Decides which optional variables the constructor creates; save also checks isTester directly
	 * to decide whether to write the read and write trace flags.
	 */
	private final Product product;

	/**
	 * Null unless product.hasSlaveMode(), like responseDelay; save and the loader test for null
	 * before touching it.
	 */
	private final Variable<Backend.Mode> mode;
	/**
	 * Null for tester products, as are singleValue, singleWrite, continuePolling and passDelay, so
	 * callers of their getters must allow for null.
	 */
	private final Variable<Boolean> poll;
	private final Variable<Integer> slaveId;
	/**
	 * The five trace flags all default to false, and a change to any of them is copied into every
	 * registered tracer.
	 */
	private final Variable<Boolean> tracingSetting;
	private final Variable<Boolean> intTraceSetting;
	private final Variable<Boolean> rawTraceSetting;
	private final Variable<Boolean> readTraceSetting;
	private final Variable<Boolean> writeTraceSetting;
	private final Variable<Boolean> singleValue;
	private final Variable<Boolean> singleWrite;
	private final Variable<Boolean> continuePolling;
	private final Variable<Integer> requestDelay;
	private final Variable<Integer> responseDelay;
	private final Variable<Integer> passDelay;
	private final Variable<Integer> retries;
	private final Variable<Integer> replyTimeout;
	private final Variable<Integer> maxPdu;
	private final Variable<Boolean> checkCountLimits;
	private final Variable<Boolean> strictChecking;
	private final Variable<Boolean> allowLongMessages;
	private final Variable<Boolean> useBrowser;

	/**
	 * Tracers registered by createTracer and dropped by deleteTracer; the shared trace listener
	 * walks this list on every trace-flag change.
	 */
	private final LinkedList<Tracer> tracers;

	/**
	 * Constructs the variables. Sets them to default values.
	 * 
	 * @param product
	 *            The product being tested or emulated
	 */
	public GeneralSettings(Product product) {
		this.product = product;

		tracers = new LinkedList<>();

		tracingSetting = new SimpleVariable<>(false);
		rawTraceSetting = new SimpleVariable<>(false);
		intTraceSetting = new SimpleVariable<>(false);
		readTraceSetting = new SimpleVariable<>(false);
		writeTraceSetting = new SimpleVariable<>(false);
		// The listener ignores which variable fired and reapplies all five flags to each tracer,
		// so each tracer ends up matching the full current set whichever flag changed.
		ValueListener tracerListener = new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				for (Tracer tracer : tracers) {
					enableTracer(tracer);
				}
			}
		};
		tracingSetting.addValueListener(tracerListener);
		rawTraceSetting.addValueListener(tracerListener);
		intTraceSetting.addValueListener(tracerListener);
		readTraceSetting.addValueListener(tracerListener);
		writeTraceSetting.addValueListener(tracerListener);

		// Slave ID and request delay exist for every product, with defaults 1 and 0.
		slaveId = new SimpleVariable<>(1);
		requestDelay = new SimpleVariable<>(0);
		// Tester products get none of the polling-related variables, while other products get them
		// with polling off and a pass delay of 500.
		if (product.isTester()) {
			poll = null;
			singleValue = null;
			singleWrite = null;
			continuePolling = null;
			passDelay = null;
		} else {
			poll = new SimpleVariable<>(false);
			singleValue = new SimpleVariable<>(false);
			singleWrite = new SimpleVariable<>(false);
			continuePolling = new SimpleVariable<>(false);
			passDelay = new SimpleVariable<>(500);
		}
		// Products with a slave mode start in master mode with a response delay of 0.
		if (product.hasSlaveMode()) {
			mode = new SimpleVariable<>(Backend.Mode.master);
			responseDelay = new SimpleVariable<>(0);
		} else {
			mode = null;
			responseDelay = null;
		}
		retries = new SimpleVariable<>(2);
		replyTimeout = new SimpleVariable<>(1000);
		// The default of 253 lies inside the 20 to 65534 range that the loader enforces for
		// maxpdu.
		maxPdu = new SimpleVariable<>(253);
		checkCountLimits = new SimpleVariable<>(true);
		strictChecking = new SimpleVariable<>(true);
		allowLongMessages = new SimpleVariable<>(false);
		useBrowser = new SimpleVariable<>(false);
	}

	/**
	 * Copies all five trace flags onto one tracer; used both when a tracer is created and whenever
	 * any flag changes.
	 */
	private void enableTracer(Tracer tracer) {
		tracer.setTracing(tracingSetting.getValue());
		tracer.setRawTraceEnabled(rawTraceSetting.getValue());
		tracer.setIntTraceEnabled(intTraceSetting.getValue());
		tracer.setReadTraceEnabled(readTraceSetting.getValue());
		tracer.setWriteTraceEnabled(writeTraceSetting.getValue());
	}

	@Override
	public Tracer createTracer(Reporter reporter) {
		// The tracer is listed before its flags are applied, so from this point later flag changes
		// also reach it, and it starts with the current settings.
		Tracer tracer = new Tracer(reporter);
		tracers.add(tracer);
		enableTracer(tracer);
		return tracer;
	}

	@Override
	public void deleteTracer(Tracer tracer) {
		// A tracer that is not in the list is simply not found and nothing changes; once removed,
		// it no longer receives flag changes.
		tracers.remove(tracer);
	}

	/**
	 * @return The variable for the slave ID
	 */
	public Variable<Integer> getSlaveId() {
		return slaveId;
	}

	/**
	 * @return The variable for the mode
	 */
	public Variable<Backend.Mode> getMode() {
		// With assertions disabled this returns null for products without a slave mode instead of
		// failing.
		assert product.hasSlaveMode();
		return mode;
	}

	/**
	 * @return The variable for the tracing setting
	 */
	public Variable<Boolean> getTracingSetting() {
		return tracingSetting;
	}

	/**
	 * @return The variable for the raw trace setting
	 */
	public Variable<Boolean> getRawTraceSetting() {
		return rawTraceSetting;
	}

	/**
	 * @return The variable for the int trace setting
	 */
	public Variable<Boolean> getIntTraceSetting() {
		return intTraceSetting;
	}

	/**
	 * @return The variable for the read trace setting
	 */
	public Variable<Boolean> getReadTraceSetting() {
		return readTraceSetting;
	}

	/**
	 * @return The variable for the write trace setting
	 */
	public Variable<Boolean> getWriteTraceSetting() {
		return writeTraceSetting;
	}

	/**
	 * @return The variable for the single value setting
	 */
	public Variable<Boolean> getSingleValue() {
		// Returns null for tester products, as do getSingleWrite, getPoll, getContinuePolling and
		// getPassDelay.
		return singleValue;
	}

	/**
	 * @return The variable for the single write setting
	 */
	public Variable<Boolean> getSingleWrite() {
		return singleWrite;
	}

	/**
	 * @return The variable for the poll setting
	 */
	public Variable<Boolean> getPoll() {
		return poll;
	}

	/**
	 * @return The variable for the continue-polling setting
	 */
	public Variable<Boolean> getContinuePolling() {
		return continuePolling;
	}

	/**
	 * @return The variable for the request delay
	 */
	public Variable<Integer> getRequestDelay() {
		return requestDelay;
	}

	/**
	 * @return The variable for the response delay
	 */
	public Variable<Integer> getResponseDelay() {
		// Returns null for products without a slave mode.
		return responseDelay;
	}

	/**
	 * @return The variable for the pass delay
	 */
	public Variable<Integer> getPassDelay() {
		return passDelay;
	}

	/**
	 * @return The variable for the number of retries
	 */
	public Variable<Integer> getRetries() {
		return retries;
	}

	/**
	 * @return The variable for the reply timeout
	 */
	public Variable<Integer> getReplyTimeout() {
		return replyTimeout;
	}

	/**
	 * @return The variable for the maximum PDU length
	 */
	public Variable<Integer> getMaxPdu() {
		return maxPdu;
	}

	/**
	 * @return The variable for the count limit checking setting
	 */
	public Variable<Boolean> getCheckCountLimits() {
		return checkCountLimits;
	}

	/**
	 * @return The variable for the strict checking setting
	 */
	public Variable<Boolean> getStrictChecking() {
		return strictChecking;
	}

	/**
	 * @return The variable for the allow long messages setting
	 */
	public Variable<Boolean> getAllowLongMessages() {
		return allowLongMessages;
	}

	/**
	 * @return The variable for the use browser setting
	 */
	public Variable<Boolean> getUseBrowser() {
		return useBrowser;
	}

	/**
	 * Saves the general settings to the configuration file
	 * 
	 * @see uk.co.norrotec.xml.Xml.Savable#save(uk.co.norrotec.xml.Xml.Saver)
	 */
	@Override
	public void save(Saver saver) throws IOException {
		if (mode != null) {
			// The loader parses this text with Backend.Mode.valueOf, so the written form must be
			// the name of an enum constant for the value to load back.
			saver.saveValue("mode", mode.getValue().toString());
		}

		saver.saveValue("slaveid", slaveId.getValue());
		// Written before inttracing so that, when the elements are read back in this order, the
		// later inttracing element overrides the value the tracing loader also copies into
		// intTraceSetting.
		saver.saveValue("tracing", tracingSetting.getValue());
		saver.saveValue("rawtracing", rawTraceSetting.getValue());
		saver.saveValue("inttracing", intTraceSetting.getValue());
		// Only non-tester products write the read and write trace flags, although the variables
		// always exist and the loader accepts these elements for any product.
		if (!product.isTester()) {
			saver.saveValue("readtracing", readTraceSetting.getValue());
			saver.saveValue("writetracing", writeTraceSetting.getValue());
		}
		if (poll != null) {
			saver.saveValue("poll", poll.getValue());
		}
		if (singleValue != null) {
			saver.saveValue("singlevalue", singleValue.getValue());
		}
		if (singleWrite != null) {
			saver.saveValue("singlewrite", singleWrite.getValue());
		}
		if (continuePolling != null) {
			saver.saveValue("continuepolling", continuePolling.getValue());
		}

		saver.saveValue("requestdelay", requestDelay.getValue());
		if (responseDelay != null) {
			saver.saveValue("responsedelay", responseDelay.getValue());
		}
		if (passDelay != null) {
			saver.saveValue("passdelay", passDelay.getValue());
		}
		saver.saveValue("retries", retries.getValue());
		saver.saveValue("replytimeout", replyTimeout.getValue());
		saver.saveValue("maxpdu", maxPdu.getValue());
		saver.saveValue("checkcountlimits", checkCountLimits.getValue());
		saver.saveValue("strictchecking", strictChecking.getValue());
		saver.saveValue("allowlongmessages", allowLongMessages.getValue());
		saver.saveValue("usebrowser", useBrowser.getValue());
	}

	/**
	 * @return A loader for the general settings
	 */
	public Loader getXmlLoader() {
		// Each call returns a fresh loader whose receivers write straight into this instance's
		// variables.
		return new XmlLoader();
	}

	/**
	 * Maps each child element name, ignoring case, to a loader that parses the element and stores
	 * the result; a name that is unknown, or that belongs to a variable this product lacks, gets
	 * null.
	 */
	private class XmlLoader extends AbstractLoader {
		@Override
		public Loader startChild(String name) {
			Loader loader = null;

			// The element name is matched ignoring case, but the value goes to valueOf, which is
			// case-sensitive. "master_manual" becomes master with polling off; any other value
			// sets the mode directly and turns polling on only for "master", so "master" gives
			// mode master and poll true. An unknown value makes valueOf throw
			// IllegalArgumentException, which is rethrown as a ValueException with the same
			// message.
			if (mode != null && name.equalsIgnoreCase("mode")) {
				loader = new StringLoader(new Receiver<String>() {
					@Override
					public void receive(String value) throws ValueException {
						try {
							if (value.equals("master_manual")) {
								mode.setValue(Backend.Mode.master);
								poll.setValue(false);
							} else {
								mode.setValue(Backend.Mode.valueOf(value));
								poll.setValue(value.equals("master"));
							}
						} catch (IllegalArgumentException e) {
							throw new ValueException(e.getMessage());
						}
					}
				});
			} else if (name.equalsIgnoreCase("slaveid")) {
				loader = new IntegerLoader(MIN_SLAVE_ID, MAX_SLAVE_ID,
						new Receiver<Integer>() {
							@Override
							public void receive(Integer value) {
								slaveId.setValue(value);
							}
						});
			} else if (name.equalsIgnoreCase("tracing")) {
				loader = new BooleanLoader(
						new Receiver<Boolean>() {
							@Override
							public void receive(Boolean value) {
								// Also sets intTraceSetting to the same value; an inttracing
								// element that follows overrides it.
								tracingSetting.setValue(value);
								intTraceSetting.setValue(value);
							}
						});
			} else if (name.equalsIgnoreCase("inttracing")) {
				loader = new BooleanLoader(
						new Receiver<Boolean>() {
							@Override
							public void receive(Boolean value) {
								intTraceSetting.setValue(value);
							}
						});
			} else if (name.equalsIgnoreCase("rawtracing")) {
				loader = new BooleanLoader(new Receiver<Boolean>() {
					@Override
					public void receive(Boolean value) {
						rawTraceSetting.setValue(value);
					}
				});
			} else if (name.equalsIgnoreCase("logging")) {
				loader = new BooleanLoader(new Receiver<Boolean>() {
					@Override
					public void receive(Boolean value) {
						// One flag sets both the read and the write trace settings to the same
						// value.
						readTraceSetting.setValue(value);
						writeTraceSetting.setValue(value);
					}
				});
			} else if (name.equalsIgnoreCase("logreads")
					|| name.equalsIgnoreCase("readtracing")) {
				// Accepts either "logreads" or "readtracing"; save writes only the "readtracing"
				// form.
				loader = new BooleanLoader(new Receiver<Boolean>() {
					@Override
					public void receive(Boolean value) {
						readTraceSetting.setValue(value);
					}
				});
			} else if (name.equalsIgnoreCase("logwrites")
					|| name.equalsIgnoreCase("writetracing")) {
				// Accepts either "logwrites" or "writetracing"; save writes only the
				// "writetracing" form.
				loader = new BooleanLoader(new Receiver<Boolean>() {
					@Override
					public void receive(Boolean value) {
						writeTraceSetting.setValue(value);
					}
				});
			} else if (poll != null && name.equalsIgnoreCase("poll")) {
				loader = new BooleanLoader(new Receiver<Boolean>() {
					@Override
					public void receive(Boolean value) {
						poll.setValue(value);
					}
				});
			} else if (singleValue != null
					&& name.equalsIgnoreCase("singlevalue")) {
				loader = new BooleanLoader(new Receiver<Boolean>() {
					@Override
					public void receive(Boolean value) {
						singleValue.setValue(value);
					}
				});
			} else if (singleWrite != null
					&& name.equalsIgnoreCase("singlewrite")) {
				loader = new BooleanLoader(new Receiver<Boolean>() {
					@Override
					public void receive(Boolean value) {
						singleWrite.setValue(value);
					}
				});
			} else if (continuePolling != null
					&& name.equalsIgnoreCase("continuepolling")) {
				loader = new BooleanLoader(new Receiver<Boolean>() {
					@Override
					public void receive(Boolean value) {
						continuePolling.setValue(value);
					}
				});
			} else if (name.equalsIgnoreCase("requestdelay")) {
				loader = new IntegerLoader(MIN_REQUEST_DELAY,
						MAX_REQUEST_DELAY, new Receiver<Integer>() {
							@Override
							public void receive(Integer value) {
								requestDelay.setValue(value);
							}
						});
			} else if (responseDelay != null
					&& name.equalsIgnoreCase("responsedelay")) {
				loader = new IntegerLoader(MIN_RESPONSE_DELAY,
						MAX_RESPONSE_DELAY, new Receiver<Integer>() {
							@Override
							public void receive(Integer value) {
								responseDelay.setValue(value);
							}
						});
			} else if (passDelay != null && name.equalsIgnoreCase("passdelay")) {
				loader = new IntegerLoader(MIN_PASS_DELAY, MAX_PASS_DELAY,
						new Receiver<Integer>() {
							@Override
							public void receive(Integer value) {
								passDelay.setValue(value);
							}
						});
			} else if (name.equalsIgnoreCase("retries")) {
				loader = new IntegerLoader(MIN_RETRIES, MAX_RETRIES,
						new Receiver<Integer>() {
							@Override
							public void receive(Integer value) {
								retries.setValue(value);
							}
						});
			} else if (name.equalsIgnoreCase("replytimeout")) {
				loader = new IntegerLoader(MIN_REPLY_TIMEOUT,
						MAX_REPLY_TIMEOUT, new Receiver<Integer>() {
							@Override
							public void receive(Integer value) {
								replyTimeout.setValue(value);
							}
						});
			} else if (name.equalsIgnoreCase("maxpdu")) {
				// The maxpdu range is fixed here as 20 to 65534 rather than through named
				// constants.
				loader = new IntegerLoader(20,
						65534, new Receiver<Integer>() {
							@Override
							public void receive(Integer value) {
								maxPdu.setValue(value);
							}
						});
			} else if (name.equalsIgnoreCase("checkcountlimits")
					|| name.equalsIgnoreCase("enforcecountlimits")) {
				// Accepts either "checkcountlimits" or "enforcecountlimits"; save writes only the
				// first form.
				loader = new BooleanLoader(new Receiver<Boolean>() {
					@Override
					public void receive(Boolean value) {
						checkCountLimits.setValue(value);
					}
				});
			} else if (name.equalsIgnoreCase("strictchecking")) {
				loader = new BooleanLoader(new Receiver<Boolean>() {
					@Override
					public void receive(Boolean value) {
						strictChecking.setValue(value);
					}
				});
			} else if (name.equalsIgnoreCase("allowlongmessages")) {
				loader = new BooleanLoader(new Receiver<Boolean>() {
					@Override
					public void receive(Boolean value) {
						allowLongMessages.setValue(value);
					}
				});
			} else if (name.equalsIgnoreCase("usebrowser")) {
				loader = new BooleanLoader(new Receiver<Boolean>() {
					@Override
					public void receive(Boolean value) {
						useBrowser.setValue(value);
					}
				});
			}
			// Stays null when no branch matched.
			return loader;
		}

		@Override
		public void end(String body) throws ValueException {
			// The settings element may hold only child elements: any text directly in its body,
			// even whitespace, raises a ValueException, and only an empty body passes.
			if (!body.equals("")) {
				throw new ValueException("Value not allowed");
			}
		}
	}
}
