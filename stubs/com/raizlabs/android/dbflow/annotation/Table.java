/* Stand-in for DBFlow (com.raizlabs.android.dbflow), which no registry serves: the members the app calls, on Android SQLite. */
package com.raizlabs.android.dbflow.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a model class stored in a table of {@link #database()}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    Class<?> database();

    String name() default "";

    boolean cachingEnabled() default false;

    int cacheSize() default 25;
}
