package util.collect;

import java.util.Iterator;

/**
 * An iterator that does not support {@link #remove}.
 *
 */
public abstract class UnmodifiableIterator implements Iterator {
  /** Constructor for use by subclasses. */
  protected UnmodifiableIterator() {}

  /**
   * Guaranteed to throw an exception and leave the underlying data unmodified.
   *
   * @throws UnsupportedOperationException always
   */
  @Override
  public final void remove() {
    throw new UnsupportedOperationException();
  }

}
