/*
 * Builds three MaterialDialogs for the outcomes of the user region check and shows each through
 * showUntilDestroyed, which ties the dialog's dismissal to the given lifecycle. The two dialogs
 * that take a response add a Learn more button only when its learnMoreLink is non-empty. The
 * callbacks passed in decide what the buttons do; the helper keeps no state of its own.
 */
package com.brabefen.luna.utils.checkuserregion

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.afollestad.materialdialogs.MaterialDialog
import com.brabefen.luna.R
import com.brabefen.luna.model.CheckUserRegionResponse

/** The dialogs that follow the user region check; each is dismissed with its owner. */
class CheckUserRegionHelper {

    /** A matched region: a reset leaves the lock unusable here; [onContinue] resets anyway. */
    fun displayResetWarningDialog(
        response: CheckUserRegionResponse,
        context: Context,
        lifecycleOwner: LifecycleOwner,
        onContinue: () -> Unit,
        onLearnMore: () -> Unit,
    ) {
        // Cancel gets no callback, so onContinue runs only from the positive button. With a null
        // or empty link the dialog has just Continue and Cancel.
        MaterialDialog.Builder(context)
            .title(R.string.check_user_region_reset_warning_title)
            .content(R.string.check_user_region_reset_warning_content)
            .positiveText(R.string.check_user_region_continue)
            .onPositive { _, _ -> onContinue() }
            .negativeText(R.string.cancel)
            .apply { if (!response.learnMoreLink.isNullOrEmpty()) neutralText(R.string.learn_more).onNeutral { _, _ -> onLearnMore() } }
            .build()
            .showUntilDestroyed(lifecycleOwner)
    }

    /** A matched region: the setup is not offered here. */
    fun displaySetupUnavailableDialog(
        response: CheckUserRegionResponse,
        context: Context,
        lifecycleOwner: LifecycleOwner,
        onLearnMore: () -> Unit,
    ) {
        // OK gets no callback, so onLearnMore is reachable only through the neutral button, and
        // that button exists only when learnMoreLink is non-empty.
        MaterialDialog.Builder(context)
            .title(R.string.check_user_region_setup_unavailable_title)
            .content(R.string.check_user_region_setup_unavailable_content)
            .positiveText(R.string.ok)
            .apply { if (!response.learnMoreLink.isNullOrEmpty()) neutralText(R.string.learn_more).onNeutral { _, _ -> onLearnMore() } }
            .build()
            .showUntilDestroyed(lifecycleOwner)
    }

    /** The check itself failed. */
    fun serverErrorDialog(context: Context, lifecycleOwner: LifecycleOwner) {
        // No callbacks at all: the caller learns nothing of how this dialog was closed.
        MaterialDialog.Builder(context)
            .title(R.string.error_title)
            .content(R.string.check_user_region_server_error)
            .positiveText(R.string.ok)
            .build()
            .showUntilDestroyed(lifecycleOwner)
    }

    /**
     * The observer is registered before show(), so any dialog shown this way is dismissed when its
     * owner's lifecycle reaches destroy rather than outliving the screen.
     */
    private fun MaterialDialog.showUntilDestroyed(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = dismiss()
        })
        show()
    }
}
