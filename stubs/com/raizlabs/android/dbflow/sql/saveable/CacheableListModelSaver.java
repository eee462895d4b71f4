/* Stand-in for DBFlow (com.raizlabs.android.dbflow), which no registry serves: the members the app calls, on Android SQLite. */
package com.raizlabs.android.dbflow.sql.saveable;

/** The list saver of cached tables: each save goes through the adapter, which updates the cache. */
public class CacheableListModelSaver<T> extends ListModelSaver<T> {
    public CacheableListModelSaver(ModelSaver<T> modelSaver) {
        super(modelSaver);
    }
}
