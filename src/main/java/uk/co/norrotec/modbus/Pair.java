/*
 * Holds two mutable package-visible ints, stored in the order given to the constructor.
 */
package uk.co.norrotec.modbus;

final class Pair
{
	int first;
	int second;

	Pair (RegisterMap map, int first, int second)
	{
		this.first = first;
		this.second = second;
	}
}
