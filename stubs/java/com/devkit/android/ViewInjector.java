/*
 * Stand-in for an unnamed developer kit's ViewInjector (com.devkit.android; no registry serves
 * it): fills an activity's @InjectView fields with the views of its content, by reflection.
 */
package com.devkit.android;

import android.app.Activity;

import com.devkit.android.view.annotation.InjectView;

import java.lang.reflect.Field;

public class ViewInjector {

    public static void inject(Activity activity) {
        for (Class<?> c = activity.getClass(); c != null && c != Activity.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                InjectView inject = field.getAnnotation(InjectView.class);
                if (inject != null) {
                    field.setAccessible(true);
                    try {
                        field.set(activity, activity.findViewById(inject.id()));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
