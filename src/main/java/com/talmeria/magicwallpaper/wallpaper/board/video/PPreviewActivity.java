/*
 * Previews a wallpaper item in a GlPreviewView and applies it as this app's live wallpaper. On
 * first resume, up to three layer images are taken from the image loader's disk cache or
 * downloaded one after another, each completion starting the next through a ReadyCallback.
 * Applying copies the cached layers into fixed files on a background task, saves their paths in
 * ParallaxPrefs, then opens the system live-wallpaper picker, or shows a confirmation if this
 * app's wallpaper is already active. Locked items are unlocked by purchase or by spending one
 * coin, and then the buttons, their text and their listeners are refreshed.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import com.danimahardhika.android.helpers.core.WindowHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.talmeria.magicwallpaper.BillingConfig;
import com.talmeria.magicwallpaper.wallpaper.board.applications.WallpaperBoardApplication;
import com.talmeria.magicwallpaper.wallpaper.board.databases.Database;
import com.talmeria.magicwallpaper.wallpaper.board.helpers.FileHelper;
import com.talmeria.magicwallpaper.wallpaper.board.items.Wallpaper;
import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.talmeria.magicwallpaper.R;
import com.talmeria.magicwallpaper.wallpaper.board.utils.AppUtils;
import com.talmeria.magicwallpaper.wallpaper.board.utils.ImageConfig;
import com.talmeria.magicwallpaper.wallpaper.board.video.event.AdShownEvent;
import com.talmeria.magicwallpaper.wallpaper.board.video.event.CoinPurchaseEvent;
import com.talmeria.magicwallpaper.wallpaper.board.video.event.RewardStateEvent;
import com.talmeria.magicwallpaper.wallpaper.board.video.event.TexturesLoadedEvent;
import com.talmeria.magicwallpaper.wallpaper.board.video.event.WallpaperSetEvent;
import com.talmeria.magicwallpaper.wallpaper.board.video.gl.GlPreviewView;
import com.mopub.common.MoPub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PPreviewActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    public static final String TAG = PPreviewActivity.class.getSimpleName();
    /**
     * Targets the layer copies are written to. They are set in onCreate and are static because the
     * static CopyWallpaperTask reads them when it saves paths.
     */
    public static String currWp1Path;
    public static String currWp2Path;


    public static String currWp3Path;

    /**
     * Start of the current download sequence in milliseconds. The load listeners subtract it to
     * log success, failure or cancel durations in whole seconds.
     */
    long startTime;

    /**
     * Download targets for the three layers. Each one is non-null only while its load is pending,
     * because the listener clears it on completion, failure or cancel, so onDestroy cancels only
     * loads still in flight.
     */
    NonViewAware mainImageAware;
    NonViewAware secondImageAware;
    NonViewAware thirdImageAware;

    private String itemUrl = null;
    private Wallpaper currentItem;
    /**
     * Handler on the main thread, created with the activity. The load listener and its runnables
     * post their UI changes through it.
     */
    Handler handler = new Handler();
    /**
     * Makes loadPreviewFiles run only on the first onResume.
     */
    private boolean initialized;
    /**
     * Guards startCopyAndApply against re-entry. It stays true during copy and apply and after an
     * apply that started, and becomes false when applyLiveWallpaper reports failure.
     */
    private boolean applying = false;
    private Runnable tipRunnable;
    /**
     * True only when the current system wallpaper is a live wallpaper from this app's own package.
     * A static wallpaper gives null info and so returns false.
     */
    private static boolean isLiveWallpaperActive(Context context) {
        WallpaperManager wpm = WallpaperManager.getInstance(context);
        WallpaperInfo info = wpm.getWallpaperInfo();

        String packageName = info != null ? info.getPackageName() : null;

        return packageName != null && packageName.equals(context.getPackageName());
    }

    /**
     * Interstitial passed to GetCoinDialog. It is created in onCreate only under remote-config and
     * coin conditions and is null otherwise.
     */
    private InterstitialManager preInterstitialAd;


    ProgressBar progressBar;
    TextView progressText;
    private View noNetworkView;

    private TextView applyButton;
    private View applyFreeButton;
    private View.OnClickListener freeApplyListener;

    private LinearLayout bottomLayout;

    private BillingProcessor billingProcessor;
    /**
     * When true, onResume clears it and starts copy and apply again.
     */
    private boolean needsReload;
    private RelativeLayout glViewContainer;
    private FrameLayout topAdContainer;

    /**
     * True for a locked item with no product id. Such an item gets the coin-unlock button unless
     * the user is paid or the item is already coin-unlocked.
     */
    private boolean needsPurchase() {
        return currentItem.isLocked() && TextUtils.isEmpty(currentItem.getProductId());
    }

    /**
     * Checks whether any activity handles the action with default-category matching, so the caller
     * can choose another intent when this one would not resolve.
     */
    public static boolean isIntentResolvable(Context context, String action) {
        final Intent intent = new Intent(action);
        final List<android.content.pm.ResolveInfo> resolveInfo =
                context.getApplicationContext().getPackageManager().queryIntentActivities(
                        intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }

    private int lastPercent = 0;
    private String progressDetail = null;
    /**
     * Download progress callback from the image loader, tagged with the layer number. The detail
     * line (file size and layer) is built once per image, because loadPreviewImage resets it. The
     * bar is updated only when the whole percent changes and exceeds the fake counter. For
     * example, 512 of 2048 bytes gives 51200 / 2048 = 25, so the bar shows 25%.
     */
    private void onDownloadProgress(int type, String imageUri, View view, final int current, final int total) {
        if (progressDetail == null) {
            progressDetail = getString(R.string.wallpaper_property_size, FileHelper.formatSize(total)) + "\n" + getString(R.string.downloading_file, type);
        }
        final int percent = current * 100 / total;
        if (lastPercent == percent) {
            return;
        }
        lastPercent = percent;
        // Once real progress passes the fake 0–8% ticker, progressStopped halts the ticker so the
        // two never set the bar against each other.
        if (percent > progress) {
            progressStopped = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(percent);
                    progressText.setText(getProgressText(percent));
                }
            });
        }
    }

    /**
     * Applies at once when the item is unlocked, or when it is locked but owned through its
     * product id, the premium product or a coin unlock. Otherwise it starts a purchase of the
     * item's product id and shows a toast when the billing service is unavailable.
     */
    private void onApplyClicked(View view) {
        if (currentItem.isLocked()) {
            if (billingProcessor.isPurchased(currentItem.getProductId())
                    || billingProcessor.isPurchased("premium")
                    || currentItem.isCoinUnlocked()) {
                startCopyAndApply();
            } else {
                Analytics.logPurchaseStart(currentItem.getName());
                billingProcessor.purchase(this, currentItem.getProductId());
                if (!BillingProcessor.isIabServiceAvailable(this)) {
                    Toast.makeText(this, R.string.no_billing, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            startCopyAndApply();
        }
    }

    /**
     * Finds the layer number 1–3 by comparing the aware object with the activity's three aware
     * fields. An unrecognised aware logs an error and loads nothing, so the callback chain stops
     * there. The listener reports completion through the callback, and the lambda forwards byte
     * counts tagged with the layer number.
     */
    private void loadPreviewImage(String url, final NonViewAware aware, DisplayImageOptions options, final ReadyCallback callback) {
        // Reset so that the next progress callback builds a detail line for this image's size and
        // layer.
        progressDetail = null;
        int viewType = 0;
        if (aware.equals(mainImageAware)) {
            viewType = 1;
        } else if (aware.equals(secondImageAware)) {
            viewType = 2;
        } else if (aware.equals(thirdImageAware)) {
            viewType = 3;
        } else {
            Analytics.logError("nonViewAware null");
            return;
        }

        final int finalViewType = viewType;
        ImageLoader.getInstance().displayImage(url, aware, options, new PreviewLoadListener(this, viewType, url, callback),
                (imageUri, view, current, total) -> onDownloadProgress(finalViewType, imageUri, view, current, total));
    }

    /**
     * Uses the same ownership test as onApplyClicked, so the label says apply when a click would
     * apply and buy when it would start a purchase.
     */
    private void updateApplyButtonText() {
        if (currentItem.isLocked()) {
            if (billingProcessor.isPurchased(currentItem.getProductId())
                    || billingProcessor.isPurchased("premium")
                    || currentItem.isCoinUnlocked()) {
                applyButton.setText(R.string.wallpaper_apply);
            } else {
                applyButton.setText(R.string.buy_btn_desc);
            }
        } else {
            applyButton.setText(R.string.wallpaper_apply);
        }
    }

    /**
     * Keeps the navigation-bar height as bottom padding only on API 21+, for tablets or for phones
     * in portrait, outside multi-window mode. Every other case uses zero.
     */
    private void updateBottomPadding() {
        int bottomPadding = WindowHelper.getNavigationBarHeight(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!getResources().getBoolean(R.bool.android_helpers_tablet_mode)) {
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                    bottomPadding = 0;
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (isInMultiWindowMode()) {
                    bottomPadding = 0;
                }
            }
        } else {
            bottomPadding = 0;
        }
        bottomLayout.setPadding(0, 0, 0, bottomPadding);
    }

    /**
     * On API 21+, adds the status bar height to the title view's top margin so the title sits
     * below the status bar. The view's layout params must be RelativeLayout params.
     */
    public void setupTitleBar(View titleView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusBarHeight = WindowHelper.getStatusBarHeight(this);
            RelativeLayout.LayoutParams paddingLayoutParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            paddingLayoutParams.setMargins(paddingLayoutParams.leftMargin, paddingLayoutParams.topMargin + statusBarHeight, paddingLayoutParams.rightMargin, paddingLayoutParams.bottomMargin);
        }
    }

    /**
     * Wires whichever button updateButtonVisibility shows, since the condition is the same. The
     * plain apply button goes to onApplyClicked; otherwise the coin-unlock button gets
     * freeApplyListener.
     */
    private void updateApplyClickListener() {
        if (!needsPurchase() || ParallaxPrefs.getInstance().isPaidUser() || currentItem.isCoinUnlocked()) {
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onApplyClicked(v);
                }
            });
            applyButton.setAlpha(1f);
        } else {
            applyFreeButton.setOnClickListener(freeApplyListener);
            applyFreeButton.setAlpha(1f);
        }
    }

    /**
     * Fake percentage shown before real download progress arrives. progressStopped freezes it once
     * real progress takes over.
     */
    private int progress;
    private boolean progressStopped;
    /**
     * Adds one percent every 100 ms up to 8%, and stops early once progressStopped is set.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (progress < 8 && !progressStopped) {
                progress++;
                progressBar.setProgress(progress);
                progressText.setText(getProgressText(progress));
                handler.postDelayed(progressRunnable, 100);
            }
        }
    };

    /**
     * Single entry point for applying. For the item named w0 the saved layer paths are cleared and
     * the live wallpaper is applied at once, hiding the progress UI if that fails. For any other
     * item, each present layer's cached file is copied on a background task, whose onPostExecute
     * saves the paths and applies.
     */
    private void startCopyAndApply() {
        if (applying) {
            return;
        }
        applying = true;
        Analytics.logApplyStart(currentItem.getName());
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(R.string.wallpaper_loading);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        if (isLiveWallpaper) {

            ParallaxPrefs.getInstance().savePaths(null, null, null);
            applying = applyLiveWallpaper(this);
            if (!applying) {
                progressBar.setVisibility(View.INVISIBLE);
                progressText.setVisibility(View.INVISIBLE);
            }
        } else {
            File wp1File = new File(currWp1Path);
            // Disk-cache files for each layer URL. The second and third are resolved only when the
            // item has those URLs; otherwise their source and target stay null, which tells the
            // task to skip them.
            File sourceFile = ImageLoader.getInstance().getDiskCache().get(currentItem.getUrl());

            File sourceFile2 = null;
            File wp2File = null;
            if (!TextUtils.isEmpty(currentItem.getUrl2())) {
                wp2File = new File(currWp2Path);
                sourceFile2 = ImageLoader.getInstance().getDiskCache().get(currentItem.getUrl2());
            }

            File sourceFile3 = null;
            File wp3File = null;
            if (!TextUtils.isEmpty(currentItem.getUrl3())) {
                wp3File = new File(currWp3Path);
                sourceFile3 = ImageLoader.getInstance().getDiskCache().get(currentItem.getUrl3());
            }

            CopyWallpaperTask task = new CopyWallpaperTask(sourceFile, wp1File,
                    sourceFile2, wp2File, sourceFile3, wp3File, this);
            // Running on its own cached thread pool keeps the copy off the main thread and off
            // AsyncTask's shared serial executor.
            task.executeOnExecutor(Executors.newCachedThreadPool());
        }
    }

    /**
     * Returns true once an apply has started. If this app's wallpaper is already active, it posts
     * WallpaperSetEvent and shows ApplyingDialog, whose dismissal finishes the activity. Otherwise
     * it launches the system preview for MyWallpaperService when that action resolves, or the
     * generic chooser, then finishes. A failed launch shows a toast and returns false. Both
     * started cases flag success in ParallaxPrefs.
     */
    public static boolean applyLiveWallpaper(final Activity activity) {
        if (isLiveWallpaperActive(activity)) {
            EventBus.getDefault().post(new WallpaperSetEvent());

            ApplyingDialog applyingDialog = new ApplyingDialog(activity);
            applyingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.finish();
                }
            });
            applyingDialog.show();
            ParallaxPrefs.getInstance().setSetWallSucc(true);
            return true;
        } else {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if (isIntentResolvable(activity, "android.service.wallpaper.CHANGE_LIVE_WALLPAPER")) {
                intent.setAction("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
                String pkg = activity.getPackageName();
                String cls = MyWallpaperService.class.getCanonicalName();

                // The component names this app's wallpaper service, so the system preview opens it
                // directly.
                intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT",
                        new ComponentName(pkg, cls));
            } else {
                intent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
                Analytics.logError("set_wp_fail1");
            }

            try {
                activity.startActivity(intent);
                ParallaxPrefs.getInstance().setSetWallSucc(true);
                activity.finish();
                return true;

            } catch (Exception e) {
                Toast.makeText(activity, activity.getString(R.string.set_live_wp_err), Toast.LENGTH_SHORT).show();
                Analytics.logError("set_wp_fail2");
                return false;
            }
        }
    }

    /**
     * Absolute disk-cache paths of the three layers that GlPreviewView reads. They are set from
     * the cache check or by PreviewLoadedRunnable; the second and third stay unset when the item
     * lacks those URLs.
     */
    String imagePath1;
    String imagePath2;
    String imagePath3;

    /**
     * Adds a full-size GlPreviewView built from the resolved paths. The progress UI returns to
     * indeterminate loading until TexturesLoadedEvent hides it.
     */
    private void showPreviewView() {
        progressBar.setIndeterminate(true);
        progressText.setText(R.string.wallpaper_loading);
        updateApplyClickListener();

        GlPreviewView glView = new GlPreviewView(this);
        glView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        glView.setImagePaths(imagePath1, imagePath2, imagePath3);
        glViewContainer.addView(glView);
    }

    /**
     * True for the item named w0. That item skips file loading and copying and applies the live
     * wallpaper directly.
     */
    private boolean isLiveWallpaper = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor takes the results of its own purchase flows; any other result goes
        // to the default handling.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parallax_preview);
        // Fixed copy targets in app-private storage; each apply overwrites them.
        currWp1Path = getFilesDir() + File.separator + "curr_wp1";
        currWp2Path = getFilesDir() + File.separator + "curr_wp2";
        currWp3Path = getFilesDir() + File.separator + "curr_wp3";


        WindowHelper.resetNavigationBarTranslucent(this, WindowHelper.NavigationBarTranslucent.PORTRAIT_ONLY);

        // This activity is the billing handler, so onBillingInitialized and the purchase callbacks
        // below are called on it.
        billingProcessor = new BillingProcessor(this, BillingConfig.getLicenseKey(), this);

        progressBar = findViewById(R.id.preview_progress);
        progressText = findViewById(R.id.preview_progress_str);

        applyButton = findViewById(R.id.preview_apply_btn);
        applyFreeButton = findViewById(R.id.preview_apply_free_btn);
        TextView applyFreeTextView = findViewById(R.id.preview_apply_free_btn_str);

        noNetworkView = findViewById(R.id.preview_no_network);

        glViewContainer = findViewById(R.id.preview_gl_view_container);
        topAdContainer = findViewById(R.id.preview_top_ad_div);
        bottomLayout = findViewById(R.id.preview_bottom);


        Bundle bundle = getIntent().getExtras();
        // The item is looked up in the database by the url extra, and its name decides whether the
        // live-wallpaper path is used.
        if (bundle != null) {
            itemUrl = bundle.getString("url");
            currentItem = Database.get(this).getWallpaper(itemUrl);
            if ("w0".equals(currentItem.getName())) {
                isLiveWallpaper = true;
            }
        } else {
            Analytics.logError("PPreviewActivity104");
        }

        // Must come after the view lookups and the item lookup, because it reads currentItem and
        // toggles both buttons.
        updateButtonVisibility();

        setupTitleBar(findViewById(R.id.preview_title_div));
        updateBottomPadding();

        // Coin unlock. With at least one coin, it unlocks at once or after UnlockConfirmDialog,
        // depending on the unlock_confirm_dia remote flag. With no coins, it opens GetCoinDialog
        // and passes the interstitial, which may be null.
        freeApplyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long coins = CoinManager.getInstance().getCoinCount();
                if (coins > 0) {
                    boolean isConfirmDia = FirebaseRemoteConfig.getInstance().getBoolean("unlock_confirm_dia");
                    if (isConfirmDia) {
                        UnlockConfirmDialog dialog = new UnlockConfirmDialog(PPreviewActivity.this, new UnlockConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                onPurchaseUnlocked();
                            }
                        });
                        dialog.show();
                    } else {
                        onPurchaseUnlocked();
                    }
                } else {
                    GetCoinDialog dialog = new GetCoinDialog(PPreviewActivity.this, 2, preInterstitialAd);
                    dialog.show();
                }
            }
        };

        // Users not marked paid get reward and apply ads loaded in advance, plus a dialog ad when
        // the preview_dialog_ad flag is on.
        if (!ParallaxPrefs.getInstance().isPaidUser()) {
            RewardVideoManager2.init(this);
            ApplyAdManager.init(this);
            DialogAdManager.init(this);

            RewardVideoManager2.getInstance().loadAd();
            ApplyAdManager.getInstance().loadAd();
            boolean isDialogAd = FirebaseRemoteConfig.getInstance().getBoolean("preview_dialog_ad");
            if (isDialogAd) {
                DialogAdManager.getInstance().requestAd();
            }
        }

        if (!ParallaxPrefs.getInstance().isPaidUser()) {
            // Counts visits up to the remote pre_banner_ec_times limit; once the stored count
            // reaches the limit it is no longer increased.
            int times = ParallaxPrefs.getInstance().getPreBanEcTimes();
            long preBanTimes = FirebaseRemoteConfig.getInstance().getLong("pre_banner_ec_times");
            if (times < preBanTimes) {
                ParallaxPrefs.getInstance().setPreBanEcTimes(times+1);
            }

            // mopub inter
            boolean isMopubPreInter = FirebaseRemoteConfig.getInstance().getBoolean("get_mopub_pre_inter");
            // The interstitial is created only when the remote flag is on, the user has no coins,
            // and the reward video manager is initialized without a ready video.
            if (isMopubPreInter && CoinManager.getInstance().getCoinCount() <= 0
                    && RewardVideoManager.isInitialized()
                    && !RewardVideoManager.getInstance().isVideoReady()) {
                Log.d(TAG, "get pre mopub int ad...");
                String mopubInterId = FirebaseRemoteConfig.getInstance().getString("mopub_preview_inter_ad_id");
                preInterstitialAd = new InterstitialManager(this, mopubInterId);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases billing, resets the shared previewClickable flag and cancels only the loads
        // whose aware field is still set, meaning still pending.
        if (billingProcessor != null) {
            billingProcessor.release();
        }

        WallpaperBoardApplication.previewClickable = true;
        if (mainImageAware != null) {
            ImageLoader.getInstance().cancelDisplayTask(mainImageAware);
        }
        if (secondImageAware != null) {
            ImageLoader.getInstance().cancelDisplayTask(secondImageAware);
        }
        if (thirdImageAware != null) {
            ImageLoader.getInstance().cancelDisplayTask(thirdImageAware);
        }
        if (preInterstitialAd != null) {
            preInterstitialAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MoPub.onPause(this);
        // Drops a pending first-time tip so it cannot appear while paused. onResume schedules it
        // again, because the first-time flag is cleared only when the tip runs.
        handler.removeCallbacks(tipRunnable);
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // Both billing-readiness callbacks refresh the label, since the ownership checks in
        // updateApplyButtonText depend on the restored purchase state.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateApplyButtonText();
            }
        });
    }

    @Override
    public void onBillingInitialized() {
        Log.i(TAG, "billing inited");
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateApplyButtonText();
            }
        });
    }

    @Override
    public void onProductPurchased(String id, final TransactionDetails details) {
        if (currentItem.getProductId().equals(id)) {
            Analytics.logInfo("succ: " + id);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateApplyButtonText();
                }
            });
        }

        boolean isPremium = "premium".equals(id);
        if (isPremium) {
            CoinManager.getInstance().setRewardUnlocked(true);
            ParallaxPrefs.getInstance().setPaidUser(true);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PPreviewActivity.this, getString(R.string.premium_succ), Toast.LENGTH_SHORT).show();

                    updateButtonVisibility();
                    updateApplyButtonText();
                    updateApplyClickListener();
                    topAdContainer.setVisibility(View.GONE);
                }
            });
        }

        boolean isTenCoins = "ten_coins".equals(id);
        if (isTenCoins) {
            CoinManager.getInstance().addCoins(10);
            EventBus.getDefault().post(new RewardStateEvent(false));

            new ConsumePurchaseTask(billingProcessor, id).executeOnExecutor(Executors.newCachedThreadPool());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PPreviewActivity.this, getString(R.string.premium_succ), Toast.LENGTH_SHORT).show();

                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGoBuyEvent(CoinPurchaseEvent e) {
        if (e.type == 2) {
            billingProcessor.purchase(this, e.productId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MoPub.onResume(this);

        if (needsReload) {
            needsReload = false;

            startCopyAndApply();
        }

        if (!initialized) {
            initialized = true;

            loadPreviewFiles();
        }
        EventBus.getDefault().post(new AdShownEvent());

        boolean isFirstTime = ParallaxPrefs.getInstance().isFirstTimePreview();
        if (isFirstTime) {
            handler.postDelayed(tipRunnable = new Runnable() {
                @Override
                public void run() {
                    ParallaxPrefs.getInstance().setFirstTimePreview(false);
                    ParallaxTipDialog dialog = new ParallaxTipDialog(PPreviewActivity.this);
                    dialog.show();
                }
            }, 800);
        }
    }

    private void updateButtonVisibility() {
        // Shows exactly one of the two apply buttons. The condition matches
        // updateApplyClickListener, so the visible button is the one that gets a listener.
        if (!needsPurchase() || ParallaxPrefs.getInstance().isPaidUser() || currentItem.isCoinUnlocked()) {
            applyFreeButton.setVisibility(View.GONE);
            applyButton.setVisibility(View.VISIBLE);
        } else {
            applyFreeButton.setVisibility(View.VISIBLE);
            applyButton.setVisibility(View.GONE);
        }
    }

    /**
     * Records the unlock in the database and on the item, spends one coin tracked against the item
     * URL, then refreshes the buttons. The unlock_auto_apply flag decides between applying at once
     * and showing a toast.
     */
    private void onPurchaseUnlocked() {
        Database.get(this).setUnlocked(currentItem.getUrl(), true);
        CoinManager.getInstance().setTrackingId(currentItem.getUrl());
        CoinManager.getInstance().spendCoins(1);
        currentItem.setCoinUnlocked(true);
        updateButtonVisibility();
        updateApplyButtonText();
        updateApplyClickListener();

        boolean autoApply = FirebaseRemoteConfig.getInstance().getBoolean("unlock_auto_apply");
        if (autoApply) {
            startCopyAndApply();
        } else {
            Toast.makeText(PPreviewActivity.this, getString(R.string.unlocked), Toast.LENGTH_SHORT).show();
        }
    }

    interface ReadyCallback {
        void onReady();
    }

    /**
     * Uses the cached files when every layer the item defines is in the disk cache. Otherwise,
     * when online, it downloads layer 1, then 2, then 3, each started from the previous
     * ReadyCallback, and shows the preview and logs success after the last defined layer. When
     * offline it shows the no-network view and stops.
     */
    private void loadPreviewFiles() {
        if (isLiveWallpaper) {
            showPreviewView();
            return;
        }
        boolean isExist = false;

        // A layer counts as present only if the cache returns a file that exists. For example, an
        // item with url and url2 but an empty url3 needs only the first two.
        if (ImageLoader.getInstance().getDiskCache().get(currentItem.getUrl()) != null &&
                ImageLoader.getInstance().getDiskCache().get(currentItem.getUrl()).exists()) {
            if (!TextUtils.isEmpty(currentItem.getUrl2())) {
                if (ImageLoader.getInstance().getDiskCache().get(currentItem.getUrl2()) != null &&
                        ImageLoader.getInstance().getDiskCache().get(currentItem.getUrl2()).exists()) {
                    if (!TextUtils.isEmpty(currentItem.getUrl3())) {
                        if (ImageLoader.getInstance().getDiskCache().get(currentItem.getUrl3()) != null &&
                                ImageLoader.getInstance().getDiskCache().get(currentItem.getUrl3()).exists()) {
                            isExist = true;
                        }
                    } else {
                        isExist = true;
                    }
                }
            } else {
                isExist = true;
            }
        }

        if (isExist) {
            imagePath1 = ImageLoader.getInstance().getDiskCache().get(currentItem.getUrl()).getAbsolutePath();
            if (!TextUtils.isEmpty(currentItem.getUrl2())) {
                imagePath2 = ImageLoader.getInstance().getDiskCache().get(currentItem.getUrl2()).getAbsolutePath();
            }
            if (!TextUtils.isEmpty(currentItem.getUrl3())) {
                imagePath3 = ImageLoader.getInstance().getDiskCache().get(currentItem.getUrl3()).getAbsolutePath();
            }
            showPreviewView();
        } else {
            boolean networkAvailable = AppUtils.isNetworkAvailable(this);
            if (!networkAvailable) {
                Analytics.logResult("no_net");
                Toast.makeText(this, R.string.network_failed, Toast.LENGTH_LONG).show();
                noNetworkView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                return;
            }

            startTime = System.currentTimeMillis();
            progress = 0;
            progressStopped = false;
            final DisplayImageOptions.Builder builder = ImageConfig.getOptionsBuilder();
            // Downloads are kept on disk only, because the preview reads cache files by path
            // rather than decoded bitmaps.
            builder.cacheInMemory(false);
            builder.cacheOnDisk(true);
            final DisplayImageOptions options = builder.build();
            // A NonViewAware lets the loader fetch without a view; the resulting disk-cache file
            // is what the preview uses.
            mainImageAware = new NonViewAware(currentItem.getUrl(), new ImageSize(300, 300), ViewScaleType.CROP);

            loadPreviewImage(currentItem.getUrl(), mainImageAware, options, new ReadyCallback() {
                @Override
                public void onReady() {
                    if (!TextUtils.isEmpty(currentItem.getUrl2())) {
                        secondImageAware = new NonViewAware(currentItem.getUrl2(), new ImageSize(300, 300), ViewScaleType.CROP);
                        loadPreviewImage(currentItem.getUrl2(), secondImageAware, options, new ReadyCallback() {
                            @Override
                            public void onReady() {
                                if (!TextUtils.isEmpty(currentItem.getUrl3())) {
                                    thirdImageAware = new NonViewAware(currentItem.getUrl3(), new ImageSize(300, 300), ViewScaleType.CROP);
                                    loadPreviewImage(currentItem.getUrl3(), thirdImageAware, options, new ReadyCallback() {
                                        @Override
                                        public void onReady() {
                                            showPreviewView();
                                            Analytics.logResult("succ");
                                            Analytics.logSuccessTime((System.currentTimeMillis() - startTime) / 1000);
                                        }
                                    });
                                } else {
                                    showPreviewView();
                                    Analytics.logResult("succ");
                                    Analytics.logSuccessTime((System.currentTimeMillis() - startTime) / 1000);
                                }
                            }
                        });
                    } else {
                        showPreviewView();
                        Analytics.logResult("succ");
                        Analytics.logSuccessTime((System.currentTimeMillis() - startTime) / 1000);
                    }
                }
            });
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable throwable) {
        if (errorCode != 1) {
            Analytics.logInfo(String.valueOf(errorCode));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so purchase and texture events are not
        // received while the activity is stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MoPub.onStop(this);
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPreviewLoadedEvent(TexturesLoadedEvent event) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
            }
        }, 300);
    }

    /**
     * Turns 25 with detail "A\nB" into "25%\nA\nB", and without detail into just "25%".
     */
    private String getProgressText(int progress) {
        StringBuilder builder = new StringBuilder();
        builder.append(progress);
        builder.append("%");
        if (progressDetail != null) {
            builder.append("\n");
            builder.append(progressDetail);
        }
        return builder.toString();
    }

    /**
     * Copies each present layer from the disk cache to its fixed target off the main thread, then
     * saves paths and applies on the main thread. The activity is held weakly; if it is gone, the
     * paths are still saved on success but nothing is applied.
     */
    private static class CopyWallpaperTask extends AsyncTask<Void, Void, Boolean> {

        private File mainSource;
        private File mainTarget;
        private WeakReference<PPreviewActivity> activityRef;
        private long startTime;
        private File secondSource;
        private File secondTarget;
        private File thirdSource;
        private File thirdTarget;

        CopyWallpaperTask(File src1, File target1, File src2, File target2,
                                 File src3, File target3, PPreviewActivity activity) {
            startTime = System.currentTimeMillis();
            this.mainSource = src1;
            this.mainTarget = target1;
            this.secondSource = src2;
            this.secondTarget = target2;
            this.thirdSource = src3;
            this.thirdTarget = target3;
            this.activityRef = new WeakReference<PPreviewActivity>(activity);
        }

        /**
         * Streams src into tar in 1 KB chunks and overwrites any earlier target content. Both
         * streams are closed even when reading or writing throws.
         */
        public void copyFile(File src, File tar) throws IOException {
            InputStream inputStream = new FileInputStream(src);
            try {
                OutputStream outputStream = new FileOutputStream(tar, false);
                try {
                    byte[] array = new byte[1024];
                    int index = 0;
                    while ((index = inputStream.read(array)) > 0) {
                        outputStream.write(array, 0, index);
                    }
                } finally {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The first failure skips the remaining copies and returns false; layers copied before
            // it stay written.
            try {
                copyFile(mainSource, mainTarget);
                if (secondSource != null) {
                    copyFile(secondSource, secondTarget);
                }
                if (thirdSource != null) {
                    copyFile(thirdSource, thirdTarget);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            PPreviewActivity activity = activityRef.get();
            if (activity != null) {
                activity.progressBar.setVisibility(View.INVISIBLE);
                activity.progressText.setVisibility(View.INVISIBLE);

            }

            // On success the prefs point at the copied files, with an empty string for each absent
            // layer.
            if (result) {
                Analytics.logCopyTime(System.currentTimeMillis() - startTime);

                String path2 = "";
                if (secondSource != null) {
                    path2 = currWp2Path;
                }
                String path3 = "";
                if (thirdSource != null) {
                    path3 = currWp3Path;
                }
                ParallaxPrefs.getInstance().savePaths(currWp1Path, path2, path3);

                if (activity != null) {
                    activity.applying = applyLiveWallpaper(activity);
                }
            } else {
                Analytics.logError("copy_v_err");

                // On copy failure the prefs fall back to the original disk-cache paths, and the
                // apply still goes ahead.
                if (activity != null) {
                    String path2 = "";
                    if (secondSource != null) {
                        path2 = secondSource.getAbsolutePath();
                    }
                    String path3 = "";
                    if (thirdSource != null) {
                        path3 = thirdSource.getAbsolutePath();
                    }
                    ParallaxPrefs.getInstance().savePaths(mainSource.getAbsolutePath(), path2, path3);

                    activity.applying = applyLiveWallpaper(activity);
                }
            }
        }
    }
}
