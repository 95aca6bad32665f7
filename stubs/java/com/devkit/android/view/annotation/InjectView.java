/*
 * Stand-in for an unnamed developer kit's @InjectView (com.devkit.android; no registry serves
 * it): the id of the view that ViewInjector.inject puts into the field.
 */
package com.devkit.android.view.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectView {
    int id();
}
