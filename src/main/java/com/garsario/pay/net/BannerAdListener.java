package com.garsario.pay.net;

import android.view.View;

import com.google.ads.AdListener;
import com.google.ads.AdView;

/** Shows the close button once an ad has arrived. **/
class BannerAdListener implements AdListener {

	private final AdMobView view;

	BannerAdListener(AdMobView view){
		this.view = view;
	}

	@Override
	public void onReceiveAd(AdView ad){
		view.closeButton.setVisibility(View.VISIBLE);
	}
}
