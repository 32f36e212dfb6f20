/*
 * Views a contiguous slice of a source ImmutableList, shifting every index by offset and bounding
 * it by length. Neither value is checked against the source here.
 */
package app.collect;

import app.callflow.dialog.AppUtil;

/** An ImmutableList representing a contiguous portion of an underlying {@link ImmutableList}. */
public final class SubList extends ImmutableList {
  public final ImmutableList source;
  public final transient int offset;
  public final transient int length;

  public SubList(ImmutableList list, int offset, int length) {
    this.source = list;
    this.offset = offset;
    this.length = length;
  }

  // Shares the source's internal array, shifted by the slice offset.
  @Override
  public final Object[] internalArray() {
    return source.internalArray();
  }

  @Override
  public final int internalArrayStart() {
    return source.internalArrayStart() + offset;
  }

  @Override
  public final int internalArrayEnd() {
    // The end is exclusive: start plus offset plus length.
    return source.internalArrayStart() + offset + length;
  }

  @Override
  public final ImmutableList subList(int fromIndex, int toIndex) {
    AppUtil.checkPositionIndexes(fromIndex, toIndex, length);
    // Slicing a slice asks the source directly with shifted bounds, so views do not nest: with
    // offset 2, subList(1, 3) requests source.subList(3, 5).
    return source.subList(fromIndex + offset, toIndex + offset);
  }

  @Override
  public final Object get(int index) {
    AppUtil.checkElementIndex(index, length);
    return source.get(index + offset);
  }

  @Override
  public final int size() {
    return length;
  }
}
