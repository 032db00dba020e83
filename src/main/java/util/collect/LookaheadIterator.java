package util.collect;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class provides a skeletal implementation of the {@link Iterator}
 * interface, to make this interface easier to implement for certain types of
 * data sources.
 *
 * <p>Subclasses implement the {@link #computeNext} method and invoke the {@link
 * #endOfData} method when there are no elements left. Removal is not supported.
 *
 */
abstract class LookaheadIterator implements Iterator {
  /** Constructor for use by subclasses. */
  protected LookaheadIterator() {}

  private Object nextValue;

  /** The state of iteration. */
  private enum State {
    /** We have computed the next element and haven't returned it yet. */
    READY,

    /** We haven't yet computed or have already returned the element. */
    NOT_READY,

    /** We have reached the end of the data and are finished. */
    DONE,

    /** We've suffered an exception and are kaput. */
    FAILED,
    ;
  }

  private State state = State.NOT_READY;

  protected abstract Object computeNext();

  /**
   * Implementations of {@link #computeNext} must invoke this method when there
   * are no elements left in the iteration.
   *
   * @return {@code null}; a convenience so your {@link #computeNext}
   *     implementation can use the return statement concisely
   */
  protected final Object endOfData() {
    state = State.DONE;
    return null;
  }

@Override
public final boolean hasNext() {
	  if (state == State.FAILED) {
	    throw new IllegalStateException();
	  }
	    switch (state) {
	      case DONE:
	        return false;
	      case READY:
	        return true;
	      default:
	    }
	    return tryToComputeNext();
}

  private boolean tryToComputeNext() {
    state = State.FAILED; // temporary pessimism
    nextValue = computeNext();
    if (state != State.DONE) {
      state = State.READY;
      return true;
    }
    return false;
  }

  @Override
public final Object next() {
	if (!hasNext()) {
        throw new NoSuchElementException();
      }
      state = State.NOT_READY;
      Object result = nextValue;
      nextValue = null;
      return result;
}

@Override
public final void remove() {
	throw new UnsupportedOperationException();
}
}
