/*
 * Measures how far a date lies from a reference date, which defaults to the current time, in whole
 * seconds, minutes, hours, days, weeks and months, and sorts it into seven past-to-future
 * categories. Each unit count first truncates both dates to the start of that unit, so it counts
 * boundaries crossed, not time elapsed. Every result is computed on first read and then cached.
 * Positive unit counts mean the date falls after the reference.
 */
package com.brabefen.luna.orchestra.util

import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Hours
import org.joda.time.Minutes
import org.joda.time.Months
import org.joda.time.Seconds
import org.joda.time.Weeks

class RelativeDateTime(
    val date: DateTime,
    val relativeToDate: DateTime
) {
    /**
     * The clock is read once here, so later reads of this instance keep measuring against that
     * same moment.
     */
    constructor(date: DateTime) : this(date, DateTime.now())

    /**
     * Wraps Kotlin lazy so each initializer runs with this instance as its receiver; the default
     * mode locks on first access.
     */
    private fun <T> memoize(mode: LazyThreadSafetyMode = LazyThreadSafetyMode.SYNCHRONIZED, initializer: RelativeDateTime.() -> T) = lazy(mode) { this.initializer() }

    /**
     * Cached with no locking, unlike the other cached values.
     */
    val relativeDateType by memoize(LazyThreadSafetyMode.NONE) {
        computeRelativeDateType(this)
    }

    val relativeMilliseconds by memoize {
        // Uses the companion minus operator, so the result is date millis minus reference millis:
        // positive when date is later.
        date - relativeToDate
    }

    val relativeSeconds get() = secondsPeriod.seconds

    val relativeMinutes get() = minutesPeriod.minutes

    val relativeHours get() = hoursPeriod.hours

    val relativeDays get() = daysPeriod.days

    val relativeWeeks get() = weeksPeriod.weeks

    val relativeMonths get() = monthsPeriod.months

    /**
     * Collapses the seven date types into three: earlier, equal, or later than the reference.
     */
    val relativity get() = when(relativeDateType) {
        RelativeDateType.PAST, RelativeDateType.YESTERDAY, RelativeDateType.TODAY_PAST -> Relativity.BEFORE
        RelativeDateType.NOW -> Relativity.CURRENT
        RelativeDateType.TODAY_FUTURE, RelativeDateType.TOMORROW, RelativeDateType.FUTURE -> Relativity.AFTER
    }

    private val secondsPeriod by memoize {
        computeRelativeSeconds(this)
    }

    private val minutesPeriod by memoize {
        computeRelativeMinutes(this)
    }

    private val hoursPeriod by memoize {
        computeRelativeHours(this)
    }

    private val daysPeriod by memoize {
        computeRelativeDays(this)
    }

    private val weeksPeriod by memoize {
        computeRelativeWeeks(this)
    }

    private val monthsPeriod by memoize {
        computeRelativeMonths(this)
    }

    companion object {
        operator fun DateTime.minus(other: DateTime) = millis - other.millis

        /**
         * Only used to build the minus-one-day bound in computeRelativeDateType.
         */
        operator fun Days.unaryMinus(): Days = Days.days(-days)

        private fun computeRelativeSeconds(time: RelativeDateTime) : Seconds {
            // Example: 10:00:00.900 to 10:00:01.100 gives 1 second although only 200 ms elapsed.
            return Seconds.secondsBetween(time.relativeToDate.withMillisOfSecond(0), time.date.withMillisOfSecond(0))
        }

        private fun computeRelativeMinutes(time: RelativeDateTime) : Minutes {
            return Minutes.minutesBetween(
                time.relativeToDate.withMillisOfSecond(0).withSecondOfMinute(0),
                time.date.withMillisOfSecond(0).withSecondOfMinute(0)
            )
        }

        private fun computeRelativeHours(time: RelativeDateTime) : Hours {
            return Hours.hoursBetween(
                time.relativeToDate.withMillisOfSecond(0).withSecondOfMinute(0).withMinuteOfHour(0),
                time.date.withMillisOfSecond(0).withSecondOfMinute(0).withMinuteOfHour(0)
            )
        }

        /**
         * Example: 23:59 to 00:01 on the next day gives 1 day.
         */
        private fun computeRelativeDays(time: RelativeDateTime) : Days {
            return Days.daysBetween(
                time.relativeToDate.withTimeAtStartOfDay(),
                time.date.withTimeAtStartOfDay()
            )
        }

        /**
         * Both dates move to the Monday of their week, so any two days in the same week give 0.
         */
        private fun computeRelativeWeeks(time: RelativeDateTime) : Weeks {
            return Weeks.weeksBetween(
                time.relativeToDate.withTimeAtStartOfDay().withDayOfWeek(1),
                time.date.withTimeAtStartOfDay().withDayOfWeek(1)
            )
        }

        private fun computeRelativeMonths(time: RelativeDateTime) : Months {
            return Months.monthsBetween(
                time.relativeToDate.withTimeAtStartOfDay().withDayOfMonth(1),
                time.date.withTimeAtStartOfDay().withDayOfMonth(1)
            )
        }

        private fun computeRelativeDateType(time: RelativeDateTime) : RelativeDateType {
            // The arguments are in reverse order to the unit counts, so a positive value means
            // date is before the reference; for example, a date one calendar day earlier gives 1
            // and maps to YESTERDAY.
            val days = Days.daysBetween(time.date.withTimeAtStartOfDay(), time.relativeToDate.withTimeAtStartOfDay())
            val negativeDayOne = -Days.ONE

            return when {
                days < negativeDayOne -> RelativeDateType.FUTURE
                days == negativeDayOne -> RelativeDateType.TOMORROW
                days == Days.ONE -> RelativeDateType.YESTERDAY
                days > Days.ONE -> RelativeDateType.PAST
                else -> {
                    // Reached only on the same calendar day; gaps under one second truncate to
                    // zero and count as NOW.
                    val seconds = Seconds.secondsBetween(time.date, time.relativeToDate)
                    when {
                        seconds == Seconds.ZERO -> RelativeDateType.NOW
                        seconds > Seconds.ZERO -> RelativeDateType.TODAY_PAST
                        else -> RelativeDateType.TODAY_FUTURE
                    }
                }
            }
        }
    }

    enum class RelativeDateType {
        PAST,
        YESTERDAY,
        TODAY_PAST,
        NOW,
        TODAY_FUTURE,
        TOMORROW,
        FUTURE
    }

    enum class Relativity {
        BEFORE,
        CURRENT,
        AFTER
    }
}
