/* Stand-in for DBFlow (com.raizlabs.android.dbflow), which no registry serves: the members the app calls, on Android SQLite. */
package com.raizlabs.android.dbflow.structure.cache;

import android.util.SparseArray;

/** A cache for models whose caching id is a number. */
public class SparseArrayBasedCache<T> extends ModelCache<T, SparseArray<T>> {

    public SparseArrayBasedCache(int initialCapacity) {
        super(new SparseArray<>(initialCapacity));
    }

    private static int key(Object id) {
        if (id instanceof Number) return ((Number) id).intValue();
        throw new IllegalArgumentException("A SparseArrayBasedCache id must be a number, not " + id);
    }

    @Override
    public synchronized void addModel(Object id, T model) {
        getCache().put(key(id), model);
    }

    @Override
    public synchronized T removeModel(Object id) {
        T model = getCache().get(key(id));
        getCache().remove(key(id));
        return model;
    }

    @Override
    public synchronized T get(Object id) {
        return getCache().get(key(id));
    }

    @Override
    public synchronized void clear() {
        getCache().clear();
    }
}
