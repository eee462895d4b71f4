/*
 * Shows a house's people as one list fed by GuestListViewModel for the house id in the fragment's
 * arguments. The view model is built for that house through its assisted factory and reloads each
 * time the fragment resumes. A tapped row comes back as an action code with data, and only the
 * open-user code with access arguments starts the access management screen. The invite button
 * opens the invite activity with the same house id.
 */
package com.brabefen.luna.ui.settings.accessManagement.guestlist.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.brabefen.luna.databinding.FragmentGuestListBinding
import com.brabefen.luna.orchestra.util.recycler.BaseRecyclerFragment
import com.brabefen.luna.orchestra.util.recycler.ViewFactories
import com.brabefen.luna.orchestra.util.recycler.ViewFactory
import com.brabefen.luna.orchestra.util.recycler.ViewHolderFactory
import com.brabefen.luna.ui.settings.InvitePersonToLockActivity
import com.brabefen.luna.ui.settings.accessManagement.AccessManagementActivity
import com.brabefen.luna.ui.settings.accessManagement.GuestManagementUtils
import com.brabefen.luna.ui.settings.accessManagement.guestlist.model.GuestListItem
import com.brabefen.luna.ui.settings.accessManagement.guestlist.model.GuestListItemTypeIdentifier
import com.brabefen.luna.ui.settings.accessManagement.guestlist.viewmodel.GuestListViewModel
import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlViewModelArgs
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

/** The people of a house; a tapped person opens their access page, the invite button the house's invite screen. */
@AndroidEntryPoint
class GuestListFragment : BaseRecyclerFragment<GuestListItemTypeIdentifier, GuestListItem, UserViewHolder, GuestListViewModel>() {

    override fun onCreateViewModel(savedInstanceState: Bundle?): GuestListViewModel {
        // The !! throws NullPointerException when the argument is missing, as for a fragment not
        // made by newInstance.
        val houseId = requireArguments().getString(HOUSE_ID)!!
        // withCreationCallback hands the house id to the assisted factory, so the view model is
        // made for this house; the viewModels delegate keeps it across configuration changes.
        val model: GuestListViewModel by viewModels(extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<GuestListViewModel.Factory> { it.create(houseId) }
        })
        return model
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentGuestListBinding.inflate(inflater, container, false).apply {
            guestList.addItemDecoration(GuestManagementUtils.newListDivider(inflater.context))
            guestListInviteButton.setOnClickListener {
                startActivity(Intent(requireContext(), InvitePersonToLockActivity::class.java)
                    .putExtra("com.brabefen.house_extras_key", requireArguments().getString(HOUSE_ID)))
            }
        }.root

    override fun onCreateViewFactory(): ViewFactory =
        ViewFactories.newViewHolderFactoryBuilder().put(GuestListViewModel.VIEW_TYPE_USER, UserViewHolder.LAYOUT).build()

    override fun onCreateViewHolderFactory(): ViewHolderFactory<UserViewHolder> =
        object : ViewHolderFactory<UserViewHolder> {
            // viewType is ignored, since only one type is registered.
            override fun create(view: View, viewType: Int) = UserViewHolder(view)
        }

    override fun onHandleUserActionResult(userActionResult: Int, data: Any?) {
        // Any other code, or data of another type, is ignored.
        if (userActionResult == GuestListViewModel.ACTION_OPEN_USER && data is AccessControlViewModelArgs) {
            startActivity(AccessManagementActivity.createIntent(requireContext(), data))
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume makes people added or changed on the screens this fragment
        // opens appear when it returns.
        viewModel.load()
    }

    companion object {
        private const val HOUSE_ID = "houseId"

        @JvmStatic
        fun newInstance(houseId: String) = GuestListFragment().apply {
            // The key is the one onCreateViewModel and the invite button read.
            arguments = Bundle().apply { putString(HOUSE_ID, houseId) }
        }
    }
}
