/*
 * Builds the settings screen: a toolbar that toggles the host's drawer, a dark theme switch stored
 * in Preferences, and a row that opens the parallax settings activity.
 */
package com.talmeria.magicwallpaper.wallpaper.board.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.talmeria.magicwallpaper.R;
import com.talmeria.magicwallpaper.wallpaper.board.preferences.Preferences;
import com.talmeria.magicwallpaper.wallpaper.board.utils.Listeners;
import com.talmeria.magicwallpaper.wallpaper.board.video.ParallaxSettingActivity;

/**
 * The dark theme switch and the way to the parallax settings.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.navigation_view_settings);
        toolbar.setNavigationOnClickListener(v -> ((Listeners.NavigationListener) requireActivity()).toggleDrawer());

        SwitchCompat darkTheme = view.findViewById(R.id.settings_dark_theme);
        // The switch is set before its listener is attached, so showing the stored value does not
        // count as a change and recreate the activity.
        darkTheme.setChecked(Preferences.get(requireContext()).isDarkTheme());
        darkTheme.setOnCheckedChangeListener((button, checked) -> {
            // The value is saved first so that the recreated activity reads the new theme; apply
            // updates the in-memory preferences at once and writes to disk later.
            Preferences.get(requireContext()).setDarkTheme(checked);
            requireActivity().recreate();
        });
        view.findViewById(R.id.settings_parallax).setOnClickListener(v ->
                startActivity(new Intent(requireActivity(), ParallaxSettingActivity.class)));
        return view;
    }
}
