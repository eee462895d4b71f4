/*
 * Shows a setting as a tappable text row: bind writes the title and sends each tap to the
 * companion's onItemClicked with the bound setting and the tapped view.
 */
package com.brabefen.luna.ui.settings.viewholder

import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.compose.runtime.internal.StabilityInferred
import com.brabefen.luna.R
import com.brabefen.luna.model.settings.setting.DeclaredLayoutResourceSetting
import com.brabefen.luna.settings.base.model.SettingModel
import com.brabefen.luna.settings.base.view.viewholder.SettingModelViewHolder
import com.brabefen.luna.ui.settings.delegate.SettingViewDelegate

@StabilityInferred(parameters = 0)
class LambdaSettingViewHolder(view: View) : SettingModelViewHolder(view) {

    var textView: TextView = view.findViewById<TextView>(R.id.lambdaTextView)

    override fun bind(setting: SettingModel, listener: SettingViewDelegate) {
        super.bind(setting, listener)

        // The cast throws ClassCastException for other setting types.
        val lambdaSetting = setting as DeclaredLayoutResourceSetting

        val context = view.context

        textView.text = lambdaSetting.title(context)
        // Replaced on every bind, so a recycled row taps through to the setting bound last, not to
        // an earlier one.
        textView.setOnClickListener {
            onItemClicked(setting, it)
        }
    }

    companion object {
        @LayoutRes
        const val LAYOUT = R.layout.lambda_activate_item_layout

        fun onItemClicked(setting: SettingModel, view: View) {
            // Only reads the setting's value; no further action is taken.
            (setting as DeclaredLayoutResourceSetting).value
        }
    }
}
