/*
 * Full-screen in-house promotion page whose image, icon, title, text, video and target links all
 * come from Firebase Remote Config. onCreate sizes the banner area, wires the image and the action
 * button to openAd and the close button to finish, then calls loadContent. loadContent fills the
 * views and starts playVideo only when a network is available. Show and click events are logged to
 * Analytics with the slot name back_int.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import android.text.TextUtils;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.talmeria.magicwallpaper.R;
import com.talmeria.magicwallpaper.wallpaper.board.lockscreen.ScreenUtils;
import com.talmeria.magicwallpaper.wallpaper.board.utils.AppUtils;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class SelfPromoteActivity extends AppCompatActivity{


	private FirebaseRemoteConfig remoteConfig;
	private String videoUrl;
	private String imageUrl;
	private String iconUrl;
	private String titleText;
	private String descText;
	private String storeLink;
	private String httpLink;

	private VideoView videoView;
	private View loadingView;
	private ImageView adImage;
	private ImageView adIcon;
	private TextView titleView;
	private TextView descView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_self_promote);
		remoteConfig = FirebaseRemoteConfig.getInstance();

		loadingView = findViewById(R.id.self_ad_loading);
		adImage = findViewById(R.id.self_ad_img);
		adIcon = findViewById(R.id.self_ad_icon);
		videoView = findViewById(R.id.self_ad_video_view);
		titleView = findViewById(R.id.self_ad_title);
		descView = findViewById(R.id.self_ad_desc);
		RelativeLayout bannerDiv = findViewById(R.id.self_ad_banner);

		// Height is three quarters of the screen width after subtracting 32 dp, a 4:3 area. On a
		// 1080 px wide screen where 32 dp is 96 px, (1080 - 96) / 4 * 3 gives 738 px.
		int height = (int)((ScreenUtils.getScreenWidth(this) - ScreenUtils.dpToPx(32.0F)) / 4 * 3);
		bannerDiv.getLayoutParams().height = height;

		adImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("SelfPromoteActivity", "img desc click");
				Analytics.logAdClick("self", "back_int");
				openAd();
			}
		});

		findViewById(R.id.self_ad_close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.self_ad_action_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("SelfPromoteActivity", "ad click");
				Analytics.logAdClick("self", "back_int");
				openAd();
			}
		});

		loadContent();

		Analytics.logAdShow("self", "back_int");
	}

	private void openAd(){
		// The store link is used whenever it is non-empty. The web link is used only when the
		// store link is empty, not when launching the store fails.
		if(!TextUtils.isEmpty(storeLink)) {
			try {
				Intent moreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink));
				moreIntent.setPackage("com.android.vending");
				startActivity(moreIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(!TextUtils.isEmpty(httpLink)) {
			try {
				Intent moreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(httpLink));
				startActivity(moreIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads each promotion field again on every call, so the views match the current Remote Config
	 * values.
	 */
	public void loadContent(){
		storeLink = remoteConfig.getString("self_promote_store_link");
		httpLink = remoteConfig.getString("self_promote_http_link");
		videoUrl = remoteConfig.getString("self_promote_video");
		imageUrl = remoteConfig.getString("self_promote_img");
		iconUrl = remoteConfig.getString("self_promote_icon");
		titleText = remoteConfig.getString("self_promote_title");
		descText = remoteConfig.getString("self_promote_desc");

		SharedSingleton.getShared().displayImage(imageUrl, new ImageViewAware(adImage));
		SharedSingleton.getShared().displayImage(iconUrl, new ImageViewAware(adIcon));
		titleView.setText(titleText);
		descView.setText(descText);

		if(AppUtils.isNetworkAvailable(this)){
			playVideo();
		}else {
			Log.e("SelfPromoteActivity", "not network");
			// Without a network the video is not tried and the loading view is hidden, leaving the
			// static image as the content.
			loadingView.setVisibility(View.GONE);
		}
	}

	public void playVideo(){
		// Only a null URL is caught here; any other string is handed to the VideoView.
		if(videoUrl == null){
			Log.e("SelfPromoteActivity", "video path null");
			loadingView.setVisibility(View.GONE);
			return;
		}
		loadingView.setVisibility(View.VISIBLE);
		Log.e("SelfPromoteActivity", "video path is: " + videoUrl);
		try{
			MediaController controller = new MediaController(this);
			// The controller is attached but kept invisible, so no playback controls show over the
			// promotion.
			controller.setVisibility(View.INVISIBLE);
			Uri videoUri = Uri.parse(videoUrl);
			videoView.setMediaController(controller);
			videoView.setVideoURI(videoUri);
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					loadingView.setVisibility(View.GONE);
					// Alpha 0 makes the image invisible without removing it, so its click listener
					// stays attached while the video plays.
					adImage.setAlpha(0f);
					videoView.start();
					Analytics.logVideoPlayResult("back_int", true);
				}
			});
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e("SelfPromoteActivity", "play video error");
					Analytics.logVideoPlayResult("back_int", false);
					loadingView.setVisibility(View.GONE);
					// Returning true marks the error as handled, which stops VideoView from
					// showing its own error dialog.
					return true;
				}
			});
		}catch (Exception e){
			loadingView.setVisibility(View.GONE);
			Analytics.logEvent("self_v_fail");
			Log.e("SelfPromoteActivity", "play video error");
		}
	}
}
