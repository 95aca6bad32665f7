/*
 * Stand-in for xUtils 2's @Column (no registry serves xUtils 2): marks a field stored as a column of the bean's table.
 */
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Has no column or defaultValue attributes, unlike xUtils 2.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
}
