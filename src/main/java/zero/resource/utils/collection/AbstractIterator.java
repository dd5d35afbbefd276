package zero.resource.utils.collection;

import java.util.NoSuchElementException;

/**
 * An iterator whose subclass computes each next element in computeNext and calls endOfData there
 * when there are no more.
 */
public abstract class AbstractIterator<T> extends UnmodifiableIterator<T> {

	private T next;
	private boolean ready;
	private boolean done;

	protected abstract T computeNext();

	protected final T endOfData() {
		done = true;
		return null;
	}

	@Override
	public boolean hasNext() {
		if (!ready && !done) {
			next = computeNext();
			ready = !done;
		}
		return ready;
	}

	@Override
	public T next() {
		if (!hasNext()) throw new NoSuchElementException();
		ready = false;
		T result = next;
		next = null;
		return result;
	}
}
