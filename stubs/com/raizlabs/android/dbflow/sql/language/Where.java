/* Stand-in for DBFlow (com.raizlabs.android.dbflow), which no registry serves: the members the app calls, on Android SQLite. */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.ArrayList;
import java.util.List;

/** The conditions and order of a query; values are bound as parameters. */
public class Where<T> {
    private final From<T> from;
    private final OperatorGroup group = OperatorGroup.clause();
    private final List<String> orders = new ArrayList<>();

    Where(From<T> from) {
        this.from = from;
    }

    public Where<T> and(SQLOperator condition) {
        group.and(condition);
        return this;
    }

    public Where<T> or(SQLOperator condition) {
        group.or(condition);
        return this;
    }

    public Where<T> orderBy(IProperty property, boolean ascending) {
        orders.add(property.getQuery() + (ascending ? " ASC" : " DESC"));
        return this;
    }

    private ModelAdapter<T> adapter() {
        return FlowManager.getModelAdapter(from.table);
    }

    private String sql(List<Object> args) {
        StringBuilder sb = new StringBuilder(from.head).append(" FROM ").append(adapter().getTableName());
        if (!group.isEmpty()) {
            sb.append(" WHERE ");
            group.appendConditionToQuery(sb, args);
        }
        if (!orders.isEmpty()) {
            sb.append(" ORDER BY ").append(String.join(",", orders));
        }
        return sb.toString();
    }

    public FlowCursor query(DatabaseWrapper wrapper) {
        List<Object> args = new ArrayList<>();
        String query = sql(args);
        String[] selectionArgs = new String[args.size()];
        for (int i = 0; i < selectionArgs.length; i++) {
            Object arg = args.get(i);
            // DBFlow writes condition values into the SQL text as escaped literals. This stub
            // binds them as string arguments of rawQuery instead, sending a Boolean as 1 or 0.
            selectionArgs[i] = arg instanceof Boolean ? (((Boolean) arg) ? "1" : "0") : String.valueOf(arg);
        }
        return wrapper.rawQuery(query, selectionArgs);
    }

    public FlowCursor query() {
        return query(adapter().getDatabaseDefinition().getWritableDatabase());
    }

    public T querySingle() {
        return adapter().getSingleModelLoader().load(query());
    }

    public List<T> queryList() {
        return adapter().getListModelLoader().load(query());
    }

    public boolean hasData(DatabaseWrapper wrapper) {
        FlowCursor cursor = query(wrapper);
        try {
            return cursor.moveToFirst() && (!from.head.contains("COUNT") || cursor.getLong(0) > 0);
        } finally {
            cursor.close();
        }
    }

    public boolean hasData() {
        return hasData(adapter().getDatabaseDefinition().getWritableDatabase());
    }

    public long executeUpdateDelete() {
        List<Object> args = new ArrayList<>();
        String query = sql(args);
        DatabaseStatement statement = adapter().getDatabaseDefinition().getWritableDatabase().compileStatement(query);
        try {
            for (int i = 0; i < args.size(); i++) {
                statement.bindValue(i + 1, args.get(i));
            }
            // Only the count of changed rows comes back. Unlike DBFlow, no table-change
            // notification is sent when that count is above zero.
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }
}
