/*
 * Exposes the first count slots of an array as an immutable list, and hands the same array and
 * bounds to callers that read it directly.
 */
package app.collect;

import app.callflow.dialog.AppUtil;

import java.util.Objects;

/** Immutable list backed by the first {@code count} elements of an array. */
public final class ArrayBackedList extends ImmutableList {
  public final transient Object[] elements;
  public final transient int count;
  public static final ArrayBackedList EMPTY = new ArrayBackedList(new Object[0], 0);

  /** @param elements Used as its backing array. */
  public ArrayBackedList(Object[] elements, int count) {
    // The array is kept, not copied, so writes to it after construction show through the list.
    this.elements = elements;
    this.count = count;
  }

  @Override
  public final Object[] internalArray() {
    return elements;
  }

  @Override
  public final int internalArrayStart() {
    return 0;
  }

  @Override
  public final int internalArrayEnd() {
    return count;
  }

  @Override
  public final int size() {
    return count;
  }

  @Override
  public final int copyIntoArray(Object[] dst) {
    System.arraycopy(elements, 0, dst, 0, count);
    return count;
  }

  @Override
  public final Object get(int index) {
    AppUtil.checkElementIndex(index, count);
    Object model = elements[index];
    // A null stored within the first count slots makes get throw NullPointerException instead of
    // returning null.
    Objects.requireNonNull(model);
    return model;
  }
}
