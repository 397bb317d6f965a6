/*
 * Runnable that asks its WallpaperEngine to draw one frame each time it runs.
 */
package com.pelvito.livewallpaper.carnation;

class TaskRunnable implements Runnable {
    final WallpaperEngine mEngine;

    TaskRunnable(WallpaperEngine engine) {
        mEngine = engine;
    }

    @Override
    public void run() {
        mEngine.drawFrame();
    }
}
