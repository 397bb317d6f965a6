/*
 * Handles the upgrade dialog's dismiss button; onClick does nothing, so the dialog simply closes
 * by itself.
 */
package com.pelvito.livewallpaper.carnation;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	final SakuraSetting activity;

	DismissClickListener(SakuraSetting activity) { 
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
}
