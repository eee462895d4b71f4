/*
 * Subclasses supply the view model, the row view and view-holder factories and optionally a
 * differ, and the fragment wires them into a ListAdapter once its view exists. Control runs from
 * onCreate, where the view model is made, to onViewCreated, where the adapter is built and
 * attached and rows are observed, and then, on each row action, from the holder's listener into
 * onUserAction. The view model is the shared state: the adapter takes rows from it and sends
 * actions back to it, so it has to exist before the view is created.
 */
package com.brabefen.luna.orchestra.util.recycler

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.util.IRecyclerDataObservable
import com.brabefen.luna.orchestra.util.recycler.viewholder.BaseListItemModelViewHolder

/**
 * A fragment showing a list of [ListItemModel] rows. The rows come from the view model when it is an
 * [IRecyclerDataObservable] of a [ListContainer]; the rows' actions go to it when it is a
 * [UserActionObserver], and the action's result (an Int, or a Pair of an Int and its data) comes back
 * to [onHandleUserActionResult]. The list is the first RecyclerView of the fragment's view.
 */
abstract class BaseRecyclerFragment<I, D, VH : BaseListItemModelViewHolder<I, D>, VM : ViewModel> : Fragment() {

    /** The rows of a list, with whatever state travels with them. */
    interface ListContainer<out T> {
        val list: List<T>
    }

    /**
     * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: VM
        private set

    /**
     * Null until onViewCreated finds a RecyclerView, and stays null if the view has none.
     */
    protected var adapter: ListItemModelAdapter? = null
        private set

    abstract fun onCreateViewModel(savedInstanceState: Bundle?): VM

    abstract fun onCreateViewFactory(): ViewFactory

    abstract fun onCreateViewHolderFactory(): ViewHolderFactory<VH>

    /**
     * Returning null makes onViewCreated fall back to SimpleListItemModelEqualityDiffer.
     */
    open fun onCreateDiffer(): DiffUtil.ItemCallback<ListItemModel<I, D>>? = null

    abstract fun onHandleUserActionResult(userActionResult: Int, data: Any?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = onCreateViewModel(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a RecyclerView nothing is wired: no adapter is built and no rows are observed.
        val recyclerView = findRecyclerView(view) ?: return
        val listAdapter = ListItemModelAdapter(
            onCreateViewFactory(),
            onCreateViewHolderFactory(),
            onCreateDiffer() ?: SimpleListItemModelEqualityDiffer()
        )
        adapter = listAdapter
        // Keeps a layout manager set by the layout or a subclass; a RecyclerView without one shows
        // no rows.
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(view.context)
        }
        // Rows are observed after the adapter is attached, with viewLifecycleOwner, so observation
        // stops when the view is destroyed; values that are not a ListContainer are ignored, and
        // the list cast is unchecked.
        recyclerView.adapter = listAdapter
        (viewModel as? IRecyclerDataObservable<*>)?.getRecyclerDataObservable()?.observe(viewLifecycleOwner) { data ->
            @Suppress("UNCHECKED_CAST")
            (data as? ListContainer<*>)?.let { listAdapter.submitList(it.list as List<ListItemModel<I, D>>) }
        }
    }

    private fun onUserAction(item: ListItemModel<I, out D>, userAction: UserAction) {
        // Actions are dropped when the view model is not a UserActionObserver.
        val observer = viewModel as? UserActionObserver ?: return
        // Each action adds a new observer on the returned LiveData for the view's lifetime;
        // results that are neither an Int nor a Pair whose first value is an Int are ignored.
        observer.onUserAction(item, userAction).observe(viewLifecycleOwner) { result ->
            when (result) {
                is Int -> onHandleUserActionResult(result, null)
                is Pair<*, *> -> (result.first as? Int)?.let { onHandleUserActionResult(it, result.second) }
            }
        }
    }

    /**
     * Searches depth-first in child index order, so a RecyclerView nested inside the first child
     * wins over one that is the second child.
     */
    private fun findRecyclerView(view: View): RecyclerView? {
        if (view is RecyclerView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findRecyclerView(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    inner class ListItemModelAdapter(
        private val viewFactory: ViewFactory,
        private val viewHolderFactory: ViewHolderFactory<VH>,
        differ: DiffUtil.ItemCallback<ListItemModel<I, D>>
    ) : ListAdapter<ListItemModel<I, D>, VH>(differ) {

        /**
         * The row's viewType is what onCreateViewHolder receives, so both factories must know
         * every viewType the rows use.
         */
        override fun getItemViewType(position: Int): Int = getItem(position).viewType

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            viewHolderFactory.create(viewFactory.createView(parent, viewType), viewType)

        /**
         * Each bind hands the holder a listener that routes its actions to onUserAction together
         * with the bound row.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(getItem(position)) { item, action -> onUserAction(item, action) }
        }
    }
}
