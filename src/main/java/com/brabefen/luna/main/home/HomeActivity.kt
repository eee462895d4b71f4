/*
 * Sets up the home dashboard screen and builds the intents that open it. onCreate prepares the app
 * and the system bars, then reads the house id extra. It passes that id and a Hilt-provided
 * DashboardViewModel to HomeNavHost inside MainTheme. The createIntent overloads add flags,
 * DotContent, the house id and name, a device id or an alarm-navigation flag. The house id key
 * written by createIntent(context, houseId) is the one onCreate reads, so the two strings must
 * match.
 */
package com.brabefen.luna.main.home

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.graphics.toArgb
import androidx.hilt.navigation.compose.hiltViewModel
import com.brabefen.luna.Luna
import com.brabefen.luna.dot.model.DotContent
import com.brabefen.luna.dot.model.putDotContent
import com.brabefen.luna.main.home.navigation.HomeNavHost
import com.brabefen.luna.main.home.vm.DashboardViewModel
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.model.intermediary.HouseData_Table
import com.brabefen.luna.system.ActivityBackStackTracker
import com.raizlabs.android.dbflow.sql.language.SQLite
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.gray50
import dagger.hilt.android.AndroidEntryPoint
import java.util.Locale
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class HomeActivity : BaseComposeActivity() {

    /**
     * Assigned only inside the setContent composition, so reading it before the first composition
     * throws UninitializedPropertyAccessException.
     */
    lateinit var dashboardViewModel: DashboardViewModel

    var houseId: String? = null

    @SuppressLint("UnusedMaterialScaffoldPaddingParameter")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so app initialization to level 2 finishes before the
        // activity's base setup.
        Luna.getApp().initToLevel(2)
        // Light navigation bar style, with gray50 as the scrim and 0 as the dark scrim.
        enableEdgeToEdge(navigationBarStyle = SystemBarStyle.light(gray50.toArgb(), 0))

        super.onCreate(savedInstanceState)
        // This is null when the activity was started by an overload that omits the house id, such
        // as the flags, clearTop or DotContent ones.
        houseId = intent.getStringExtra("com.brabefen.house_extras_key")
        // A missing id is only logged, together with the current activity stack. The screen still
        // composes, with houseId null.
        if (houseId == null) {
            val message = String.format(
                Locale.US,
                "The house id is null, stack frame: ${ActivityBackStackTracker.getCurrentActivityStack()}",
            )
            LOG.error(message)
        }

        setContent {
            MainTheme {
                // Scoped to the activity's ViewModelStoreOwner, so recompositions and
                // configuration changes get the same instance.
                val viewModel = hiltViewModel<DashboardViewModel>()
                dashboardViewModel = viewModel
                HomeNavHost(
                    dashboardViewModel = viewModel,
                    houseId = houseId,
                )
            }
        }
    }

    companion object {
        const val HOME_HOUSE_ID = "houseId"
        val LOG: Logger = LoggerFactory.getLogger(HomeActivity::class.java)

        @JvmStatic
        fun createIntent(context: Context?, vararg flags: Int): Intent {
            val intent = Intent(context, HomeActivity::class.java)
            for (flag in flags) {
                intent.addFlags(flag)
            }
            return intent
        }

        @JvmStatic
        fun createIntent(context: Context?, clearTop: Boolean?): Intent {
            val intent = Intent(context, HomeActivity::class.java)
            // Both null and false skip FLAG_ACTIVITY_CLEAR_TOP.
            if (clearTop == true) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            return intent
        }

        @JvmStatic
        fun createIntent(context: Context?, dotContent: DotContent, vararg flags: Int): Intent {
            val intent = Intent(context, HomeActivity::class.java)
            intent.putDotContent(dotContent)
            for (flag in flags) {
                intent.addFlags(flag)
            }
            return intent
        }

        @JvmStatic
        fun createIntent(context: Context?, houseId: String?): Intent {
            // Fails fast here, unlike onCreate, which only logs a missing id.
            if (houseId == null) {
                throw IllegalArgumentException("House id cannot be null for HouseActivity")
            }
            val intent = Intent(context, HomeActivity::class.java)
            // Pass the house name along with the id when it is known locally
            val houseData = SQLite.select(HouseData_Table.name)
                .from(HouseData::class.java)
                .where(HouseData_Table.houseID.eq(houseId))
                .querySingle()
            // If no local HouseData row matches, the name extra is left out and only the id is
            // added.
            if (houseData != null) {
                intent.putExtra("com.brabefen.luna.main.home.house.name_extra", houseData.houseName)
            }
            intent.putExtra("com.brabefen.house_extras_key", houseId)
            return intent
        }

        @JvmStatic
        fun createIntent(
            context: Context?,
            houseId: String?,
            deviceId: String?,
            navigateToAlarmDashboard: Boolean = false,
        ): Intent {
            // Delegating means a null houseId also throws here, and the house-name lookup still
            // runs.
            val intent = createIntent(context, houseId)
            // With a null deviceId the result equals createIntent(context, houseId), and
            // navigateToAlarmDashboard is ignored.
            if (deviceId == null) {
                // Let, but warn about it in log
                LOG.warn("No device specified to createIntent(context, houseId, deviceId). Did you mean to call createIntent(context, houseId)?")
            } else {
                intent.putExtra("com.brabefen.house_extras_key", houseId)
                intent.putExtra("com.brabefen.lock_extras_key", deviceId)
                intent.putExtra("navigate_to_alarm_extra", navigateToAlarmDashboard)
            }
            return intent
        }
    }
}
