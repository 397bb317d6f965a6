// Stand-in for the old AdMob SDK, which can't be had here: a plain view that hands its listener
// an empty ad on request, and a refreshed one every request interval, on the main thread.
package com.admob.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private int requestInterval;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (requestInterval <= 0) return;
            if (listener != null) listener.onReceiveRefreshedAd(AdView.this);
            handler.postDelayed(this, requestInterval * 1000L);
        }
    };

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPrimaryTextColor(int color) {
    }

    public void setSecondaryTextColor(int color) {
    }

    public void setKeywords(String keywords) {
    }

    public void setRequestInterval(int seconds) {
        requestInterval = seconds;
        handler.removeCallbacks(refresh);
        if (seconds > 0) handler.postDelayed(refresh, seconds * 1000L);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Here this always reports a received ad on the next main-loop turn, with no network request;
     * the real AdMob view fetches an ad and may report a failure instead.
     */
    public void requestFreshAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onReceiveAd(AdView.this);
            }
        });
    }

    public void cleanup() {
        requestInterval = 0;
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
