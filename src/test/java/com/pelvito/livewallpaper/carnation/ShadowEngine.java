/*
 * Robolectric shadow standing in for the wallpaper host. attach() sets the preview flag and the
 * surface bitmap first, then drives the engine's lifecycle in Android's order, ending with
 * visibility so drawing starts on a sized surface. Every holder it hands out is a fresh proxy over
 * the same bitmap and frame count. Methods other than lockCanvas return null, so an engine call to
 * a holder method that returns a primitive would throw NullPointerException.
 */
package com.pelvito.livewallpaper.carnation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Plays the wallpaper host's part that Robolectric leaves out: the preview flag, and a surface
 * whose frames are drawn into a bitmap and counted.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowEngine {
    boolean preview;
    Bitmap surface;
    int frames;

    /**
     * Attaches an engine as Android does, on a surface of the display's size, and shows it.
     */
    static ShadowEngine attach(WallpaperEngine engine, boolean preview) {
        ShadowEngine host = Shadow.extract(engine);
        host.preview = preview;
        int width = engine.service.screenWidth, height = engine.service.screenHeight;
        host.surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
        return host;
    }

    @Implementation
    protected boolean isPreview() {
        return preview;
    }

    @Implementation
    protected SurfaceHolder getSurfaceHolder() {
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
                    if (method.getName().equals("lockCanvas")) return new Canvas(surface);
                    // Each posted canvas counts as one frame.
                    if (method.getName().equals("unlockCanvasAndPost")) frames++;
                    return null;
                });
    }
}
