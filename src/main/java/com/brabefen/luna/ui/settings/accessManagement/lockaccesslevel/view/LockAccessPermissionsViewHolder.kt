/*
 * Builds a single text block that lists which permissions an access level grants or denies. onBind
 * turns each permission state into a string resource id and puts separator ids after each one. It
 * then passes the resulting id array to StringAnnotationHelper, with createColorSpan as the
 * resolver. createColorSpan turns only a color=red annotation into a ForegroundColorSpan. The
 * bound item is also kept in permissionsItem.
 */
package com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.view

import android.text.ParcelableSpan
import android.text.style.ForegroundColorSpan
import android.view.View

import androidx.core.content.ContextCompat

import com.brabefen.luna.R
import com.brabefen.luna.commons.StringAnnotationHelper
import com.brabefen.luna.databinding.Gmv2ItemLockAccessLevelPermissionsBinding
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.viewholder.BaseListItemModelViewHolder
import com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.model.LockAccessLevelItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.model.LockAccessLevelListItemData

class LockAccessPermissionsViewHolder(itemView: View) :
        BaseListItemModelViewHolder<LockAccessLevelItemIdentifier, LockAccessLevelListItemData>(itemView) {

    /**
     * Assigned on every bind; reading it before the first onBind throws
     * UninitializedPropertyAccessException.
     */
    lateinit var permissionsItem: LockAccessLevelListItemData.AccessPermissionsItemData
    val binding = Gmv2ItemLockAccessLevelPermissionsBinding.bind(itemView)

    override fun onBind(listItemModel: ListItemModel<LockAccessLevelItemIdentifier, out LockAccessLevelListItemData>) {
        (listItemModel.data as LockAccessLevelListItemData.AccessPermissionsItemData).run {
            permissionsItem = this

            // Each permission flag from 1 to 6 has two string ids. The holder picks the first when
            // permissionStateAttributes is non-zero and the second when it is zero. Any other flag
            // maps to 0, which the filter below removes.
            val attrList = permissionStates.map {
                val granted = it.permissionStateAttributes != 0

                when (it.permissionFlag) {
                    1 -> when (granted) {
                        true -> 2132086401
                        false -> 2132086400
                    }
                    2 -> when (granted) {
                        true -> 2132086397
                        false -> 2132086396
                    }
                    3 -> when (granted) {
                        true -> 2132086395
                        false -> 2132086394
                    }
                    4 -> when (granted) {
                        true -> 2132086399
                        false -> 2132086398
                    }
                    5 -> when (granted) {
                        true -> 2132086403
                        false -> 2132086402
                    }
                    6 -> when (granted) {
                        true -> 2132086405
                        false -> 2132086404
                    }
                    else -> 0
                }
            }.filter {
                it != 0
            }.mapNotNull {
                // Each kept id is followed by the same id twice, so kept ids a and b become [a, s,
                // s] and [b, s, s]. Because the lists are List<Any>, flattening gives [a, s, s, b,
                // s, s], and the map below casts each entry back to Int.
                listOf<Any>(it, 2132082989, 2132082989)
            }.flatten().map {
                it as Int
            }

            // The color is resolved once per bind and captured by the resolver lambda, which
            // passes it to createColorSpan for every annotation.
            val red = ContextCompat.getColor(itemView.context, 2131099703)

            val resolver = { key: String, value: String? ->
                createColorSpan(red, key, value)
            }

            // Drop the last separator id
            val resourceIds = if (attrList.isEmpty()) IntArray(0) else attrList.subList(0, attrList.size - 1).toIntArray()

            // The ids are spread as varargs. When there are no permission states, or all flags are
            // unknown, the array is empty.
            val spanned = StringAnnotationHelper(itemView.context, resolver, *resourceIds).getAnnotated()

            binding.text.text = spanned
        }
    }

    companion object {
        const val RED_VALUE = "red"
        const val COLOR_KEY = "color"

        /**
         * Returns a span only when the key is "color" and the value is "red". Every other
         * annotation, including one with a null value, gives null.
         */
        fun createColorSpan(color: Int, key: String, value: String?): ParcelableSpan? {
            return when {
                key == COLOR_KEY && value == RED_VALUE -> ForegroundColorSpan(color)
                else -> null
            }
        }

        const val LAYOUT: Int = R.layout.gmv2_item_lock_access_level_permissions
    }
}
