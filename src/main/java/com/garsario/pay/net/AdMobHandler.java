package com.garsario.pay.net;

import android.os.Handler;
import android.os.Message;

/** Adds the banner window on the thread that made the AdMobView. **/
class AdMobHandler extends Handler {

	private final AdMobView view;

	AdMobHandler(AdMobView view){
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg){
		AdMobView.showAdView(view);
	}
}
