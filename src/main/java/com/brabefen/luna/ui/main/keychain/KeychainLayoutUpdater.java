/*
 * Runnable posted by KeychainActivity.updateViewForState to the main thread after each view-state
 * change. For the two list states it resets the developer button's and the navigation view's
 * bottom margins and top padding to zero. For the edge-to-edge empty state it applies the recorded
 * system bar insets to them and to the Compose view. It then registers the activity's snackbar
 * observer.
 */
package com.brabefen.luna.ui.main.keychain;

import android.view.ViewGroup;

import androidx.lifecycle.LiveData;

import com.brabefen.luna.model.keychain.KeychainViewState;

public class KeychainLayoutUpdater implements Runnable {
    private final KeychainActivity activity;
    private final KeychainViewState state;

    KeychainLayoutUpdater(KeychainActivity activity, KeychainViewState state) {
        this.activity = activity;
        this.state = state;
    }

    @Override
    public void run() {
        if (state == KeychainViewState.HAS_HOUSES || state == KeychainViewState.NO_HOUSES_OLD) {
            ViewGroup.MarginLayoutParams fabParams = (ViewGroup.MarginLayoutParams) activity.developerButton.getLayoutParams();
            ViewGroup.MarginLayoutParams navViewParams = (ViewGroup.MarginLayoutParams) activity.navigationView.getLayoutParams();
            fabParams.bottomMargin = 0;
            navViewParams.bottomMargin = 0;
            activity.navigationView.setPadding(
                    activity.navigationView.getPaddingLeft(),
                    0,
                    activity.navigationView.getPaddingRight(),
                    activity.navigationView.getPaddingBottom()
            );
            activity.developerButton.setLayoutParams(fabParams);
            activity.navigationView.setLayoutParams(navViewParams);
        } else {
            // Skipped while no insets have been recorded yet. With a bottom inset of 48 px, the
            // button, Compose view and navigation view each get a bottom margin of 48.
            if (activity.systemBarInsets != null) {
                ViewGroup.MarginLayoutParams fabParams = (ViewGroup.MarginLayoutParams) activity.developerButton.getLayoutParams();
                ViewGroup.MarginLayoutParams navViewParams = (ViewGroup.MarginLayoutParams) activity.navigationView.getLayoutParams();

                fabParams.bottomMargin = activity.systemBarInsets.bottom;

                ViewGroup.MarginLayoutParams composeViewParams = (ViewGroup.MarginLayoutParams) activity.emptyComposeView.getLayoutParams();

                composeViewParams.bottomMargin = activity.systemBarInsets.bottom;

                activity.emptyComposeView.setLayoutParams(composeViewParams);
                navViewParams.bottomMargin = activity.systemBarInsets.bottom;
                activity.navigationView.setPadding(
                        activity.navigationView.getPaddingLeft(),
                        activity.systemBarInsets.top,
                        activity.navigationView.getPaddingRight(),
                        activity.navigationView.getPaddingBottom()
                );
                activity.developerButton.setLayoutParams(fabParams);
                activity.navigationView.setLayoutParams(navViewParams);
            }
        }
        LiveData<Boolean> snackbarLiveData = activity.keychainViewModel.getIsShowSnackBarLiveData();
        // The same observer instance and owner are used on every run, so LiveData keeps a single
        // registration.
        snackbarLiveData.observe(activity, activity.snackbarObserver);
    }
}
