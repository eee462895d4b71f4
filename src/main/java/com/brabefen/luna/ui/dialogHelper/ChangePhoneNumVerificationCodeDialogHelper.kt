/*
 * Shows a non-cancelable dialog where the user types a phone verification code, and holds back
 * resending the code for 60 seconds. showVerificationCodeDialog has to run first: it builds the
 * dialog lazily, looks up the resend button and countdown label, and starts the countdown from the
 * seconds already elapsed. The timer, the resend click and the Cancel button all go through
 * setCountdownState and cancelCountdownTimer. The owner's onDestroy closes the dialog and stops
 * the timer. The entered code and resend requests are passed to the two constructor callbacks.
 */
package com.brabefen.luna.ui.dialogHelper

import android.content.Context
import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.brabefen.luna.R
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory

class ChangePhoneNumVerificationCodeDialogHelper(
    val context: Context,
    val lifecycleOwner: LifecycleOwner,
    val onValidatePhoneCode: (String) -> Unit,
    val onRetrySendValidationCode: () -> Unit
) {
    companion object {
        private val logger = LoggerFactory.getLogger(
            ChangePhoneNumVerificationCodeDialogHelper::class.java.simpleName
        )
    }

    private var countdownTimer: CountDownTimer? = null
    /**
     * These views stay null until showVerificationCodeDialog looks them up, so setCountdownState
     * called earlier changes nothing.
     */
    private var resendButton: TextView? = null
    private var countdownText: TextView? = null

    /**
     * The dialog is built on first use, with this helper passed in so the Cancel button can stop
     * the timer.
     */
    private val dialog by lazy { createDialog(this) }

    fun dismissVerificationCodeDialog() {
        dialog.dismiss()
        cancelCountdownTimer()
    }

    /**
     * Passing true disables resend and shows the countdown label. Passing false enables resend and
     * removes the label from the layout with GONE.
     */
    fun setCountdownState(isCountingDown: Boolean) {
        resendButton?.isEnabled = !isCountingDown
        if (isCountingDown) {
            countdownText?.visibility = View.VISIBLE
        } else {
            countdownText?.visibility = View.GONE
        }
    }

    fun startCountdownTimer(elapsedSeconds: Long) {
        // Any running timer is stopped first so that only one ticks at a time.
        cancelCountdownTimer()
        // For example, 15 elapsed seconds give a 45000 ms countdown that ticks every 1000 ms.
        val countdownSeconds = TimeUnit.SECONDS.toMillis(60L - elapsedSeconds)
        val intervalMillis = TimeUnit.SECONDS.toMillis(1)

        countdownTimer = object : CountDownTimer(countdownSeconds, intervalMillis) {
            override fun onTick(millisUntilFinished: Long) {
                // Seconds are truncated, so 44999 ms left shows as 44.
                countdownText?.text = context.getString(
                    R.string.change_phone_num_resend_countdown,
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                )
            }

            // When the time runs out, the resend button is enabled again.
            override fun onFinish() {
                setCountdownState(false)
            }
        }.start()
    }

    fun cancelCountdownTimer() {
        countdownTimer?.cancel()
        // Clearing the field makes a second cancel a no-op.
        countdownTimer = null
    }

    fun setResendEnabled() {
        setCountdownState(false)
    }

    fun showVerificationCodeDialog(pendingVerificationElapsedSeconds: Long) {
        dialog.show()
        val customView = dialog.customView

        resendButton = customView?.findViewById(R.id.account_info_resend_code_button)
        countdownText = customView?.findViewById(R.id.account_info_resend_countdown)

        val elapsedSeconds = pendingVerificationElapsedSeconds
        // The cooldown is 60 seconds. With 60 or more elapsed, the countdown is skipped and resend
        // is enabled at once.
        val backendCooldownSeconds = TimeUnit.SECONDS.toSeconds(60)

        if (elapsedSeconds >= backendCooldownSeconds) {
            setCountdownState(false)
        } else {
            setCountdownState(true)
            startCountdownTimer(elapsedSeconds)
        }

        resendButton?.setOnClickListener {
            // The button is disabled right away to block repeated taps. It is enabled again only
            // through setResendEnabled, setCountdownState(false) or a finished timer.
            resendButton?.isEnabled = false
            onRetrySendValidationCode()
        }

        with(lifecycleOwner) {
            lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    dialog.dismiss()
                    cancelCountdownTimer()
                }
            })
        }
    }

    private fun createDialog(instance: ChangePhoneNumVerificationCodeDialogHelper): MaterialDialog {
        // autoDismiss(false) keeps the dialog open after Submit, so the caller closes it with
        // dismissVerificationCodeDialog. cancelable(false) leaves Cancel as the user's only way
        // out.
        return MaterialDialog.Builder(context)
            .theme(Theme.LIGHT)
            .cancelable(false)
            .autoDismiss(false)
            .title(R.string.change_phone_num_vf_code_title)
            .customView(R.layout.change_phone_num_vf_code_dialog, false)
            .positiveText(R.string.generic_submit)
            .negativeText(R.string.generic_cancel)
            .onAny { dialog, which ->
                when (which) {
                    DialogAction.POSITIVE -> {
                        val popupView = dialog.customView
                        val codeEditText: EditText? =
                            popupView?.findViewById(R.id.change_phone_num_vf_code)
                        // Empty text is still passed on as an empty string. Only a missing field
                        // skips the callback.
                        codeEditText?.text?.toString()
                            ?.let { onValidatePhoneCode.invoke(it) }
                    }

                    DialogAction.NEGATIVE -> {
                        dialog.dismiss()
                        instance.cancelCountdownTimer()
                    }

                    DialogAction.NEUTRAL -> logger.error("Never executes here")
                }

            }
            .build()
    }
}
