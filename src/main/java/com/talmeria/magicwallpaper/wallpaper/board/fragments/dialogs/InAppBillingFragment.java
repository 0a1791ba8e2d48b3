/*
 * Offers donations in a dialog whose rows are the raw product ids; picking one hands that id and
 * the licence key to InAppPurchaseWorker, and Close just dismisses.
 */
package com.talmeria.magicwallpaper.wallpaper.board.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.talmeria.magicwallpaper.R;
import com.talmeria.magicwallpaper.wallpaper.board.utils.InAppPurchaseWorker;

/**
 * The donation choices; a pick buys that product.
 */
public class InAppBillingFragment extends DialogFragment {

    /**
     * The key and ids travel in the arguments bundle, which the fragment manager restores with the
     * dialog, so the choices survive a rotation; the dialog is added under the tag donation.
     */
    public static void showInAppBillingDialog(FragmentManager fragmentManager, String licenseKey, String[] productIds) {
        Bundle arguments = new Bundle();
        arguments.putString("license_key", licenseKey);
        arguments.putStringArray("product_ids", productIds);
        InAppBillingFragment dialog = new InAppBillingFragment();
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, "donation");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] productIds = requireArguments().getStringArray("product_ids");
        // The tapped row's index, which, picks the id at the same index in productIds.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.navigation_view_donate)
                .setItems(productIds, (dialog, which) -> InAppPurchaseWorker.purchase(requireActivity(),
                        requireArguments().getString("license_key"), productIds[which]))
                .setNegativeButton(R.string.txt_close, null)
                .create();
    }
}
