/*
 * Takes the device from the activity-scoped view model and looks up the rule that model holds for
 * that same device. From the rule it seeds `type`, `start`, `end` and `days` in the device's time
 * zone. The radio buttons, day check boxes and start and end buttons change those fields. Each
 * change calls `changed()`, which redraws through `render()` and writes a freshly built rule back
 * through the view model setter for the device's type. All views are created before the first
 * `render()`, which needs `daysRow` and both buttons to be initialized.
 */
package com.brabefen.luna.ui.settings

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.util.Pair
import androidx.fragment.app.activityViewModels
import biweekly.util.DayOfWeek
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.schedule.Rule
import com.brabefen.luna.ui.BaseFragment
import com.brabefen.luna.viewmodel.ManageEntryCodeViewModel
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

/**
 * Edits a user's access schedule on the device whose rule the access page last handed to [ManageEntryCodeViewModel]
 * (a lock, a window system or an alarm hub): always, a weekly window on some days (recurring) or one window
 * (temporary). Each change goes back to the view model as that device's rule; always is no rule.
 */
class AccessScheduleFragment : BaseFragment() {

    /**
     * Scoped to the activity, so this is the same instance the access page uses; that shared
     * instance is how the device and rule pass between the two pages.
     */
    private val model by activityViewModels<ManageEntryCodeViewModel>()
    private lateinit var device: AAEDevice
    private lateinit var zone: DateTimeZone
    /**
     * Only a default until `onCreateView` resets it from the rule.
     */
    private var type = Rule.Type.ALWAYS
    private lateinit var start: DateTime
    private lateinit var end: DateTime
    /**
     * A set, so checking a day that is already in it changes nothing. Insertion order is kept.
     */
    private val days = LinkedHashSet<DayOfWeek>()
    private lateinit var daysRow: LinearLayout
    private lateinit var startButton: Button
    private lateinit var endButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws `IllegalStateException` with this message when the view model holds no device.
        device = checkNotNull(model.currentDevice) { "no device to schedule" }
        val rule = currentRule()
        // Any other device type falls back to the phone's default zone. `changed()` writes nothing
        // for such devices.
        zone = when (val d = device) {
            is Lock -> DateTimeZone.forTimeZone(d.lockTimezone)
            is WindowActuatorSystem -> d.timezone
            is AlarmHub -> d.timezoneData
            else -> DateTimeZone.getDefault()
        }
        type = rule?.type ?: Rule.Type.ALWAYS
        // With no rule, the window runs from 09:00 today in the device's zone to 17:00 (start plus
        // 8 hours). A rule with only a 10:00 start gets an 18:00 end.
        start = rule?.startTime?.withZone(zone) ?: DateTime.now(zone).withTime(9, 0, 0, 0)
        end = rule?.endTime?.withZone(zone) ?: start.plusHours(8)
        // Missing or empty recurrence days count as every day, so all seven boxes start checked.
        days.addAll(rule?.recurrenceDays?.takeIf { it.isNotEmpty() } ?: DayOfWeek.values().toList())

        val context = requireContext()
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val choices = RadioGroup(context)
        for ((choice, label) in listOf(
            Rule.Type.ALWAYS to R.string.always,
            Rule.Type.RECURRING to R.string.access_schedule_recurring,
            Rule.Type.TEMPORARY to R.string.access_schedule_temporary
        )) {
            choices.addView(RadioButton(context).apply {
                id = View.generateViewId()
                setText(label)
                isChecked = choice == type
                // `type` is set before `changed()` so the rule is built with the new choice.
                // Choosing always sends a null rule.
                setOnClickListener { type = choice; changed() }
            })
        }
        root.addView(choices)
        daysRow = LinearLayout(context)
        for (day in DayOfWeek.values()) {
            daysRow.addView(CheckBox(context).apply {
                text = day.abbr
                isChecked = day in days
                // The listener is attached after `isChecked` is set, so the initial state fires no
                // change.
                setOnCheckedChangeListener { _, checked ->
                    if (checked) days.add(day) else days.remove(day)
                    changed()
                }
            })
        }
        root.addView(daysRow)
        // The lambda reads `start` at click time, so the picker opens on the current value rather
        // than the one at creation.
        startButton = Button(context).apply { setOnClickListener { pick(start) { start = it; changed() } } }
        endButton = Button(context).apply { setOnClickListener { pick(end) { end = it; changed() } } }
        root.addView(startButton)
        root.addView(endButton)
        render()
        return root
    }

    /** The rule the access page handed over with the device. */
    private fun currentRule(): Rule? = when (val d = device) {
        is Lock -> model.getLockRule().value?.takeIf { it.first == d }?.second
        is WindowActuatorSystem -> model.getWindowSystemRule().value?.takeIf { it.first == d }?.second
        is AlarmHub -> model.getAlarmHubRule().value?.takeIf { it.first == d }?.second
        else -> null
    }

    /** A recurring window takes a time of day; a temporary one a date, then a time. */
    private fun pick(from: DateTime, picked: (DateTime) -> Unit) {
        // `withTime` keeps the date and zeroes seconds and millis. The dialog always uses the
        // 24-hour clock, whatever the phone's setting.
        val pickTime = { date: DateTime ->
            TimePickerDialog(requireContext(), { _, hour, minute ->
                picked(date.withTime(hour, minute, 0, 0))
            }, date.hourOfDay, date.minuteOfHour, true).show()
        }
        // `DatePickerDialog` months are zero-based, hence the `-1` going in and `+1` coming out:
        // March arrives as 2 and is stored as 3.
        if (type == Rule.Type.TEMPORARY) {
            DatePickerDialog(requireContext(), { _, year, month, day ->
                pickTime(from.withDate(year, month + 1, day))
            }, from.year, from.monthOfYear - 1, from.dayOfMonth).show()
        } else {
            pickTime(from)
        }
    }

    private fun changed() {
        render()
        // `RECURRING` passes the checked days and `TEMPORARY` does not, so for a temporary rule
        // the days set is kept only for display.
        val rule = when (type) {
            Rule.Type.ALWAYS -> null
            Rule.Type.RECURRING -> Rule.create(start, end, days, zone)
            Rule.Type.TEMPORARY -> Rule.create(start, end, zone)
        }
        // This `when` is a statement with no else, so for other device types nothing is written.
        when (val d = device) {
            is Lock -> model.setLockRule(Pair.create(d, rule))
            is WindowActuatorSystem -> model.setWindowSystemRule(Pair.create(d, rule))
            is AlarmHub -> model.setAlarmRule(Pair.create(d, rule))
        }
    }

    private fun render() {
        // The days row shows only for recurring; both time buttons are hidden for always.
        daysRow.visibility = if (type == Rule.Type.RECURRING) View.VISIBLE else View.GONE
        val timed = if (type == Rule.Type.ALWAYS) View.GONE else View.VISIBLE
        // Temporary shows date and time, the other types time only, matching what `pick` asks for.
        val format = if (type == Rule.Type.TEMPORARY) DateTimeFormat.mediumDateTime() else DateTimeFormat.shortTime()
        startButton.visibility = timed
        endButton.visibility = timed
        // Joda prints each `DateTime` in its own zone, which is the device's zone rather than the
        // phone's.
        startButton.text = getString(R.string.start_time) + " " + format.print(start)
        endButton.text = getString(R.string.end_time) + " " + format.print(end)
    }
}
