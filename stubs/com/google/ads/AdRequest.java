// Stand-in for com.google.ads.AdRequest of the legacy AdMob SDK (not served): an empty request.
package com.google.ads;

public class AdRequest {
}
