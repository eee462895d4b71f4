/*
 * Binds one guest-list user row: the HTML-unescaped name, a status line, up to five credential
 * icons and the profile image. The status line is hidden for the owner. It shows a device count
 * for a guest with several devices. Otherwise it shows the first schedule's rule, or else the
 * alarm access type. Every bind first clears the icon slots, because a recycled holder still
 * carries the previous row's images, and a tap on the row goes to submitClickAction.
 */
package com.brabefen.luna.ui.settings.accessManagement.guestlist.view

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import com.brabefen.luna.R
import com.brabefen.luna.commons.ResOrString
import com.brabefen.luna.databinding.CellGuestListV2UserBinding
import com.brabefen.luna.model.schedule.EntryCodeSchedule
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.viewholder.BaseListItemModelViewHolder
import com.brabefen.luna.ui.settings.accessManagement.GuestManagementUtils
import com.brabefen.luna.ui.settings.accessManagement.guestlist.model.GuestListItem
import com.brabefen.luna.ui.settings.accessManagement.guestlist.model.GuestListItemTypeIdentifier
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.adapt
import com.quabevan.model.credentials.Credential
import com.quabevan.model.supporting.credentials.schedule.ScheduleType
import com.bumptech.glide.Glide
import org.joda.time.DateTimeZone
import org.unbescape.html.HtmlEscape

class UserViewHolder(itemView: View) : BaseListItemModelViewHolder<GuestListItemTypeIdentifier, GuestListItem>(itemView) {

    companion object {
        @LayoutRes
        const val LAYOUT  = R.layout.cell_guest_list_v2_user
    }

    private val binding = CellGuestListV2UserBinding.bind(itemView)

    /**
     * Fixed five slots; onBind drops any credential icon URL past the fifth.
     */
    private val iconViews = arrayOf (
        binding.icon0,
        binding.icon1,
        binding.icon2,
        binding.icon3,
        binding.icon4
    )

    init {
        // The whole row is the click target; submitClick ignores the view and only forwards to
        // submitClickAction.
        itemView.setOnClickListener(::submitClick)
    }

    @StringRes
    private fun getAccessTypeStringRes(alarmSchedulesAccessType: String?) = when (alarmSchedulesAccessType) {
        "always" -> R.string.access_settings_access_from_always
        "recurring" -> R.string.access_settings_access_from_recurring
        "temporary" -> R.string.access_settings_access_from_temporary
        else -> R.string.access_settings_access_from_none
    }

    override fun onBind(listItemModel: ListItemModel<GuestListItemTypeIdentifier, out GuestListItem>) {
        // The cast requires that this holder is only given UserItem data; any other GuestListItem
        // throws here.
        val user = (listItemModel.data as GuestListItem.UserItem).user
        // The name is HTML-unescaped before display, so entities such as &amp; show as plain
        // characters.
        binding.userName.text = HtmlEscape.unescapeHtml(user.name)

        // Owner rows skip all status logic and hide the line (see the else branch).
        if (listItemModel.identifier != GuestListItemTypeIdentifier.USER_OWNER) {
            binding.userScheduleInfo.visibility = View.VISIBLE
            // A null device count counts as 0, so such users go to the schedule branch.
            val deviceCount = listItemModel.data.user.deviceCount ?: 0
            // Only guests with two or more devices show the count, e.g. 3 gives the plural text
            // for 3, uppercased; other non-owner rows with many devices still show schedules.
            if (deviceCount > 1 && listItemModel.identifier == GuestListItemTypeIdentifier.USER_GUEST) {
                binding.userScheduleInfo.text = itemView.resources.getQuantityString(
                        R.plurals.access_settings_users_mobile_credentials,
                        deviceCount,
                        deviceCount).uppercase()
            } else {
                // The combined order decides what is shown: other schedules come first, then
                // system schedules, then the lock PIN schedule.
                val schedules = user.rules.otherSchedules + user.rules.waSystemSchedules + user.rules.lockPinCredentialsSchedule
                val accessType = user.rules.alarmSchedules?.rules?.accessType
                when {
                    schedules.isNotEmpty() -> {
                        val scheduleText = schedules.firstOrNull()
                        // Only the first schedule's state is checked; a schedule being deleted
                        // shows the pending text instead of its rule.
                        binding.userScheduleInfo.text = if (scheduleText?.state == Credential.State.DELETING) {
                            ResOrString(R.string.access_settings_users_schedule_pending).resolve(itemView.context)
                        } else {
                            val scheduleLabel = itemView.resources.getString(R.string.access_settings_users_schedule_label)
                            val entryCodeSchedules = schedules.map {
                                EntryCodeSchedule(
                                        schedule = if (it.type == ScheduleType.Always) null else it.adapt(DateTimeZone.getDefault())
                                )
                            }
                            BrabeFenUtils.getRuleStringForSchedules(entryCodeSchedules.first(), scheduleLabel)!!
                                    .resolve(itemView.context)
                        }
                    }
                    // Reached only when there are no schedules; a non-blank alarm access type
                    // picks its label and uppercases it.
                    accessType.isNullOrBlank().not() -> binding.userScheduleInfo.text =
                            itemView.resources.getString(getAccessTypeStringRes(accessType)).uppercase()
                    else -> binding.userScheduleInfo.text = itemView.resources.getString(R.string.access_settings_access_from_always)
                }
            }
        } else {
            binding.userScheduleInfo.visibility = View.GONE
        }

        val iconUrls = listItemModel.data.user.credentialIconUrls

        // Reset every slot to transparent and hidden before loading.
        iconViews.forEach {
            it.setImageDrawable(ColorDrawable(Color.TRANSPARENT))
            it.isVisible = false
        }

        // Icons fill the slots in list order; index 5 and above are skipped.
        iconUrls.forEachIndexed { index, iconUrl ->
            if (index >= iconViews.size) {
                return@forEachIndexed
            }

            iconViews[index].let {
                it.isVisible = true
                // A transparent placeholder keeps the slot blank until Glide finishes loading.
                Glide.with(it).load(iconUrl).placeholder(ColorDrawable(Color.TRANSPARENT)).into(it)
            }
        }

        val imageUrl = user.thumbnailUrl
        GuestManagementUtils.setProfileUserImage(itemView.context, imageUrl, binding.userImage)
    }

    private fun submitClick(view: View) {
        submitClickAction()
    }
}
