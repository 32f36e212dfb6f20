/*
 * Walks an ImmutableList in both directions from a starting cursor and fetches each element
 * through list.get. Because set and add are refused, the list cannot change through this iterator.
 */
package app.collect;

import app.callflow.dialog.AppUtil;
import com.google.android.gms.internal.play_billing.e0_2;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/** List iterator for an ImmutableList, starting the logical iteration at requested index */
public final class IndexIterator extends e0_2 implements ListIterator {

  public final int size;
  public int position;
  public final ImmutableList list;

  public IndexIterator(ImmutableList list, int startIdx) {

    super(1);
    // The size is read once here, and hasNext compares against this captured value.
    int size = list.size();
    // startIdx may equal size, which places the cursor after the last element so hasNext is false
    // at once.
    if (startIdx < 0 || startIdx > size) {
      throw new IndexOutOfBoundsException(AppUtil.describePosition(startIdx, size, "index"));
    }
    this.size = size;
    this.position = startIdx;
    this.list = list;
  }

  public final Object elementAt(int elementIndex) {

    return list.get(elementIndex);
  }

  @Override
  public final void add(Object e) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean hasNext() {
    return position < size;
  }

  @Override
  public final boolean hasPrevious() {
    return position > 0;
  }

  @Override
  public final Object next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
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
    // The cursor sits between elements: on a 3-element list started at 1, next returns element 1
    // and moves to 2, then previous steps back and returns element 1 again.
    return elementAt(--position);
  }

  @Override
  public final int previousIndex() {
    return position - 1;
  }

  @Override
  public final void set(Object e) {
    throw new UnsupportedOperationException();
  }
}
