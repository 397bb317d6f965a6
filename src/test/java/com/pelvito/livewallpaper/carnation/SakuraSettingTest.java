/*
 * Drives the SakuraSetting preference activity under Robolectric on a 480x800 dp screen. It covers
 * the banner and row layout, a quantity choice saved where the wallpaper engine reads it, the
 * market links, and the upgrade dialog behind bg and hue. tap() clicks the row whose preference
 * has the given key, then drains the main looper so dialogs and started intents exist before the
 * test looks.
 */
package com.pelvito.livewallpaper.carnation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SakuraSettingTest {
    private SakuraSetting activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SakuraSetting.class).setup().get();
    }

    private void tap(String key) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        // Position i matches the preference index because the screen lists its preferences
        // directly and the banner is a sibling of the list, not a list header; an unknown key
        // clicks nothing.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (key.equals(screen.getPreference(i).getKey())) {
                activity.getListView().performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static int centre(ImageView image) {
        // Throws ClassCastException if the image holds anything but a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void bannerSitsAboveRowsThatShowTheirImageAndText() {
        View window = activity.getWindow().getDecorView();
        // Laying out the decor view by hand at 480x800 px (density 1 for these qualifiers) creates
        // the list's row views and gives the banner its size: 50 dp × 1 = 50 px.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        ListView list = activity.getListView();
        ViewGroup root = (ViewGroup) list.getParent();
        assertTrue(root.getChildAt(0) instanceof com.google.ads.AdView);
        assertEquals(50, root.getChildAt(0).getHeight());
        assertEquals(50, list.getTop());
        // All eight rows fit; the sixth, at index 5, is rec1.
        assertEquals(8, list.getChildCount());

        View rec1 = list.getChildAt(5);
        assertEquals(activity.getString(R.string.rec1), ((TextView) rec1.findViewById(R.id.text)).getText());
        assertEquals(0xFFFF69B4, centre((ImageView) rec1.findViewById(R.id.image)));

        // An ImageOptionPreference with no attributes shows the default image colour and empty
        // text.
        ImageOptionPreference plain = new ImageOptionPreference(activity, Robolectric.buildAttributeSet().build());
        plain.setLayoutResource(R.layout.image_option);
        View row = plain.getView(null, list);
        assertEquals(0xFFC81E5A, centre((ImageView) row.findViewById(R.id.image)));
        assertEquals("", ((TextView) row.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void choosingAQuantityStoresItWhereTheEngineReadsIt() {
        tap("quantity");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", activity.getSharedPreferences("com.pelvito.livewallpaper.carnation_preferences", 0)
                .getString("quantity", null));
    }

    @Test
    public void storeLinksOpenTheirMarketPagesWithoutADialog() {
        String[][] links = {
            { "more", "market://search?q=pub:\"Example Publisher\"" },
            { "rec1", "market://details?id=com.AOI.hqq.LiveWallpaper_FireFlieslite" },
            { "rec2", "market://details?id=com.pelvito.livewallpaper.fallingsakura" },
            { "rec3", "market://details?id=com.mai.livewallpaper.kaleidoscope" },
        };
        for (String[] link : links) {
            tap(link[0]);
            Intent intent = started();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link[1], intent.getDataString());
        }
        assertNull(ShadowDialog.getLatestDialog());
        // From here Robolectric throws ActivityNotFoundException for any intent no activity
        // resolves. This tap passes only if the activity copes with a missing market app and
        // starts nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        tap("more");
        assertNull(started());
    }

    @Test
    public void bgAndHueOfferTheUpgrade() {
        tap("bg");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button of the bg dialog opens the pro version's market page; the negative
        // button of the hue dialog only closes it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.pelvito.livewallpaper.carnationpro", started().getDataString());
        tap("hue");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(started());
    }
}
