/*
 * Lists wallpapers in a two-column grid and reloads them from the database on every resume, so
 * unlocks and favorite changes made elsewhere appear. Subclasses pick the title and the rows
 * through getTitle and getWallpapers. Each cell shows the first layer image, the name, a lock mark
 * and a star that flips the favorite flag. Tapping a cell opens the preview unless one is already
 * opening, and users who are not paid get a toolbar menu that opens the coin dialog.
 */
package com.talmeria.magicwallpaper.wallpaper.board.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talmeria.magicwallpaper.R;
import com.talmeria.magicwallpaper.wallpaper.board.activities.WallpaperBoardActivity;
import com.talmeria.magicwallpaper.wallpaper.board.applications.WallpaperBoardApplication;
import com.talmeria.magicwallpaper.wallpaper.board.databases.Database;
import com.talmeria.magicwallpaper.wallpaper.board.items.Wallpaper;
import com.talmeria.magicwallpaper.wallpaper.board.utils.Listeners;
import com.talmeria.magicwallpaper.wallpaper.board.video.GetCoinDialog;
import com.talmeria.magicwallpaper.wallpaper.board.video.PPreviewActivity;
import com.talmeria.magicwallpaper.wallpaper.board.video.ParallaxPrefs;
import com.talmeria.magicwallpaper.wallpaper.board.video.event.PreviewEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * The wallpapers of the database in a grid; a tap opens the preview.
 */
public class CollectionFragment extends Fragment {

    /**
     * Set in onCreateView and used by refreshCollection.
     */
    private RecyclerView grid;
    private TextView emptyView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collection, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getTitle());
        toolbar.setNavigationOnClickListener(v -> ((Listeners.NavigationListener) requireActivity()).toggleDrawer());
        // The menu is only inflated for users who are not paid; the listener is set either way but
        // has no item to answer without the menu, and any item opens the coin dialog.
        if (!ParallaxPrefs.getInstance().isPaidUser()) toolbar.inflateMenu(R.menu.collection_menu);
        toolbar.setOnMenuItemClickListener(item -> {
            new GetCoinDialog(requireActivity(), 1, ((WallpaperBoardActivity) requireActivity()).getInterstitialAd()).show();
            return true;
        });
        grid = view.findViewById(R.id.collection_grid);
        grid.setLayoutManager(new GridLayoutManager(getContext(), 2));
        emptyView = view.findViewById(R.id.collection_empty);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here rather than once in onCreateView picks up changes made while another
        // screen was on top.
        refreshCollection();
    }

    protected int getTitle() {
        return R.string.navigation_view_wallpapers;
    }

    protected List<Wallpaper> getWallpapers() {
        return Database.get(requireContext()).getWallpapers();
    }

    /**
     * Reloads the grid from the database.
     */
    public void refreshCollection() {
        // Without a view the grid and empty text are not usable, so a call while the fragment has
        // no view does nothing.
        if (getView() == null) return;
        List<Wallpaper> wallpapers = getWallpapers();
        // A new adapter over a fresh list replaces the old one on each refresh rather than
        // updating it in place.
        grid.setAdapter(new WallpapersAdapter(wallpapers));
        emptyView.setVisibility(wallpapers.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openPreview(Wallpaper wallpaper) {
        // The shared flag stops a second tap from opening a second preview; it is cleared before
        // the event is posted and the activity started, and nothing here sets it back.
        if (!WallpaperBoardApplication.previewClickable) return;
        WallpaperBoardApplication.previewClickable = false;
        EventBus.getDefault().post(new PreviewEvent());
        startActivity(new Intent(requireActivity(), PPreviewActivity.class).putExtra("url", wallpaper.getUrl()));
    }

    private class WallpapersAdapter extends RecyclerView.Adapter<WallpaperHolder> {

        private final List<Wallpaper> wallpapers;

        WallpapersAdapter(List<Wallpaper> wallpapers) {
            this.wallpapers = wallpapers;
        }

        @NonNull
        @Override
        public WallpaperHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new WallpaperHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallpaper, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull WallpaperHolder holder, int position) {
            final Wallpaper wallpaper = wallpapers.get(position);
            ImageLoader.getInstance().displayImage(wallpaper.getUrl(), holder.thumbnail);
            holder.name.setText(wallpaper.getName());
            // The lock shows only for a locked wallpaper that has not been coin-unlocked.
            holder.lock.setVisibility(wallpaper.isLocked() && !wallpaper.isCoinUnlocked() ? View.VISIBLE : View.GONE);
            holder.favorite.setText(wallpaper.isFavorite() ? "\u2605" : "\u2606");
            holder.favorite.setOnClickListener(v -> {
                // Writes the opposite of the flag this row was loaded with, then reloads the whole
                // grid so the star follows the new state and, in the favorites list, so does the
                // row itself.
                Database.get(v.getContext()).setFavorite(wallpaper.getUrl(), !wallpaper.isFavorite());
                refreshCollection();
            });
            holder.itemView.setOnClickListener(v -> openPreview(wallpaper));
        }

        @Override
        public int getItemCount() {
            return wallpapers.size();
        }
    }

    private static class WallpaperHolder extends RecyclerView.ViewHolder {

        final ImageView thumbnail;
        final TextView name;
        final View lock;
        final TextView favorite;

        WallpaperHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.wallpaper_thumbnail);
            name = view.findViewById(R.id.wallpaper_name);
            lock = view.findViewById(R.id.wallpaper_lock);
            favorite = view.findViewById(R.id.wallpaper_favorite);
        }
    }
}
