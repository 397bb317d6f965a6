/*
 * Holds one petal's bitmap, size, position and motion values for its owning PetalField.
 */
package com.pelvito.livewallpaper.carnation;

import android.graphics.Bitmap;
import android.graphics.PointF;

class Petal {
    final PetalField mField;
    Bitmap bitmap;
    PointF center;
    float width, height, depth, drift;
    float fallStep;
    float x;
    float y;
    boolean flipped;
    float fallSpeed, rotation;

    /**
     * Other members stay null, zero or false until assigned.
     */
    Petal(PetalField field) {
        mField = field;
    }
}
