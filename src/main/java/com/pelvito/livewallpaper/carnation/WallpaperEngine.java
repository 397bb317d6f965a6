/*
 * Drives one live-wallpaper instance. onCreate loads the background, petal bitmaps and settings;
 * layoutScene scales the scene to the surface; and a frame loop redraws and reposts itself on the
 * service's handler while visible. onSurfaceCreated must lay out before the first drawFrame,
 * because drawing needs the PetalField and the scaled background. Touches reach PetalField through
 * the GestureDetector, and home-screen scrolling shifts offsetX for both background and petals. In
 * preview it also shows a banner ad in a separate overlay window, made half visible once an ad
 * arrives and removed when hidden or destroyed.
 */
package com.pelvito.livewallpaper.carnation;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdView;

class WallpaperEngine extends WallpaperService.Engine implements GestureDetector.OnGestureListener, AdListener {

	private static final String SHARED_PREFS_NAME = "com.pelvito.livewallpaper.carnation_preferences";
    
	/**
	 * Replaced by a scaled copy on each layoutScene; the scale is computed from its current size,
	 * so repeated layouts still fit the screen.
	 */
	private Bitmap background;
	/**
	 * Three normal images then three flipped ones, each halved; PetalField picks indices 0–1 and
	 * 3–4.
	 */
	private Bitmap[] petalBitmaps = null;
    
    private PetalField petals;
    
    private Paint paint = new Paint();
    
    private boolean visible = false;
    /**
     * Levels 1–3 from the preferences, kept so onVisibilityChanged can detect changes.
     */
    private int speed;
    private int quantity;

    /**
     * The engine's copy of the service's static flag; onSurfaceChanged lays out again when the two
     * differ.
     */
    private boolean isLandscape;
    
    private WindowManager windowManager = null;
	private WindowManager.LayoutParams adLayoutParams = null;
	private AdView adView = null;

	final SakuraWallpaperService service;

	private GestureDetector gestureDetector;

    /**
     * Target milliseconds between frame starts; 40 ms gives about 25 frames per second.
     */
    private int frameDelay;

	private float offsetX = 0;
    /**
     * Instantiates a new wallpaper engine.
     */
    WallpaperEngine(SakuraWallpaperService service) {
    	// Engine is an inner class of WallpaperService, so constructing it needs the outer service
    	// instance.
    	service.super();
    	this.service = service;
    }

    /**
     * Layout the animated scene.
     */
    void layoutScene() {
    	
    	// Portrait scales the background to the screen height and makes the petal field 1.125 ×
    	// screen height wide; landscape fits both to the screen width. Example: a 480×800 portrait
    	// screen gives a 900 px wide field.
    	float scale;
    	float width;
    	if (isLandscape) {
    		scale = (float)service.screenWidth/background.getWidth();
    		width = service.screenWidth;
    	} else {
    		scale = (float)service.screenHeight/background.getHeight();
    		width = service.screenHeight*1.125f;
    	}
    	
    	// Background
    	Matrix matrix = new Matrix();
    	matrix.postScale(scale, scale);
    	background = Bitmap.createBitmap(background, 0, 0, background.getWidth(), background.getHeight(), matrix, true);
    	
    	// Offset
    	if (isLandscape) {
    		offsetX = 0;
    	} else {
    		// Centres the background; a scaled background 900 px wide on a 480 px screen gives
    		// offsetX −210.
    		offsetX = (service.screenWidth - background.getWidth()) * 0.5f;
    	}
    	
    	// Petal
    	petals = new PetalField(petalBitmaps, 0.4f, 1.0f, width, service.screenHeight);

        petals.offsetX = offsetX;
        petals.setQuantity(quantity);
        petals.setSpeedLevel(speed);
    	petals.createPetals();
    }
    
    void drawFrame() {
  
    	final SurfaceHolder holder = getSurfaceHolder();
        // lockCanvas can return null when the surface is not ready; the frame is then skipped, but
        // the next one is still scheduled.
        Canvas c = holder.lockCanvas();
       
        long start = System.currentTimeMillis();
        if (c != null) {
            paint.setAntiAlias(true);
            paint.setAlpha(255); 

    		c.save();
    		// The translation moves the background; PetalField replaces the matrix for each petal
    		// and adds offsetX itself.
    		c.translate(offsetX, 0);
            c.drawBitmap(background, 0, 0, paint);
            petals.drawFrame(c, paint);
            c.restore();
        }
        if (c != null) {
            holder.unlockCanvasAndPost(c);
        }
        // Clearing pending posts first means direct calls from onSurfaceCreated or
        // onVisibilityChanged do not leave two loops running. The delay subtracts draw time: a 15
        // ms frame is followed by a 25 ms wait.
        service.handler.removeCallbacks(drawRunnable);
        long diff = System.currentTimeMillis() - start;
        if (visible) {
            if( diff >= frameDelay ) {

                service.handler.post(drawRunnable);
            } else {
                service.handler.postDelayed(drawRunnable, frameDelay - diff);
            }
        }
    }
    
    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
        setTouchEventsEnabled(true);
        
        isLandscape = SakuraWallpaperService.isLandscape;
        
        gestureDetector = new GestureDetector(this);
        
        // Load background and petal bitmaps
        background = BitmapFactory.decodeResource(service.getResources(), R.drawable.back);
        
        Matrix matrix = new Matrix();
        petalBitmaps = new Bitmap[6];
        int[] ids = { R.drawable.flower1, R.drawable.flower2, R.drawable.flower3, R.drawable.flower1_flip, R.drawable.flower2_flip, R.drawable.flower3_flip };
        matrix.reset();
        matrix.postScale(0.5f, 0.5f);
        for( int i = 0; i < petalBitmaps.length; i++ ) {
            petalBitmaps[i] = BitmapFactory.decodeResource(service.getResources(), ids[i]);
            petalBitmaps[i] = Bitmap.createBitmap(petalBitmaps[i], 0, 0, petalBitmaps[i].getWidth(), petalBitmaps[i].getHeight(), matrix, true);
        }
        
        frameDelay = 40;

		// Get preferences
		SharedPreferences prefs = service.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    	// Values are stored as strings; a non-numeric value throws NumberFormatException, and
    	// values ≤ 0 fall back to 2.
    	quantity = Integer.parseInt(prefs.getString(SakuraWallpaperService.QUANTITY, "2"));
    	if (quantity <= 0) {
    		quantity = 2;
    	}
    	speed = Integer.parseInt(prefs.getString(SakuraWallpaperService.SPEED, "2"));
    	if (speed <= 0) {
    		speed = 2;
    	}
    	
    	// Only the preview gets the ad overlay: a separate system-alert window 60 px high, created
    	// fully transparent until an ad arrives.
    	if (isPreview() == true) {
    		// AdMob advertisement bar window initialize
    		windowManager = (WindowManager)service.getSystemService(Context.WINDOW_SERVICE);
    		adLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    		adLayoutParams.alpha = 0.0f;
    		adLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    		adLayoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
    		adLayoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    		adLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    		adLayoutParams.height = 60;
    		adLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_VERTICAL;
    		adLayoutParams.format = PixelFormat.OPAQUE;
    		adLayoutParams.token = null;
    		adLayoutParams.x = 0;
    		adLayoutParams.y = 0;
    		
    		adView = new AdView(service, null);
    		adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    		adView.setBackgroundColor(Color.BLACK);
            adView.setPrimaryTextColor(Color.WHITE);
            adView.setSecondaryTextColor(Color.LTGRAY);
            adView.setKeywords("Android app game wallpaper");
            adView.setRequestInterval(20);
        	
    	}
    	
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the frame loop, then shuts down the ad; windowManager is set to null only after
        // the view was removed.
        service.handler.removeCallbacks(drawRunnable);
        if (adView != null) {
        	adView.setRequestInterval(0);
        	adView.setAdListener(null);
        	adView.cleanup();
        	
        	if (windowManager != null) {
            	try {
            		windowManager.removeView(adView);
            		windowManager = null;
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
        	adView = null;
        }
    }
    
    /**
     * Draw the frame!
     */
    private final Runnable drawRunnable = new TaskRunnable(this);
    
	@Override
	public boolean onDown(MotionEvent e) {
		// Feeds each touch-down to the wind; returning false leaves the gesture unconsumed.
		petals.onTouch(e);
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}
    
    @Override
    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
    	// For preview or landscape, the offset is left unchanged
        if (isPreview() == false && isLandscape == false) {
        	
        	// xOffset runs from 0 to 1 across the home pages, sliding the scene from its left edge
        	// to its right. Example: a 480 px screen, a 900 px background and xOffset 0.5 give
        	// −210.
        	offsetX = (service.screenWidth - background.getWidth()) * xOffset;
        	petals.offsetX = offsetX;

        }
    }

	@Override
	public void onReceiveAd(AdView view) {
		
		if (isPreview() == false) {
			return;
		}
		
		if (adLayoutParams != null) {
			adLayoutParams.alpha = 0.5f;
		}
		
		// Removing and re-adding the view applies the new alpha. If the view is not attached,
		// removeView throws and the catch returns, but the finally block still runs and attaches
		// it.
		if (windowManager != null && adView != null) {
			try {

				windowManager.removeView(adView);

			} catch (Exception e) {
				return;
			} finally {

				windowManager.addView(adView, adLayoutParams);

			}
		}

	}

	@Override
	public void onReceiveRefreshedAd(AdView view) {

		if (isPreview() == false) {
			return;
		}
		
		if (adLayoutParams != null) {
			adLayoutParams.alpha = 0.5f;
		}

		// Same remove-then-add as onReceiveAd.
		if (windowManager != null && adView != null) {
			try {

				windowManager.removeView(adView);

			} catch (Exception e) {
				return;
			} finally {
			
				windowManager.addView(adView, adLayoutParams);
				
			}
		}

	}
    
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onFailedToReceiveAd(AdView view) {
	}

	@Override
	public void onFailedToReceiveRefreshedAd(AdView view) {
	}
	
    @Override
	public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	// && binds tighter than ||, so an orientation change lays out again even when the size is
    	// unchanged or zero; a size change alone needs positive dimensions.
    	if ((width > 0 && height > 0)
    			&& (service.screenWidth != width || service.screenHeight != height)
    			|| isLandscape != SakuraWallpaperService.isLandscape) {
    		
    		isLandscape = SakuraWallpaperService.isLandscape;
    		
    		service.screenWidth = width;
    		service.screenHeight = height;
    		
    		// layoutScene builds a new PetalField, so all petals start over.
    		layoutScene();
    	}
    }

    @Override
	public void onSurfaceCreated(SurfaceHolder holder) {
        super.onSurfaceCreated(holder);
        
		// Layout the objects
        layoutScene();

        // Kick off the animation
        drawFrame();
    }

    @Override
	public void onSurfaceDestroyed(SurfaceHolder holder) {
        super.onSurfaceDestroyed(holder);
        
        // With visible false, drawFrame stops reposting; removeCallbacks drops a frame already
        // queued.
        visible = false;
        service.handler.removeCallbacks(drawRunnable);
    }
    
    @Override
	public void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // The detector calls back onDown and the other gesture methods on this engine.
        gestureDetector.onTouchEvent(event);
    }

    @Override
	public void onVisibilityChanged(boolean visible) {
    	
    	// Preferences are re-read each time the wallpaper becomes visible, since the settings
    	// screen may have changed them while it was hidden.
    	this.visible = visible;
    	
        if (visible) {
        	
        	//Get preferences
        	SharedPreferences prefs = service.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        	
        	int tempInt = Integer.parseInt(prefs.getString(SakuraWallpaperService.QUANTITY, "2"));
        	// A quantity change rebuilds the petals, while a speed change below only re-rolls
        	// velocities and leaves positions alone.
        	if (tempInt != quantity) {
        		petals.setQuantity(tempInt);
        		petals.createPetals();
        		quantity = tempInt;
        	}
        	
        	tempInt = Integer.parseInt(prefs.getString(SakuraWallpaperService.SPEED, "2"));
        	if (tempInt != speed) {
        		speed = tempInt;
        		petals.setSpeedLevel(speed);
        		petals.randomizeVelocities();
        	}
        	
            // Restarts the frame loop that was stopped when hidden.
            drawFrame();
            
            if (isPreview() == true) {

                if (windowManager != null && adView != null) {
	        		// Reattaches the listener cleared when hidden, then asks for a new ad; the
	        		// remove-then-add below follows onReceiveAd.
	        		adView.setAdListener(this);
	        		adView.requestFreshAd();
	        		try {
	
	        			windowManager.removeView(adView);
	
	        		} catch (Exception e) {
	        			return;
	        		} finally {
	
	        			windowManager.addView(adView, adLayoutParams);
	
	        		}
                }

            }
        } else {
        	
        	// Drops the queued frame; visible is already false, so drawFrame will not repost.
        	service.handler.removeCallbacks(drawRunnable);
        	
            if (isPreview() == true) {

                if (windowManager != null && adView != null) {

                	try {
                		
            			// The listener is cleared so an ad arriving while hidden does not re-add
            			// the window.
            			adView.setAdListener(null);
                		windowManager.removeView(adView);

                	} catch (Exception e) {
                		e.printStackTrace();
                	}

                }

            }
        }
    }
    
}
