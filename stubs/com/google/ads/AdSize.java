// Stand-in for com.google.ads.AdSize of the legacy AdMob SDK (not served): BANNER only.
package com.google.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
