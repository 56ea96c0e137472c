// Stand-in for the legacy AdMob SDK's ad listener (not served): the one callback its AdView stand-in makes.
package com.google.ads;

public interface AdListener {

    void onReceiveAd(AdView ad);
}
