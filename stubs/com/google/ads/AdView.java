// Stand-in for com.google.ads.AdView of the legacy AdMob SDK (not served): the calls AdMobView makes.
// It shows no ad; after loadAd it reports one received, later, on the main thread.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {

    private AdListener listener;

    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onReceiveAd(this);
            }
        });
    }

    /** Frees the banner: nothing is reported after this. */
    public void destroy() {
        listener = null;
    }
}
