/*
 * Stand-in for the support library's ArraySet (android.support.v4.util).
 * The support library is served only as AARs, which Maven puts on no class path and which come
 * without their R classes, so this small working version takes its place: a Set kept in
 * insertion order over a LinkedHashSet.
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

public final class ArraySet<E> extends AbstractSet<E> {

    /**
     * Iteration follows insertion order, while the support library's ArraySet iterates in order of
     * hash code.
     */
    private final LinkedHashSet<E> items;

    public ArraySet() {
        items = new LinkedHashSet<>();
    }

    @Override
    public boolean add(E e) {
        return items.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return items.remove(o);
    }

    @Override
    public boolean contains(Object o) {
        return items.contains(o);
    }

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
