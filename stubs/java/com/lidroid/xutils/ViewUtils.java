/*
 * Stand-in for xUtils 2's ViewUtils (no registry serves xUtils 2): fills an activity's
 * (or a fragment's) @ViewInject fields with the views of its content, by reflection.
 */
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;

public class ViewUtils {

    /** Fills the @ViewInject fields of a fragment or holder with the views under root. */
    public static void inject(Object target, View root) {
        // Only @ViewInject fields are filled here; xUtils 2 also wires event annotations such as
        // @OnClick.
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject != null) {
                    field.setAccessible(true);
                    try {
                        field.set(target, root.findViewById(inject.value()));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    public static void inject(Activity activity) {
        inject(activity, activity.getWindow().getDecorView());
    }
}
