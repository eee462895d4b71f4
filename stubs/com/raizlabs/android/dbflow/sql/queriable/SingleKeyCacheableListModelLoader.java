/* Stand-in for DBFlow (com.raizlabs.android.dbflow), which no registry serves: the members the app calls, on Android SQLite. */
package com.raizlabs.android.dbflow.sql.queriable;

import com.raizlabs.android.dbflow.structure.database.FlowCursor;

/** A list loader that hands back the cached instance of each row's key, refreshed from the row. */
public class SingleKeyCacheableListModelLoader<T> extends ListModelLoader<T> {
    public SingleKeyCacheableListModelLoader(Class<T> modelClass) {
        super(modelClass);
    }

    @Override
    protected T convertRow(FlowCursor cursor) {
        return CachedRows.convert(getModelAdapter(), cursor);
    }
}
