/*
 * Settings screen for the wallpaper: a banner ad stacked above the preference list built from
 * R.xml.preference_options. Clicks on some preference keys open store pages, and the keys "bg" and
 * "hue" open an upgrade dialog whose buttons use MarketClickListener and DismissClickListener.
 * startActivity is overridden so that a missing store app is only logged.
 */
package com.pelvito.livewallpaper.carnation;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.HashMap;
import java.util.Map;

public class SakuraSetting extends PreferenceActivity {

	//advertisement area
	private AdView adView;
	private LinearLayout rootLayout = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is built in code, and the ListView must carry android.R.id.list because
		// PreferenceActivity looks up its list by that id.
		rootLayout = new LinearLayout(this);
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		
		// Create the adView
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		AdRequest request = new AdRequest();
		Map<String, Object> extras = new HashMap<String, Object>();

		// Colours are six-digit hex RGB strings: black background and border, white text and
		// links.
		extras.put("color_bg", "000000");
		extras.put("color_bg_top", "000000");
		extras.put("color_border", "000000");
		extras.put("color_link", "FFFFFF");
		extras.put("color_text", "FFFFFF");
		extras.put("color_url", "FFFFFF");

		request.setExtras(extras);
		adView.loadAd(request);

		rootLayout.addView(adView);

		ListView lv = new ListView(this);
    	lv.setId(android.R.id.list);
		lv.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
    	lv.setDrawSelectorOnTop(false);
    	rootLayout.addView(lv);

		setContentView(rootLayout);
	
		addPreferencesFromResource(R.xml.preference_options);
		
	}

	/**
	 * Dispatches on the clicked preference's key; the literal-first equals calls also cope with a
	 * null key. Every branch still falls through to the superclass, so its default handling runs.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

		// Open the market for the selected entry
		String key = preference.getKey();
		Uri uri;
		Intent intent;
		//advertisement
		if ("more".equals(key)) {
			// market: URIs need an installed store app. Without one, startActivity below opens
			// nothing.
			uri = Uri.parse("market://search?q=pub:\"Example Publisher\"");
			intent = new Intent(Intent.ACTION_VIEW, uri);
			this.startActivity(intent);
		//advertisement
		} else if ("rec1".equals(key)) {
			uri = Uri.parse("market://details?id=com.AOI.hqq.LiveWallpaper_FireFlieslite");
			intent = new Intent(Intent.ACTION_VIEW, uri);
			this.startActivity(intent);
		//advertisement
		} else if ("rec2".equals(key)) {
			uri = Uri.parse("market://details?id=com.pelvito.livewallpaper.fallingsakura");
			intent = new Intent(Intent.ACTION_VIEW, uri);
			this.startActivity(intent);
		//advertisement
		} else if ("rec3".equals(key)) {
			uri = Uri.parse("market://details?id=com.mai.livewallpaper.kaleidoscope");
			intent = new Intent(Intent.ACTION_VIEW, uri);
			this.startActivity(intent);
		} else if ("bg".equals(key) || "hue".equals(key)) {
			// Upgrade prompt: the positive button opens a store page, and the negative one only
			// closes the dialog.
			new AlertDialog.Builder(this)
			   .setTitle(R.string.premium_upgrade)
			   .setMessage(R.string.premium_upgrade_message)
			   .setPositiveButton(R.string.visit_market, new MarketClickListener(this))
			   .setNegativeButton(R.string.dismiss, new DismissClickListener(this))
			   .create()
			   .show();
		}
		
		return super.onPreferenceTreeClick(preferenceScreen, preference);
		
	}

	/**
	 * Catches ActivityNotFoundException from every launch here and from MarketClickListener, so a
	 * device with no handler for the URI logs a stack trace instead of crashing.
	 */
	@Override
	public void startActivity(Intent intent) {
		try {
			super.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

}
