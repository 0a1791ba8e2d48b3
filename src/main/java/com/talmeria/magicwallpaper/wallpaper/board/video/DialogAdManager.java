/*
 * Loads a single medium-rectangle AdMob banner from the application context and holds it in
 * adView. init must run once before getInstance. The adLoading and adLoaded flags make repeat
 * requestAd calls return early while a load is pending or a loaded ad is waiting, and the listener
 * callbacks clear or set those flags as each load ends.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * 对话框的广告管理
 * 同时只会请求和保留一个广告
 */
public class DialogAdManager {

	private static DialogAdManager instance;

	private Context appContext;

	private boolean adLoading = false;
	private boolean adLoaded = false;
	private AdView adView;

	private DialogAdManager(Context context){
		this.appContext = context.getApplicationContext();
	}

	public static DialogAdManager getInstance(){
		if(instance == null){
			throw new RuntimeException("LockAdRequestManager should init first!");
		}
		return instance;
	}

	public static void init(Context context){
		if(instance == null){
			instance = new DialogAdManager(context);
		}
	}

	public void requestAd(){
		Log.e("DialogAdManager", "request....");
		if(adLoading){
			Log.e("DialogAdManager", "loading ad, just wait...");
			return;
		}

		if(adLoaded){
			Log.e("DialogAdManager", "ad is ready, do nothing");
			return;
		}

		// A new AdView replaces any earlier one each time a request gets past the two checks.
		adLoading = true;
		adLoaded = false;

		adView = new AdView(appContext);
		adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLeftApplication() {

			}

			@Override
			public void onAdOpened() {

			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.e("DialogAdManager", "admob banner load fail");

				// Only the loading flag is cleared, so a later requestAd call can try again.
				adLoading = false;
			}

			@Override
			public void onAdClosed() {

			}

			@Override
			public void onAdLoaded() {
				Log.e("DialogAdManager", "admob banner load");

				// An AdView already attached to a parent reports loads again when it refreshes;
				// such loads leave both flags unchanged.
				if(adView.getParent() == null){
					adLoaded = true;
					adLoading = false;
				}else {
					Log.e("DialogAdManager", "have parent, this is a refresh!");
				}
			}
		});

		AdRequest.Builder builder = new AdRequest.Builder();
		AdRequest request = builder.build();
		adView.loadAd(request);
	}
}
