/*
 * Shows a banner ad with a close button over the activity, as a separate non-focusable window at
 * the top-left. The constructor prepares the window parameters. show() starts an AdRefreshThread
 * only when isForeignSim() is true. The static showAdView builds the layout, stores its views in
 * this instance's fields and adds it to the WindowManager, and destory() uses those same fields to
 * tear it down.
 */
package com.garsario.pay.net;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.garsario.game107cm.cn.R;

/**广告展示类**/
public class AdMobView {

	public Activity mContext;
	Handler handler = new AdMobHandler(this);
	WindowManager windowManager;
	WindowManager.LayoutParams layoutParams;
	AdView adView;
	RelativeLayout adContainer;
	ImageButton closeButton;
	
	public AdMobView(Activity context){
		this.mContext = context;
		windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		layoutParams.format = PixelFormat.RGBA_8888;
		// Not focusable, so key input keeps going to the activity's own window while the overlay
		// is up.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
	}

	/**判断SIM卡是否为国外卡，当为国外卡时显示广告**/
	private boolean isForeignSim(){
		// True only when the SIM is ready, the country ISO is neither "cn" nor empty, and the
		// operator's first three digits (the mobile country code) are not "460". For example, ISO
		// "us" with operator "310260" gives true, while operator "46000" gives false. Any
		// exception here, such as an operator string shorter than three characters, leaves false.
		boolean forign = false;
		try {
			TelephonyManager telmanager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			if(telmanager.getSimState()==TelephonyManager.SIM_STATE_READY){
				if(!telmanager.getSimCountryIso().toLowerCase().equals("cn") 
						&& !telmanager.getSimCountryIso().equals("") 
						&& telmanager.getSimCountryIso()!=null){
					if(!telmanager.getSimOperator().substring(0,3).equals("460")){
						forign = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return forign;
	}

	/**创建关闭按钮和广告条，并添加到窗口**/
	static void showAdView(AdMobView view){
		// Static, but fills the given instance's adContainer, closeButton and adView, which
		// destory() later relies on.
		view.adContainer = new RelativeLayout(view.mContext);
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		view.adContainer.setLayoutParams(containerParams);
		view.closeButton = new ImageButton(view.mContext);
		// The button keeps its place but is not drawn until made visible.
		view.closeButton.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Button and banner share the same top-left rules, and the button is added last, so it
		// sits over the banner's corner.
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		view.closeButton.setLayoutParams(buttonParams);
		view.closeButton.setBackgroundDrawable(view.mContext.getResources().getDrawable(R.drawable.btn_close));
		view.closeButton.setOnClickListener(new CloseButtonListener(view));
		view.adView = new AdView(view.mContext, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		adParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		view.adView.setLayoutParams(adParams);
		view.adView.loadAd(new AdRequest());
		view.adView.setAdListener(new BannerAdListener(view));
		view.adContainer.addView(view.adView);
		view.adContainer.addView(view.closeButton);
		view.layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		view.windowManager.addView(view.adContainer, view.layoutParams);
	}
	
	public void destory(){
		try {
			// Before showAdView has run, adView is null; the exception is caught and printed and
			// nothing is removed.
			adView.destroy();
			windowManager.removeView(adContainer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void show(){
		try {
			// Each call that passes the SIM check starts another AdRefreshThread.
			if(isForeignSim()){
				new AdRefreshThread(this).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
