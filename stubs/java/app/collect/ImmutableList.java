// Stand-in for the immutable-list base class of the library collections merged into app.collect
// (ArrayBackedList, ReversedList, SubList, IndexIterator): a read-only List whose subclasses may expose a
// backing array.
package app.collect;

import app.callflow.dialog.AppUtil;

import java.util.AbstractList;
import java.util.ListIterator;

public abstract class ImmutableList extends AbstractList {

    // A list without a backing array returns null; internalArrayStart/End are only read when it is not null.
    public Object[] internalArray() {
        return null;
    }

    public int internalArrayStart() {
        throw new UnsupportedOperationException();
    }

    public int internalArrayEnd() {
        throw new UnsupportedOperationException();
    }

    // Copies the elements into dst from index 0 and returns how many were copied.
    public int copyIntoArray(Object[] dst) {
        int size = size();
        for (int i = 0; i < size; i++) {
            dst[i] = get(i);
        }
        return size;
    }

    public ImmutableList reverse() {
        return size() <= 1 ? this : new ReversedList(this);
    }

    @Override
    public ImmutableList subList(int fromIndex, int toIndex) {
        AppUtil.checkPositionIndexes(fromIndex, toIndex, size());
        return toIndex - fromIndex == size() ? this : new SubList(this, fromIndex, toIndex - fromIndex);
    }

    @Override
    public ListIterator listIterator(int index) {
        return new IndexIterator(this, index);
    }
}
