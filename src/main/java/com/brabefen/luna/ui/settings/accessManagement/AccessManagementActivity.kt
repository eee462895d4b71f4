/*
 * Hosts one user's access pages in android.R.id.content. On first creation it reads the arguments
 * from the intent and shows the access screen, then routes each item the shared base view model
 * publishes as selected. Through open, an item becomes either a fragment pushed on the back stack
 * or another activity started over this one. The PIN page gets its user through the pin view
 * model, which must be set before that page is shown. Rows that are not settings items, users that
 * are not registered or have no id, and settings without a device id open nothing.
 */
package com.brabefen.luna.ui.settings.accessManagement

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import androidx.fragment.app.Fragment
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.ui.settings.accessManagement.alarmAccessLevel.view.AlarmAccessLevelFragment
import com.brabefen.luna.ui.settings.accessManagement.alarmAccessLevel.view.AlarmAccessLevelFragmentArgs
import com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement.AlarmUserCredentialsManagementActivity
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.view.AlarmAccessScheduleFragment
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.view.AlarmAccessScheduleFragmentArgs
import com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement.AlarmUserCredentialsManagementActivity.CredentialsRoute
import com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.view.LockAccessLevelFragment
import com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.view.LockAccessLevelFragmentArgs
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.view.LockAccessScheduleFragment
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.view.LockAccessScheduleFragmentArgs
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlBaseItem
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlModelType
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlSettingsItem
import com.brabefen.luna.ui.settings.accessManagement.multicredential.AccessCredentialListActivity
import com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.view.OmniAccessLevelFragment
import com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.view.OmniAccessLevelFragmentArgs
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.RegisterPandoraFingerprintFragment
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.RegisterPandoraFingerprintFragmentArgs
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.UnregisterPandoraFingerprintFragment
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.UnregisterPandoraFingerprintFragmentArgs
import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlBaseViewModel
import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlViewModel.AccessControlViewState.UserWrapper
import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlViewModelArgs
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.view.WindowAccessScheduleFragment
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.view.WindowAccessScheduleFragmentArgs
import com.brabefen.luna.ui.settings.credentials.RegisterCredentialForUserActivity
import com.brabefen.luna.ui.settings.credentials.UnregisterCredentialActivity
import com.brabefen.luna.ui.settings.entrycode.ManagePinCodeFragment
import com.brabefen.luna.viewmodel.ManageEntryCodeViewModel
import dagger.hilt.android.AndroidEntryPoint

/**
 * One user's access pages: the access screen ([AccessControlFragmentV2]) first. A tapped row (shared through
 * [AccessControlBaseViewModel]) opens its page over it: a lock's, an alarm's or a window system's schedule, a lock's, a hub's or an
 * alarm's access level, the user's PIN or inside-door PIN on the lock, the user's registered fingerprints or their palms on the lock
 * (where palms are added), the registration of a fingerprint or RFID card the user has none of, the removal of the RFID
 * card they have, the registration or removal of their keypad fingerprint, the user's alarm code (a new one, or theirs to manage or text), the alarm areas they reach or
 * their registered key fob.
 */
@AndroidEntryPoint
class AccessManagementActivity : AppCompatActivity() {

    /**
     * Scoped to this activity, so a fragment that asks the activity for this view model gets the
     * same instance; its selectedItem is what drives open.
     */
    private val baseViewModel: AccessControlBaseViewModel by viewModels()
    /** The user whose PIN page ([ManagePinCodeFragment]) is open. */
    private val pinViewModel: ManageEntryCodeViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation: after a recreation the fragment manager restores the access
        // screen and any pages on its back stack, and replacing it again would drop them. A
        // missing or unreadable extra throws here.
        if (savedInstanceState == null) {
            val args = requireNotNull(IntentCompat.getParcelableExtra(intent, ARGS_EXTRA, AccessControlViewModelArgs::class.java))
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, AccessControlFragmentV2.createIntent(args))
                .commit()
        }
        // Registered on every creation, recreations included, because an observer lives only as
        // long as this activity instance.
        baseViewModel.selectedItem.observe(this, ::open)
    }

    /**
     * Picks the page from the item's type, with the setting's value choosing between variants. An
     * item with a type not listed below opens nothing.
     */
    private fun open(item: AccessControlBaseItem) {
        // The casts and null checks return quietly, so a tap on a header or on an invited user's
        // row does nothing.
        val setting = item as? AccessControlSettingsItem ?: return
        val user = (item.userWrapper as? UserWrapper.RegisteredUserWrapper)?.user ?: return
        val userId = user.userID ?: return
        val deviceId = setting.lockId ?: return
        // Only STATE_REGISTERED counts as registered here; every other value, including the palm
        // and alarm states checked below, counts as not registered.
        val registered = setting.settingItemValue == AccessControlSettingsItem.AccessControlSettingItemValues.STATE_REGISTERED
        when (item.type) {
            AccessControlModelType.TYPE_SCHEDULE -> show(LockAccessScheduleFragment().apply {
                arguments = LockAccessScheduleFragmentArgs(userId, deviceId).toBundle()
            })
            // Both PIN kinds share one page. The credential type passed in tells it which PIN is
            // meant: inside-door PIN for TYPE_INSIDE_DOOR_PIN, and the plain PIN otherwise.
            AccessControlModelType.TYPE_ENTRYCODE, AccessControlModelType.TYPE_INSIDE_DOOR_PIN -> {
                // Must come before show: the PIN page reads its user from this activity-scoped
                // view model, not from its arguments.
                pinViewModel.setUser(user)
                show(ManagePinCodeFragment.newInstance(Lock(deviceId), false, false,
                    if (item.type == AccessControlModelType.TYPE_INSIDE_DOOR_PIN) CredentialType.INSIDE_DOOR_PIN else CredentialType.PIN))
            }
            AccessControlModelType.TYPE_ACCESS -> show(LockAccessLevelFragment().apply {
                arguments = LockAccessLevelFragmentArgs.Builder(userId, deviceId).build().toBundle()
            })
            AccessControlModelType.TYPE_OMNI_ACCESS -> show(OmniAccessLevelFragment().apply {
                arguments = OmniAccessLevelFragmentArgs.Builder(userId, deviceId).build().toBundle()
            })
            // A registered fingerprint opens the list for either type. An unregistered one opens
            // registration only for TYPE_FINGERPRINT, so an unregistered TYPE_400_BIO_FINGERPRINT
            // opens nothing.
            AccessControlModelType.TYPE_FINGERPRINT, AccessControlModelType.TYPE_400_BIO_FINGERPRINT -> if (registered) {
                startActivity(AccessCredentialListActivity.getIntent(this, deviceId, userId, CredentialType.FINGER))
            } else if (item.type == AccessControlModelType.TYPE_FINGERPRINT) {
                startActivity(RegisterCredentialForUserActivity.getIntent(this, deviceId, userId, CredentialType.FINGER, false))
            }
            // Registered goes to removal and anything else goes to registration, which also gets
            // the user's names; a null name is passed as an empty string.
            AccessControlModelType.TYPE_PANDORA_FINGERPRINT -> show(if (registered) {
                UnregisterPandoraFingerprintFragment().apply {
                    arguments = UnregisterPandoraFingerprintFragmentArgs.Builder(deviceId, userId).build().toBundle()
                }
            } else {
                RegisterPandoraFingerprintFragment().apply {
                    arguments = RegisterPandoraFingerprintFragmentArgs.Builder(deviceId, userId,
                        user.firstName.orEmpty(), user.lastName.orEmpty()).build().toBundle()
                }
            })
            // The opposite of the fingerprint order: not registered registers a card, and
            // registered removes it.
            AccessControlModelType.TYPE_RFID -> if (!registered) {
                startActivity(RegisterCredentialForUserActivity.getIntent(this, deviceId, userId, CredentialType.RF, false))
            } else {
                startActivity(UnregisterCredentialActivity.getIntent(this, deviceId, userId, CredentialType.RF))
            }
            // Every palm state but STATE_NOT_REGISTERED_REQUIRE_SCHEDULE_CHANGE opens the palm
            // list, including unregistered ones; that one state opens nothing.
            AccessControlModelType.TYPE_PALM -> if (setting.settingItemValue != AccessControlSettingsItem.AccessControlSettingItemValues.STATE_NOT_REGISTERED_REQUIRE_SCHEDULE_CHANGE) {
                startActivity(AccessCredentialListActivity.getIntent(this, deviceId, userId, CredentialType.PALM))
            }
            AccessControlModelType.TYPE_ALARM_ACCESS -> show(AlarmAccessLevelFragment().apply {
                arguments = AlarmAccessLevelFragmentArgs.Builder(userId, deviceId).build().toBundle()
            })
            AccessControlModelType.TYPE_ALARM_SCHEDULE -> show(AlarmAccessScheduleFragment().apply {
                arguments = AlarmAccessScheduleFragmentArgs(userId, deviceId).toBundle()
            })
            AccessControlModelType.TYPE_WA_SCHEDULE -> show(WindowAccessScheduleFragment().apply {
                arguments = WindowAccessScheduleFragmentArgs(userId, deviceId).toBundle()
            })
            // STATE_ALARM_CODE_ENABLED manages the existing code, and every other value creates a
            // new one.
            AccessControlModelType.TYPE_ALARM_CODE -> openAlarmCredentials(deviceId, userId,
                if (setting.settingItemValue == AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ALARM_CODE_ENABLED) {
                    CredentialsRoute.MANAGE_ALARM_CODE
                } else {
                    CredentialsRoute.CREATE_ALARM_CODE
                })
            AccessControlModelType.TYPE_SEND_ALARM_CODE -> openAlarmCredentials(deviceId, userId, CredentialsRoute.SEND_ALARM_CODE)
            AccessControlModelType.TYPE_ALARM_SECURITY_AREAS -> openAlarmCredentials(deviceId, userId, CredentialsRoute.CHANGE_SECURITY_AREA)
            // Only STATE_ALARM_KEY_FOB_REGISTERED manages the fob, and every other value registers
            // one.
            AccessControlModelType.TYPE_ALARM_KEY_FOB -> if (setting.settingItemValue == AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ALARM_KEY_FOB_REGISTERED) {
                openAlarmCredentials(deviceId, userId, CredentialsRoute.MANAGE_KEY_FOB)
            } else {
                openAlarmCredentials(deviceId, userId, CredentialsRoute.REGISTER_KEY_FOB)
            }
            else -> {}
        }
    }

    /** An alarm user's code or key fob: the credentials flow on [route], for the alarm [alarmId]. */
    private fun openAlarmCredentials(alarmId: String, userId: String, route: CredentialsRoute) {
        // The device id from the settings item is passed as the alarm's id.
        startActivity(AlarmUserCredentialsManagementActivity.createIntent(this, alarmId, userId, route, ""))
    }

    /**
     * Replaces the current page and records the change on the back stack, so Back pops it and
     * shows the page beneath again.
     */
    private fun show(page: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, page)
            .addToBackStack(null)
            .commit()
    }

    companion object {
        /**
         * The one key shared by createIntent, which writes the arguments, and onCreate, which
         * requires them.
         */
        private const val ARGS_EXTRA = "access_control_view_model_args"

        @JvmStatic
        fun createIntent(context: Context, args: AccessControlViewModelArgs): Intent =
            Intent(context, AccessManagementActivity::class.java).putExtra(ARGS_EXTRA, args)
    }
}
