package com.brabefen.luna.ui.settings.factory

import android.view.View
import com.brabefen.luna.model.settings.setting.DeclaredLayoutResourceSetting
import com.brabefen.luna.settings.base.model.SettingModel
import com.brabefen.luna.settings.base.view.viewholder.SectionSeparatorViewHolder
import com.brabefen.luna.settings.base.view.viewholder.SettingModelViewHolder
import com.brabefen.luna.settings.base.view.viewholder.StatusTextWithIconViewHolder
import com.brabefen.luna.settings.base.view.viewholder.TitleSettingViewHolder
import com.brabefen.luna.ui.settings.viewholder.BooleanSettingViewHolder
import com.brabefen.luna.ui.settings.viewholder.FactoryResetSettingViewHolder
import com.brabefen.luna.ui.settings.viewholder.HeaderSettingViewHolder
import com.brabefen.luna.ui.settings.viewholder.ImmutableStringSettingViewHolder
import com.brabefen.luna.ui.settings.viewholder.LambdaSettingViewHolder
import com.brabefen.luna.ui.settings.viewholder.MultiChoiceSettingViewHolder
import com.brabefen.luna.ui.settings.viewholder.MutableStringSettingViewHolder

/**
 * Builds the view per the [SettingModel] layoutType.
 *
 * Adding a new view requires adding also a corresponding viewholder and adding the new case to
 * [viewForSetting] and [createViewHolder].
 */
class SettingViewFactory {

    /**
     * Only a DeclaredLayoutResourceSetting yields a layout id. Any other SettingModel throws here,
     * so a new kind of setting has to be one to be shown.
     */
    fun viewForSetting(setting: SettingModel): Int {
        return when (setting) {
            is DeclaredLayoutResourceSetting -> setting.type
            else -> throw IllegalArgumentException("Should have a setting Type and a layout file for $setting")
        }
    }

    /**
     * Creates a viewholder for the provided [layout] resource id.
     *
     * @throws IllegalArgumentException in case the [layout] was not handled.
     */
    fun createViewHolder(parent: View, layout: Int): SettingModelViewHolder {
        // The cases are the layout resource ids of the view holders.
        return when (layout) {
            // Each literal has to equal the type of some DeclaredLayoutResourceSetting, because
            // viewForSetting passes that type through unchanged. A type with no case here throws
            // rather than falling back to a default holder.
            2131624432 -> BooleanSettingViewHolder(parent)
            2131624424 -> HeaderSettingViewHolder(parent)
            2131624426 -> LambdaSettingViewHolder(parent)
            2131624427 -> MultiChoiceSettingViewHolder(parent)
            2131624428 -> MutableStringSettingViewHolder(parent)
            2131624423 -> FactoryResetSettingViewHolder(parent)
            2131624429 -> SectionSeparatorViewHolder(parent)
            2131624425 -> ImmutableStringSettingViewHolder(parent)
            2131624430 -> StatusTextWithIconViewHolder(parent)
            2131624431 -> TitleSettingViewHolder(parent)
            else -> throw IllegalArgumentException("Should have a setting Type and Viewholder for $layout")
        }
    }

}
