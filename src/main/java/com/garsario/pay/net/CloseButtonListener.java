package com.garsario.pay.net;

import android.view.View;

/** The close button takes the banner window off the screen. **/
class CloseButtonListener implements View.OnClickListener {

	private final AdMobView view;

	CloseButtonListener(AdMobView view){
		this.view = view;
	}

	@Override
	public void onClick(View v){
		view.windowManager.removeView(view.adContainer);
	}
}
