// Stand-in for the Google AdMob SDK, which can't be had here: a request with its extras.
package com.google.ads;

import java.util.Map;

public class AdRequest {
    Map<String, Object> extras;

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }
}
