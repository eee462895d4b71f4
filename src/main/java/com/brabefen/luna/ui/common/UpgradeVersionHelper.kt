/*
 * Shows an upgrade prompt chosen by the server response's upgrade type. The required dialog offers
 * only update or exit, while the recommended one also offers remind-later and ignore. Each display
 * and each button press is reported as a metrics event through a background work submission, and
 * the update buttons open a store page chosen by whether this is a China build. Dialog references
 * are kept per instance, so a new call replaces a showing dialog of the same kind, and a lifecycle
 * observer dismisses and clears both when the given owner is destroyed.
 */
package com.brabefen.luna.ui.common

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.brabefen.luna.BuildConfig
import com.brabefen.luna.R
import com.brabefen.luna.analytics.UpgradeEvent
import com.brabefen.luna.analytics.UpgradeEventMetrics
import com.brabefen.luna.analytics.UpgradeEventMetricsModel
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.model.User
import com.brabefen.luna.model.upgrade.UpgradeInfoResponse
import com.brabefen.luna.model.upgrade.UpgradeType
import com.brabefen.luna.scheduled.WorkRequestSubmitter
import com.brabefen.luna.utils.FlavorType
import com.brabefen.luna.utils.exitAPP
import com.brabefen.luna.utils.isChinaApp
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.StackingBehavior
import com.afollestad.materialdialogs.Theme
import javax.inject.Inject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 *Upgrade Dialog UI Helper class
 */
class UpgradeVersionHelper @Inject constructor(
) {

    /**
     * Holds the last required-update dialog so a later call can dismiss it before showing a new
     * one.
     */
    private var requiredDialog: MaterialDialog? = null
    private var recommendedDialog: MaterialDialog? = null

    fun displayUpgradeVersionDialog(context: Context,
                                    upgradeInfoResponse: UpgradeInfoResponse,
                                    lifecycleOwner: LifecycleOwner) {

        when (upgradeInfoResponse.upgradeType) {
            UpgradeType.UPGRADE -> {

                // Dismissing a dialog that is still showing keeps repeated checks from stacking
                // two required prompts on screen.
                requiredDialog?.apply {
                    if (isShowing) {
                        dismiss()
                    }
                }
                // An empty server description falls back to a local message, so a description of
                // "" shows the no-longer-supported prompt.
                val content =
                    if (upgradeInfoResponse.description.isEmpty()) context.getString(R.string.prompt_update_current_is_no_longer_supported)
                    else upgradeInfoResponse.description

                requiredDialog = null
                // The dialog is not cancelable and autoDismiss is off, so back presses, outside
                // taps and button presses do not close it. After Update it stays on screen, and
                // the user can only update or exit.
                requiredDialog = MaterialDialog.Builder(context)
                    .theme(Theme.LIGHT)
                    .title(context.getString(R.string.alert_update_is_required))
                    .cancelable(false)
                    .content(content)
                    .positiveText(context.getString(R.string.common_update))
                    .negativeText(context.getString(R.string.common_exit_app))
                    .stackingBehavior(StackingBehavior.ALWAYS)
                    .autoDismiss(false).onAny { _, which ->
                        when (which) {
                            DialogAction.POSITIVE -> {
                                submitUpgradeEvent(UpgradeEvent.REQUIRED_CLICK_UPDATE)
                                showAppStore(context = context)
                            }
                            // No neutral text is set on this dialog, so no button leads to this
                            // branch.
                            DialogAction.NEUTRAL -> {
                                // Don't need
                            }
                            DialogAction.NEGATIVE -> {
                                // Exit app without closing the dialog
                                submitUpgradeEvent(UpgradeEvent.REQUIRED_CLICK_EXIT_APP)
                                exitAPP(context = context)
                            }
                        }
                    }.show()
                // The popup event is sent once for each call that reaches this branch, after the
                // dialog is shown.
                submitUpgradeEvent(UpgradeEvent.REQUIRED_UPDATE_POPUP)
            }
            UpgradeType.RECOMMEND -> {

                recommendedDialog?.apply {
                    if (isShowing) {
                        dismiss()
                    }
                }
                val content = if (upgradeInfoResponse.description.isEmpty()) context.getString(R.string.my_lock_prompt_update_current_is_not_longer_suported_v2)
                else upgradeInfoResponse.description

                recommendedDialog = null
                // This uses the same non-cancelable, no-auto-dismiss setup as the required dialog,
                // so only Ignore and Remind me later close it. Update leaves it open.
                recommendedDialog = MaterialDialog.Builder(context)
                    .theme(Theme.LIGHT)
                    .title(context.getString(R.string.alert_update_is_recommend))
                    .cancelable(false)
                    .content(content)
                    .positiveText(context.getString(R.string.common_update))
                    .negativeText(context.getString(R.string.my_lock_remind_me_later))
                    .neutralText(context.getString(R.string.my_lock_ignore))
                    .stackingBehavior(StackingBehavior.ALWAYS)
                    .autoDismiss(false).onAny { dialog, which ->
                        when (which) {
                            DialogAction.POSITIVE -> {
                                submitUpgradeEvent(UpgradeEvent.RECOMMENDED_CLICK_UPDATE)
                                showAppStore(context = context)
                            }
                            DialogAction.NEUTRAL -> {
                                submitUpgradeEvent(UpgradeEvent.RECOMMENDED_CLICK_IGNORE)
                                // Ignore stores the offered version with time -1, while Remind me
                                // later stores the same version with the current time in
                                // milliseconds. The two choices therefore leave different values
                                // in the prefs.
                                Prefs.upgradeTargetVersion = upgradeInfoResponse.upgradeVersion
                                Prefs.upgradeIgnoreOrLaterTime = -1
                                dialog.dismiss()
                            }
                            DialogAction.NEGATIVE -> {
                                submitUpgradeEvent(UpgradeEvent.RECOMMENDED_CLICK_LATER)
                                Prefs.upgradeTargetVersion = upgradeInfoResponse.upgradeVersion
                                Prefs.upgradeIgnoreOrLaterTime = System.currentTimeMillis()
                                dialog.dismiss()
                            }
                        }
                    }.show()
                submitUpgradeEvent(UpgradeEvent.RECOMMENDED_UPDATE_POPUP)
            }
            else -> {
                // Any other upgrade type shows nothing, but the lifecycle observer below is still
                // registered.
                logger.debug("No update required")
            }
        }
        // An observer is added on every call. When the owner is destroyed, it dismisses whatever
        // dialogs the fields hold and nulls them, so this instance no longer holds the dialogs or
        // their context.
        lifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                requiredDialog?.dismiss()
                recommendedDialog?.dismiss()
                requiredDialog = null
                recommendedDialog = null
            }
        })
    }

    /**
     * Builds a metrics model from the current user's ID, which is null when no user is signed in,
     * and the event's value. It serializes the model to JSON and hands it to the work submitter.
     * Any exception is logged, so a failed submission does not stop the dialog flow.
     */
    private fun submitUpgradeEvent(upgradeEvent: UpgradeEvent) {
        val model = UpgradeEventMetricsModel(User.currentUser()?.userID, upgradeEvent.value)
        try {
            WorkRequestSubmitter.submit(UpgradeEventMetrics(model).json())
        } catch (e: Exception) {
            logger.error("upload upgrade event error:{}", e.toString())
        }

    }

    /**
     * Picks a download page by build flavor and opens it with ACTION_VIEW. Unsupported flavors log
     * an error and return without opening anything, and only a missing handler activity is caught.
     */
    private fun openFlavorStore(context: Context) {
        try {
            val url: String
            when (BuildConfig.FLAVOR_TYPE) {
                FlavorType.YALE_CHINA -> {
                    url =
                        "https://api-downloads.example/brands/urls/yalechina/US/en/android-download-url"
                }
                FlavorType.GATEMAN_CHINA -> {
                    url =
                        "https://api-downloads.example/brands/urls/panpan/US/en/android-download-url"
                }
                FlavorType.PANPAN -> {
                    url =
                        "https://api-downloads.example/brands/urls/gatemanchina/US/en/android-download-url"
                }
                else -> {
                    logger.error("Not supported flavor type ${BuildConfig.FLAVOR_TYPE}")
                    return
                }
            }
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            logger.error("No Store Found", e)
        }
    }

    /**
     * Tries the store app's market URI first. If no activity handles it, the same listing is
     * opened as a web page.
     */
    private fun openPlayStore( context: Context) {
        try {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.august.gateman")
                )
            )
        } catch (e: ActivityNotFoundException) {
            logger.error("No Google Play Store; popping them to the browser", e)
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.august.gateman")
                )
            )
        }
    }

    /**
     * Both Update buttons call this method. A China build opens the flavor download page, and any
     * other build opens the Play Store listing.
     */
    fun showAppStore(context: Context) {
        if (isChinaApp()) {
            openFlavorStore(context)
        } else {
            openPlayStore(context)
        }
    }

    /**
     * A single logger is shared by all instances of the helper.
     */
    companion object {
        val logger: Logger = LoggerFactory.getLogger(UpgradeVersionHelper::class.java)
    }

}
