/* Stand-in for DBFlow (com.raizlabs.android.dbflow), which no registry serves: the members the app calls, on Android SQLite. */
package com.raizlabs.android.dbflow.sql.queriable;

import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

/** A single loader that hands back the cached instance of a row's key, refreshed from the row. */
public class SingleKeyCacheableModelLoader<T> extends SingleModelLoader<T> {
    public SingleKeyCacheableModelLoader(Class<T> modelClass) {
        super(modelClass);
    }

    @Override
    protected T convertRow(FlowCursor cursor) {
        return CachedRows.convert(getModelAdapter(), cursor);
    }
}

final class CachedRows {
    private CachedRows() {
    }

    static <T> T convert(ModelAdapter<T> adapter, FlowCursor cursor) {
        Object id = adapter.getCachingColumnValueFromCursor(cursor);
        T model = adapter.getModelCache().get(id);
        if (model == null) {
            model = adapter.newInstance();
        }
        adapter.loadFromCursor(cursor, model);
        adapter.getModelCache().addModel(id, model);
        return model;
    }
}
