/* Stand-in for DBFlow (com.raizlabs.android.dbflow), which no registry serves: the members the app calls, on Android SQLite. */
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Operator;

import java.util.Arrays;
import java.util.Collection;

/** A column of type {@code T}, and the conditions on it. */
public class Property<T> implements IProperty<Property<T>> {
    private final Class<?> table;
    private final String name;

    /** {@code column IS NOT NULL}, for callers that read it as a value. */
    public final Operator<T> isNotNull;

    public Property(Class<?> table, String columnName) {
        this.table = table;
        this.name = QueryBuilder.quoteIfNeeded(columnName);
        this.isNotNull = Operator.single(name, "!=", null);
    }

    @Override
    public Class<?> getTable() {
        return table;
    }

    @Override
    public String getQuery() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * A null value gives IS NULL here, through Operator.single, and notEq(null) gives IS NOT NULL,
     * unlike DBFlow's NULL literal.
     */
    public Operator<T> eq(T value) {
        return Operator.single(name, "=", value);
    }

    public Operator<T> is(T value) {
        return eq(value);
    }

    public Operator<T> notEq(T value) {
        return Operator.single(name, "!=", value);
    }

    public Operator<T> isNot(T value) {
        return notEq(value);
    }

    public Operator<T> isNull() {
        return Operator.single(name, "=", null);
    }

    public Operator<T> isNotNull() {
        return isNotNull;
    }

    public Operator<T> in(Collection<T> values) {
        return Operator.in(name, true, values);
    }

    @SafeVarargs
    public final Operator<T> in(T first, T... rest) {
        return in(join(first, rest));
    }

    public Operator<T> notIn(Collection<T> values) {
        return Operator.in(name, false, values);
    }

    @SafeVarargs
    public final Operator<T> notIn(T first, T... rest) {
        return notIn(join(first, rest));
    }

    private static <T> Collection<T> join(T first, T[] rest) {
        java.util.List<T> all = new java.util.ArrayList<>(Arrays.asList(rest));
        all.add(0, first);
        return all;
    }
}
