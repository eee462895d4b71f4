/*
 * Hosts the alarm credentials flow. Callers build the launch intent with createIntent, and
 * onCreate reads those extras back and navigates the host's graph to the credentials processing
 * fragment, passing them as arguments. The route crosses both the intent and the fragment
 * arguments as its name string, not as the enum. If the alarm id, user id or route extra is
 * missing, no navigation happens and the activity shows only its inflated layout.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.Navigation

import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityAlarmUserCredentialsManagementBinding

import dagger.hilt.android.AndroidEntryPoint

/**
 * Create a new alarm code, or manage credentials for an existing one.
 */

@AndroidEntryPoint
class AlarmUserCredentialsManagementActivity : AppCompatActivity() {
    companion object {
        private const val AlarmIdKey = "alarm_id"
        private const val UserIdKey = "user_id"
        private const val AlarmCodeKey = "alarm_code"
        private const val CredentialsRouteKey = "credentials_route"

        /**
         * All four extras are always set here, so an intent built this way passes the hasExtra
         * check in onCreate.
         */
        fun createIntent(context: Context, alarmId: String, userId: String, route: CredentialsRoute, alarmCode: String): Intent {
            return Intent(context, AlarmUserCredentialsManagementActivity::class.java)
                .putExtra(AlarmIdKey, alarmId)
                .putExtra(UserIdKey, userId)
                .putExtra(CredentialsRouteKey, route.name)
                .putExtra(AlarmCodeKey, alarmCode)
        }
    }

    /**
     * The constant's name is what travels downstream, so renaming a constant changes the value the
     * fragment receives.
     */
    enum class CredentialsRoute {
        CREATE_ALARM_CODE, MANAGE_ALARM_CODE, CHANGE_SECURITY_AREA,
        REGISTER_KEY_FOB, MANAGE_KEY_FOB, SEND_ALARM_CODE
    }

    /**
     * Assigned in onCreate before setContentView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityAlarmUserCredentialsManagementBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAlarmUserCredentialsManagementBinding.inflate(layoutInflater)
        // The window resizes when the soft keyboard appears instead of panning over the content.
        window.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)

        // The content must be set before findNavController below, because that call looks up the
        // navigation host view inside it.
        setContentView(binding.root)

        if (intent.hasExtra(AlarmIdKey) &&
            intent.hasExtra(UserIdKey) &&
            intent.hasExtra(CredentialsRouteKey)
        ) {
            // Alarm id, user id and route are required; the route is handed to the credentials fragment.
            val alarmId: String = intent.getStringExtra(AlarmIdKey).orEmpty()
            val userId: String = intent.getStringExtra(UserIdKey).orEmpty()
            // The alarm code is optional: it is not part of the hasExtra check and falls back to
            // an empty string when absent.
            val alarmCode: String = intent.getStringExtra(AlarmCodeKey).orEmpty()
            // hasExtra only proves the key exists, and getStringExtra returns null when the value
            // is not a String; in that case CREATE_ALARM_CODE is used.
            val routeName: String = intent.getStringExtra(CredentialsRouteKey)
                ?: AlarmUserCredentialsManagementActivity.CredentialsRoute.CREATE_ALARM_CODE.name

            val nav = Navigation.findNavController(this, R.id.navigationHostFragment)
            nav.navigate(
                R.id.credentialsProcessingFragment,
                CredentialsProcessingFragmentArgs.Builder(
                    alarmId, userId, routeName, alarmCode
                ).build().toBundle()
            )
        }
    }
}
