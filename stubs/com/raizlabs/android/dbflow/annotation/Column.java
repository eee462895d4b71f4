/* Stand-in for DBFlow (com.raizlabs.android.dbflow), which no registry serves: the members the app calls, on Android SQLite. */
package com.raizlabs.android.dbflow.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field stored as a column; the model's *_Table adapter maps it. */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Column {
    String name() default "";
}
