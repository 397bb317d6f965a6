/*
 * Wallpaper service that measures the display and hands out WallpaperEngine instances. It holds
 * state those engines share: the screen size, a static landscape flag kept current from
 * configuration changes, and one Handler for redraw posts.
 */
package com.pelvito.livewallpaper.carnation;

import android.content.res.Configuration;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;

public class SakuraWallpaperService extends WallpaperService {
	
	/**
	 * Preference keys; the engine reads SPEED and QUANTITY as strings.
	 */
	public static final String BACK_RED = "BACK_RGB_R";
	public static final String BACK_GREEN = "BACK_RGB_G";
	public static final String BACK_BLUE = "BACK_RGB_B";
	
	public static final String RED = "RGB_R";
	public static final String GREEN = "RGB_G";
	public static final String BLUE = "RGB_B";
	
	public static final String SPEED = "speed";
	public static final String QUANTITY = "quantity";
	
	public static WallpaperEngine instance;
	
	/**
	 * Defaults until onCreateEngine or onSurfaceChanged overwrite them.
	 */
	int screenWidth = 480;
    int screenHeight = 800;
    static boolean isLandscape = false;
    
    // Single Handler shared by the engines to post redraw runnables.
    final Handler handler = new Handler();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
        // Other orientation values leave the flag as it was.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        	isLandscape = false;
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	isLandscape = true;
        }
    }

    @Override
    public Engine onCreateEngine() {
    	
    	DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		// A width equal to the height counts as landscape.
		if(screenWidth < screenHeight) {
			isLandscape = false;
        } else {
        	isLandscape = true;
        }
		
		return new WallpaperEngine(this);
    }

}
