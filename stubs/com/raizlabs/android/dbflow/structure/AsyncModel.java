/* Stand-in for DBFlow (com.raizlabs.android.dbflow), which no registry serves: the members the app calls, on Android SQLite. */
package com.raizlabs.android.dbflow.structure;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.transaction.ITransaction;

/** Queues a model's writes on the database's background thread; each call returns at once. */
public class AsyncModel<T> {
    private final T model;

    public AsyncModel(T model) {
        this.model = model;
    }

    @SuppressWarnings("unchecked")
    private boolean queue(final int op) {
        final ModelAdapter<T> adapter = FlowManager.getModelAdapter((Class<T>) model.getClass());
        ITransaction work = db -> {
            if (op == 0) adapter.save(model, db);
            else if (op == 1) adapter.delete(model, db);
            else adapter.update(model, db);
        };
        adapter.getDatabaseDefinition().beginTransactionAsync(work).execute();
        // The write has not run yet, so there is no result to give.
        return false;
    }

    public boolean save() {
        return queue(0);
    }

    public boolean delete() {
        return queue(1);
    }

    public boolean update() {
        return queue(2);
    }
}
