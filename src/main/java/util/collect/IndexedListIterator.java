/*
 * Bidirectional list iterator over cursor positions 0 to size; subclasses supply the elements by
 * index through elementAt.
 */
package util.collect;

import java.util.NoSuchElementException;

abstract class IndexedListIterator extends ListIteratorBase {

		  private final int size;
		  /**
		   * The cursor sits between elements: next reads at position and then moves right, while
		   * previous moves left and then reads.
		   */
		  private int position;

		  protected IndexedListIterator(int size, int position) {
				Preconditions2.checkPositionIndex(position, size, "index");
			    this.size = size;
			    this.position = position;
			  }

		  protected abstract Object elementAt(int index);

		  @Override
		  public final boolean hasNext() {
		    return (position < size);
		  }

		  @Override
		  public final boolean hasPrevious() {
		    return (position > 0);
		  }

		  @Override
		  public final Object next() {
		    if (!hasNext()) {
		      throw new NoSuchElementException();
		    }
		    // With size 3 and position 2, this returns element 2 and leaves position at 3, where
		    // hasNext is false.
		    return elementAt(position++);
		  }

		  @Override
		  public final int nextIndex() {
		    return position;
		  }

		  @Override
		  public final Object previous() {
		    if (!hasPrevious()) {
		      throw new NoSuchElementException();
		    }
		    // From position 3, this returns element 2 and sets position to 2.
		    return elementAt(--position);
		  }

		  @Override
		  public final int previousIndex() {
		    return position - 1;
		  }
	}
