package uk.co.norrotec.modbusgui;

import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.util.SelectionVariable;
import uk.co.norrotec.util.ValueException;

/**
 * A set of registers that can be added to and edited by {@link RegisterAdd}
 * and {@link RegisterEdit}: the slave's {@link Registers} or its
 * {@link FileRegisters}.
 */
public interface RegisterSet {

	/**
	 * Add a register, or change the values of the one at the same address.
	 * The change is shown after {@link #registersChanged}.
	 * 
	 * @param reg Register to add.
	 */
	void addRegister(Register reg);

	/**
	 * Signal that registers have been added or deleted.
	 */
	void registersChanged();

	/**
	 * Check that new registers can be added to the set.
	 * 
	 * @param fileNum File number, 0 if not a file register.
	 * @param address Address of the first new register.
	 * @param size Size of each register value.
	 * @param count Number of new registers.
	 * @throws ValueException if the new registers are not valid.
	 */
	void checkNewRegisters(int fileNum, int address, int size, int count)
		throws ValueException;

	/**
	 * Check that a register may take a new value size.
	 * 
	 * @param reg Register to check.
	 * @param size New value size.
	 * @throws ValueException if the size is not valid.
	 */
	void checkRegisterSize(Register reg, int size) throws ValueException;

	/**
	 * @return the flags for 32 and 64 bit values.
	 */
	BigValueFlags getBigValueFlags();

	/**
	 * @return the selected file number.
	 */
	SelectionVariable<Integer> getSelectedFile();

	/**
	 * @return the selected register.
	 */
	SelectionVariable<Register> getSelectedRegister();

	/**
	 * @param listener will be told when the registers change.
	 */
	void addValueListener(ValueListener listener);
}
