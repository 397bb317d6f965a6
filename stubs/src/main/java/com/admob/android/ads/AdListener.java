// Stand-in for the old AdMob SDK, which can't be had here: the callbacks an AdView makes.
package com.admob.android.ads;

public interface AdListener {
    void onReceiveAd(AdView view);

    void onFailedToReceiveAd(AdView view);

    void onReceiveRefreshedAd(AdView view);

    void onFailedToReceiveRefreshedAd(AdView view);
}
