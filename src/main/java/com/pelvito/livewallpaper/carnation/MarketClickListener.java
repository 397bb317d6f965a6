/*
 * Dialog button handler that opens the store page for a fixed package through a market: URI,
 * launched via the settings activity.
 */
package com.pelvito.livewallpaper.carnation;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class MarketClickListener implements DialogInterface.OnClickListener {
	final SakuraSetting activity;

	MarketClickListener(SakuraSetting activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		Uri uri = Uri.parse("market://details?id=com.pelvito.livewallpaper.carnationpro");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Goes through SakuraSetting.startActivity, which catches ActivityNotFoundException.
		activity.startActivity(intent);
		
	}
}
