package com.brabefen.luna.orchestra.util.recycler

import androidx.lifecycle.LiveData
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel

/** Receives the actions of list rows; the returned LiveData carries the result of the action. */
interface UserActionObserver {
    fun onUserAction(item: ListItemModel<*, *>, userAction: UserAction): LiveData<*>
}
