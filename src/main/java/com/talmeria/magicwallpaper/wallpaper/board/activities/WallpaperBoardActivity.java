/*
 * Hosts the main screen: a navigation drawer that swaps the collection, favorites, settings and
 * about fragments in one container, plus in-app billing, remote-config-driven ads and app-wide
 * lifecycle work. onCreate applies the theme, starts the background service, creates the billing
 * processor, fetches remote config, builds the drawer and header and shows the first fragment; ad
 * SDKs are set up only for users not marked as paid. The navPosition and lastNavPosition pair,
 * together with currentTag set by createFragment, decide which fragment is shown and how back
 * presses behave. Billing callbacks arrive through the IBillingHandler methods and feed
 * refreshPremiumState, which stores the paid flag in ParallaxPrefs and hides the premium button
 * and bottom ad area. Between onStart and onStop the activity is an EventBus subscriber: preview
 * events count towards an interstitial shown on a later resume, and purchase and reward events
 * come back from other screens.
 */
package com.talmeria.magicwallpaper.wallpaper.board.activities;

import com.talmeria.magicwallpaper.BillingConfig;
import androidx.core.app.ActivityCompat;
import com.danimahardhika.android.helpers.core.ColorHelper;
import com.danimahardhika.android.helpers.core.DrawableHelper;
import com.danimahardhika.android.helpers.core.SoftKeyboardHelper;
import com.danimahardhika.android.helpers.core.ViewHelper;
import com.danimahardhika.android.helpers.core.WindowHelper;
import com.danimahardhika.android.helpers.license.LicenseHelper;
import com.danimahardhika.android.helpers.permission.PermissionCode;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.talmeria.magicwallpaper.wallpaper.board.applications.WallpaperBoardApplication;
import com.talmeria.magicwallpaper.wallpaper.board.databases.Database;
import com.talmeria.magicwallpaper.wallpaper.board.helpers.FileHelper;
import com.talmeria.magicwallpaper.wallpaper.board.helpers.LicenseCallbackHelper;
import com.talmeria.magicwallpaper.wallpaper.board.helpers.LocaleHelper;
import com.talmeria.magicwallpaper.wallpaper.board.items.Wallpaper;
import com.talmeria.magicwallpaper.wallpaper.board.preferences.Preferences;
import com.talmeria.magicwallpaper.wallpaper.board.tasks.FavoritesBackupTask;
import com.talmeria.magicwallpaper.wallpaper.board.tasks.FavoritesRestoreTask;
import com.talmeria.magicwallpaper.wallpaper.board.tasks.WallpapersLoaderTask;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.talmeria.magicwallpaper.R;
import com.talmeria.magicwallpaper.wallpaper.board.fragments.AboutFragment;
import com.talmeria.magicwallpaper.wallpaper.board.fragments.CollectionFragment;
import com.talmeria.magicwallpaper.wallpaper.board.fragments.FavoritesFragment;
import com.talmeria.magicwallpaper.wallpaper.board.fragments.SettingsFragment;
import com.talmeria.magicwallpaper.wallpaper.board.fragments.dialogs.InAppBillingFragment;
import com.talmeria.magicwallpaper.wallpaper.board.services.WallpaperBoardService;
import com.talmeria.magicwallpaper.wallpaper.board.utils.AppUtils;
import com.talmeria.magicwallpaper.wallpaper.board.utils.ImageConfig;
import com.talmeria.magicwallpaper.wallpaper.board.utils.InAppPurchaseWorker;
import com.talmeria.magicwallpaper.wallpaper.board.utils.Listeners;
import com.talmeria.magicwallpaper.wallpaper.board.utils.views.HeaderView;
import com.talmeria.magicwallpaper.wallpaper.board.video.Analytics;
import com.talmeria.magicwallpaper.wallpaper.board.video.ApplyAdManager;
import com.talmeria.magicwallpaper.wallpaper.board.video.CoinManager;
import com.talmeria.magicwallpaper.wallpaper.board.video.DialogAdManager;
import com.talmeria.magicwallpaper.wallpaper.board.video.GetProDialog;
import com.talmeria.magicwallpaper.wallpaper.board.video.InterstitialManager;
import com.talmeria.magicwallpaper.wallpaper.board.video.NoNetworkDialog;
import com.talmeria.magicwallpaper.wallpaper.board.video.ParallaxPrefs;
import com.talmeria.magicwallpaper.wallpaper.board.video.RatePopDialog;
import com.talmeria.magicwallpaper.wallpaper.board.video.RewardVideoManager;
import com.talmeria.magicwallpaper.wallpaper.board.video.RewardVideoManager2;
import com.talmeria.magicwallpaper.wallpaper.board.video.ConsumePurchaseTask;
import com.talmeria.magicwallpaper.wallpaper.board.video.SelfPromoteActivity;
import com.talmeria.magicwallpaper.wallpaper.board.video.event.CoinPurchaseEvent;
import com.talmeria.magicwallpaper.wallpaper.board.video.event.PremiumStateEvent;
import com.talmeria.magicwallpaper.wallpaper.board.video.event.PreviewEvent;
import com.talmeria.magicwallpaper.wallpaper.board.video.event.ResumeEvent;
import com.talmeria.magicwallpaper.wallpaper.board.video.event.RewardRequestEvent;
import com.talmeria.magicwallpaper.wallpaper.board.video.event.RewardStateEvent;
import com.mopub.common.MoPub;
import com.mopub.common.Preconditions;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.AdColonyAdapterConfiguration;


import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subclasses provide the configuration read in onCreate through getActivityConfiguration (license
 * check flag, license key, salt and donation product ids). The activity is its own billing handler
 * and wallpaper-loader callback, so purchase results and collection reloads are delivered straight
 * to its methods.
 */
public abstract class WallpaperBoardActivity extends AppCompatActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback,
        Listeners.NavigationListener,
        ActivityInterfaces.ActivityCallback,
        WallpapersLoaderTask.Callback,
        BillingProcessor.IBillingHandler {

    // App-wide TAG for logging.
    public static final String TAG = WallpaperBoardActivity.class.getSimpleName();

    @BindView(R.id.main_nav)
    NavigationView mNavigationView;

    @BindView(R.id.main_drawer)
    DrawerLayout mDrawerLayout;
    @BindView(R.id.premium)
    View mPremiumBtn;

    /**
     * Stays null until MoPub reports initialization finished and loadInterstitial runs, and it is
     * never created for paid users; that is why every use below is null-checked.
     */
    private InterstitialManager interstitialAd;
    /**
     * Bottom banner area; refreshPremiumState hides it once the premium product is owned and
     * otherwise leaves its visibility unchanged.
     */
    private FrameLayout bottomAdContainer;

    /**
     * Created together with the activity on the main thread, so runnables posted here run on the
     * UI thread; billing callbacks use it to touch views, and onCreate uses it for delayed work.
     */
    private Handler handler = new Handler();

    // Holds current navigation view position.
    private int navPosition;
    /**
     * Position whose fragment is currently shown; the drawer-close listener compares it with
     * navPosition to decide whether a new fragment must be created, and restores it when the
     * donate entry was chosen.
     */
    private int lastNavPosition;

    // Holds current fragment tag for support fragment manager.
    private String currentTag;

    private FragmentManager fragmentManager;

    /**
     * Set by onFinished once the wallpaper loader succeeds; while false, every onResume starts
     * another loader run.
     */
    private boolean collectionLoaded;

    private ActionBarDrawerToggle drawerToggle;

    /**
     * Activity configuration from the subclass; it decides whether the license check runs and
     * supplies the donation product ids shown from the drawer.
     */
    private Configurations.ActivityConfiguration adHelper;

    /**
     * Only created on a first run with the license check enabled, so onDestroy must null-check it
     * before destroying it.
     */
    private LicenseHelper consentHelper;

    private boolean skipResume = true;  // Skip the first resume after launch.
    /**
     * Mirrors ownership of the "premium" product; onResume checks it alongside the paid flag in
     * ParallaxPrefs before showing any ad.
     */
    private boolean isPremium = false;

    /**
     * Created early in onCreate and released in onDestroy; onResume, onActivityResult and
     * refreshPremiumState all assume it exists.
     */
    private BillingProcessor billingProcessor;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Apply app theme.
        super.setTheme(Preferences.get(this).isDarkTheme()
                ? R.style.AppThemeDark
                : R.style.AppTheme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wallpaper_board);
        // Binding must follow setContentView, because the drawer, navigation view and premium
        // button fields are only filled from the inflated layout.
        ButterKnife.bind(this);

        // Start the background service.
        startService(new Intent(this, WallpaperBoardService.class));

        bottomAdContainer = findViewById(R.id.main_bottom_ad_div);
        // The activity passes itself as handler, so onBillingInitialized, onProductPurchased,
        // onPurchaseHistoryRestored and onBillingError are called on this instance.
        billingProcessor = new BillingProcessor(this, BillingConfig.getLicenseKey(), this);
        (remoteConfig = FirebaseRemoteConfig.getInstance()).fetch(1200L).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    Log.e(TAG, "rcfg update succ");
                    remoteConfig.activateFetched();
                    String resServer = remoteConfig.getString("res_server");
                    if (resServer != null) {
                        String currentServer = Wallpaper.resServer;
                        // The resource server is swapped only when one was already set and the
                        // remote value differs; with no current server, or the same one, nothing
                        // is reloaded.
                        if (currentServer != null && !resServer.equals(currentServer)) {
                            Log.e(TAG, "header change!!");
                            Wallpaper.resServer = resServer;
                            // Rebuild the collection from the new server.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Re-runs the wallpaper loader against the new server one
                                    // second later; its result comes back through onFinished,
                                    // which refreshes a visible collection fragment.
                                    WallpapersLoaderTask loader = WallpapersLoaderTask.with(WallpaperBoardActivity.this);
                                    loader.callback(WallpaperBoardActivity.this);
                                    loader.start();
                                }
                            }, 1000L);
                        }
                    }
                } else {
                    Analytics.logRemoteConfigFetchFailed();
                }
            }
        });
        // On API 26 and above the crop preference is forced off on every launch, whatever the user
        // set earlier.
        if (Build.VERSION.SDK_INT >= 26) {
            Preferences.get(this).setCropWallpaper(false);
        }
        adHelper = getActivityConfiguration();

        new SoftKeyboardHelper(this, findViewById(R.id.container)).enable();
        // Initialize fragment manager.
        fragmentManager = getSupportFragmentManager();

        // Build navigation view.
        setupDrawer();

        // Setup navigation view header.
        setupHeader();

        lastNavPosition = 0;
        navPosition = 0;
        // Restore the navigation position after recreation.
        if (savedInstanceState != null) {
            // A saved position from onSaveInstanceState wins over the default 0, and both fields
            // start equal so the drawer listener sees no pending change.
            lastNavPosition = savedInstanceState.getInt("position", 0);
            navPosition = lastNavPosition;
        }

        // Override initial navigation position if required.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            int position = extras.getInt("position", -1);
            // Accepts positions 0 to 4 from the launching intent; for 4, createFragment returns
            // null, so showFragment leaves the container untouched.
            if (position >= 0 && position < 5) {
                lastNavPosition = position;
                navPosition = position;
            }
        }

        // createFragment must run before showFragment because it sets currentTag, which
        // showFragment uses as the fragment tag.
        showFragment(createFragment(navPosition));

        // Record whether the backup marker exists.
        if (Preferences.get(this).isFirstRun()) {
            // Looked up only on first run; the result is stored so later runs rely on the saved
            // flag.
            File marker = new File(FileHelper.getBackupDirectory(this), ".backup");
            Preferences.get(this).setBackupAvailable(marker.exists());
        }

        // On a first run with the license check on, onCreate returns here, so the premium button
        // listener, the launch counter and the ad setup below are not set up during that run.
        if (Preferences.get(this).isFirstRun() && adHelper.isLicenseCheckEnabled()) {
            consentHelper = new LicenseHelper(this);
            consentHelper.run(adHelper.getLicenseKey(), adHelper.getSalt(), new LicenseCallbackHelper(this));
            return;
        } else {
            // With the license check off, the licensed flag is cleared; with it on and not
            // licensed, finish() requests the activity to close while the rest of onCreate still
            // runs.
            if (!adHelper.isLicenseCheckEnabled()) {
                Preferences.get(this).setLicensed(false);
            }
            if(adHelper.isLicenseCheckEnabled() && !Preferences.get(this).isLicensed()) {
                finish();
            }
        }
        // Tapping the premium button opens the offer dialog; buying goes through the billing
        // processor, whose result arrives in onProductPurchased.
        mPremiumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG,"click");
                new GetProDialog(WallpaperBoardActivity.this, new GetProDialog.PurchaseListener() {
                    @Override
                    public void onPurchaseClicked() {
                        billingProcessor.purchase(WallpaperBoardActivity.this, "premium");
                    }
                }).show();
            }
        });
        // Runs 300 ms after creation. launchCount keeps the value stored before this launch; for
        // example, a stored 4 gives launchCount 4 and saves 5. onBackPressed compares launchCount
        // with the rate-popup limit.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ParallaxPrefs prefs = ParallaxPrefs.getInstance();
                launchCount = prefs.getOpenTimes() ;
                prefs.setOpenTimes(launchCount+1);
                Analytics.logLaunch(launchCount);
            }
        }, 300);

        // Ad SDKs, ad preloading and the banner counter are set up only for users not marked paid
        // in ParallaxPrefs. initMoPubSdk later creates the interstitial through loadInterstitial.
        if (!ParallaxPrefs.getInstance().isPaidUser()) {
            //initialize admob ads
            MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
            RewardVideoManager2.init(this);
            RewardVideoManager2.getInstance().loadAd();
            ApplyAdManager.init(this);
            ApplyAdManager.getInstance().loadAd();
            DialogAdManager.init(this);
            initMoPubSdk();
            int ecTimes = ParallaxPrefs.getInstance().getMainBanEcTimes();
            // The counter rises once per launch until it reaches the remote limit; with a limit of
            // 3 it goes 0, 1, 2, 3 and then stays at 3.
            int ecTimesLimit = (int) remoteConfig.getLong("main_banner_ec_times");
            if(ecTimes < ecTimesLimit){
                ParallaxPrefs.getInstance().setMainBanEcTimes(ecTimes+1);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied to the new base context before the activity attaches it, so
        // resources resolved from this activity use that locale.
        LocaleHelper.setLocale(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MoPub.onResume(this);

        // Build collection, if the assets were not loaded.
        if (!collectionLoaded) {
            // Retries the loader on every resume until onFinished reports a successful load.
            WallpapersLoaderTask loader = WallpapersLoaderTask.with(this);
            loader.callback(this);
            loader.start();
        }
        // Re-reads premium ownership on each resume once billing is ready; before that,
        // onBillingInitialized performs the first refresh.
        if (billingProcessor.isInitialized()) {
            refreshPremiumState();
        }
        // A resume caused by coming back from an ad only clears the flag, so no second ad is shown
        // on top of it.
        if(returningFromAd){
            Log.d(TAG, "resume from ad");
            returningFromAd = false;
        }else{
            // skipResume starts true, so the first resume after onCreate never shows an ad; later
            // resumes reach the ad logic.
            if(skipResume) {
                skipResume = false;
            }else{
                if(!ParallaxPrefs.getInstance().isPaidUser() && !isPremium) {
                    // When enough previews have been counted, an interstitial is tried first and
                    // the self-promotion screen is the fallback. If preview_inter_ad is off, this
                    // resume neither shows nor preloads anything.
                    if(shouldShowPreBackAd()) {
                        if (remoteConfig.getBoolean("preview_inter_ad")) {
                            boolean show = false;
                            if(interstitialAd!=null){
                                if(interstitialAd.showIfLoaded()){
                                    show = true;
                                }
                            }
                            if(!show){
                                if(remoteConfig.getBoolean("show_self_promote_ad")) {
                                    Intent intent = new Intent(this, SelfPromoteActivity.class);
                                    startActivity(intent);
                                    show = true;
                                }
                            }
                            // After an ad is shown, the preview count restarts at zero and the
                            // next resume, which returns from that ad, is passed over by the check
                            // above.
                            if (show) {
                                returningFromAd = true;
                                previewCount = 0;
                            } else {
                                preloadAds();
                            }
                        }
                    }else{
                        preloadAds();
                    }
                }
            }
        }
        // Posted after onStart registered this activity, so its own subscribers are already active
        // when other subscribers receive it.
        EventBus.getDefault().post(new ResumeEvent());

        // The offline dialog is checked on every resume, including those that return from an ad.
        if (!AppUtils.isNetworkAvailable(this)) {
            NoNetworkDialog dialog = new NoNetworkDialog(this);
            dialog.show();
        }
    }

    /**
     * The limit key depends on how often the app was opened. For example, with an open count of 3
     * the newbie key is used; if it holds 2, then previewCount 2 returns true and previewCount 1
     * returns false.
     */
    private boolean shouldShowPreBackAd(){
        boolean shouldShow = false;
        ParallaxPrefs prefs = ParallaxPrefs.getInstance();
        boolean isNewbie = prefs.getOpenTimes() < 5;
        String backAdLimitKey = isNewbie ? "newbie_pre_back_ad_limit" : "pre_back_ad_limit";
        int adLimit = (int) remoteConfig.getLong(backAdLimitKey);
        if(previewCount >= adLimit){
            shouldShow = true;
        }
        return shouldShow;
    }

    /**
     * Reward video loading depends on RewardVideoManager having been initialized, which happens in
     * loadInterstitial after MoPub setup; before that only the null-checked interstitial would be
     * tried.
     */
    private void preloadAds() {
        if (RewardVideoManager.isInitialized()) {
            RewardVideoManager.getInstance().loadVideo();
        }
        if(interstitialAd!=null){
            interstitialAd.loadInterstitial();
        }
    }

    protected void onPause() {
        super.onPause();

        MoPub.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Billing and the license helper are released first; the service is stopped and the
        // database closed before the favorites backup is queued on the shared thread pool.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        if (consentHelper != null) {
            consentHelper.destroy();
        }
        stopService(new Intent(this, WallpaperBoardService.class));
        Database.get(getApplicationContext()).closeDatabase();
        // The backup is skipped while a favorites restore is still pending.
        if(!Preferences.get(this).isRestorePending()) {
            FavoritesBackupTask.with(getApplicationContext()).start(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        InAppPurchaseWorker.release(this);
        if(interstitialAd!=null){
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus subscriptions are active only between onStart and onStop, so preview, purchase
        // and reward events posted while the activity is stopped never reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);

        MoPub.onStop(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the drawer toggle state.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Override the donate button handling for the new configuration.
        updateDonateVisibility(newConfig.orientation);

        // Keep the screen orientation locked to portrait.
        WindowHelper.resetNavigationBarTranslucent(this, WindowHelper.NavigationBarTranslucent.PORTRAIT_ONLY);

        // Reapplies the saved locale after configuration changes.
        LocaleHelper.setLocale(this);
    }

    /**
     * Positions 0 to 4 map to drawer entries; share and rate start external activities and return
     * false, so the item is not checked and the current fragment stays.
     */
    private boolean onNavigationItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.navigation_view_wallpapers) {
            navPosition = 0;
        } else if (itemId == R.id.navigation_view_favorites) {
            navPosition = 1;
        } else if (itemId == R.id.navigation_view_settings) {
            navPosition = 2;
        } else if (itemId == R.id.navigation_view_about) {
            navPosition = 3;
        } else if (itemId == R.id.navigation_view_donate) {
            navPosition = 4;
        } else if (itemId == R.id.navigation_view_share) {
            // Share the application.
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");

            // Subject and body are filled from string resources with the app name, and the body
            // also receives the store page address built from this package name.
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_subject, getResources().getString(R.string.app_name)));

            String appUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();

            String txt = getResources().getString(R.string.share_app_body, getResources().getString(R.string.app_name), appUrl);

            i.putExtra(android.content.Intent.EXTRA_TEXT, txt);

            // Start the chooser for sharing
            startActivity(Intent.createChooser(i, getResources().getString(R.string.email_client)));
            return false;
        } else if (itemId == R.id.navigation_view_rate) {
            // Rate the app in the play store.
            Intent j = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            // Opens the store page for this package.
            j.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

            startActivity(j);
            return false;
        }

        // Only the position changes here; the fragment switch happens in the drawer-close listener
        // from setupDrawer, after the drawer has finished closing.
        menuItem.setChecked(true);

        // Close the nav drawer; the drawer listener switches the fragment.
        mDrawerLayout.closeDrawers();
        return true;
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // Billing callbacks may arrive off the main thread, so the state refresh, which touches
        // views, is posted to the handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshPremiumState();
            }
        });
    }

    @Override
    public void onBillingInitialized() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshPremiumState();
                // A leftover "ten_coins" purchase is consumed once billing is ready, so the
                // product can be bought again.
                if (billingProcessor.isPurchased("ten_coins")) {
                    new ConsumePurchaseTask(billingProcessor, "ten_coins").executeOnExecutor(Executors.newCachedThreadPool());
                }
                // The offer dialog pops automatically only when the stored open count is exactly
                // 3, the remote flag is on and the user is not marked paid.
                if(ParallaxPrefs.getInstance().getOpenTimes() == 3 &&
                        remoteConfig.getBoolean("auto_pop_pro_dialog2") &&
                        !ParallaxPrefs.getInstance().isPaidUser()){
                    Analytics.logAutoPopPro();
                    Dialog dialog = new GetProDialog(WallpaperBoardActivity.this, new GetProDialog.PurchaseListener() {
                        @Override
                        public void onPurchaseClicked() {
                            billingProcessor.purchase(WallpaperBoardActivity.this, "premium");
                        }
                    });
                    // A show failure is logged as an analytics event rather than thrown, so
                    // billing setup carries on.
                    try {
                        dialog.show();
                    }catch (Exception e){
                        Analytics.logEvent("auto_pop_pro_fail");
                    }
                }
            }
        });
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Premium unlocks rewards in CoinManager and sets isPremium immediately; the view update
        // and the toast run on the main thread.
        if("premium".equals(productId)){
            CoinManager.getInstance().setRewardUnlocked(true);
            isPremium = true;
            handler.post(new Runnable() {
                @Override
                public void run() {

                    refreshPremiumState();

                    Toast.makeText(WallpaperBoardActivity.this, getString(R.string.premium_succ), Toast.LENGTH_SHORT).show();
                }
            });
        }else if("ten_coins".equals(productId)){
            // Coins are credited before the purchase is consumed; the posted event tells
            // subscribers the reward state changed.
            CoinManager.getInstance().addCoins(10);
            EventBus.getDefault().post(new RewardStateEvent(false));
            // Each consume runs on a new cached thread pool created for this call.
            new ConsumePurchaseTask(billingProcessor, productId).executeOnExecutor(Executors.newCachedThreadPool());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WallpaperBoardActivity.this, getString(R.string.premium_succ), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Error code 1 is only written to the log; every other code is also sent to analytics.
        if(errorCode != 1) {
            Analytics.logBillingError(String.valueOf(errorCode));
        }
        Log.e(TAG, "billing error: " + errorCode);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor gets the first chance at every activity result; only results it
        // does not handle reach the superclass.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate under the same key, so the selected drawer entry survives
        // recreation.
        outState.putInt("position", navPosition);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back presses are handled in this order: pop fragment back stack, close the drawer,
        // return to the collection from any other section, maybe show the rate popup, and only
        // then leave.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            popBackStackIfNeeded();
            return;
        }
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
            return;
        }
        // currentTag tells which section is shown; from favorites, settings or about, back returns
        // to the collection instead of leaving.
        if(!"collection".equals(currentTag)){
            lastNavPosition = 0;
            navPosition = 0;
            showFragment(createFragment(navPosition));
            return;
        }
        ParallaxPrefs prefs = ParallaxPrefs.getInstance();
        if(remoteConfig.getBoolean("show_pop_rate") && prefs.canPopRate() && prefs.getNewRatePopTime() < 1) {
            // launchCount is the launch count before this launch. For example, with a limit of 4
            // the dialog can appear from the fifth launch on. A rate-pop count below 1 caps it at
            // once per install.
            if(launchCount >= remoteConfig.getLong("pop_rate_limit_new")) {
                prefs.setNewRatePopTime(prefs.getNewRatePopTime() + 1);
                RatePopDialog ratePop = new RatePopDialog(this);
                ratePop.show();
                return;
            }
        }
        super.onBackPressed();
    }


    @Override
    public void toggleDrawer() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Counts preview entries. shouldShowPreBackAd compares the count against the remote limit.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void enterPreview(PreviewEvent event) {
        // Increased for each preview event received while the activity is started;
        // shouldShowPreBackAd reads it and onResume resets it after an ad is shown.
        previewCount++;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGoBuyEvent(CoinPurchaseEvent event) {
        // Only events of type 1 start a purchase; other types are ignored here.
        if (event.type == 1) {
            billingProcessor.purchase(this, event.productId);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRewardBtnClick(RewardRequestEvent event) {
        // Set when a reward ad is requested, so the resume that follows the ad skips the ad logic
        // in onResume.
        returningFromAd = true;
    }

    @Override
    public void onFinished(boolean loaded) {
        // Marking the collection as loaded stops onResume from starting more loader runs; a failed
        // load leaves the flag unchanged so the next resume retries.
        if (loaded) {  // Rebuild only once the collection has been loaded.
            setCollectionLoaded(true);  // Declare that the collection has loaded.

            // Find Collection fragment if it already exists and rebuild it's grid.
            Fragment fragment = fragmentManager.findFragmentByTag("collection");

            if (fragment != null) {
                if (fragment instanceof CollectionFragment) {
                    ((CollectionFragment) fragment).refreshCollection();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Storage permissions result handler.
        if (requestCode == PermissionCode.STORAGE) {
            // Only a first result that is not granted counts as a denial; an empty result array
            // takes the else branch and may start the favorites restore.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // The request was denied, show storage permission is denied.
                Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_LONG).show();
            } else {
                if (!Preferences.get(this).isFavoritesRestored()) {
                    FavoritesRestoreTask.with(this).start(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    public void setCollectionLoaded(boolean collectionLoaded) {
        this.collectionLoaded = collectionLoaded;
    }

    public boolean isCollectionLoaded() {
        return collectionLoaded;
    }

    public InterstitialManager getInterstitialAd() {
        return interstitialAd;
    }

    public void addViewBottomMargin(View v) {
        if(v == null) return;
        // The cast assumes the view sits directly in a CoordinatorLayout. Each call adds 50 dp to
        // the current bottom margin, so calling it twice on the same view adds 100 dp.
        ViewGroup.MarginLayoutParams params = (CoordinatorLayout.LayoutParams) v.getLayoutParams();
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin + (int) AppUtils.dpToPx(50f));
        v.setLayoutParams(params);
    }

    /**
     * Build navigation drawer.
     */
    private void setupDrawer() {
        // Locking closed stops swipe gestures from opening the drawer; toggleDrawer can still open
        // and close it by code.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Show the last menu item only in portrait.
        updateDonateVisibility(getResources().getConfiguration().orientation);

        drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, null, R.string.txt_open, R.string.txt_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                ColorHelper.setLightStatusBar(WallpaperBoardActivity.this, false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                // Respond when the drawer is closed.
                int color = ColorHelper.getAttributeColor(WallpaperBoardActivity.this, R.attr.colorPrimary);
                ColorHelper.setLightStatusBar(WallpaperBoardActivity.this, ColorHelper.isLightColor(color));

                // Position 4 is the donate entry: the previous position and its checked item are
                // restored and the donation dialog opens instead of a fragment.
                if (navPosition == 4) {
                    navPosition = lastNavPosition;
                    mNavigationView.getMenu().getItem(navPosition).setChecked(true);

                    // Show donation choices.
                    InAppBillingFragment.showInAppBillingDialog(fragmentManager, adHelper.getLicenseKey(), adHelper.getDonationProductIds());
                } else if (navPosition != lastNavPosition) {
                    lastNavPosition = navPosition;
                    showFragment(createFragment(navPosition));
                }
            }
        };

        // The toggle is used only for its drawer callbacks; its action bar indicator is turned
        // off.
        drawerToggle.setDrawerIndicatorEnabled(false);

        // Attach the toggle and its shadow to the drawer.
        mDrawerLayout.setDrawerShadow(R.drawable.navigation_view_shadow, GravityCompat.START);
        mDrawerLayout.addDrawerListener(drawerToggle);

        int resId = Preferences.get(this).isDarkTheme()
                ? R.color.navigation_view_item_highlight_dark
                : R.color.navigation_view_item_highlight;
        ColorStateList colorStateList = ContextCompat.getColorStateList(this, resId);

        MenuItem donateMenuItem = mNavigationView.getMenu().findItem(R.id.navigation_view_donate);
        if (donateMenuItem != null) {
            // Runs after updateDonateVisibility, so the donate item's visibility follows the
            // enable_donation resource until the next configuration change calls
            // updateDonateVisibility again.
            donateMenuItem.setVisible(getResources().getBoolean(R.bool.enable_donation));
        }

        mNavigationView.setItemTextColor(colorStateList);
        mNavigationView.setItemIconTintList(colorStateList);

        resId = Preferences.get(this).isDarkTheme()
                ? R.drawable.navigation_view_item_background_dark
                : R.drawable.navigation_view_item_background;
        Drawable drawable = ContextCompat.getDrawable(this, resId);
        mNavigationView.setItemBackground(drawable);

        // Selections go to onNavigationItemSelected, which only records the position; the close
        // listener above does the switching.
        mNavigationView.setNavigationItemSelectedListener(this::onNavigationItemSelected);

        ViewHelper.disableNavigationViewScrollbars(mNavigationView);
    }

    /**
     * Handle header related settings.
     */
    private void setupHeader() {
        int navigationViewHeader = WallpaperBoardApplication.getInstance().getNavigationHeaderStyle();
        // Header style 2 removes the header; style 1 keeps it with a 16:9 image ratio; other
        // values keep the header without changing the ratio.
        if (navigationViewHeader == 2) {
            // Remove the header view from navigation view.
            mNavigationView.removeHeaderView(mNavigationView.getHeaderView(0));
        } else {
            String image = getResources().getString(R.string.navigation_view_header);

            // Handle header title.
            String title = getResources().getString(R.string.navigation_view_header_title);

            View headerView = mNavigationView.getHeaderView(0);

            HeaderView headerImageView = headerView.findViewById(R.id.header_image);
            LinearLayout headerTitleContainer = headerView.findViewById(R.id.header_title_container);

            TextView headerTitleView = headerView.findViewById(R.id.header_title);
            TextView headerVersionView = headerView.findViewById(R.id.header_version);

            if (WallpaperBoardApplication.getInstance().getNavigationHeaderStyle() == 1) {
                headerImageView.setRatio(16, 9);
            }

            // An empty title hides the whole title block, version included.
            if (title.length() == 0) {
                headerTitleContainer.setVisibility(View.GONE);
            } else {
                headerTitleView.setText(title);

                // If the package info lookup fails, the version text stays as inflated.
                try {
                    String version = "v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                    headerVersionView.setText(version);
                } catch (Exception e) {
                    // Do nothing.
                }
            }

            // The header string can be a color, a URL or a drawable name; a valid color fills the
            // background and skips image loading.
            if (ColorHelper.isValidColor(image)) {
                // Header image is a solid color.
                headerImageView.setBackgroundColor(Color.parseColor(image));
            } else {
                // Transform the image into a URI, if the image string is a drawable.
                if (!URLUtil.isValidUrl(image)) {
                    image = "drawable://" + DrawableHelper.getResourceId(this, image);
                }

                // Set image to the navigation view header.
                ImageLoader.getInstance().displayImage(image, new ImageViewAware(headerImageView), ImageConfig.getImageOptions(),
                        new ImageSize(720, 720), null, null);
            }
        }
    }

    /**
     * Show the last navigation menu item, disabled, only in portrait.
     */
    private void updateDonateVisibility(int orientation) {
        // Works on the last menu entry, whichever item that is.
        int donatePosition = mNavigationView.getMenu().size() - 1;

        // On Lollipop and above in portrait the last entry is shown but disabled; in every other
        // case it is hidden.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (orientation == Configuration.ORIENTATION_PORTRAIT)) {
            mNavigationView.getMenu().getItem(donatePosition).setVisible(true);
            mNavigationView.getMenu().getItem(donatePosition).setEnabled(false);
        } else {
            mNavigationView.getMenu().getItem(donatePosition).setVisible(false);
        }
    }

    // Replace the container content with the given fragment.
    private void showFragment(Fragment instance) {
        // Positions without a fragment, such as 4, give null and leave the current fragment in
        // place.
        if(instance == null) return;
        // Clearing the back stack first keeps a pushed fragment from staying above the new
        // section.
        popBackStackIfNeeded();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The tag comes from the preceding createFragment call. The "collection" tag is what onFinished
        // looks up and what onBackPressed checks to decide whether back leaves the app.
        ft.replace(R.id.container, instance, currentTag);
        // commit throws if state was already saved; the fallback commits anyway and accepts losing
        // this change on restore.
        try {
            ft.commit();
        }catch (Exception e){
            ft.commitAllowingStateLoss();
        }

        // Keeps the checked drawer item in line with the shown section, for example after back
        // returns to the collection.
        mNavigationView.getMenu().getItem(navPosition).setChecked(true);
    }

    private void popBackStackIfNeeded(){
        if(fragmentManager.getBackStackEntryCount()>0){
            // Popping with a null name and the inclusive flag removes every back stack entry, not
            // just the top one.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Each position also sets currentTag, so a caller must pass the result to showFragment before
     * another createFragment call changes the tag.
     */
    private Fragment createFragment(int position){
        if (position == 0) {
            currentTag = "collection";
            return new CollectionFragment();
        } else if (position == 1) {
            currentTag = "favorites";
            return new FavoritesFragment();
        } else if (position == 2) {
            currentTag = "settings";
            return new SettingsFragment();
        } else if (position == 3) {
            currentTag = "about";
            return new AboutFragment();
        }
        // Position 4 and anything outside 0 to 3 return null and leave currentTag unchanged.
        return null;
    }
    private void refreshPremiumState(){
        // The paid flag saved in ParallaxPrefs is what onCreate, onResume and onBillingInitialized
        // read on later launches to decide about ads.
        isPremium = billingProcessor.isPurchased("premium");
        ParallaxPrefs.getInstance().setPaidUser(isPremium);
        // The premium button is shown only when the remote flag is on and the product is not
        // owned; otherwise it is hidden.
        if(remoteConfig.getBoolean("show_premium_btn")){
            if(!billingProcessor.isPurchased("premium")){
                mPremiumBtn.setVisibility(View.VISIBLE);
            }else{
                mPremiumBtn.setVisibility(View.GONE);
            }
        }else{
            mPremiumBtn.setVisibility(View.GONE);
        }
        // Owning premium hides the banner area and notifies subscribers; without it, neither the
        // banner nor any subscriber is touched here.
        if(billingProcessor.isPurchased("premium")){
            bottomAdContainer.setVisibility(View.GONE);
            EventBus.getDefault().post(new PremiumStateEvent(false));
        }
    }

    /**
     * Runs only from the MoPub initialization callback, which also initializes RewardVideoManager
     * so preloadAds can load videos from then on.
     */
    private void loadInterstitial() {
        RewardVideoManager.init();
        // The interstitial ad unit id comes from remote config as it stands when MoPub finishes
        // initializing.
        interstitialAd = new InterstitialManager(this,
                remoteConfig.getString("mopub_inter_ad_id"));
    }
    /**
     * Assigned at the start of onCreate, before the code below it reads any remote value.
     */
    private FirebaseRemoteConfig remoteConfig;

    /**
     * Open count stored before this launch; it stays 0 until the delayed runnable in onCreate
     * runs.
     */
    private int launchCount = 0;

    /**
     * Set whenever an ad or reward request takes the user away, so the next onResume skips ad
     * logic once.
     */
    private boolean returningFromAd = false;

    /**
     * Preview events counted since the last ad shown; compared against the remote limit in
     * shouldShowPreBackAd.
     */
    private int previewCount = 0;

    private void initMoPubSdk() {
        // Mediation settings for the AdColony adapter: the app id and the zone list, which
        // Arrays.toString turns into one bracketed, comma-separated string.
        Map<String, String> adapterConfig = new HashMap<>();
        adapterConfig.put("appId", "YOUR_ADCOLONY_APP_ID");
        adapterConfig.put("allZoneIds", Arrays.toString(new String[]{"YOUR_ADCOLONY_ZONE_ID_1", "YOUR_ADCOLONY_ZONE_ID_2", "YOUR_ADCOLONY_ZONE_ID_3"}));
        // The SDK is configured with the reward ad unit id taken from remote config.
        SdkConfiguration.Builder builder = new SdkConfiguration.Builder(remoteConfig.getString("mopub_reward_ad_id"));
        builder.withLogLevel(MoPubLog.LogLevel.INFO);
        builder.withMediatedNetworkConfiguration(AdColonyAdapterConfiguration.class.getName(), adapterConfig);
        Preconditions.checkNotNull(builder);
        final SdkConfiguration sdkConfiguration = builder.build();

        // The interstitial is created only after initialization finishes, so until then
        // interstitialAd stays null and the ad paths in onResume do nothing with it.
        MoPub.initializeSdk(this, sdkConfiguration, new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                loadInterstitial();
            }
        });
    }
}
