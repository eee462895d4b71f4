/* Stand-in for DBFlow (com.raizlabs.android.dbflow), which no registry serves: the members the app calls, on Android SQLite. */
package com.raizlabs.android.dbflow.sql;

/** Quoting of SQL names. */
public final class QueryBuilder {
    private QueryBuilder() {
    }

    public static String quoteIfNeeded(String name) {
        if (name == null || (name.startsWith("`") && name.endsWith("`"))) return name;
        return "`" + name + "`";
    }

    public static String stripQuotes(String name) {
        if (name != null && name.length() > 1 && name.startsWith("`") && name.endsWith("`")) {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }
}
