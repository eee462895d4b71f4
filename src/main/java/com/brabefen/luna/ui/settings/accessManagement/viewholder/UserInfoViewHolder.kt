/*
 * Fills the header row of a user's access list from a UserDetailItem, choosing the name and
 * picture by whether the wrapper holds a registered user or an invited one.
 */
package com.brabefen.luna.ui.settings.accessManagement.viewholder

import android.view.View
import com.brabefen.luna.databinding.ItemAccessControlUserDetailBinding
import com.brabefen.luna.ui.settings.accessManagement.GuestManagementUtils
import com.brabefen.luna.ui.settings.accessManagement.model.UserDetailItem
import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlViewModel.AccessControlViewState.UserWrapper

/** The user's picture and name at the top of the screen; an invited user has no picture. */
class UserInfoViewHolder(itemView: View) : AccessControlViewHolder(itemView) {

    private val binding = ItemAccessControlUserDetailBinding.bind(itemView)

    fun bind(item: UserDetailItem) {
        // Both branches write the name and the picture, so a recycled holder never keeps either
        // from the user it showed before.
        when (val wrapper = item.userWrapper) {
            is UserWrapper.RegisteredUserWrapper -> {
                binding.userName.text = wrapper.user.fullName()
                GuestManagementUtils.setProfileUserImage(itemView.context, wrapper.user.thumbnailUrl, binding.userImage)
            }
            is UserWrapper.InvitedUserWrapper -> {
                binding.userName.text = wrapper.invitedUser.fullName
                // The image is still set, with a null URL, rather than skipped, because skipping
                // the call would leave whatever picture a recycled holder last showed.
                GuestManagementUtils.setProfileUserImage(itemView.context, null, binding.userImage)
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(view: View) = UserInfoViewHolder(view)
    }
}
