/* Stand-in for DBFlow (com.raizlabs.android.dbflow), which no registry serves: the members the app calls, on Android SQLite. */
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one {@link DatabaseDefinition} per database class and one adapter per model class. A
 * model's adapter is its class name plus "_Table", built with the database named by the model's
 * {@link Table} annotation; its table is created when the adapter is first asked for.
 */
public final class FlowManager {
    private static Context context;
    private static final Map<Class<?>, DatabaseDefinition> databases = new HashMap<>();
    private static final Map<Class<?>, ModelAdapter<?>> adapters = new HashMap<>();

    private FlowManager() {
    }

    /** Binds the databases to the app's context; a new app (a restart in the same process) starts on its own files. */
    public static synchronized void init(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (context != null && context != app) {
            destroy();
        }
        context = app;
    }

    public static synchronized Context getContext() {
        if (context == null) {
            throw new IllegalStateException("FlowManager.init() has not been called");
        }
        return context;
    }

    public static synchronized DatabaseDefinition getDatabase(Class<?> databaseClass) {
        DatabaseDefinition definition = databases.get(databaseClass);
        if (definition == null) {
            definition = new DatabaseDefinition(getContext(), databaseClass);
            databases.put(databaseClass, definition);
        }
        return definition;
    }

    public static DatabaseDefinition getDatabaseForTable(Class<?> modelClass) {
        Table table = modelClass.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(modelClass.getName() + " is not a @Table model");
        }
        return getDatabase(table.database());
    }

    /**
     * The table is created outside this class's lock: a thread inside a transaction holds the database's connection
     * and may ask for an adapter, so a thread that waits for that connection must not hold the lock.
     */
    @SuppressWarnings("unchecked")
    public static <T> ModelAdapter<T> getModelAdapter(Class<T> modelClass) {
        ModelAdapter<T> adapter;
        synchronized (FlowManager.class) {
            adapter = (ModelAdapter<T>) adapters.get(modelClass);
        }
        if (adapter == null) {
            DatabaseDefinition definition = getDatabaseForTable(modelClass);
            try {
                Class<?> adapterClass = Class.forName(modelClass.getName() + "_Table");
                adapter = (ModelAdapter<T>) adapterClass.getConstructor(DatabaseDefinition.class)
                        .newInstance(definition);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No table adapter for " + modelClass.getName(), e);
            }
            definition.getWritableDatabase().execSQL(adapter.getCreationQuery());
            synchronized (FlowManager.class) {
                adapters.putIfAbsent(modelClass, adapter);
            }
        }
        return adapter;
    }

    /** Closes every open database and forgets the adapters (their tables stay on disk). */
    public static synchronized void destroy() {
        for (DatabaseDefinition definition : databases.values()) {
            definition.close();
        }
        databases.clear();
        adapters.clear();
    }
}
