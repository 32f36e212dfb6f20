/*
 * Presents another ImmutableList back to front by mapping each index i to size-1-i, without
 * copying elements.
 */
package app.collect;

import app.callflow.dialog.AppUtil;

/** Reversed view of another {@link ImmutableList}. */
public final class ReversedList extends ImmutableList {
  public final transient ImmutableList forward;

  public ReversedList(ImmutableList forward) {
    this.forward = forward;
  }

  @Override
  public final boolean contains(Object object) {
    return forward.contains(object);
  }

  @Override
  public final ImmutableList reverse() {
    // Reversing again returns the wrapped list itself instead of stacking a second view.
    return forward;
  }

  @Override
  public final ImmutableList subList(int fromIndex, int toIndex) {
    AppUtil.checkPositionIndexes(fromIndex, toIndex, size());
    // With size 5, subList(1, 3) becomes forward.subList(2, 4), which is then reversed.
    return forward.subList(forward.size() - toIndex, forward.size() - fromIndex).reverse();
  }

  @Override
  public final Object get(int index) {
    AppUtil.checkElementIndex(index, size());
    return forward.get(forward.size() - 1 - index);
  }

  @Override
  public final int indexOf(Object object) {
    // The first match from the back is the last match in forward order, which is why lastIndexOf
    // is used.
    int i = forward.lastIndexOf(object);
    return (i >= 0) ? forward.size() - 1 - i : -1;
  }

  @Override
  public final int lastIndexOf(Object object) {
    int i = forward.indexOf(object);
    return (i >= 0) ? forward.size() - 1 - i : -1;
  }

  @Override
  public final int size() {
    return forward.size();
  }
}
