package com.brabefen.luna.orchestra.util.recycler.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.orchestra.util.recycler.UserAction
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel

/**
 * View holder of one [ListItemModel] row. The adapter binds the row with [bind]; the holder reports
 * clicks and changes of the bound row to the listener the adapter gave it.
 */
abstract class BaseListItemModelViewHolder<I, D>(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var listItemModel: ListItemModel<I, out D>? = null
        private set

    private var userActionListener: ((ListItemModel<I, out D>, UserAction) -> Unit)? = null

    fun bind(
        model: ListItemModel<I, out D>,
        listener: ((ListItemModel<I, out D>, UserAction) -> Unit)?
    ) {
        listItemModel = model
        userActionListener = listener
        onBind(model)
    }

    abstract fun onBind(listItemModel: ListItemModel<I, out D>)

    protected fun submitClickAction(actionType: Any? = null, data: Any? = null, data1: Any? = null) {
        val model = listItemModel ?: return
        userActionListener?.invoke(model, UserAction.Click(model.identifier, actionType, data, data1))
    }

    protected fun submitModificationAction(value: Any?, extra: Any? = null) {
        val model = listItemModel ?: return
        userActionListener?.invoke(model, UserAction.Modification(model.identifier, value, extra))
    }
}
