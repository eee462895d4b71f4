/*
 * Draws one row of the enrollment settings list: a title picked from SettingTitle, optional
 * enrollment status text, an optional right icon, and the row's enabled and clickable look. The
 * init block binds the views once and puts a single click listener on the whole row. Each bind
 * then stores the current model and listener. onClick reads them later, so a click that arrives
 * before the first bind would hit an uninitialized lateinit. A click reaches the listener only
 * when the bound model says the item is clickable.
 */
package com.brabefen.luna.ui.settings.enrollment.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.compose.runtime.internal.StabilityInferred
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.brabefen.luna.R
import com.brabefen.luna.databinding.CellModuleSettingsBinding
import com.brabefen.luna.ui.settings.enrollment.adapter.ModuleSettingsRecyclerViewAdapter
import com.brabefen.luna.ui.settings.enrollment.model.EnrollmentState
import com.brabefen.luna.ui.settings.enrollment.model.ModuleSettingsAdapterModel
import com.brabefen.luna.ui.settings.enrollment.model.SettingTitle

@StabilityInferred(parameters = 0)
class ModuleSettingsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

    lateinit var leftText : TextView
    lateinit var rightText : TextView
    lateinit var rightIcon : ImageView
    /**
     * Both of these are set only in bind. onClick reads them on every click, so they always
     * reflect the row's most recent binding.
     */
    lateinit var mSettingItem : ModuleSettingsAdapterModel
    lateinit var mListener : ModuleSettingsRecyclerViewAdapter.ModuleSettingsItemClicked
    lateinit var layout : ConstraintLayout

    init {
        val binding = CellModuleSettingsBinding.bind(itemView)

        leftText = binding.cellModuleSettingItemLeftText
        rightText = binding.cellModuleSettingItemRightText
        rightIcon = binding.cellModuleSettingItemRightIcon
        layout = binding.moduleSettingItem

        // One listener for the holder's whole life. The item it reports changes with each bind
        // because it reads mSettingItem at click time.
        itemView.setOnClickListener(this)
    }


    fun bind(value : ModuleSettingsAdapterModel, listener : ModuleSettingsRecyclerViewAdapter.ModuleSettingsItemClicked) {

        mSettingItem = value
        mListener = listener

        // A null status hides the right text completely. A non-null state shows it, with wording
        // and enabled styling chosen per state below.
        if(value.rightText != null) {
            rightText.visibility = View.VISIBLE
            when(value.rightText) {
                EnrollmentState.ENROLLED -> {
                    rightText.text = itemView.context.getString(R.string.module_settings_list_enrolled)
                    rightText.isEnabled = true
                }
                // An unenrolled module shows placeholder text in the disabled style, so the row
                // still reserves visible space for the status.
                EnrollmentState.UN_ENROLLED -> {
                    rightText.text = itemView.context.getString(R.string.module_settings_list_unenrolled_placeholder)
                    rightText.isEnabled = false
                }
            }
        } else {
            // GONE rather than INVISIBLE, so the hidden text takes no room in the layout.
            rightText.visibility = View.GONE
        }

        if (value.isRightIconVisible) {
            rightIcon.visibility = View.VISIBLE
        } else {
            rightIcon.visibility = View.GONE
        }

        // The title decides clickability. The removable module row is never made clickable, while
        // entry code management follows isItemClickable and also greys its title when that flag is
        // false.
        when(value.leftText) {
            SettingTitle.YALE_REMOVABLE_MODULE -> {
                leftText.text = itemView.context.getString(R.string.module_settings_list_yale_removable_module)
                leftText.isEnabled = true
                layout.isClickable =false;
            }
            SettingTitle.ENTRY_CODE_MANAGEMENT -> {
                leftText.text = itemView.context.getString(R.string.module_settings_list_entry_code_management)

                if (value.isItemClickable) {
                    leftText.isEnabled = true
                    layout.isClickable =true;
                } else {
                    leftText.isEnabled = false
                    layout.isClickable =false;
                }

            }
        }

    }

    /**
     * The when has only an else branch, so every clicked view is treated alike. The
     * isItemClickable check here works separately from the isClickable flag set on the layout in
     * bind.
     */
    override fun onClick(v: View?) {

        when(v) {
            else -> {
                if (mSettingItem.isItemClickable) {
                    mListener.onModuleSettingItemClicked(mSettingItem)
                }
            }
        }
    }

}
