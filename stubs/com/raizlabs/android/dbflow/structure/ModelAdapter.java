/* Stand-in for DBFlow (com.raizlabs.android.dbflow), which no registry serves: the members the app calls, on Android SQLite. */
package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.queriable.ListModelLoader;
import com.raizlabs.android.dbflow.sql.queriable.SingleModelLoader;
import com.raizlabs.android.dbflow.sql.saveable.ListModelSaver;
import com.raizlabs.android.dbflow.sql.saveable.ModelSaver;
import com.raizlabs.android.dbflow.structure.cache.ModelCache;
import com.raizlabs.android.dbflow.structure.cache.SimpleMapCache;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

/**
 * Maps one model class to its table. The per-table subclass (X_Table) gives the SQL, the binding
 * of a model's fields and the reading of a row; this base class runs them.
 */
public abstract class ModelAdapter<T> {
    private final DatabaseDefinition databaseDefinition;
    private ModelSaver<T> modelSaver;
    private ListModelSaver<T> listModelSaver;
    private SingleModelLoader<T> singleModelLoader;
    private ListModelLoader<T> listModelLoader;
    private ModelCache<T, ?> modelCache;

    public ModelAdapter(DatabaseDefinition databaseDefinition) {
        this.databaseDefinition = databaseDefinition;
    }

    public abstract Class<T> getModelClass();

    public abstract String getTableName();

    public abstract IProperty[] getAllColumnProperties();

    public abstract void bindToInsertStatement(DatabaseStatement statement, T model, int start);

    /**
     * The empty body leaves the ContentValues untouched unless a per-table subclass overrides it.
     * DBFlow's generated adapters put every column of the model into them.
     */
    public void bindToInsertValues(ContentValues values, T model) {
    }

    public abstract void bindToUpdateStatement(DatabaseStatement statement, T model);

    public abstract void bindToDeleteStatement(DatabaseStatement statement, T model);

    public abstract OperatorGroup getPrimaryConditionClause(T model);

    /** The column property named {@code columnName}, quoted or not. */
    public Property getProperty(String columnName) {
        String name = QueryBuilder.quoteIfNeeded(columnName);
        for (IProperty property : getAllColumnProperties()) {
            if (property.getQuery().equals(name)) {
                return (Property) property;
            }
        }
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }

    public abstract String getCreationQuery();

    public abstract String getCompiledStatementQuery();

    public abstract String getUpdateStatementQuery();

    public abstract String getDeleteStatementQuery();

    public abstract void loadFromCursor(FlowCursor cursor, T model);

    public abstract T newInstance();

    public boolean exists(T model, DatabaseWrapper wrapper) {
        return SQLite.selectCountOf().from(getModelClass()).where(getPrimaryConditionClause(model)).hasData(wrapper);
    }

    public boolean exists(T model) {
        return exists(model, getDatabase());
    }

    protected DatabaseWrapper getDatabase() {
        return databaseDefinition.getWritableDatabase();
    }

    public DatabaseDefinition getDatabaseDefinition() {
        return databaseDefinition;
    }

    public boolean save(T model, DatabaseWrapper wrapper) {
        return getModelSaver().save(model, wrapper);
    }

    public boolean save(T model) {
        return save(model, getDatabase());
    }

    public long insert(T model, DatabaseWrapper wrapper) {
        return getModelSaver().insert(model, wrapper);
    }

    public long insert(T model) {
        return insert(model, getDatabase());
    }

    public boolean update(T model, DatabaseWrapper wrapper) {
        return getModelSaver().update(model, wrapper);
    }

    public boolean update(T model) {
        return update(model, getDatabase());
    }

    public boolean delete(T model, DatabaseWrapper wrapper) {
        return getModelSaver().delete(model, wrapper);
    }

    public boolean delete(T model) {
        return delete(model, getDatabase());
    }

    /** Refills {@code model} from its row, found by its primary key. */
    public void load(T model, DatabaseWrapper wrapper) {
        FlowCursor cursor = SQLite.select().from(getModelClass()).where(getPrimaryConditionClause(model)).query(wrapper);
        try {
            if (cursor.moveToFirst()) {
                loadFromCursor(cursor, model);
            }
        } finally {
            cursor.close();
        }
    }

    public void load(T model) {
        load(model, getDatabase());
    }

    public synchronized ModelSaver<T> getModelSaver() {
        if (modelSaver == null) modelSaver = new ModelSaver<>(this);
        return modelSaver;
    }

    public synchronized ListModelSaver<T> getListModelSaver() {
        if (listModelSaver == null) listModelSaver = createListModelSaver();
        return listModelSaver;
    }

    public ListModelSaver<T> createListModelSaver() {
        return new ListModelSaver<>(getModelSaver());
    }

    public synchronized SingleModelLoader<T> getSingleModelLoader() {
        if (singleModelLoader == null) singleModelLoader = createSingleModelLoader();
        return singleModelLoader;
    }

    public SingleModelLoader<T> createSingleModelLoader() {
        return new SingleModelLoader<>(getModelClass());
    }

    public synchronized ListModelLoader<T> getListModelLoader() {
        if (listModelLoader == null) listModelLoader = createListModelLoader();
        return listModelLoader;
    }

    public ListModelLoader<T> createListModelLoader() {
        return new ListModelLoader<>(getModelClass());
    }

    public boolean cachingEnabled() {
        return false;
    }

    public int getCacheSize() {
        return 25;
    }

    public String[] createCachingColumns() {
        return new String[0];
    }

    public synchronized ModelCache<T, ?> getModelCache() {
        if (modelCache == null) modelCache = createModelCache();
        return modelCache;
    }

    public ModelCache<T, ?> createModelCache() {
        return new SimpleMapCache<>();
    }

    public Object getCachingColumnValueFromModel(T model) {
        return null;
    }

    public Object getCachingColumnValueFromCursor(FlowCursor cursor) {
        return null;
    }

    public Object getCachingId(T model) {
        return getCachingColumnValueFromModel(model);
    }
}
