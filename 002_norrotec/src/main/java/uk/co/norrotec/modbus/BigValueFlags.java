package uk.co.norrotec.modbus;

public final class BigValueFlags implements Cloneable
{
	private final boolean reverse, halve, pad;

	public BigValueFlags(boolean reverse, boolean halve, boolean pad)
	{
		this.reverse = reverse;
		this.halve = halve;
		this.pad = pad;
	}

	public BigValueFlags()
	{
		this(false, false, false);
	}

	public final boolean getReverse()
	{
		return reverse;
	}

	public final boolean getPad()
	{
		return pad;
	}

	/**
	 * Halving applies only to values wider than two bytes and rounds up: 4 bytes gives 2, 5 gives
	 * 3. Every other case gives 1.
	 */
	public final int countFor(int bytesInValue)
	{
		if (bytesInValue > 2 && halve)
			return (bytesInValue + 1) / 2;
		return 1;
	}

	@Override
	public final boolean equals(Object o)
	{
		if (!(o instanceof BigValueFlags))
			return false;
		BigValueFlags bv = (BigValueFlags)o;
		if (reverse == bv.reverse &&
			halve == bv.halve &&
			pad == bv.pad)
		{
			return true;
		}
		return false;
	}

	@Override
	public final int hashCode()
	{
		// Each flag has its own bit, so the eight combinations hash to 0 through 7.
		return
			(reverse ? 4 : 0) +
			(halve ? 2 : 0) +
			(pad ? 1 : 0);
	}

	public final String toString()
	{
		return "[BigValueFlags " +
			reverse + " " +
			halve + " " +
			pad + "]";
	}
}
