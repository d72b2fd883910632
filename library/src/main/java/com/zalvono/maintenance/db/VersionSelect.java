/*
 * Guice binding annotation, usable only on parameters, marking the injected String query that
 * JDBCMaintenanceModeDatabaseService runs to read the schema version.
 */
package com.zalvono.maintenance.db;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface VersionSelect {
}
