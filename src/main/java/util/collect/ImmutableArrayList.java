/*
 * Immutable list over the first length slots of an array, stored without copying; internalArray
 * hands out that same array.
 */
package util.collect;

import java.util.Objects;

/** An immutable list backed by an array. */
final class ImmutableArrayList extends ImmutableBase {
	
  /**
   * Shared empty instance, with length zero.
   */
  static final ImmutableBase EMPTY = new ImmutableArrayList(new Object[0], 0);
  
  final transient Object[] elements;
  private final transient int length;

  ImmutableArrayList(Object[] elements, int length) {
    this.elements = elements;
    this.length = length;
  }

@Override
final int copyInto(Object[] dst, int dstOff) {
    // Copies elements 0 to length-1. With length 3 and dstOff 2 it fills dst[2..4] and returns 5,
    // the next free slot.
    System.arraycopy(elements, 0, dst, dstOff, length);
    return dstOff + length;
}

@Override
final int elementCount() {
	return length;
}

@Override
final int startOffset() {
	return 0;
}

@Override
final boolean isPartialView() {
	return false;
}

@Override
final Object[] internalArray() {
	return elements;
}

@Override
public final Object get(int index) {
	Preconditions2.checkElementIndex(index, length, "index");
    // The index is checked against length, not the array size, and a null slot throws
    // NullPointerException.
    return Objects.requireNonNull(elements[index]);
}

@Override
public final int size() {
	return length;
}
}
