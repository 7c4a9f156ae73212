package uk.co.norrotec.data;

/**
 * Interface to an array-type container.
 */

public interface ArrayData {
	/** Return the value as an array of objects */

	Object[] toArray();

	/** Return the type of the elements */

	Class getElementType();

	/** Return the name of the value */

	String getName();

	/**
	 * May reject the element by throwing DataException instead of adding it.
	 */
	void add(Object o) throws DataException;

	void remove(Object o);

	int size();

	Object get(int n);

	void removeAt(int n);

	int indexOf(Object elem);
}
