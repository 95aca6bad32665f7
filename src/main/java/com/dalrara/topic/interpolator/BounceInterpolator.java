/*
 * Maps animation progress to a curve built from offset parabola segments.
 */
package com.dalrara.topic.interpolator;

import android.view.animation.Interpolator;

public class BounceInterpolator implements Interpolator {

    public float getInterpolation(float input) {
        input *= 1.4761f;
        // The input is scaled, then its range picks one parabola and its constant offset; for
        // example, input 0 scales to 0 and returns bounce(0) = 0.
        return (input < 0.3535f) ? bounce(input)
                : ((input < 0.7408f) ? 0.7f + bounce(input - 0.54719f)
                : ((input < 0.9644f) ? 0.9f + bounce(input - 0.8526f)
                : ((input < 1.1226f) ? 0.95f + bounce(input - 1.0435f)
                : bounce(input - 1.4761f))));
    }

    /**
     * Parabola 8x², so x = 0.5 gives 2.
     */
    private static float bounce(float input) {
        return input * input * 8.0f;
    }
}
