package com.pelvito.livewallpaper.carnation;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * All fields start at default values (null, zero, false); only the owning field is set here.
 */
class Petal {
    final PetalField mPlugin;
    Bitmap bitmap;
    PointF position;
    float x, y, width, height;
    float alpha;
    float angle;
    float speed;
    boolean flipped;
    float targetX, targetY;

    Petal(PetalField plugin) {
        mPlugin = plugin;
    }
}
