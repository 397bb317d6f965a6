/*
 * Tests SakuraWallpaperService and WallpaperEngine attached through ShadowEngine on a 480x800 dp
 * display. Engine state is read by reflection through get(), so a renamed field fails at run time.
 * Most tests attach an engine and let Robolectric's clock run with idle(). They then check frame
 * counts, the scene layout, offsets, touch wind, settings reloads and the preview banner. Settings
 * go through the same preferences file the settings activity writes.
 */
package com.pelvito.livewallpaper.carnation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The service and its engine, attached by the host shadow. The project's classes are instrumented
 * so that System.currentTimeMillis follows Robolectric's clock and frames count exactly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEngine.class, qualifiers = "w480dp-h800dp",
        instrumentedPackages = "com.pelvito.livewallpaper.carnation")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
    /**
     * The colour the test expects to cover most of the drawn surface.
     */
    private static final int NIGHT = 0xFF101840;
    private SakuraWallpaperService service;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // isLandscape is static, so each test resets it to keep an earlier test's orientation out.
        SakuraWallpaperService.isLandscape = false;
        service = Robolectric.setupService(SakuraWallpaperService.class);
        prefs = service.getSharedPreferences("com.pelvito.livewallpaper.carnation_preferences", 0);
    }

    private WallpaperEngine engine(boolean preview) {
        WallpaperEngine engine = (WallpaperEngine) service.onCreateEngine();
        ShadowEngine.attach(engine, preview);
        return engine;
    }

    /**
     * The unchecked cast fails only where the result is used, if the field's type differs from the
     * one expected.
     */
    private static <T> T get(Object object, String name) {
        return ReflectionHelpers.getField(object, name);
    }

    private static PetalField field(WallpaperEngine engine) {
        return get(engine, "petals");
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void reshow(WallpaperEngine engine) {
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
    }

    @Test
    public void serviceReadsDisplayAndOrientation() {
        assertTrue(service.onCreateEngine() instanceof WallpaperEngine);
        assertEquals(480, service.screenWidth);
        assertEquals(800, service.screenHeight);
        assertFalse(SakuraWallpaperService.isLandscape);
        Configuration config = new Configuration();
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        service.onConfigurationChanged(config);
        assertTrue(SakuraWallpaperService.isLandscape);
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        service.onConfigurationChanged(config);
        assertFalse(SakuraWallpaperService.isLandscape);
    }

    @Test
    @Config(qualifiers = "w500dp-h500dp")
    public void squareDisplayCountsAsLandscape() {
        service.onCreateEngine();
        assertTrue(SakuraWallpaperService.isLandscape);
    }

    @Test
    public void setUpReadsSettingsFallsBackOnNonPositiveAndHalvesBitmaps() {
        prefs.edit().putString("quantity", "1").putString("speed", "3").commit();
        WallpaperEngine engine = engine(false);
        // Quantity 1 gives 80 petals, and each of the six petal bitmaps ends up 24 px wide.
        assertEquals(1, (int) get(engine, "quantity"));
        assertEquals(3, (int) get(engine, "speed"));
        assertEquals(80, field(engine).petals.size());
        Bitmap[] petals = get(engine, "petalBitmaps");
        assertEquals(6, petals.length);
        for (Bitmap petal : petals) {
            assertEquals(24, petal.getWidth());
        }
        prefs.edit().putString("quantity", "0").putString("speed", "-1").commit();
        // onCreate alone reads the settings, so no surface is attached. "0" and "-1" are not
        // positive, and both fall back to 2.
        engine = (WallpaperEngine) service.onCreateEngine();
        engine.onCreate(null);
        assertEquals(2, (int) get(engine, "quantity"));
        assertEquals(2, (int) get(engine, "speed"));
    }

    @Test
    public void portraitSceneFillsTheHeightAndCentresAWiderField() {
        WallpaperEngine engine = engine(false);
        Bitmap background = get(engine, "background");
        assertEquals(800, background.getHeight());
        assertEquals(900, background.getWidth());
        assertEquals(900, field(engine).width, 0);
        assertEquals(140, field(engine).petals.size());
        // The 900-wide field is centred on the 480 screen: (480 − 900) / 2 = −210, and the field
        // gets the same offset.
        assertEquals(-210, (float) get(engine, "offsetX"), 0);
        assertEquals(-210, field(engine).offsetX, 0);
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp")
    public void landscapeSceneFitsTheWidthAndIgnoresOffsets() {
        WallpaperEngine engine = engine(false);
        // In landscape the scene takes the screen's width of 800, and offsetX stays 0 whatever the
        // launcher sends.
        assertEquals(800, ((Bitmap) get(engine, "background")).getWidth());
        assertEquals(800, field(engine).width, 0);
        engine.onOffsetsChanged(1, 0, 0.25f, 0, 0, 0);
        assertEquals(0, (float) get(engine, "offsetX"), 0);
    }

    @Test
    public void framesRunWhileVisibleAndPetalsKeepFalling() {
        WallpaperEngine engine = (WallpaperEngine) service.onCreateEngine();
        ShadowEngine host = ShadowEngine.attach(engine, false);
        int frames = host.frames;
        idle(60000);
        // 60 s at one frame per 40 ms is 1500 frames.
        assertEquals(frames + 1500, host.frames);
        List<Petal> petals = field(engine).petals;
        assertEquals(140, petals.size());
        for (int i = 1; i < petals.size(); i++) {
            assertTrue(petals.get(i - 1).depth <= petals.get(i).depth);
        }
        int[] pixels = new int[480 * 800];
        host.surface.getPixels(pixels, 0, 480, 0, 0, 480, 800);
        long night = Arrays.stream(pixels).filter(c -> c == NIGHT).count();
        // More than half the pixels are night colour and some are not, so both the background and
        // the petals were drawn.
        assertTrue(night > pixels.length / 2 && night < pixels.length);

        frames = host.frames;
        engine.onVisibilityChanged(false);
        idle(1000);
        engine.onVisibilityChanged(true);
        idle(1000);
        // 26 is 25 frames for the visible second plus one; frames kept running while hidden would
        // give far more.
        assertEquals(frames + 26, host.frames);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        idle(1000);
        engine.onVisibilityChanged(true);
        engine.onDestroy();
        idle(1000);
        // Only one frame follows across the destroyed surface, a repeated show and destroy, so
        // none of them restarts drawing.
        assertEquals(frames + 27, host.frames);
    }

    @Test
    public void tapMovesTheWindCentreWithoutTheOffset() {
        WallpaperEngine engine = engine(false);
        idle(1000);
        long now = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 400, 0));
        // Screen x 240 becomes field x 240 + 210 = 450, undoing the −210 offset; y is unchanged.
        assertEquals(450, field(engine).touchX, 0);
        assertEquals(400, field(engine).touchY, 0);
        idle(40);
        // The wind radius is 250 once a frame has run after the touch, which takes 40 ms.
        assertEquals(250, field(engine).touchRadius, 0);
    }

    @Test
    public void offsetsSlideTheHomeScreenButNotThePreview() {
        WallpaperEngine home = engine(false);
        home.onOffsetsChanged(0, 0, 0.25f, 0, 0, 0);
        assertEquals(0, (float) get(home, "offsetX"), 0);
        home.onOffsetsChanged(1, 0, 0.25f, 0, 0, 0);
        // Offset 1 slides the 900-wide field fully left: 480 − 900 = −420. Offset 0 shows its left
        // edge.
        assertEquals(-420, (float) get(home, "offsetX"), 0);
        assertEquals(-420, field(home).offsetX, 0);
        WallpaperEngine preview = engine(true);
        preview.onOffsetsChanged(1, 0, 0.25f, 0, 0, 0);
        // The preview ignores offsets and stays centred.
        assertEquals(-210, (float) get(preview, "offsetX"), 0);
    }

    @Test
    public void surfaceChangesRelayOutOnNewSizeOrOrientation() {
        WallpaperEngine engine = engine(false);
        PetalField field = field(engine);
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 0, 0);
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 800);
        // A zero size and the unchanged 480x800 keep the same field; 800x480 builds a new one with
        // a 480-high background.
        assertSame(field, field(engine));
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 800, 480);
        assertNotSame(field, field(engine));
        assertEquals(480, ((Bitmap) get(engine, "background")).getHeight());
        Configuration config = new Configuration();
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        service.onConfigurationChanged(config);
        // The same size lays out again once the orientation has changed, now fitting the 800 width
        // with no offset.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 800, 480);
        assertEquals(0, (float) get(engine, "offsetX"), 0);
        assertEquals(800, ((Bitmap) get(engine, "background")).getWidth());
    }

    @Test
    public void showingReloadsChangedSettings() {
        prefs.edit().putString("speed", "3").commit();
        WallpaperEngine engine = engine(false);
        List<Object> before = new ArrayList<Object>(field(engine).petals);
        prefs.edit().putString("speed", "1").commit();
        reshow(engine);
        // Reshowing keeps the same Petal objects but applies the new speed to them.
        assertTrue(before.containsAll(field(engine).petals));
        for (Petal petal : field(engine).petals) {
            assertTrue(petal.fallSpeed < 1.25f);
        }
        prefs.edit().putString("quantity", "3").commit();
        reshow(engine);
        // A new quantity changes the count on the next show.
        assertEquals(200, field(engine).petals.size());
    }

    @Test
    public void previewBannerShowsWithAdsAndGoesWhenHidden() {
        // Home-screen engines have no banner.
        assertNull(get(engine(false), "adView"));
        WallpaperEngine engine = engine(true);
        View banner = get(engine, "adView");
        idle(100);
        assertTrue(banner.isAttachedToWindow());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) banner.getLayoutParams();
        assertEquals(0.5f, params.alpha, 0);
        // The alpha is forced to 0 here, and within 20 s the engine sets it back to 0.5.
        params.alpha = 0;
        idle(20000);
        assertEquals(0.5f, ((WindowManager.LayoutParams) banner.getLayoutParams()).alpha, 0);
        engine.onVisibilityChanged(false);
        idle(100);
        assertFalse(banner.isAttachedToWindow());
    }

    @Test
    public void destroyingAShownPreviewRemovesItsBanner() {
        WallpaperEngine engine = engine(true);
        View banner = get(engine, "adView");
        idle(100);
        engine.onDestroy();
        idle(100);
        assertFalse(banner.isAttachedToWindow());
        // Destroying also drops the engine's window manager reference.
        assertNull(get(engine, "windowManager"));
    }
}
