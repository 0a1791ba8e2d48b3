/*
 * Settings screen for the parallax effect strength, the lock screen switch, cache cleanup and
 * links for rating, sharing, feedback, terms, privacy and more apps. onCreate reads current values
 * from ParallaxPrefs, LockScreenManager and Firebase Remote Config, wires each control, then
 * applies the remote visibility flags. Most buttons go through isClickAllowed, which shares
 * lastClickTime, so two quick taps on different buttons count as one. onResume reloads the locker
 * state and redraws its icon, and onDestroy logs the final state.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.talmeria.magicwallpaper.R;
import com.talmeria.magicwallpaper.wallpaper.board.lockscreen.LockConfirmDialog;
import com.talmeria.magicwallpaper.wallpaper.board.lockscreen.LockScreenAnalytics;
import com.talmeria.magicwallpaper.wallpaper.board.lockscreen.LockScreenManager;
import com.talmeria.magicwallpaper.wallpaper.board.utils.AppUtils;
import com.talmeria.magicwallpaper.wallpaper.board.video.event.TransparencyChangedEvent;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.greenrobot.eventbus.EventBus;

import java.text.DecimalFormat;

public class ParallaxSettingActivity extends AppCompatActivity {

    private int transparencyLevel;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Local copy of the locker setting. The click handler flips it and pushes it to
     * LockScreenManager, and onResume refreshes it from there.
     */
    private boolean lockerEnabled;

    //views
    private ImageView lockerButton;
    private SeekBar transLevelBar;
    private FrameLayout bottomAdContainer;
    private TextView cleanCacheText;
    private View moreButton;
    private View shareButton;
    private View rateButton;
    private View feedbackButton;
    /**
     * Time of the last accepted click in milliseconds; a value of 0 lets the first click through.
     */
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parallax_setting);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        transparencyLevel = ParallaxPrefs.getInstance().getEfStrength();
        LockScreenManager manager = LockScreenManager.getInstance();
        lockerEnabled = manager.isLockerEnabled();

        bottomAdContainer = findViewById(R.id.setting_bottom_ad_div);

        transLevelBar = findViewById(R.id.setting_trans_level_bar);
        // Bar progress is the stored strength minus 50, so a stored 80 shows as 30. The listener
        // is attached afterwards, so this initial setProgress neither writes back nor posts an
        // event.
        transLevelBar.setProgress(transparencyLevel - 50);
        transLevelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {


            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each change, whether from dragging or from code, saves progress plus 50 and
                // posts a TransparencyChangedEvent so subscribers pick up the new strength.
                ParallaxPrefs.getInstance().setEfStrength(progress + 50);
                EventBus.getDefault().post(new TransparencyChangedEvent());
            }
        });

        lockerButton = findViewById(R.id.setting_set_locker_btn);
        lockerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClickAllowed()) {
                    return;
                }
                if (!lockerEnabled) {
                    // Turning the locker on sets both the enabled and opened flags; turning it off
                    // below clears only the enabled flag.
                    lockerEnabled = true;
                    LockScreenManager.getInstance().setLockerEnabled(lockerEnabled);
                    LockScreenManager.getInstance().setLockerOpened(lockerEnabled);
                    updateLockIcon();
                    Analytics.logLockerSwitch("1");
                } else {
                    // The remote flag direct_close_lock decides whether switching off happens at
                    // once or only after the user confirms in LockConfirmDialog.
                    if (remoteConfig.getBoolean("direct_close_lock")) {
                        lockerEnabled = false;
                        LockScreenManager.getInstance().setLockerEnabled(lockerEnabled);
                        updateLockIcon();
                        Analytics.logLockerSwitch("0");
                    } else {
                        LockConfirmDialog dialog = new LockConfirmDialog(ParallaxSettingActivity.this, new LockConfirmDialog.OnLockConfirmListener() {
                            @Override
                            public void onConfirm() {
                                lockerEnabled = false;
                                LockScreenManager.getInstance().setLockerEnabled(lockerEnabled);
                                updateLockIcon();

                                Analytics.logLockerSwitch("0");
                            }
                        }, false, false);
                        dialog.show();
                    }
                }
            }
        });

        rateButton = findViewById(R.id.setting_rate_us_btn);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClickAllowed()) {
                    return;
                }
                RateDialog rateDialog = new RateDialog(ParallaxSettingActivity.this);
                rateDialog.show();
            }
        });

        shareButton = findViewById(R.id.setting_share_btn);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClickAllowed()) {
                    return;
                }
                shareApp();
            }
        });

        moreButton = findViewById(R.id.setting_more_btn);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		if(!isClickAllowed()) {
					return;
				}
                openMoreApps();
            }
        });

        findViewById(R.id.setting_terms_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		if(!isClickAllowed()) {
					return;
				}
                // Terms and privacy links come from Remote Config and are opened as ACTION_VIEW
                // through AppUtils.startActionSafely.
                String termLink = remoteConfig.getString("terms_link");
                AppUtils.startActionSafely(ParallaxSettingActivity.this, Intent.ACTION_VIEW, termLink, null);
            }
        });

        findViewById(R.id.setting_privacy_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		if(!isClickAllowed()) {
					return;
				}
                String privacyLink = remoteConfig.getString("privacy_link");

                AppUtils.startActionSafely(ParallaxSettingActivity.this, Intent.ACTION_VIEW, privacyLink, null);
            }
        });

        feedbackButton = findViewById(R.id.setting_feedback_btn);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		if(!isClickAllowed()) {
					return;
				}
                FeedbackDialog feedbackDialog = new FeedbackDialog(ParallaxSettingActivity.this);
                feedbackDialog.show();
            }
        });

        cleanCacheText = findViewById(R.id.setting_clean_cache_des);
        // The size is measured from the Universal Image Loader disk cache folder, once, when the
        // screen is created.
        long cache = AppUtils.getFolderSize(ImageLoader.getInstance().getDiskCache().getDirectory());
        // Raw byte count is divided by 1048576 (1024 * 1024) to get the value shown as MB. For
        // example, 6291456 bytes shows as "6.0 MB".
        float cacheSize = cache / 1048576F;

        // Shows one decimal place; DecimalFormat rounds half-even by default, so 1.25 MB shows as
        // 1.2.
        DecimalFormat df = new DecimalFormat("0.0");//格式化小数

        cleanCacheText.setText(" (" + df.format(cacheSize) + " MB)");

        findViewById(R.id.setting_clean_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This button does not go through the click throttle, and the label is set to zero
                // without measuring the folder again.
                ImageLoader.getInstance().clearDiskCache();

                cleanCacheText.setText(" (0.0 MB)");
            }
        });

        //banner ec
        if (!ParallaxPrefs.getInstance().isPaidUser()) {
            // Counts visits to this screen for non-paid users and stops at the remote
            // set_banner_ec_times value; with a limit of 3, the stored count goes 0, 1, 2, 3 and
            // then stays at 3.
            int times = ParallaxPrefs.getInstance().getSetBanEcTimes();
            long maxTimes = FirebaseRemoteConfig.getInstance().getLong("set_banner_ec_times");
            if (times < maxTimes) {
                ParallaxPrefs.getInstance().setSetBanEcTimes(times + 1);
            }
        }

        updateButtonVisibility();
    }

    private boolean isClickAllowed() {
        long time = System.currentTimeMillis();
        // Math.abs lets a click through after the clock is set backwards by more than 500 ms. With
        // the last accepted click at 1000 ms, a tap at 1300 gives 300 and is dropped, and one at
        // 1600 gives 600 and is accepted. Dropped taps do not move lastClickTime.
        long cd = Math.abs(time - lastClickTime);
        if (cd > 500) {
            lastClickTime = time;
            return true;
        } else {
            return false;
        }
    }

    private void updateButtonVisibility(){
        // The more, feedback and share buttons are each shown or hidden by their own Remote Config
        // flag.
        if (remoteConfig.getBoolean("show_more_btn")) {
            moreButton.setVisibility(View.VISIBLE);
        } else {
            moreButton.setVisibility(View.GONE);
        }
        // The rate button needs a handler for the live wallpaper change action, the show_rate_btn
        // flag and a stored successful wallpaper set. When no handler exists, the hidden button is
        // also logged.
        if(AppUtils.isActionAvailable(this, "android.service.wallpaper.CHANGE_LIVE_WALLPAPER")){
            if(remoteConfig.getBoolean("show_rate_btn") && ParallaxPrefs.getInstance().getSetWallSucc()) {
                rateButton.setVisibility(View.VISIBLE);
            }else {
                rateButton.setVisibility(View.GONE);
            }
        }else {
            rateButton.setVisibility(View.GONE);
            Analytics.logEvent("no_wp_action_no_rate_btn");
        }
        if (!remoteConfig.getBoolean("show_feedback_btn")) {
            feedbackButton.setVisibility(View.GONE);
        } else {
            feedbackButton.setVisibility(View.VISIBLE);
        }

        if (!remoteConfig.getBoolean("show_share_btn")) {
            shareButton.setVisibility(View.GONE);
        } else {
            shareButton.setVisibility(View.VISIBLE);
        }
    }

    private void openMoreApps() {
        String storeLink = null;
        try {
            storeLink = remoteConfig.getString("more_btn_store_link");
            Intent moreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink));
            moreIntent.setPackage("com.android.vending");
            startActivity(moreIntent);

            // Returning here keeps the web fallback from opening once the store intent has
            // started.
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String httpLink = remoteConfig.getString("more_btn_http_link");
            Intent moreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(httpLink));

            startActivity(moreIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        //设置：是否取消了
        LockScreenManager lockScreenManager = LockScreenManager.getInstance();
        // Logs whatever LockScreenManager holds when the screen closes, whether or not it was
        // changed here.
        boolean enable = lockScreenManager.isLockerEnabled();
        LockScreenAnalytics.logLockerState(enable);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LockScreenManager lockScreenManager = LockScreenManager.getInstance();
        // Reloading on each return to the foreground keeps the icon matched to what
        // LockScreenManager holds.
        lockerEnabled = lockScreenManager.isLockerEnabled();
        updateLockIcon();
    }

    private void updateLockIcon() {
        if (lockerEnabled) {
            lockerButton.setImageResource(R.drawable.btn_on);
        } else {
            lockerButton.setImageResource(R.drawable.btn_off);
        }
    }

    private void shareApp() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_subject, getResources().getString(R.string.app_name)));

        final String packageName = getPackageName();
        // The Play Store link carries the app's own package name and a utm_source=share referrer,
        // with the equals sign URL-encoded as %3D.
        String bodyText = getResources().getString(R.string.share_app_body, getResources().getString(R.string.app_name), "https://play.google.com/store/apps/details?id=" + packageName + "&referrer=utm_source%3Dshare");
        i.putExtra(Intent.EXTRA_TEXT, bodyText);
        try {
            //openWith
            startActivity(Intent.createChooser(i, getString(R.string.navigation_view_share)));
        } catch (ActivityNotFoundException e) {
            Analytics.logEvent("share_failed");
        }
    }
}
