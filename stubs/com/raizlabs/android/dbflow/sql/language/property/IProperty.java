/* Stand-in for DBFlow (com.raizlabs.android.dbflow), which no registry serves: the members the app calls, on Android SQLite. */
package com.raizlabs.android.dbflow.sql.language.property;

/** A column of a table, as used in queries. */
public interface IProperty<P extends IProperty> {
    Class<?> getTable();

    /** The column's name, quoted. */
    String getQuery();
}
