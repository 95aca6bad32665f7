/*
 * Gets the wheel itself with its previous and new values.
 */
package com.dalrara.topic.view.Listener;

import com.dalrara.topic.view.WheelView;

/**
 * Told when a WheelView's current item changes.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
