/*
 * Replays one session as a JUnit test, which can also run through main. A preview engine runs for
 * two seconds, quantity is changed in settings, and the preview is hidden and shown again. A
 * home-screen engine then gets a tap and a scroll before it is hidden. Each step prints frame and
 * petal counts or banner state and saves PNGs under target/. Engine fields are read by reflection,
 * so renaming them fails only at run time.
 */
package com.pelvito.livewallpaper.carnation;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Robolectric plays the Android host. It replays a user's session with the project's
 * own classes, as the wallpaper picker, the settings link and the launcher would, and saves what
 * they draw in target/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEngine.class, qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit code 0 on success and 1 on any failure, for scripts.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static int petalsAlive(WallpaperEngine engine) {
        PetalField field = ReflectionHelpers.getField(engine, "petals");
        return field.petals.size();
    }

    static void idle(int millis) {
        // Advances Robolectric's main looper clock and runs every task due by then, including the
        // engine's frame callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void save(Bitmap bitmap, String name) throws IOException {
        // The target directory must already exist relative to the working directory, or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static String banner(WallpaperEngine engine) {
        View adView = ReflectionHelpers.getField(engine, "adView");
        // Reading the alpha assumes the banner was added through a WindowManager with its layout
        // params.
        if (!adView.isAttachedToWindow()) return "removed";
        return "shown, alpha " + ((WindowManager.LayoutParams) adView.getLayoutParams()).alpha;
    }

    @Test
    public void run() throws IOException {
        SakuraWallpaperService service = Robolectric.setupService(SakuraWallpaperService.class);

        WallpaperEngine preview = (WallpaperEngine) service.onCreateEngine();
        ShadowEngine previewHost = ShadowEngine.attach(preview, true);
        idle(2000);
        System.out.println("1. preview: " + previewHost.frames + " frames, " + petalsAlive(preview)
                + " petals alive, banner window " + banner(preview));
        save(previewHost.surface, "preview.png");

        SakuraSetting settings = Robolectric.buildActivity(SakuraSetting.class).setup().get();
        // Row 0 is quantity and dialog item 2 stores "3"; the idles let the dialog open and the
        // choice be saved.
        settings.getListView().performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        idle(100);
        dialog.getListView().performItemClick(null, 2, 2);
        idle(100);
        View window = settings.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        save(screen, "settings.png");
        System.out.println("2. settings: quantity set to " + settings.getSharedPreferences(
                "com.pelvito.livewallpaper.carnation_preferences", 0).getString("quantity", null));

        // Hiding and showing makes the preview reload settings, so the count printed next reflects
        // quantity 3.
        preview.onVisibilityChanged(false);
        preview.onVisibilityChanged(true);
        idle(500);
        System.out.println("3. preview shown again: " + petalsAlive(preview) + " petals alive");
        preview.onVisibilityChanged(false);
        // Runs tasks already due, so the banner state printed next follows the hide.
        idle(0);
        System.out.println("   preview hidden: banner window " + banner(preview));

        WallpaperEngine home = (WallpaperEngine) service.onCreateEngine();
        ShadowEngine homeHost = ShadowEngine.attach(home, false);
        long now = SystemClock.uptimeMillis();
        // A press and a release 50 ms apart at the centre of the 480x800 screen.
        home.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 400, 0));
        home.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 240, 400, 0));
        // This is not a preview, so the offset slides the scene; the offsetX printed afterwards
        // shows by how much.
        home.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
        idle(10000);
        System.out.println("4. home screen: " + homeHost.frames + " frames, " + petalsAlive(home)
                + " petals alive, offsetX " + ReflectionHelpers.getField(home, "offsetX"));
        save(homeHost.surface, "wallpaper.png");

        // Frames counted after hiding show whether drawing stopped.
        int frames = homeHost.frames;
        home.onVisibilityChanged(false);
        idle(2000);
        System.out.println("5. home screen hidden: " + (homeHost.frames - frames) + " frames since");
        // The surface is destroyed before the engine, as Android tears them down.
        home.onSurfaceDestroyed(home.getSurfaceHolder());
        home.onDestroy();
    }
}
