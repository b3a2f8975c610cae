/*
 * Stores elements as keys of a WeakHashMap with one shared marker value and delegates every set
 * operation to that map, so elements that nothing else references drop out.
 */
package me.torrenor.mobilecg.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A set that holds its elements weakly: an element nobody else references drops out.
 */
public class WeakHashSet<E> extends AbstractSet<E> {

    private static final Object PRESENT = new Object();

    private final Map<E, Object> map = new WeakHashMap<>();

    @Override
    public boolean add(E e) {
        // put returns the old value, which is null only when e was absent, so adding an element
        // again returns false.
        return map.put(e, PRESENT) == null;
    }

    @Override
    public boolean remove(Object o) {
        return map.remove(o) != null;
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Iterator<E> iterator() {
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }
}
