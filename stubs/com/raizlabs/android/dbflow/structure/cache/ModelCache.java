/* Stand-in for DBFlow (com.raizlabs.android.dbflow), which no registry serves: the members the app calls, on Android SQLite. */
package com.raizlabs.android.dbflow.structure.cache;

/** Loaded models kept by their caching id, so each row maps to one shared instance. */
public abstract class ModelCache<T, C> {
    private final C cache;

    public ModelCache(C cache) {
        this.cache = cache;
    }

    public abstract void addModel(Object id, T model);

    public abstract T removeModel(Object id);

    public abstract T get(Object id);

    public abstract void clear();

    public C getCache() {
        return cache;
    }
}
