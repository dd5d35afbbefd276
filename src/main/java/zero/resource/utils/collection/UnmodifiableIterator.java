/*
 * Base for iterators whose remove always throws UnsupportedOperationException; subclasses supply
 * hasNext and next.
 */
package zero.resource.utils.collection;

import java.util.Iterator;

public abstract class UnmodifiableIterator<E> implements Iterator<E> {
	@Override
	public final void remove() { throw new UnsupportedOperationException(); }
}
