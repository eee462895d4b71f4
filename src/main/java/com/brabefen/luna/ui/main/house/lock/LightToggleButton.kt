/*
 * Wraps an inflated button and progress bar in a FrameLayout and maps a LightStatus to the
 * button's icon, label and enabled state. setOperating swaps the button for the progress bar until
 * the next setLightStatus call, which always shows the button again and hides the bar. Enabled
 * state and click listeners set on the frame are passed on to the inner button, so taps on it
 * reach the same listener.
 */
package com.brabefen.luna.ui.main.house.lock

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.brabefen.luna.R
import com.brabefen.luna.model.LightStatus

/**
 * A toggle button which uses 3 different icons to represent the different light statuses
 */
class LightToggleButton : FrameLayout {
    private val button: Button
    private val progressBar: ProgressBar

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * The two shorter constructors end here; the layout is attached to this frame, and the UNKNOWN
     * status is applied so the control starts disabled.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val view = LayoutInflater.from(context).inflate(R.layout.view_light_toggle_button, this, true)
        button = view.findViewById(R.id.lightToggleBtn)
        progressBar = view.findViewById(R.id.operatingProgressBar)
        setLightStatus(LightStatus.UNKNOWN)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        button.isEnabled = enabled
    }

    fun setLightStatus(lightStatus: LightStatus) {
        when (lightStatus) {
            LightStatus.UNKNOWN -> {
                // An unknown status cannot be toggled, so the frame is disabled and, through the
                // setEnabled override, the inner button too.
                isEnabled = false
                isClickable = false
                button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_light_on, 0, 0, 0)
                button.text = context.getString(R.string.house_light_unknown)
                button.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }
            LightStatus.OFF -> {
                isEnabled = true
                isClickable = true
                button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_light_off, 0, 0, 0)
                button.text = context.getString(R.string.house_light_turn_on)
                button.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }
            LightStatus.ON -> {
                isEnabled = true
                isClickable = true
                button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_light_half_on, 0, 0, 0)
                button.text = context.getString(R.string.house_light_turn_off)
                button.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }
        }
    }

    override fun setOnClickListener(clickListener: OnClickListener?) {
        super.setOnClickListener(clickListener)
        // The listener is also put on the inner button, which would otherwise take the tap itself;
        // the view handed to the listener is then the button, not this frame.
        button.setOnClickListener { view -> clickListener?.onClick(view) }
    }

    /**
     * Change the ui state such that the button is nonclickable and the button is hidden and a
     * progress bar is in its place
     */
    fun setOperating() {
        isClickable = false
        button.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
    }
}
