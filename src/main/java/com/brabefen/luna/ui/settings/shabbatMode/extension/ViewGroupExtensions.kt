package com.brabefen.luna.ui.settings.shabbatMode.extension

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brabefen.luna.commons.widgets.RippleTitleValueView

/**
 * Walks the views under this group. An entry view (a [RippleTitleValueView] or a [TextView]) must be
 * registered; other groups are walked into; any other view is incompatible. Views whose id is in
 * [ignoreList] are skipped with all they hold.
 */
fun ViewGroup.iterateChildren(
    registeredIds: List<Int>,
    ignoreList: List<Int>,
    onUnregisteredView: (View, String) -> Unit,
    onIncompatibleView: (View, String) -> Unit
) {
    for (i in 0 until childCount) {
        val child = getChildAt(i)
        if (child.id in ignoreList) continue
        val info = describe(child)
        when (child) {
            is RippleTitleValueView, is TextView -> if (child.id !in registeredIds) onUnregisteredView(child, info)
            is ViewGroup -> child.iterateChildren(registeredIds, ignoreList, onUnregisteredView, onIncompatibleView)
            else -> onIncompatibleView(child, info)
        }
    }
}

private fun describe(view: View): String {
    val name = if (view.id != View.NO_ID) {
        runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault(view.id.toString())
    } else {
        "no id"
    }
    return "${view.javaClass.simpleName} ($name)"
}
