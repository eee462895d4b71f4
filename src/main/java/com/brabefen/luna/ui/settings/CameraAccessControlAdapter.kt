/*
 * Lists one switch per doorbell camera on a lock's access screen. A switch is on when the
 * accessLevel map grants OWNER on that camera. It can be toggled only when the map grants OWNER on
 * the lock. A user toggle passes the camera and its new state to onCameraSwitchChanged.
 */
package com.brabefen.luna.ui.settings

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.R
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.doorbell.Doorbell

class CameraAccessControlAdapter(
    private val lock: Lock,
    private val cameras: List<Doorbell>,
    private val accessLevel: Map<AAEDevice, AccessLevelFragment.AccessLevel>,
    private val onCameraSwitchChanged: (Doorbell, Boolean) -> Void?
) : RecyclerView.Adapter<CameraAccessControlAdapter.ViewHolder>() {

    class ViewHolder(internal val doorbellSwitch: SwitchCompat) : RecyclerView.ViewHolder(doorbellSwitch)

    override fun getItemCount() = cameras.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val doorbellSwitch = holder.doorbellSwitch
        val doorbell = cameras[position]
        // A missing entry yields null and is treated like any non-OWNER level.
        val cameraAccessLevel = accessLevel[doorbell]
        val lockAccessLevel = accessLevel[lock]

        doorbellSwitch.apply {
            // The listener is detached first so that setting isChecked on a recycled view is not
            // reported as a user toggle.
            setOnCheckedChangeListener(null)
            isChecked = cameraAccessLevel == AccessLevelFragment.AccessLevel.OWNER
            isEnabled = lockAccessLevel == AccessLevelFragment.AccessLevel.OWNER

            text = context.getString(R.string.camera_access_control_switch_title, doorbell.name)

            // The callback fires only while the switch is clickable, and its return value is
            // ignored.
            setOnCheckedChangeListener { compound, b -> if (compound.isClickable) onCameraSwitchChanged(doorbell, b) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.camera_access_control_item, parent, false) as SwitchCompat
        return ViewHolder(view)
    }
}
