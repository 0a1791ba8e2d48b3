/*
 * Reuses the collection grid with its own title and only the rows whose favorite flag is set, in
 * position order; a favorite removed here drops out of the list at the next refresh.
 */
package com.talmeria.magicwallpaper.wallpaper.board.fragments;

import com.talmeria.magicwallpaper.R;
import com.talmeria.magicwallpaper.wallpaper.board.databases.Database;
import com.talmeria.magicwallpaper.wallpaper.board.items.Wallpaper;

import java.util.List;

/**
 * The favorite wallpapers, shown as the collection is.
 */
public class FavoritesFragment extends CollectionFragment {

    @Override
    protected int getTitle() {
        return R.string.navigation_view_favorites;
    }

    @Override
    protected List<Wallpaper> getWallpapers() {
        return Database.get(requireContext()).getFavoriteWallpapers();
    }
}
