/*
 * Runtime annotation giving the table name for an entity class.
 */
package com.zennora.analytics;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TableName {
    String value();
}
