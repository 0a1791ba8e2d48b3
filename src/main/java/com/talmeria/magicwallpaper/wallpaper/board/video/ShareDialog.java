/*
 * Lists installed apps that can share plain text. When one is picked, it sends that app a message
 * with the app name and its store link, then grants a one-coin reward. The list is built once in
 * the constructor. A fixed set of known messaging and social apps is preferred, and every share
 * target is offered when none of them is installed. Each pick does three things, and so does a
 * show call that finds the list empty: it marks the user as shared in CoinManager, adds one coin
 * and posts RewardStateEvent(true) on the default EventBus.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talmeria.magicwallpaper.R;
import com.talmeria.magicwallpaper.wallpaper.board.video.event.RewardStateEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends Dialog {
    private ListView appList;
    /**
     * Filled once by loadShareApps before the adapter is attached; the adapter and the click
     * handler both read it by position.
     */
    private List<ShareApp> shareApps;

    public ShareDialog(Context context, boolean cancel) {
        super(context, R.style.base_dialog_theme);
        setCanceledOnTouchOutside(cancel);
        setContentView(R.layout.share_dialog);

        // 设置弹出框大小和位置
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        appList = findViewById(R.id.share_app_list);
        shareApps = new ArrayList<>();
        // Must run before setAdapter and show, which both depend on the filled list.
        loadShareApps();
        appList.setAdapter(new ShareAdapter(shareApps));
        appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TITLE, "share with");
                // Fills share_app_body with the app name and a store link for this package that
                // carries a utm_source referrer.
                String msg = getContext().getResources().getString(R.string.share_app_body, getContext().getResources().getString(R.string.app_name),
                        "https://play.google.com/store/apps/details?id=" + getContext().getPackageName() + "&referrer=utm_source%3Dsharerw");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                // setPackage limits the send to the chosen app's activities.
                shareIntent.setPackage(shareApps.get(position).packageName);
                getContext().startActivity(shareIntent);
                Analytics.logShareApp(shareApps.get(position).packageName);
                // The reward follows startActivity directly; no result is awaited from the target
                // app.
                CoinManager.getInstance().setShared(true);
                CoinManager.getInstance().addCoins(1);
                EventBus.getDefault().post(new RewardStateEvent(true));
                ShareDialog.this.dismiss();
            }
        });
    }

    private void loadShareApps() {
        PackageManager pm = getContext().getPackageManager();
        Log.d("ShareDialog", "start get app:");
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // queryIntentActivities returns one entry per matching activity, so an app with several
        // share activities can appear more than once.
        List<ResolveInfo> resInfos = pm.queryIntentActivities(shareIntent, 0);
        if (!resInfos.isEmpty()) {
            for (ResolveInfo info : resInfos) {
                // Matching is by substring on the lower-cased package name, so a fragment such as
                // a.b also matches longer names like x.a.b.c.
                String app = info.activityInfo.packageName.toLowerCase();
                Log.d("ShareDialog", "app: " + app);
                if (app.contains("android.email")
                        || app.contains("com.twitter.android")
                        || app.contains("com.facebook")
                        || app.contains("android.gm")
                        || app.contains("com.instagram.android")
                        || app.contains("com.reddit.frontpage")
                        || app.contains("com.google.android.apps.plus")
                        || app.contains("com.vkontakte.android")
                        || app.contains("com.whatsapp")
                        || app.contains("com.tencent.mm")
                        || app.contains("jp.naver.line.android")
                        || app.contains("com.viber.voip")
                        || app.contains("org.telegram.messenger")
                        || app.contains("com.kakao.talk")
                        || app.contains("com.skype")
                        || app.contains("com.snapchat.android")
                        || app.contains("kik.android")
                        ) {
                    ShareApp shareApp = new ShareApp();
                    shareApp.icon = info.loadIcon(pm);
                    shareApp.label = info.loadLabel(pm).toString();
                    // The package name is stored in its original case, since setPackage in the
                    // click handler needs the exact name.
                    shareApp.packageName = info.activityInfo.packageName;
                    shareApps.add(shareApp);
                }
            }

            // When no known app is installed, every share target is offered, and the count is
            // logged as -1 to mark this fallback.
            if (shareApps.isEmpty()) {
                Analytics.logShareAppCount(-1);
                for (ResolveInfo info : resInfos) {
                    ShareApp shareApp = new ShareApp();
                    shareApp.icon = info.loadIcon(pm);
                    shareApp.label = info.loadLabel(pm).toString();
                    shareApp.packageName = info.activityInfo.packageName;
                    shareApps.add(shareApp);
                }
            } else {
                Analytics.logShareAppCount(shareApps.size());
            }


        } else {
            // A count of 0 means no app handles plain-text sends; the list stays empty and show
            // will skip the dialog.
            Analytics.logShareAppCount(0);
            Log.e("ShareDialog", "empty send app list");
        }
        Log.d("ShareDialog", "end get app: " + shareApps.size());
    }

    @Override
    public void show() {
        // With an empty list the dialog is not shown, and the same reward as a pick is granted
        // instead.
        if (!shareApps.isEmpty()) {
            super.show();
        } else {
            CoinManager.getInstance().setShared(true);
            CoinManager.getInstance().addCoins(1);
            EventBus.getDefault().post(new RewardStateEvent(true));
            Analytics.logError("no_share_app");
        }
    }

    public class ShareApp {
        public Drawable icon;
        public String label = "";
        public String packageName = "";
    }

    private class ShareAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<ShareApp> items;
        /**
         * Holds only the current row between the branch and bind; each row's own holder lives in
         * its view tag.
         */
        private ViewHolder holder;

        public ShareAdapter(List<ShareApp> items) {
            this.items = items;
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when no recycled view is offered. Its ViewHolder is kept
            // in the view's tag, so later binds skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.share_dialog_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.bind(items.get(position));
            return convertView;
        }

        class ViewHolder {
            public ImageView iconView;
            public TextView nameView;

            public ViewHolder(View itemView) {
                iconView = itemView.findViewById(R.id.icon);
                nameView = itemView.findViewById(R.id.name);
            }

            public void bind(ShareApp shareApp) {
                iconView.setImageDrawable(shareApp.icon);
                nameView.setText(shareApp.label);
            }
        }
    }
}
