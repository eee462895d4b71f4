/* Stand-in for DBFlow (com.raizlabs.android.dbflow), which no registry serves: the members the app calls, on Android SQLite. */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

/** {@code SELECT columns} (all when none are named) or {@code SELECT COUNT(*)}. */
public class Select {
    private final boolean count;
    private final IProperty[] properties;

    Select(boolean count, IProperty[] properties) {
        this.count = count;
        this.properties = properties;
    }

    String head() {
        if (count) return "SELECT COUNT(*)";
        if (properties == null || properties.length == 0) return "SELECT *";
        StringBuilder sb = new StringBuilder("SELECT ");
        for (int i = 0; i < properties.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(properties[i].getQuery());
        }
        return sb.toString();
    }

    public <T> From<T> from(Class<T> table) {
        return new From<>(head(), table);
    }
}
