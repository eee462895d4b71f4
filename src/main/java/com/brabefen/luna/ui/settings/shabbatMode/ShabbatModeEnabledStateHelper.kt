package com.brabefen.luna.ui.settings.shabbatMode

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.ColorInt

import com.brabefen.luna.commons.widgets.RippleTitleValueView
import com.brabefen.luna.ui.settings.shabbatMode.enums.ConnectionDependency
import com.brabefen.luna.ui.settings.shabbatMode.enums.ShabbatModeViewEnableState
import com.brabefen.luna.ui.settings.shabbatMode.extension.iterateChildren
import com.brabefen.luna.ui.settings.shabbatMode.model.LockSettingsEntryModel

import org.slf4j.LoggerFactory

/**
 * This class allows the ShabbatModeFeature to handle enable/disable states for LockSettingsViews
 *
 * @param container - ViewGroup - is the parent ViewGroup item that this class will iterate through on View validation
 * @param ignoreList - List<Int> - is a set of view ids that this class will ignore and not police or register
 *
 */
class ShabbatModeEnabledStateHelper(private val container: ViewGroup, private val ignoreList : List<Int>, @ColorInt private val enabledColour : Int, @ColorInt private val disabledColour : Int) {

    // fields
    private val registeredEntries : MutableList<LockSettingsEntryModel> = mutableListOf()
    /**
     * These ids match registeredEntries one for one. Validation checks children against these ids,
     * not the entries.
     */
    private val registeredIds : MutableList<Int> = mutableListOf()

    // companion
    companion object {
        private val logger = LoggerFactory.getLogger(ShabbatModeEnabledStateHelper::class.java)
        // This throws, so validateAllViews stops at the first child that is not registered or
        // ignored.
        fun failUnregisteredView (view: View, viewInfo: String) {  throw Exception("This view is not registered in LockSettingsActivity: $viewInfo. Please register it correctly.") }
        fun failIncompatibleView (view: View, viewInfo: String) {  throw Exception("This view is not a compatible class in LockSettingsActivity: $viewInfo. Please update iterateChildren() accordingly ") }
    }


    // Iterable<LockSettingsEntryModel> Filter Functions ( from Complex to Simple )

    fun Iterable<LockSettingsEntryModel>.filterNotSelfManaged() = this.filter { it.shabbatModeViewEnableState != ShabbatModeViewEnableState.SELF_MANAGED }
    /**
     * Each filter returns a new list, so chaining them only narrows the set and their order does
     * not change the result.
     */
    fun Iterable<LockSettingsEntryModel>.filterAlwaysEnabled() = this.filter { it.shabbatModeViewEnableState == ShabbatModeViewEnableState.ALWAYS_ENABLED }
    fun Iterable<LockSettingsEntryModel>.filterBleDependent() = this.filter {  it.connectionDependency == ConnectionDependency.BLE_DEPENDENT }
    fun Iterable<LockSettingsEntryModel>.filterStatic() = this.filter {  it.connectionDependency == ConnectionDependency.STATIC }


    // This is the effective disabler of Views.
    fun disableView(view: View) {
        // A view that is neither class keeps its colour, and only isEnabled changes.
        if(view is RippleTitleValueView) { // CLASS FORK
            view.setColor(disabledColour)
        }
        else if(view is TextView) { // CLASS FORK
            view.setTextColor(disabledColour)
        }
        view.isEnabled = false
    }


    // This is the effective ENABLER of Views.
    fun enableView(view: View) {
        if(view is RippleTitleValueView) { // CLASS FORK
            view.setColor(enabledColour)
        }
        else if(view is TextView) { // CLASS FORK
            view.setTextColor(enabledColour)
        }
        view.isEnabled = true
    }

    // This is a view dimmer - that is the setColor but without touch being disabled.
    fun dimView(view: View) {
        if(view is RippleTitleValueView) { // CLASS FORK
            view.setColor(disabledColour)
        }
        else if(view is TextView) { // CLASS FORK
            view.setTextColor(disabledColour)
        }
        // The view stays enabled so its click listener still fires, for example the disconnected
        // listener set in disableAllBleDependentViewsWithToast.
        view.isEnabled = true
    }

    // Registration

    fun registerAView(aView: LockSettingsEntryModel): Boolean {
        // Adding to a MutableList always returns true, so registering twice stores the entry and
        // its id twice.
        val result = registeredEntries.add(aView)
        if(result) {
            registeredIds.add(aView.id)
        }
        return result
    }


    // Iterators (all skip self-managed entries)

    fun disableAllStaticViews() = registeredEntries.filterNotSelfManaged().filterStatic().forEach{ disableView(it.reference) }
    fun disableAllBleDependentViews() = registeredEntries.filterNotSelfManaged().filterBleDependent().forEach{ disableView(it.reference) }
    fun enableAllStaticViews() = registeredEntries.filterNotSelfManaged().filterStatic().forEach{ enableView(it.reference) }

    /**
     * Only ALWAYS_ENABLED entries are enabled. Every other static view keeps its current state.
     */
    fun enableAllowedStaticViews() = registeredEntries.filterNotSelfManaged().filterStatic().filterAlwaysEnabled().forEach{ enableView(it.reference) }
    fun enableAllowedBleDependentViews() = registeredEntries.filterNotSelfManaged().filterBleDependent().filterAlwaysEnabled().forEach{ enableView(it.reference) }

    /**
     * This replaces any click listener already set on each BLE-dependent view.
     */
    fun enableAllBleDependentViews(onClickListener: View.OnClickListener) = registeredEntries.filterNotSelfManaged().filterBleDependent().forEach{
        enableView(it.reference)
        it.reference.setOnClickListener(onClickListener)
    }

    fun disableAllBleDependentViewsWithToast(onClickForBleDisconnected: View.OnClickListener) {
        registeredEntries.filterNotSelfManaged().filterBleDependent().forEach{
            dimView(it.reference)
            it.reference.setOnClickListener(onClickForBleDisconnected)
        }
    }

    /**
     * Static and BLE-dependent entries are both disabled. SELF_MANAGED entries are never touched.
     */
    fun disableAllViews() = registeredEntries.filterNotSelfManaged().forEach { disableView(it.reference) }

    // View Iterator for validation
    fun validateAllViews() {
        container.iterateChildren(registeredIds, ignoreList, onUnregisteredView = ::failUnregisteredView, onIncompatibleView = ::failIncompatibleView)
    }

    fun validateAllViewsTimed() {
        // If validation throws, the duration is never logged.
        val start = System.currentTimeMillis()
        validateAllViews()
        val end = System.currentTimeMillis()
        logger.debug("View validation took ${end - start} ms")
    }

}
