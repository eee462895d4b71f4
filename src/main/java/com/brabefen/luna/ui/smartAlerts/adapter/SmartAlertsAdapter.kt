/*
 * Shows a fixed list of smart alerts as rows. Each row gets the alert's icon and text, and then
 * either its schedule or the any-time string. The schedule is the start and end time in the
 * phone's current zone and the sorted recurrence days. Tapping a row starts NewSmartAlertActivity
 * for that alert. The adapter never changes the list it was given.
 */
package com.brabefen.luna.ui.smartAlerts.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ItemSmartAlertBinding
import com.brabefen.luna.model.schedule.SmartAlert
import com.brabefen.luna.ui.smartAlerts.activity.NewSmartAlertActivity
import com.brabefen.luna.utils.BrabeFenDateFormat
import com.brabefen.luna.utils.LocaleUtils
import org.joda.time.DateTimeZone

/** The rows of a lock's smart alerts: what each tells of and when; a tap opens it for editing. */
class SmartAlertsAdapter(private val smartAlerts: List<SmartAlert>) : RecyclerView.Adapter<SmartAlertsAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemSmartAlertBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * One formatter per adapter, reused by every bind instead of being made per row.
     */
    private val dateFormat = BrabeFenDateFormat()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemSmartAlertBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = smartAlerts.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val alert = smartAlerts[position]
        val context = holder.itemView.context
        holder.binding.smartAlertIcon.setImageResource(alert.getAlertDrawable())
        holder.binding.smartAlertText.text = alert.getAlertText(context)
        // An alert with a schedule fills smart_alert_schedule with its two short-formatted times
        // and its day names joined by single spaces. An alert without a schedule shows the
        // any-time text.
        holder.binding.smartAlertSchedule.text = if (alert.hasSchedule()) {
            // The zone is read on each bind, so a change of the phone's zone shows in rows bound
            // after it.
            val zone = DateTimeZone.getDefault()
            // Days are ordered by their enum position, not by the order the alert stores them, so
            // the same set of days always reads the same way.
            context.getString(
                R.string.smart_alert_schedule,
                dateFormat.getShortTime(alert.getStartTime(), zone, false),
                dateFormat.getShortTime(alert.getEndTime(), zone, false),
                alert.getRecurrenceDays().sortedBy { it.ordinal }.joinToString(" ") { LocaleUtils.getDayOfWeek(it) },
            )
        } else {
            context.getString(R.string.smart_alert_any_time)
        }
        // The listener is set on every bind and replaces the one a recycled holder kept from its
        // earlier alert.
        holder.itemView.setOnClickListener {
            context.startActivity(NewSmartAlertActivity.createIntent(context, true, alert, alert.deviceID))
        }
    }
}
