/*
 * Lists candidate owners as rows, each with a round avatar, the user's full name and a checkbox.
 * It records which rows are ticked in selectedOwners, a public set the hosting screen can read.
 * Binding restores each row's checkbox from that set. Both the checkbox and a tap anywhere on the
 * row update the set through updateSelection.
 */
package com.brabefen.luna.ui.setup.common.deviceSetupAddOwners

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brabefen.luna.R
import com.brabefen.luna.databinding.CellEditHouseOwnerBinding
import com.brabefen.luna.model.User
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

class DeviceSetupOwnersAdapter(private val ownersList: ArrayList<User>, val context: Context) :
    RecyclerView.Adapter<DeviceSetupOwnersAdapter.AddOwnersViewHolder>() {

    /**
     * This set is the source of truth for checked state, matched by User equality. Unlike the
     * checkbox views, it survives row recycling.
     */
    val selectedOwners = HashSet<User>()

    class AddOwnersViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var userName: TextView
        var check: CheckBox
        var userPic: ImageView

        init {
            val binding = CellEditHouseOwnerBinding.bind(itemView)
            userName = binding.cellEditHouseUserName
            check = binding.cellEditHouseCheck
            userPic = binding.cellEditHouseUserPic
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceSetupOwnersAdapter.AddOwnersViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.cell_edit_house_owner, parent, false)
        return AddOwnersViewHolder(view)
    }

    override fun onBindViewHolder(holder: AddOwnersViewHolder, position: Int) {
        val ownerItem = ownersList[position]

         // The avatar is circle-cropped, and the default user icon shows as a placeholder while it
         // loads.
         Glide.with(context)
             .load(ownerItem.thumbnailUrl)
             .transition(DrawableTransitionOptions().crossFade())
             .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.icon_user_avatar))
             .into(holder.userPic)

        holder.userName.text = ownerItem.fullName()

        //Detach the listener before restoring the checked state
        holder.check.setOnCheckedChangeListener(null)
        // Without detaching first, setting isChecked on a recycled holder would fire the listener
        // bound to its previous row and change that user's selection.
        holder.check.isChecked = selectedOwners.contains(ownerItem)

        //Then track selection changes
        holder.check.setOnCheckedChangeListener { _, isChecked ->
            updateSelection(ownerItem, isChecked)
        }

        //OnClick on whole item -- select checkbox
        holder.itemView.setOnClickListener {
            // performClick toggles the checkbox, which fires the listener set above, so row taps
            // and checkbox taps take the same path.
            holder.check.performClick()
        }
    }

    override fun getItemCount(): Int {
        return ownersList.size
    }

    //This private function updates the "master list"
    //of all the users that have been selected to add
    private fun updateSelection(ownerItem: User, isChecked: Boolean) {
        // Adding a user who is already selected, or removing one who is absent, leaves the set
        // unchanged.
        if (isChecked) {
            selectedOwners.add(ownerItem)
        } else {
            selectedOwners.remove(ownerItem)
        }
    }
}
