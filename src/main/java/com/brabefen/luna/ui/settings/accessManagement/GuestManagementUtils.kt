package com.brabefen.luna.ui.settings.accessManagement

import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.R
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.schedule.Rule
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/** Helpers shared by the guest management screens. */
object GuestManagementUtils {

    /** Goes back one screen: up in the fragment's navigation graph, or closes its activity at the graph's start. */
    @JvmStatic
    fun navigateBack(fragment: Fragment) {
        val navigated = runCatching { NavHostFragment.findNavController(fragment).navigateUp() }.getOrDefault(false)
        if (!navigated) {
            fragment.activity?.finish()
        }
    }

    /** A divider under each row of a list, left out under the rows for which one of the conditions holds. */
    @JvmStatic
    fun newListDivider(
        context: Context,
        conditions: Array<(View, RecyclerView) -> Boolean> = emptyArray()
    ): RecyclerView.ItemDecoration = ListDivider(context, conditions)

    /** The access rule [user] has on [lock] (the first when there are several), or null when the access is always on. */
    @JvmStatic
    fun getCurrentUserRule(user: User, lock: Lock): Rule? = lock.getRulesForUser(user).firstOrNull()

    /** Shows the user's picture, cropped to a circle, or the default avatar when there is none. */
    @JvmStatic
    fun setProfileUserImage(context: Context, imageUrl: String?, imageView: ImageView) {
        Glide.with(context)
            .load(imageUrl)
            .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.icon_user_avatar).error(R.drawable.icon_user_avatar))
            .into(imageView)
    }

    private class ListDivider(
        context: Context,
        private val conditions: Array<(View, RecyclerView) -> Boolean>
    ) : RecyclerView.ItemDecoration() {
        private val divider = ContextCompat.getDrawable(context, R.drawable.li_divider_light_emphasis)
        private val height = context.resources.displayMetrics.density.toInt().coerceAtLeast(1)

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val drawable = divider ?: return
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                if (conditions.any { it(child, parent) }) continue
                val top = child.bottom
                drawable.setBounds(parent.paddingLeft, top, parent.width - parent.paddingRight, top + height)
                drawable.draw(canvas)
            }
        }
    }
}
