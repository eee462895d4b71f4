/*
 * Loads a house's people from GuestListRepository, turns them into list rows and turns a tapped
 * row into the arguments of that person's access page. load first posts a processing state that
 * keeps the current rows, then replaces it either with the rows and the raw guest list or with a
 * failure alone. Rows run owners, guests, invitations, then the credential-only groups, all with
 * view type VIEW_TYPE_USER. onUserAction answers a pair of ACTION_OPEN_USER and the arguments.
 */
package com.brabefen.luna.ui.settings.accessManagement.guestlist.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.orchestra.util.recycler.UserAction
import com.brabefen.luna.orchestra.util.recycler.UserActionObserver
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.util.IRecyclerDataObservable
import com.brabefen.luna.ui.settings.accessManagement.guestlist.model.GuestListItem
import com.brabefen.luna.ui.settings.accessManagement.guestlist.model.GuestListItemTypeIdentifier
import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlViewModelArgs
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.quabevan.network.model.HouseGuestList
import com.quabevan.network.model.HouseUser
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.launch

/**
 * The people of a house, read from the cloud: owners, guests, people invited, then people with credentials only. A
 * tapped person answers the arguments of their access page.
 */
@HiltViewModel(assistedFactory = GuestListViewModel.Factory::class)
class GuestListViewModel @AssistedInject constructor(
    @Assisted private val houseId: String,
    private val guestListRepository: GuestListRepository,
) : ViewModel(), IRecyclerDataObservable<GuestListCoreData>, UserActionObserver {

    /**
     * Hilt calls create with the house id from the fragment's creation callback.
     */
    @AssistedFactory
    interface Factory {
        fun create(houseId: String): GuestListViewModel
    }

    private val mutableCoreData = MutableLiveData<GuestListCoreData>()
    val coreDataObservable: LiveData<GuestListCoreData> get() = mutableCoreData

    /** Reads the list again (the screen does so each time it shows), keeping the rows shown until it comes. */
    fun load() {
        // The previous rows stay on screen while the fetch runs; on the first load there are none,
        // so orEmpty gives an empty list.
        mutableCoreData.value = GuestListCoreData(ViewModelResult.Processing.forInitialization(), mutableCoreData.value?.list.orEmpty())
        viewModelScope.launch {
            // viewModelScope runs on the main thread, so setting value here is allowed.
            mutableCoreData.value = when (val result = guestListRepository.getHouseUsers(houseId)) {
                is AuResult.Success -> GuestListCoreData(
                    ViewModelResult.Success.forInitialization(GuestListViewState(houseId, result.value)),
                    rows(result.value)
                )
                is AuResult.Failure -> GuestListCoreData(ViewModelResult.Failure.forInitialization(exception = result.error))
            }
        }
    }

    private fun rows(guestList: HouseGuestList): List<ListItemModel<GuestListItemTypeIdentifier, GuestListItem>> {
        // This local rows shadows the outer one and maps one group to rows that all share the
        // given identifier.
        fun rows(users: List<HouseUser>, identifier: GuestListItemTypeIdentifier) =
            users.map { ListItemModel<GuestListItemTypeIdentifier, GuestListItem>(identifier, GuestListItem.UserItem(it), VIEW_TYPE_USER) }
        // The eight credential-only groups are joined in this order with no merging, so a person
        // in two groups gets two rows.
        val credentialOnly = guestList.insideDoorPinOnly + guestList.alarmPinOnly + guestList.pinOnly +
            guestList.fingerprintOnly + guestList.palmOnly + guestList.faceOnly + guestList.rfidOnly +
            guestList.associatedPinToFingerOnly
        // For 1 owner, 2 guests, no invitations and 3 credential-only people the result has 6
        // rows: index 0 owner, 1 to 2 guests, 3 to 5 credential-only.
        return rows(guestList.owners, GuestListItemTypeIdentifier.USER_OWNER) +
            rows(guestList.guests, GuestListItemTypeIdentifier.USER_GUEST) +
            rows(guestList.invitations, GuestListItemTypeIdentifier.USER_INVITED) +
            rows(credentialOnly, GuestListItemTypeIdentifier.USER_CREDENTIAL_ONLY)
    }

    override fun getRecyclerDataObservable(): LiveData<GuestListCoreData> = coreDataObservable

    /** A tapped person: the arguments of their access page (an invited person's by their invitations). */
    override fun onUserAction(item: ListItemModel<*, *>, userAction: UserAction): LiveData<*> {
        // A row whose data is not a user item gets an empty LiveData, which carries no action.
        val user = (item.data as? GuestListItem.UserItem)?.user ?: return MutableLiveData<Any>()
        // Invited rows key the page by their invitation ids, with a null list read as empty; every
        // other row uses the user's id.
        val args = if (item.identifier == GuestListItemTypeIdentifier.USER_INVITED) {
            AccessControlViewModelArgs.InvitedUserArgs(houseId, user.invitationIDs.orEmpty(), user.name)
        } else {
            AccessControlViewModelArgs.RegisteredUserArgs(houseId, user.id, user.name)
        }
        // This is the code GuestListFragment checks before opening the access page.
        return MutableLiveData(Pair(ACTION_OPEN_USER, args))
    }

    companion object {
        /**
         * Both constants are 1 but unrelated: one is a view type, the other an action result code.
         */
        const val VIEW_TYPE_USER = 1
        const val ACTION_OPEN_USER = 1
    }
}
