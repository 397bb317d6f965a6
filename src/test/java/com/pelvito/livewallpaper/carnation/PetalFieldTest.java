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
        field.touchX = 5000;
    }

    private Petal petal(float x, float y) {
        Petal p = new Petal(field);
        p.bitmap = bitmaps[0];
        field.resetPetal(p);
        p.angle = x;
        p.speed = y;
        p.height = 0;
        p.targetX = 2;
        field.insertSorted(p);
        return p;
    }

    private void frame() {
        field.drawFrame(new Canvas(screen), new Paint());
    }

    private static float fallen(float y) {
        return y + 2 * (1 + (y / 800) * 0.5f);
    }

    private long painted() {
        int[] pixels = new int[900 * 800];
        screen.getPixels(pixels, 0, 900, 0, 0, 900, 800);
        return Arrays.stream(pixels).filter(c -> c != 0).count();
    }

    @Test
    public void quantityLevelsSetTheCountAndOtherValuesKeepIt() {
        int[] counts = { 0, 80, 140, 200 };
        for (int level = 1; level <= 3; level++) {
            field.setQuantity(level);
            assertEquals(counts[level], field.petalCount);
        }
        field.setQuantity(7);
        assertEquals(200, field.petalCount);
    }

    @Test
    public void createPetalsSplitsUnflippedAndFlippedBitmapsInWidthOrder() {
        field.setQuantity(2);
        field.createPetals();
        List<Bitmap> all = Arrays.asList(bitmaps);
        int unflipped = 0;
        float last = 0;
        for (Object o : field.petals) {
            Petal p = (Petal) o;
            int index = all.indexOf(p.bitmap);
            if (p.flipped) {
                assertTrue(index == 3 || index == 4);
            } else {
                assertTrue(index == 0 || index == 1);
                unflipped++;
            }
            assertTrue(p.speed >= -100 && p.speed < 700);
            assertTrue(p.width >= last);
            last = p.width;
        }
        assertEquals(140, field.petals.size());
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
    public void insertSortedKeepsAscendingWidthWithEqualWidths() {
        Random random = new Random(7);
        for (int i = 0; i < 300; i++) {
            Petal p = new Petal(field);
            p.width = random.nextInt(12) / 10f;
            field.insertSorted(p);
        }
        assertEquals(300, field.petals.size());
        for (int i = 1; i < 300; i++) {
            assertTrue(((Petal) field.petals.get(i - 1)).width <= ((Petal) field.petals.get(i)).width);
        }
    }

    @Test
    public void resetPetalRespawnsAboveTheTopAcrossTheField() {
        Petal p = petal(100, 900);
        for (int i = 0; i < 50; i++) {
            field.resetPetal(p);
            assertTrue(p.speed >= -70 && p.speed <= -20);
            assertTrue(p.angle >= 0 && p.angle < 900);
            assertTrue(p.x >= 8 && p.x <= 20);
        }
    }

    @Test
    public void petalsFallFasterLowerDownDriftTurnAndRespawnAtTheBottom() {
        Petal top = petal(100, 0);
        Petal low = petal(300, 400);
        Petal last = petal(500, 799);
        top.height = 1.5f;
        top.targetY = 0;
        low.targetY = (float) (2 * Math.PI);
        frame();
        assertEquals(2f, top.speed, 1e-4);
        assertEquals(fallen(400), low.speed, 1e-4);
        assertEquals(101.5f, top.angle, 1e-4);
        assertEquals(Math.PI / 180, top.targetY, 1e-6);
        assertEquals(0, low.targetY, 0);
        assertTrue(last.speed < 0);
        assertEquals(3, field.petals.size());
    }

    @Test
    public void onlyPetalsOnScreenArePainted() {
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
        field.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 290, 400, 0));
        assertEquals(500, field.touchX, 0);
        Petal above = petal(0, 0);
        above.angle = 470 - above.position.x;
        above.speed = 370 - above.position.y;
        Petal below = petal(0, 0);
        below.angle = 470 - below.position.x;
        below.speed = 430 - below.position.y;
        Petal far = petal(100, 0);
        float aboveY = above.speed, belowY = below.speed;
        frame();
        assertTrue(above.speed < fallen(aboveY) && above.angle < 470 - above.position.x);
        assertEquals(fallen(belowY), below.speed, 1e-3);
        assertTrue(below.angle < 470 - below.position.x);
        assertEquals(100, far.angle, 0);
        assertEquals(250, field.touchRadius, 0);
        frame();
        assertEquals(250 * 0.99f, field.touchRadius, 1e-3);
    }
}
