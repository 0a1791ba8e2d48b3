/*
 * Shows the about screen with a toolbar that toggles the host's drawer and a line holding the
 * installed version name, read from the app's own package info.
 */
package com.talmeria.magicwallpaper.wallpaper.board.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.talmeria.magicwallpaper.R;
import com.talmeria.magicwallpaper.wallpaper.board.utils.Listeners;

/**
 * The app's name, version and what it does.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.navigation_view_about);
        // The host activity must implement Listeners.NavigationListener, or the tap fails with a
        // ClassCastException.
        toolbar.setNavigationOnClickListener(v -> ((Listeners.NavigationListener) requireActivity()).toggleDrawer());
        try {
            // Should the lookup throw, the version view keeps whatever its layout sets and the
            // screen still opens.
            String version = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionName;
            ((TextView) view.findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            // The app always finds itself.
        }
        return view;
    }
}
