/*
 * Fills a lazy list with a description item followed by radio rows for the keypad's locks, reading
 * the lists and the selection from MutableState holders supplied by the caller. When
 * isMercuryKeypad accepts the keypad serial, locks are grouped under one header per house name,
 * with spacers around each group. Otherwise a single flat list shows each lock with its house name
 * as the description. A row is marked selected when its lock ID equals the selected lock ID, and
 * clicks go to handler objects that receive the same state holders.
 */
package com.brabefen.luna.keypads.connectToLock.views

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brabefen.luna.keypads.connectToLock.viewModels.KeypadConnectToLockViewModel
import com.brabefen.luna.model.Lock
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorUtil
import com.pelnetro.design.composables.listItem.PelneTroRadioItem

class LockListBuilder(
    private val model: KeypadConnectToLockViewModel,
    private val houseNames: MutableState<List<String>>,
    private val locks: MutableState<List<Lock>>,
    private val selectedLockId: MutableState<String>,
    private val confirmEnabled: MutableState<Boolean>,
    private val selectedLockName: MutableState<String>,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        with(scope) {
            item {
                DescriptionParagraphItem(model = model).renderDescription()
            }
            // Mercury keypads list the locks grouped by house.
            if (SerialNumberCollectorUtil.isMercuryKeypad(model.keypad.serial)) {
                // Each house name yields a header, a spacer, its locks and a closing spacer; a
                // name repeated in houseNames repeats its whole group.
                getHouseNames(houseNames).forEach { house ->
                    val houseLocks = getLocks(locks).filter { it.houseName == house }
                    item { HeaderTextItem(houseTxt = house).renderHeader() }
                    item { Spacer(Modifier.height(8.dp)) }
                    // A lock with a null name or a null ID still takes an item slot but draws
                    // nothing.
                    items(houseLocks) { lock ->
                        lock.name?.let { name ->
                            lock.getID()?.let { lockId ->
                                PelneTroRadioItem(
                                    mainText = name,
                                    selected = getSelectedLockId(selectedLockId) == lockId,
                                    onClick = remember(lockId) {
                                        // Keyed on lockId, so the handler is kept across
                                        // recompositions and is rebuilt only when this slot shows
                                        // a different lock.
                                        LockSelectHandler(
                                            id = lockId,
                                            confirmEnabled = confirmEnabled,
                                            selectedLockId = selectedLockId,
                                            selectedLockName = selectedLockName,
                                        )
                                    }
                                )
                            }
                        }
                    }
                    item { Spacer(Modifier.height(8.dp)) }
                }
            } else {
                val locksList = getLocks(locks)
                items(locksList) { lock ->
                    lock.name?.let { name ->
                        lock.getID()?.let { lockId ->
                            PelneTroRadioItem(
                                mainText = name,
                                description = lock.houseName,
                                selected = getSelectedLockId(selectedLockId) == lockId,
                                onClick = remember(lockId) {
                                    // The flat list uses LockSelectConfirmHandler and the grouped
                                    // list uses LockSelectHandler; both get the same three state
                                    // holders.
                                    LockSelectConfirmHandler(
                                        id = lockId,
                                        confirmEnabled = confirmEnabled,
                                        selectedLockId = selectedLockId,
                                        selectedLockName = selectedLockName,
                                    )
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
