/* Stand-in for DBFlow (com.raizlabs.android.dbflow), which no registry serves: the members the app calls, on Android SQLite. */
package com.raizlabs.android.dbflow.structure.cache;

import java.util.HashMap;
import java.util.Map;

/** A cache keyed by any id; the default for adapters that name none. */
public class SimpleMapCache<T> extends ModelCache<T, Map<Object, T>> {

    public SimpleMapCache() {
        super(new HashMap<>());
    }

    @Override
    public synchronized void addModel(Object id, T model) {
        getCache().put(id, model);
    }

    @Override
    public synchronized T removeModel(Object id) {
        return getCache().remove(id);
    }

    @Override
    public synchronized T get(Object id) {
        return getCache().get(id);
    }

    @Override
    public synchronized void clear() {
        getCache().clear();
    }
}
