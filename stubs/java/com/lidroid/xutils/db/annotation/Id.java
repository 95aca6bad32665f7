/*
 * Stand-in for xUtils 2's @Id (no registry serves xUtils 2): marks the field that holds a bean's primary key (an int or long id is numbered by the database).
 */
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
}
