/* Stand-in for DBFlow (com.raizlabs.android.dbflow), which no registry serves: the members the app calls, on Android SQLite. */
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

/** A condition that writes its SQL with ? placeholders and adds its values to {@code args}. */
public interface SQLOperator {
    void appendConditionToQuery(StringBuilder query, List<Object> args);
}
