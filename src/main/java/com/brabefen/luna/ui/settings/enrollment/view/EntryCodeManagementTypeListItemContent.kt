/*
 * Renders one row of the entry code management type list for a given index. It takes the type at
 * that index and picks a localized label from its typeName. It then passes the label, a check
 * icon, the active flag, the name and the shared function reference to
 * EntryCodeManagementTypeItem.
 */
package com.brabefen.luna.ui.settings.enrollment.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.settings.enrollment.model.EntryCodeManagementType
import com.brabefen.luna.ui.settings.enrollment.model.EntryCodeManagementTypeOptions
import kotlin.reflect.KFunction

class EntryCodeManagementTypeListItemContent(
    private val types: List<EntryCodeManagementType>,
    private val functionRef: KFunction<*>,
) {
    @Composable
    operator fun invoke(
        parent: LazyItemScope,
        index: Int,
    ) {
        // Indexing throws when index is outside types, so the list's item count must match this
        // list's size.
        val type = types[index]
        // Because this when is used as an expression, it must cover every typeName value, so each
        // new option needs its own label branch here.
        val itemLabel = when (type.typeName) {
            EntryCodeManagementTypeOptions.YALE -> {
                stringResource(R.string.m3_entry_code_management_types_yale)
            }

            EntryCodeManagementTypeOptions.EXTERNALSYSTEM -> {
                stringResource(R.string.m3_entry_code_management_types_external_system)
            }
        }
        EntryCodeManagementTypeItem(itemLabel, R.drawable.ic_check, type.isActive, functionRef, type.typeName)
    }
}
