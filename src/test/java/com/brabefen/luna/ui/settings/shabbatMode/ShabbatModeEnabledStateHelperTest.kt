/*
 * Checks ShabbatModeEnabledStateHelper using TextViews placed in one FrameLayout. entry builds a
 * view with the given id, adds it to the container and wraps it with its connection dependency and
 * Shabbat state. The helper receives the container, a list of ids to ignore and two colors. One
 * test disables BLE-dependent entries. The other checks that validateAllViews accepts registered
 * or ignored views in the container and throws on any other.
 */
package com.brabefen.luna.ui.settings.shabbatMode

import android.graphics.Color
import android.widget.FrameLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.ui.settings.shabbatMode.enums.ConnectionDependency
import com.brabefen.luna.ui.settings.shabbatMode.enums.ShabbatModeViewEnableState
import com.brabefen.luna.ui.settings.shabbatMode.model.LockSettingsEntryModel
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Lock settings entries in Shabbat mode: which entries the helper turns off, and its check that every entry is registered. */
@RunWith(RobolectricTestRunner::class)
class ShabbatModeEnabledStateHelperTest {

    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * Every entry is added to this container. A view added here without registration is what makes
     * validation fail.
     */
    private val container = FrameLayout(context)

    private fun entry(id: Int, dependency: ConnectionDependency, state: ShabbatModeViewEnableState) =
        LockSettingsEntryModel(id, TextView(context).also { it.id = id; container.addView(it) }, dependency, state)

    @Test
    fun disablingBleEntriesLeavesStaticAndSelfManagedOnes() {
        val helper = ShabbatModeEnabledStateHelper(container, emptyList(), Color.BLACK, Color.GRAY)
        val ble = entry(1, ConnectionDependency.BLE_DEPENDENT, ShabbatModeViewEnableState.DISABLED_IN_SHABBAT_MODE)
        val static = entry(2, ConnectionDependency.STATIC, ShabbatModeViewEnableState.ALWAYS_ENABLED)
        // This entry is BLE dependent but SELF_MANAGED, so the helper leaves it enabled. Only the
        // DISABLED_IN_SHABBAT_MODE entry is turned off.
        val selfManaged = entry(3, ConnectionDependency.BLE_DEPENDENT, ShabbatModeViewEnableState.SELF_MANAGED)
        listOf(ble, static, selfManaged).forEach { helper.registerAView(it) }

        helper.disableAllBleDependentViews()

        assertFalse(ble.reference.isEnabled)
        assertTrue(static.reference.isEnabled)
        assertTrue(selfManaged.reference.isEnabled)
    }

    @Test
    fun validationFailsOnAnEntryThatIsNeitherRegisteredNorIgnored() {
        // Id 5 is on the ignore list, so a view with that id passes validation without being
        // registered.
        val helper = ShabbatModeEnabledStateHelper(container, listOf(5), Color.BLACK, Color.GRAY)
        helper.registerAView(entry(1, ConnectionDependency.STATIC, ShabbatModeViewEnableState.ALWAYS_ENABLED))
        container.addView(TextView(context).also { it.id = 5 })
        // Passes: view 1 is registered and view 5 is ignored.
        helper.validateAllViews()

        container.addView(TextView(context).also { it.id = 6 })
        // View 6 is neither registered nor ignored, so this call throws. runCatching turns the
        // throw into a failure flag.
        val failed = runCatching { helper.validateAllViews() }.isFailure
        assertTrue(failed)
    }
}
