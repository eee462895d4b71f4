/*
 * Binds one access-control settings item to a title, value and arrow row. The title and value come
 * from the item's text when it has any, and otherwise from string resources picked by the item's
 * type and value. The enabled state, dimming and click handling are reset on every bind, so a
 * recycled row never keeps the previous item's look or listener. The two lookups in the companion
 * are exhaustive over their enums.
 */
package com.brabefen.luna.ui.settings.accessManagement.viewholder

import android.view.View
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import com.brabefen.luna.R
import com.brabefen.luna.databinding.Gmv2ItemTitleValueLinkBinding
import com.brabefen.luna.ui.settings.accessManagement.AccessControlListener
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlModelType
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlModelType.*
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlSettingsItem
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlSettingsItem.AccessControlSettingItemValues
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlSettingsItem.AccessControlSettingItemValues.*

/**
 * One setting row (title, value, link arrow). A tap reaches the listener only when the item is clickable;
 * the arrow shows when the item says so, and a disabled item is drawn dimmed.
 */
class AccessControlItemViewHolder(
    itemView: View,
    private val listener: AccessControlListener
) : AccessControlViewHolder(itemView) {

    private val binding = Gmv2ItemTitleValueLinkBinding.bind(itemView)

    fun bind(item: AccessControlSettingsItem) {
        // Only a camera item may use its own name; any other type, or a camera without a name,
        // uses the type's title resource.
        binding.title.text = item.cameraName?.takeIf { item.type == TYPE_CAMERA }
            ?: itemView.context.getString(titleOf(item.type))
        // The item's additional info comes first, then its subtitle; only when both are null does
        // the value enum pick a resource.
        binding.valueText.text = item.additionalInfo ?: item.subtitle ?: itemView.context.getString(valueOf(item.settingItemValue))
        binding.valueImage.setImageResource(R.drawable.ic_orchestra_nav_item_value_nav_arrow)
        // The arrow is always set but shows only when the item asks for it.
        binding.valueImage.isVisible = item.shouldShow
        binding.root.isEnabled = item.managedLockIsEnabled
        // A disabled item is drawn at 40% opacity so it reads as unavailable.
        binding.root.alpha = if (item.managedLockIsEnabled) 1f else 0.4f
        // Both branches set the listener, so a recycled row drops the earlier item's click
        // handler.
        if (item.isClickable) {
            binding.root.setOnClickListener { listener.onItemClicked(item) }
        } else {
            binding.root.setOnClickListener(null)
            // Setting a listener, even null, makes a View clickable, so clickability is turned off
            // again afterwards.
            binding.root.isClickable = false
        }
    }

    companion object {
        /**
         * Static on the JVM so Java callers can use it without the Companion qualifier.
         */
        @JvmStatic
        fun newInstance(view: View, listener: AccessControlListener) = AccessControlItemViewHolder(view, listener)

        @StringRes
        private fun titleOf(type: AccessControlModelType): Int = when (type) {
            TYPE_ACCESS, TYPE_OMNI_ACCESS, TYPE_ALARM_ACCESS, TYPE_WA_ACCESS, TYPE_WA_ACCESS_DEVICE -> R.string.access_control_access_level
            TYPE_SCHEDULE, TYPE_ALARM_SCHEDULE, TYPE_WA_SCHEDULE -> R.string.access_control_access_schedule
            TYPE_CAMERA -> R.string.cameras
            TYPE_ENTRYCODE -> R.string.access_control_entry_code
            TYPE_INSIDE_DOOR_PIN -> R.string.access_access_level_inside_door_pin_only
            TYPE_FINGERPRINT, TYPE_PANDORA_FINGERPRINT, TYPE_400_BIO_FINGERPRINT -> R.string.settings_credentials_fingerprint_title
            TYPE_RFID -> R.string.settings_credentials_rfid_title
            TYPE_FACE -> R.string.biometrics_face_name_screen_title
            TYPE_PALM -> R.string.biometrics_palm_name_screen_title
            TYPE_ALARM_CODE -> R.string.alarm_code_label
            TYPE_SEND_ALARM_CODE -> R.string.access_control_send_alarm_code
            TYPE_ALARM_KEY_FOB -> R.string.alarms_device_name_key_fob
            TYPE_ALARM_SECURITY_AREAS -> R.string.security_areas
            // Title and user-detail rows get the empty-string resource.
            TYPE_TITLE, TYPE_USER_DETAILS -> R.string.empty_string
        }

        @StringRes
        private fun valueOf(value: AccessControlSettingItemValues): Int = when (value) {
            STATE_OWNER -> R.string.access_access_level_owner
            STATE_GUEST -> R.string.access_access_level_guest
            STATE_NONE -> R.string.none
            STATE_INSIDE_DOOR_PIN_CODE_ONLY -> R.string.access_access_level_inside_door_pin_only
            STATE_KEYPAD_ONLY -> R.string.access_access_level_pin_only
            STATE_CONTACTLESSKEY_ONLY -> R.string.access_access_level_rfid_only_v2
            STATE_FINGERPRINT_ONLY -> R.string.access_access_level_fingerprint_only
            STATE_FACE_ONLY -> R.string.access_control_face_only
            STATE_PALM_ONLY -> R.string.access_control_palm_only
            STATE_ALARM_CODE_ENABLED, STATE_ALARM_CODE, STATE_ON -> R.string.on
            STATE_OFF -> R.string.off
            STATE_ALARM_CODE_NOT_REGISTERED, STATE_ALARM_KEY_FOB_NOT_REGISTERED, STATE_NOT_REGISTERED -> R.string.access_control_not_registered
            STATE_ALARM_KEY_FOB_REGISTERED, STATE_REGISTERED -> R.string.registered
            STATE_ALARM_AREA_ACCESS_ALL -> R.string.access_3_available_for_areas_all_areas
            STATE_ALL_DEVICES -> R.string.access_control_all_devices
            // Each of the warning variants shows the same "always" text as plain always.
            STATE_ALWAYS, STATE_ALWAYS_HAD_ENTRY_CODE_WARNING, STATE_ALWAYS_HAD_FINGERPRINT_WARNING,
            STATE_ALWAYS_HAD_RFID_WARNING, STATE_ALWAYS_HAD_FACE_WARNING -> R.string.always
            STATE_RECURRING -> R.string.access_schedule_recurring
            STATE_TEMPORARY -> R.string.access_schedule_temporary
            STATE_NOT_REGISTERED_REQUIRE_SCHEDULE_CHANGE -> R.string.access_4_schedule_change_required
            // Both deleting states show the pending text.
            STATE_DELETING, STATE_DELETING_CREDENTIAL_LIST -> R.string.access_settings_users_schedule_pending
            STATE_EMPTY_STRING -> R.string.empty_string
        }
    }
}
