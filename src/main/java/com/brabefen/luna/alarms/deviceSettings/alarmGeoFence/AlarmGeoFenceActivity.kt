/*
 * Opens the geofence reminder flow for one alarm hub. createIntent puts the hub and its security
 * areas into the intent. The areas are read back lazily here. onCreate passes them, with the view
 * model, finish and the activity itself as context, to AlarmGeoFenceNavHost inside MainTheme.
 */
package com.brabefen.luna.alarms.deviceSettings.alarmGeoFence

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.SecurityArea
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/** The geofence reminders of one alarm hub, for the security areas it was opened with. */
@AndroidEntryPoint
class AlarmGeoFenceActivity : AppCompatActivity() {

    private val viewModel: AlarmGeoFenceViewModel by viewModels()

    /**
     * Read on first use, during composition. A missing extra yields an empty list rather than
     * null.
     */
    private val securityAreas: List<SecurityArea> by lazy {
        // From API 33 the typed overload is used, because the untyped one is deprecated there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(KEY_SECURITY_AREAS, SecurityArea::class.java)
        } else {
            intent.getParcelableArrayListExtra<SecurityArea>(KEY_SECURITY_AREAS)
        }.orEmpty()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MainTheme {
                AlarmGeoFenceNavHost(
                    viewModel = viewModel,
                    areas = securityAreas,
                    finishActivity = ::finish,
                    activityContext = this,
                )
            }
        }
    }

    companion object {
        /** Read by [AlarmGeoFenceViewModel] from its saved state, which holds the intent's extras. */
        const val KEY_ALARM = "ALARM_EXTRA_KEY"
        private const val KEY_SECURITY_AREAS = "SECURITY_AREAS_EXTRA_KEY"

        /**
         * The list is copied into an ArrayList because the extra needs that type.
         */
        fun createIntent(context: Context, alarm: AlarmHub, securityAreas: List<SecurityArea>): Intent =
            Intent(context, AlarmGeoFenceActivity::class.java)
                .putExtra(KEY_ALARM, alarm)
                .putParcelableArrayListExtra(KEY_SECURITY_AREAS, ArrayList(securityAreas))
    }
}
