/*
 * Exercises PetalField on its own, with six red 20x10 bitmaps and a 900x800 field drawn into an
 * offscreen bitmap of the same size. petal() pins each petal's position and motion after
 * resetPetal, so fallen() can predict where one frame moves it. frame() then runs one step, and
 * the tests check positions, counts or painted pixels. The tests read and write the field's fields
 * directly, so renaming them breaks these tests.
 */
package com.pelvito.livewallpaper.carnation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PetalFieldTest {
    private final Bitmap[] bitmaps = new Bitmap[6];
    private final Bitmap screen = Bitmap.createBitmap(900, 800, Bitmap.Config.ARGB_8888);
    private PetalField field;

    @Before
    public void setUp() {
        for (int i = 0; i < bitmaps.length; i++) {
            bitmaps[i] = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
            bitmaps[i].eraseColor(Color.RED);
        }
        field = new PetalField(bitmaps, 0.4f, 1.0f, 900, 800);
        // Moves the touch point far outside the 900-wide field, so touch wind reaches no petal
        // unless a test sets it again.
        field.touchX = 5000;
    }

    private Petal petal(float x, float y) {
        Petal p = new Petal(field);
        p.bitmap = bitmaps[0];
        // resetPetal fills in the rest, such as width and depth; position, drift and fall speed
        // are then overwritten so one frame's motion is predictable.
        field.resetPetal(p);
        p.x = x;
        p.y = y;
        p.drift = 0;
        p.fallSpeed = 2;
        field.insertSorted(p);
        return p;
    }

    private void frame() {
        field.drawFrame(new Canvas(screen), new Paint());
    }

    private static float fallen(float y) {
        // Expected y after one frame at fall speed 2, which grows by up to half toward the bottom
        // of the 800-high field: y 0 gives 2, and y 400 gives 400 + 2 × 1.25 = 402.5.
        return y + 2 * (1 + (y / 800) * 0.5f);
    }

    private long painted() {
        // A new bitmap is transparent and drawFrame paints no background here, so every nonzero
        // pixel comes from a petal.
        int[] pixels = new int[900 * 800];
        screen.getPixels(pixels, 0, 900, 0, 0, 900, 800);
        return Arrays.stream(pixels).filter(c -> c != 0).count();
    }

    @Test
    public void quantityLevelsSetTheCountAndOtherValuesKeepIt() {
        // Index 0 is unused; levels 1 to 3 give 80, 140 and 200 petals.
        int[] counts = { 0, 80, 140, 200 };
        for (int level = 1; level <= 3; level++) {
            field.setQuantity(level);
            assertEquals(counts[level], field.petalCount);
        }
        field.setQuantity(7);
        assertEquals(200, field.petalCount);
    }

    @Test
    public void createPetalsSplitsUnflippedAndFlippedBitmapsInDepthOrder() {
        field.setQuantity(2);
        field.createPetals();
        List<Bitmap> all = Arrays.asList(bitmaps);
        int unflipped = 0;
        float last = 0;
        for (Petal p : field.petals) {
            int index = all.indexOf(p.bitmap);
            if (p.flipped) {
                assertTrue(index == 3 || index == 4);
            } else {
                assertTrue(index == 0 || index == 1);
                unflipped++;
            }
            // Petals start spread over the height, from 100 above the top to 100 short of the 800
            // bottom.
            assertTrue(p.y >= -100 && p.y < 700);
            assertTrue(p.depth >= last);
            last = p.depth;
        }
        assertEquals(140, field.petals.size());
        // Only bitmaps 0 and 1 are used unflipped and 3 and 4 flipped; the fixed 29 pins the exact
        // split createPetals makes for 140 petals.
        assertEquals(29, unflipped);
    }

    @Test
    public void speedLevelsRaiseTheFallAndUnknownLevelsKeepIt() {
        float[] fastest = new float[4];
        for (int level = 1; level <= 3; level++) {
            field.setSpeedLevel(level);
            fastest[level] = field.baseFall + field.fallScale;
        }
        assertTrue(fastest[1] < fastest[2] && fastest[2] < fastest[3]);
        field.setSpeedLevel(9);
        assertEquals(fastest[3], field.baseFall + field.fallScale, 0);
        assertEquals(-1.6f, field.minDrift, 0);
    }

    @Test
    public void insertSortedKeepsAscendingDepthWithEqualDepths() {
        Random random = new Random(7);
        for (int i = 0; i < 300; i++) {
            Petal p = new Petal(field);
            // Depths run from 0.0 to 1.1 in tenths, so 300 petals repeat each depth many times;
            // the seed makes the run repeatable.
            p.depth = random.nextInt(12) / 10f;
            field.insertSorted(p);
        }
        assertEquals(300, field.petals.size());
        for (int i = 1; i < 300; i++) {
            assertTrue(field.petals.get(i - 1).depth <= field.petals.get(i).depth);
        }
    }

    @Test
    public void resetPetalRespawnsAboveTheTopAcrossTheField() {
        Petal p = petal(100, 900);
        for (int i = 0; i < 50; i++) {
            field.resetPetal(p);
            // A respawn lands 20 to 70 above the top, anywhere across the 900 width, with a width
            // between 8 and 20.
            assertTrue(p.y >= -70 && p.y <= -20);
            assertTrue(p.x >= 0 && p.x < 900);
            assertTrue(p.width >= 8 && p.width <= 20);
        }
    }

    @Test
    public void petalsFallFasterLowerDownDriftTurnAndRespawnAtTheBottom() {
        Petal top = petal(100, 0);
        Petal low = petal(300, 400);
        Petal last = petal(500, 799);
        // With no wind, top falls 2 and drifts 1.5 to x 101.5, and its rotation steps by one
        // degree, π/180. low's full turn of 2π wraps to 0. last passes the 800 bottom and respawns
        // above the top without changing the count.
        top.drift = 1.5f;
        top.rotation = 0;
        low.rotation = (float) (2 * Math.PI);
        frame();
        assertEquals(2f, top.y, 1e-4);
        assertEquals(fallen(400), low.y, 1e-4);
        assertEquals(101.5f, top.x, 1e-4);
        assertEquals(Math.PI / 180, top.rotation, 1e-6);
        assertEquals(0, low.rotation, 0);
        assertTrue(last.y < 0);
        assertEquals(3, field.petals.size());
    }

    @Test
    public void onlyPetalsOnScreenArePainted() {
        // One petal is 500 above the top and one is at x 2000, beyond the 900 width; neither
        // reaches the screen.
        petal(100, -500);
        petal(2000, 300);
        frame();
        assertEquals(0, painted());
        petal(100, 300);
        frame();
        assertTrue(painted() > 0);
    }

    @Test
    public void touchWindPushesNearPetalsAwayNeverDownwardAndDecays() {
        field.offsetX = -210;
        // The touch is at screen x 290; with offsetX -210 it maps to field x 290 + 210 = 500.
        field.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 290, 400, 0));
        assertEquals(500, field.touchX, 0);
        Petal above = petal(0, 0);
        // Subtracting center places each petal's centre 30 left of the touch and 30 above or below
        // it.
        above.x = 470 - above.center.x;
        above.y = 370 - above.center.y;
        Petal below = petal(0, 0);
        below.x = 470 - below.center.x;
        below.y = 430 - below.center.y;
        Petal far = petal(100, 0);
        float aboveY = above.y, belowY = below.y;
        frame();
        // The upper petal is pushed up and left. The lower one moves left but keeps its plain
        // fall, since wind never pushes downward. The far one does not move sideways.
        assertTrue(above.y < fallen(aboveY) && above.x < 470 - above.center.x);
        assertEquals(fallen(belowY), below.y, 1e-3);
        assertTrue(below.x < 470 - below.center.x);
        assertEquals(100, far.x, 0);
        assertEquals(250, field.touchRadius, 0);
        frame();
        // The radius starts at 250 and shrinks by 1% each frame.
        assertEquals(250 * 0.99f, field.touchRadius, 1e-3);
    }
}
