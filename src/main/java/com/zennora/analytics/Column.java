/*
 * Runtime field annotation that names a table column and sets its constraint flags; ColumnInfo
 * reads it to build the column's SQL definition.
 */
package com.zennora.analytics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String value();
    boolean primaryKey() default false;
    boolean autoIncrement() default false;
    boolean unique() default false;
    boolean notNull() default false;
}
