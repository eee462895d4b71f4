/*
 * Binds a fixed list of row models to view holders, handing each holder the same listener.
 */
package com.brabefen.luna.ui.settings.enrollment.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.R
import com.brabefen.luna.ui.settings.enrollment.model.ModuleSettingsAdapterModel
import com.brabefen.luna.ui.settings.enrollment.viewholder.ModuleSettingsViewHolder

/** The rows of the module settings list; a click on a clickable row goes to [listener]. */
class ModuleSettingsRecyclerViewAdapter(
    private val items: List<ModuleSettingsAdapterModel>,
    private val listener: ModuleSettingsItemClicked,
) : RecyclerView.Adapter<ModuleSettingsViewHolder>() {

    /**
     * The callback each view holder gets for its row.
     */
    interface ModuleSettingsItemClicked {
        fun onModuleSettingItemClicked(item: ModuleSettingsAdapterModel)
    }

    /**
     * Inflated against parent without attaching, since RecyclerView adds the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ModuleSettingsViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.cell_module_settings, parent, false)
    )

    /**
     * position indexes items directly, so it must stay below getItemCount.
     */
    override fun onBindViewHolder(holder: ModuleSettingsViewHolder, position: Int) =
        holder.bind(items[position], listener)

    override fun getItemCount() = items.size
}
