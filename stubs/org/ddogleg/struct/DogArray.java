// Stand-in for the data-structure library's growable array: holds only the members this project calls.
package org.ddogleg.struct;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * List whose elements are made by a factory and reused after a reset or a resize.
 */
public class DogArray<T> {
	/** Number of elements in use */
	public int size;

	private final List<T> elements = new ArrayList<>();
	private final Supplier<T> factory;

	public DogArray( Supplier<T> factory ) {
		this.factory = factory;
	}

	public T get( int index ) {
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException("index " + index + " size " + size);
		return elements.get(index);
	}

	/** Sets the size to n, creating the elements that have never been made */
	public void resize( int n ) {
		while (elements.size() < n)
			elements.add(factory.get());
		size = n;
	}

	/** Size becomes zero. Elements are kept for reuse */
	public void reset() {
		size = 0;
	}

	/** Adds one element, reused when possible, and returns it */
	public T grow() {
		resize(size + 1);
		return elements.get(size - 1);
	}
}
