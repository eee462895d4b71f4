/* Stand-in for DBFlow (com.raizlabs.android.dbflow), which no registry serves: the members the app calls, on Android SQLite. */
package com.raizlabs.android.dbflow.sql.language;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** One column condition: {@code column op ?}, {@code column IN (?, ...)} or a NULL test. */
public class Operator<T> implements SQLOperator {
    private final String column;
    private final String operation;
    private final List<Object> values;

    Operator(String column, String operation, List<Object> values) {
        this.column = column;
        this.operation = operation;
        this.values = values;
    }

    public static <T> Operator<T> single(String column, String operation, Object value) {
        if (value == null) {
            // A null value becomes IS NULL for "=" and IS NOT NULL for any other operation, with
            // nothing bound. DBFlow instead writes a NULL literal after the operator.
            return new Operator<>(column, "=".equals(operation) ? " IS NULL" : " IS NOT NULL", null);
        }
        List<Object> values = new ArrayList<>();
        values.add(value);
        return new Operator<>(column, operation, values);
    }

    public static <T> Operator<T> in(String column, boolean in, Collection<?> values) {
        return new Operator<>(column, in ? " IN " : " NOT IN ", new ArrayList<Object>(values));
    }

    @Override
    public void appendConditionToQuery(StringBuilder query, List<Object> args) {
        query.append(column);
        if (values == null) {
            query.append(operation);
        } else if (operation.endsWith("IN ")) {
            query.append(operation).append('(');
            for (int i = 0; i < values.size(); i++) {
                query.append(i == 0 ? "?" : ",?");
            }
            query.append(')');
            args.addAll(values);
        } else {
            query.append(operation).append('?');
            args.add(values.get(0));
        }
    }
}
