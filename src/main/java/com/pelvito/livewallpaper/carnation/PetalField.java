/*
 * Simulates and draws a field of falling, spinning petals. setQuantity and setSpeedLevel must run
 * before createPetals, because createPetals reads petalCount and resetPetal reads the drift and
 * fall parameters. Each drawFrame call moves every petal, draws the ones in view rotated about
 * their centres, pushes petals away from the last touch, and sends petals that pass the bottom
 * back above the top. onTouch and drawFrame share the touch point and frameCount, which together
 * set a shrinking wind radius.
 */
package com.pelvito.livewallpaper.carnation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * Moves and draws the petals. The petals list is kept sorted ascending by depth, so higher-depth
 * petals are painted last, on top.
 */
class PetalField {
    
    float baseFall = 0.5f;         // slowest fall velocity
    float fallScale = 2;          // fall velocity variation
    float minDrift = -3.0f;          // minimum horiz velocity
    float driftRange = 6.0f;         // horiz velocity variation
    float touchRadius = 250;      // wind radius
    /**
     * Last touch in field coordinates; onTouch subtracts offsetX so it matches petal.x.
     */
    float touchX;
    float touchY;
    /**
     * Frames since the last touch, capped at 1001; drives the wind-radius decay.
     */
    int frameCount = 0;
    ArrayList<Petal> landed;
    Bitmap[] bitmaps;
    float maxScale;
    float minScale;
    float alpha;
    ArrayList<Petal> petals;
    /**
     * Stays 0 until setQuantity gets 1, 2 or 3; while it is 0, createPetals makes no petals.
     */
    int petalCount;
    float width;
    float height;
    /**
     * Screen x of the field's left edge; drawFrame adds it itself because setMatrix discards the
     * caller's translation.
     */
    float offsetX = 0;
    Matrix matrix;
    /**
     * The bottom row is fixed at 0, 0, 1; drawFrame rewrites only the six affine entries for each
     * petal.
     */
    float[] matrixValues;
    private RectF dest;
	
	PetalField(
            Bitmap[] bitmapArray,
            float minScale,
            float maxScale,
            float width,
            float height ) {
        bitmaps = bitmapArray;
        alpha = 255.0f;
        this.minScale = minScale;
        this.maxScale = maxScale;
        this.width = width;
        this.height = height;
        landed = new ArrayList<Petal>();
        matrix = new Matrix();
        matrixValues = new float[9];
        matrixValues[6] = 0;
        matrixValues[7] = 0;
        matrixValues[8] = 1;
        petalCount = 0;
        petals = new ArrayList<Petal>();
        dest = new RectF();
    }

    /**
     * Re-rolls drift and fall speed using one random scale shared by the whole call, not each
     * petal's own scale. Example at speed 2 with scaleRand 0.7: 0.12 + 1.34×0.7 + [0,1) gives 1.06
     * to 2.06, times 0.78 for unflipped petals.
     */
    void randomizeVelocities() {
        float scaleRand = (float)((Math.random() * (maxScale-minScale)) + minScale);
        for( int i = 0; i < petals.size(); i++ ) {
            Petal p = petals.get(i);
            p.drift = (float)((minDrift+Math.random() * driftRange)*scaleRand);
            
            if (p.flipped == true) {
            	p.fallSpeed = (float)(baseFall+fallScale*scaleRand+Math.random());
            } else {
            	p.fallSpeed = (float)(baseFall+fallScale*scaleRand+Math.random()) * 0.78f;
            }
        }
        for( int i = 0; i < landed.size(); i++ ) {
            Petal p = landed.get(i);
            p.drift = (float)((minDrift+Math.random() * driftRange)*scaleRand);
            if (p.flipped == true) {
            	p.fallSpeed = (float)(baseFall+fallScale*scaleRand+Math.random());
            } else {
            	p.fallSpeed = (float)(baseFall+fallScale*scaleRand+Math.random()) * 0.78f;
            }
        }
    }
    
    /**
     * Levels 1, 2 and 3 give 80, 140 and 200 petals; other values keep the previous count. The new
     * count takes effect at the next createPetals.
     */
    void setQuantity( int quantity ) {
        if (quantity == 3) {
            petalCount = 200;
        } else if(quantity == 2){
            petalCount = 140;
        } else if (quantity == 1) {
        	petalCount = 80;
        }
    }

    /**
     * Draw the next frame
     * @param c
     * @param p
     */
    void drawFrame(Canvas c, Paint p) {
        
    	// landed collects this frame's recycled petals, which are re-inserted after the loop so
    	// they are not visited again.
    	landed.clear();
    	
        for (int i = 0; i < petals.size(); i++) {
            Petal petal = petals.get(i);
            // The fall step grows down the screen: fallSpeed at the top and 1.5 × fallSpeed at y
            // == height.
            petal.fallStep = petal.fallSpeed * (1 + (petal.y/height)*0.5f);
            petal.x += petal.drift;
            petal.y += petal.fallStep;
            
            // Culls by field height and by horizontal bounds shifted by offsetX and padded by one
            // petal width.
            if ( petal.y > -petal.height
                    && petal.y < height
                    && petal.x > -offsetX - petal.width
                    && petal.x < width - offsetX + petal.width ) {
                
            	// Pivot in canvas coordinates; offsetX is added because setMatrix below replaces
            	// the engine's translation, which restore then brings back.
            	float x = petal.x+petal.center.x+offsetX;
            	float y = petal.y+petal.center.y;
                
                // Rotation by the petal's rotation about its centre (x, y). The translation column
                // is p − R·p, so the centre stays fixed.
                matrixValues[0] = (float)Math.cos(petal.rotation);
                matrixValues[1] = -(float)Math.sin(petal.rotation);
                matrixValues[3] = -matrixValues[1];
                matrixValues[4] = matrixValues[0];
                matrixValues[2] = (float)(-x*Math.cos(petal.rotation) + y*Math.sin(petal.rotation) + (x));
                matrixValues[5] = (float)(y + (-x*Math.sin(petal.rotation) - y*Math.cos(petal.rotation)));
                
                matrix.setValues(matrixValues);
                c.save();
                c.setMatrix(matrix);
                // depth is 0.34–0.85 or exactly 1, giving paint alpha 86–216 or 255.
                p.setAlpha((int)(petal.depth*alpha));
                
                dest.left = petal.x+offsetX;
                dest.top = petal.y;
                dest.right = petal.x+offsetX+petal.width;
                dest.bottom = petal.y+petal.height;
                c.drawBitmap(petal.bitmap, null, dest, p);
                
                c.restore();
            }
            
            petal.rotation += Math.PI/180;            
            if(petal.rotation > 2*Math.PI){
                petal.rotation = 0;
            }

            // i is decremented so the element that shifts into slot i is not skipped.
            if (petal.y > height) {
                landed.add(petal);
                petals.remove(i);
                i--;
                resetPetal(petal);
                continue;
            }

            float distance;
            float xDist, yDist;
            double hyp;
            xDist = petal.x+petal.center.x;
            yDist = petal.y+petal.center.y;
            xDist = touchX - xDist;
            yDist = touchY - yDist;
            hyp = Math.sqrt(xDist*xDist + yDist*yDist);
            // distance is 1 at the touch, 0 at touchRadius and negative beyond it, so only petals
            // inside the radius move.
            distance = (float)((touchRadius - hyp) / touchRadius);
            if( distance > 0 ) {
                // thetaWind points toward the touch, so the negative factors push the petal away.
                // The vertical push is clamped to ≤ 0: petals above the touch rise, and those
                // below are not pushed down. Example: radius 250 and a centre 125 px left of the
                // touch give distance 0.5 and theta 0, so x −= 6.
                float thetaWind = (float)Math.atan2(yDist, xDist);
                petal.x += Math.cos(thetaWind)*distance*(-12.0f);
                petal.y += Math.min(0, Math.sin(thetaWind)*distance*(-8.0f));
            }
        }
        
        // Wind radius decays with the frames since the last touch
        touchRadius = (float)(250*Math.pow(0.99f, frameCount));
        
        // The radius above used the count before this increment; after 100 frames it is 250 ×
        // 0.99^100 ≈ 91.5.
        frameCount = frameCount > 1000 ? frameCount : frameCount + 1;
        // Re-inserting by depth keeps the list sorted for painting order.
        for (int i = 0; i < landed.size(); i++) {
            Petal p2 = landed.get(i);
            resetPetal(p2);
            insertSorted(p2);
        }
        
    }
    
    /**
     * Touch Event
     */
    void onTouch(MotionEvent event) {
        // The full 250 radius returns only when the next drawFrame recomputes it at its end, so
        // the stronger wind applies from the frame after that.
        frameCount = 0;
        touchX = event.getX() - offsetX;
        touchY = event.getY();
    }
    
    /**
     * Insert a Petal, keeping the list sorted by depth
     * @param p
     */
    void insertSorted( Petal p ) {
        if (petals.size() == 0) {
            petals.add(p);
            return;
        }
        // Binary search on depth. The final comparison with element k decides whether p goes
        // before or after it.
        int i = 0;
        // Example: depths [0.4, 0.6, 0.8] and p 0.7: k=1 sees 0.6 < 0.7, so i=2; the loop ends at
        // k=2, and 0.7 ≤ 0.8 inserts at index 2. Equal depths go before the matching element.
        int j = petals.size() - 1;
        int k = (i + j) / 2;
        while (i < j) {
            float firstZ = petals.get(k).depth;
            if (firstZ > p.depth) j = k - 1;
            else if (firstZ < p.depth) i = k + 1;
            else break;
            k = (i + j) / 2;
        }
        Petal p2 = petals.get(k);

        if (p.depth > p2.depth) {
            petals.add(k + 1, p);
        } else if (p.depth <= p2.depth) {
            petals.add(k, p);
        }
    }
    
    /**
     * Creates petals
     *
     */
    void createPetals() {
        petals.clear();
        // About 21% use bitmaps 0–1 unflipped, and the rest use indices length−3 and length−2
        // flipped; 140 petals gives 29 and 111.
        int flipCount = (int)(0.21f*petalCount);
        for (int idx = 0; idx < flipCount; idx++) {
            int petalType = (int) ((Math.random() * 2.0));
            Petal petal = new Petal(this);
            petal.bitmap = bitmaps[petalType];
            petal.flipped = false;
            resetPetal(petal);
            // Replaces the reset start height with a y in [−100, height−100) so the screen starts
            // filled.
            petal.y = (float)(Math.random()*height-100);
            insertSorted(petal);
        }
        flipCount = petalCount - flipCount;
        for (int idx = 0; idx < flipCount; idx++) {
            int petalType = (int) ((Math.random() * 2.0 + bitmaps.length - 3.0));
            Petal petal = new Petal(this);
            petal.bitmap = bitmaps[petalType];
            petal.flipped = true;
            resetPetal(petal);
            petal.y = (float)(Math.random()*height-100);
            insertSorted(petal);
        }
    }

    /**
     * Set the speed level
     * @param speedLevel
     */
    void setSpeedLevel( int speedLevel ) {
        // Other levels keep the current values, which reach petals only through resetPetal or
        // randomizeVelocities.
        switch( speedLevel ) {
            case(3): {
                minDrift = -1.6f;
                driftRange = 3.1f;
                baseFall = 1.2f;
                fallScale = 1.9f;
                break;
            }
            case(2): {
                minDrift = -1.3f;
                driftRange = 2.6f;
                baseFall = 0.12f;
                fallScale = 1.34f;
                break;
            }
            case(1): {
                minDrift = -0.1f;
                driftRange = 0.21f;
                baseFall = 0.08f;
                fallScale = 0.13f;
                break;
            }
        }
    }

    /**
     * Respawns p at an x in [0, width) and a y in [−70, −20), just above the top, with new
     * rotation, scale, depth and speeds; p.bitmap must be set first.
     */
    void resetPetal(Petal p) {

    	p.rotation = (float)(Math.random()*Math.PI*2);
        p.x = (float)(Math.random() * width);
        p.y = (float)(-50.0*Math.random()-20.0);
        
        float scale = (float)((Math.random() * (maxScale-minScale)) + minScale);

        // width and height are the drawn size. center is the centre, used as the rotation pivot and
        // the wind sample point.
        p.width = p.bitmap.getWidth() * scale;
        p.height = p.bitmap.getHeight() * scale;
        
        p.center = new PointF(p.width/2.0f, p.height/2.0f);
        p.depth = scale == 1.0f ? scale : scale*0.85f;
        // Drift scales with size: at speed 2 and scale 0.4 it lies in [−0.52, 0.52).
        p.drift = (float)((minDrift + Math.random() * driftRange) * scale);
        // drawFrame overwrites fallStep from fallSpeed before using it.
        p.fallStep = (float)(baseFall + fallScale * scale + Math.random());
        if (p.flipped == true) {
        	p.fallSpeed = (float)(baseFall + scale * fallScale + Math.random());
        } else {
        	p.fallSpeed = (float)(baseFall + scale * fallScale + Math.random()) * 0.78f;
        }
        
    }

}
