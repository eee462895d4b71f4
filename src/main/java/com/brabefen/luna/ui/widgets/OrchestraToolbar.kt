/*
 * A FrameLayout toolbar that inflates its own layout and shows a title, a left menu icon with a
 * notification badge, and a right icon. XML attributes set the first title, menu icon and right
 * icon at construction, and the right view is hidden when no rightIcon attribute is given. After
 * that, callers change the text, icons, click handlers, enabled state, tint and badge through
 * public methods. Each of these methods works on the single binding created in init.
 */
package com.brabefen.luna.ui.widgets

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.brabefen.luna.R
import com.brabefen.luna.databinding.OrchestratoolbarBinding

/**
 * Every secondary constructor passes through this one, so init runs once with whatever style
 * values the caller supplied.
 */
class OrchestraToolbar
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    // defStyleAttr is forwarded; defStyleRes is passed as 0
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)

    val binding: OrchestratoolbarBinding

    init {
        // With attachToParent set to true, the inflated layout becomes a child of this view. The
        // binding must be assigned before the attribute reads below use its views.
        binding = OrchestratoolbarBinding.inflate(LayoutInflater.from(context), this, true)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.OrchestraToolbar, defStyleAttr, defStyleRes)

        // Title and menu icon are applied only when their attribute is present, so the layout's
        // defaults stay in place for any that are left out.
        if(typedArray.hasValue(R.styleable.OrchestraToolbar_title)) {
            binding.orchestraToolbarTitle.text = typedArray.getText(R.styleable.OrchestraToolbar_title)
        }

        if(typedArray.hasValue(R.styleable.OrchestraToolbar_menuIcon)) {
            val menuIcon = typedArray.getDrawable(R.styleable.OrchestraToolbar_menuIcon)
            binding.orchestraToolbarMenu.setImageDrawable(menuIcon)
        }

        if (typedArray.hasValue(R.styleable.OrchestraToolbar_rightIcon)) {
            binding.rightView.setImageDrawable(typedArray.getDrawable(R.styleable.OrchestraToolbar_rightIcon))
        } else {
            // INVISIBLE keeps the right view's space in the layout. It stays hidden until
            // showRightMenuIcon is called, even if setRightIcon is given a drawable.
            hideRightMenuIcon()
        }

        // Recycle the TypedArray only after the last attribute read. It must not be used after
        // this call.
        typedArray.recycle()
    }

    // region Set Title
    fun setTitle(@StringRes resId: Int) {
        binding.orchestraToolbarTitle.setText(resId)
    }

    fun setTitle(title : CharSequence?) {
        binding.orchestraToolbarTitle.text = title
    }

    fun setTitleColor(@ColorRes colorId: Int) {
        binding.orchestraToolbarTitle.setTextColor(colorId)
    }
    // endregion

    // region Set Menu Icon
    fun setMenuClickListener(listener: (() -> Unit)?) {
        // A null listener removes the handler. Otherwise the lambda is wrapped in a click listener
        // that ignores the clicked view.
        if(listener != null) {
            binding.orchestraToolbarMenu.setOnClickListener {
                listener()
            }
        } else {
            binding.orchestraToolbarMenu.setOnClickListener(null)
        }
    }

    fun setRightIcon(drawable: Drawable?) {
        binding.rightView.setImageDrawable(drawable)
    }
    // endregion

    // region Left Icon Modifiers
    fun enableLeftMenuIcon() { binding.orchestraToolbarMenu.isEnabled = true }

    fun disableLeftMenuIcon() { binding.orchestraToolbarMenu.isEnabled = false }

    fun setCustomHamburgerIconColor(@ColorRes coloId: Int) {
        // The colour resource is resolved to a colour int against this view's context, then
        // applied as a colour filter over the drawable.
        binding.orchestraToolbarMenu.setColorFilter(ContextCompat.getColor(context, coloId))
    }

    // The badge view handles dot visibility, keyed to the menu icon as its child.
    fun hideNotificationDot() { binding.orchestraToolbarBadge.setBadgeVisibilityForChild(binding.orchestraToolbarMenu, BadgeView.Visibility.INVISIBLE) }

    fun showNotificationDot() { binding.orchestraToolbarBadge.setBadgeVisibilityForChild(binding.orchestraToolbarMenu, BadgeView.Visibility.VISIBLE) }
    // endregion

    // region Right Icon Modifiers
    fun setRightClickListener(listener: (() -> Unit)?) {
        if(listener != null) {
            binding.rightView.setOnClickListener {
                listener()
            }
        } else {
            binding.rightView.setOnClickListener(null)
        }
    }

    fun showRightMenuIcon() { binding.rightView.visibility = View.VISIBLE }

    fun hideRightMenuIcon() { binding.rightView.visibility = View.INVISIBLE }

    fun enableRightMenuIcon() { binding.rightView.isEnabled = true }

    fun disableRightMenuIcon() { binding.rightView.isEnabled = false }

    fun setCustomRightIconColor(@ColorRes coloId: Int) {
        binding.rightView.setColorFilter(ContextCompat.getColor(context, coloId))
    }
    // endregion
}
