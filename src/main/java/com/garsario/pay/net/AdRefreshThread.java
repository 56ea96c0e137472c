package com.garsario.pay.net;

/** Asks the AdMobView's handler to show the banner; it touches no view itself. **/
class AdRefreshThread extends Thread {

	private final AdMobView view;

	AdRefreshThread(AdMobView view){
		this.view = view;
	}

	@Override
	public void run(){
		view.handler.sendEmptyMessage(0);
	}
}
