/*
 * Serves as its own Iterable and Iterator over byte arrays, yielding no elements: hasNext always
 * answers false and remove is refused.
 */
package zero.resource.utils.collection;

import java.util.Iterator;

public class Base64FilterIterator implements Iterable<byte[]>, Iterator<byte[]> {
	@Override
	public Iterator<byte[]> iterator() { return this; }
	@Override
	public boolean hasNext() { return false; }
	@Override
	public byte[] next() { return null; }
	@Override
	public void remove() { throw new UnsupportedOperationException(); }
}
