package com.brabefen.luna.alarms.common

import biweekly.util.DayOfWeek
import com.brabefen.luna.R
import com.brabefen.luna.cameras.toTitleCase
import com.brabefen.luna.model.schedule.Rule
import com.brabefen.luna.ui.common.UiText
import java.time.Duration
import java.time.LocalDateTime
import java.time.Month
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.joda.time.DateTime

object DateTimeStringFormattingUtils {

    // Parses the string form of `Rule` date-times and produces a 12 hour representation of them
    val utcTimestampFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    val twelveHourFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm:ss a")

    /**
     * This method indicates whether [startDateAndTime] is the day after [currentDateTime]
     * across a month or year boundary.
     *
     * @param startDateAndTime date-time which is checked
     * @param currentDateTime current date-time which is used as a reference
     *
     * @return true if the start falls in January of the next year while the current month is December,
     *   or in the next month of the same year on the day following the current day, else false
     */
    fun isTomorrow(
        startDateAndTime: LocalDateTime,
        currentDateTime: ZonedDateTime
    ): Boolean {
        val isNextYear = startDateAndTime.year == currentDateTime.year + 1
        val isDecemberToJanuary =
            currentDateTime.month == Month.DECEMBER && startDateAndTime.month == Month.JANUARY
        // The day of month is not compared here: any January start in the following year counts
        // while the current month is December.
        val isNextYearTransition = isNextYear && isDecemberToJanuary
        // Day-of-month is compared with tomorrow's day, so on the last day of a month plusDays(1)
        // yields 1 and a start on day 1 of the following month matches. Requiring the same year
        // keeps January, whose month.minus(1) wraps to December, out of this branch.
        val isNextMonthTransition = startDateAndTime.year == currentDateTime.year &&
            startDateAndTime.month.minus(1) == currentDateTime.month &&
            startDateAndTime.dayOfMonth == currentDateTime.plusDays(1).dayOfMonth
        return isNextYearTransition || isNextMonthTransition
    }

    /**
     * This method returns abbreviated month name based on the [dateTime].
     *
     * @param dateTime starting date-time by which abbreviated month name is resolved
     *
     * @return abbreviated month name
     */
    fun getAbbreviatedMonthText(dateTime: DateTime): String {
        // Takes the first three letters of the English enum name, such as "SEPTEMBER" to "SEP",
        // independent of the device locale.
        val startDateTime =
            LocalDateTime.parse(dateTime.toString(), utcTimestampFormatter).month.name.substring(
                startIndex = 0,
                endIndex = 3
            )
        return startDateTime.toTitleCase()
    }

    /**
     * This method indicates whether end month should be included in the formatted
     * end date-time by checking if [endDateTime] falls on a later day than [currentDateTime].
     * The year is included as well if [endDateTime] is in a later year.
     *
     * @param endDateTime ending date-time by which the formatted date and time is created
     * @param currentDateTime current date-time by which resolution is performed
     *
     * @return empty text or formatted end month text
     */
    fun getEndMonthTextIfNeeded(
        endDateTime: DateTime,
        currentDateTime: DateTime = DateTime.now()
    ): String {
        val endMonthText = buildString {
            // && binds tighter than ||, so the day comparison applies only when the months are
            // equal.
            if (currentDateTime.year < endDateTime.year ||
                currentDateTime.monthOfYear < endDateTime.monthOfYear ||
                currentDateTime.monthOfYear == endDateTime.monthOfYear && currentDateTime.dayOfMonth < endDateTime.dayOfMonth
            ) {
                // The text ends in ", " so the caller can append the end time directly. The result
                // reads "Mmm d, " and becomes "Mmm d, yyyy, " when the year is later.
                append("${getAbbreviatedMonthText(dateTime = endDateTime)} ${endDateTime.dayOfMonth}, ")
            }

            if (currentDateTime.year < endDateTime.year) {
                append("${endDateTime.year}, ")
            }
        }
        return endMonthText
    }

    /**
     * This method indicates whether the first midday label should be included in the produced
     * text by comparing [endDateTime] and [startDateTime] midday labels.
     *
     * @param startDateTime starting date-time by which  midday label is determined
     * @param endDateTime ending date-time by which  midday label is determined
     * @param is24HourFormat indicates whether the 24 hour time format is used
     *
     * @return empty text or first midday label
     */
    fun getFirstMiddayLabel(
        startDateTime: DateTime,
        endDateTime: DateTime,
        is24HourFormat: Boolean
    ): String {
        // The start label is shown only when it differs from the end label, so the result is
        // "07:00-10:00 PM" or "11:00 AM-01:00 PM". In 24-hour format both labels are empty, so the
        // result is always "".
        return if (getMiddayLabel(
                dateTime = startDateTime,
                is24HourFormat = is24HourFormat
            ) != getMiddayLabel(dateTime = endDateTime, is24HourFormat = is24HourFormat)
        ) {
            getMiddayLabel(dateTime = startDateTime, is24HourFormat = is24HourFormat)
        } else ""
    }

    /**
     * This method formats recurring [rule] in either 24 hour or 12 hour format,
     * prefixed by the recurrence days unless the rule recurs on every day of the week.
     *
     * @param rule rule which contains start and end times in which recurrence text is formed
     * @param is24HourFormat indicates whether the 24 hour time format is used
     *
     * @return formatted text representation in the following format:
     *   <days>, 19:00-22:00 (use 24h format) or <days>, 07:00-10:00 PM (use 12h format).
     */
    fun getFormattedDateTimeForRecurringAccessType(
        rule: Rule,
        is24HourFormat: Boolean
    ): String {
        val startDateTime = rule.startTime
        val endDateTime = rule.endTime

        val firstMiddayLabel =
            getFirstMiddayLabel(
                startDateTime = startDateTime,
                endDateTime = endDateTime,
                is24HourFormat = is24HourFormat
            )

        val startLocalDateTime =
            LocalDateTime.parse(rule.startTime.toString(), utcTimestampFormatter)
        val endLocalDateTime = LocalDateTime.parse(rule.endTime.toString(), utcTimestampFormatter)

        val recurringAccessText = buildString {
            append(getRecurrenceDays(rule.recurrenceDays))
            if (is24HourFormat) {
                append("${getFormattedNumber(startLocalDateTime.hour)}:")
                append(getFormattedNumber(startLocalDateTime.minute))

                append("$firstMiddayLabel-")

                append("${getFormattedNumber(endLocalDateTime.hour)}:")
                append(getFormattedNumber(endLocalDateTime.minute))
                // getMiddayLabel reads Joda's hourOfDay while the digits come from the parsed UTC
                // fields. The two agree because parsing only accepts UTC values.
                append(getMiddayLabel(rule.endTime, true))
            } else {
                // The 12-hour string has the form "<date> 07:05:00 PM". getFormattedHour and
                // getFormattedMinute read its second space-separated token.
                val startZonedDateTime =
                    LocalDateTime.parse(rule.startTime.toString(), utcTimestampFormatter)
                        .format(twelveHourFormatter)
                val endZonedDateTime =
                    LocalDateTime.parse(rule.endTime.toString(), utcTimestampFormatter)
                        .format(twelveHourFormatter)

                append("${getFormattedHour(startZonedDateTime)}:")
                append(getFormattedMinute(startZonedDateTime))
                append("$firstMiddayLabel-")

                append("${getFormattedHour(endZonedDateTime)}:")
                append(getFormattedMinute(endZonedDateTime))
                append(getMiddayLabel(rule.endTime, false))
            }
        }

        return recurringAccessText
    }

    /**
     * This method formats temporary [rule] in either 24 hour or 12 hour format,
     * the start month is included only if it is different than the current month.
     *
     * @param rule rule which contains start and end times in which recurrence text is formed
     * @param is24HourFormat indicates whether the 24 hour time format is used
     *
     * @return formatted text representation in the following format:
     *   e.g. Jan 2, 12:00 PM-01:00 AM (use 12h format)
     *   or a "today" or "tomorrow" label for dates with the current year, month, and day ("today")
     *   and the subsequent date ("tomorrow")
     */
    fun getFormattedDateTimeForTemporaryAccessType(
        rule: Rule,
        is24HourFormat: Boolean
    ): UiText {
        val startDateTime = rule.startTime
        val endDateTime = rule.endTime

        val firstMiddayLabel =
            getFirstMiddayLabel(
                startDateTime = rule.startTime,
                endDateTime = rule.endTime,
                is24HourFormat = is24HourFormat
            )

        val startZonedDateTime =
            LocalDateTime.parse(rule.startTime.toString(), utcTimestampFormatter)
                .format(twelveHourFormatter)
        val endZonedDateTime =
            LocalDateTime.parse(rule.endTime.toString(), utcTimestampFormatter)
                .format(twelveHourFormatter)

        val formattedTextList = mutableListOf<UiText>()
        // When the start is in another month, the date is written out and the today/tomorrow label
        // is not used.
        if (isStartMonthNeeded(startDateTime = startDateTime)) {
            formattedTextList.add(
                UiText.DynamicString(
                    getAbbreviatedMonthText(
                        dateTime = startDateTime
                    )
                )
            )
            formattedTextList.add(UiText.DynamicString(" "))
            formattedTextList.add(UiText.DynamicString(startDateTime.dayOfMonth.toString()))
            formattedTextList.add(UiText.DynamicString(", "))

            // The year is added only when the start is in a later year, giving "Mmm d, yyyy, "
            // before the time.
            if (isYearNeeded(startDateTime = startDateTime)) {
                formattedTextList.add(UiText.DynamicString(startDateTime.year.toString()))
                formattedTextList.add(UiText.DynamicString(", "))
            }

            // Start - Temporary Access Text
            formattedTextList.add(UiText.DynamicString(if (is24HourFormat) getFormattedNumber(startDateTime.hourOfDay) else getFormattedHour(startZonedDateTime)))
            formattedTextList.add(UiText.DynamicString(":"))
            formattedTextList.add(
                UiText.DynamicString(
                    getFormattedNumber(
                        startDateTime.minuteOfHour
                    )
                )
            )
            formattedTextList.add(UiText.DynamicString(firstMiddayLabel))

            formattedTextList.add(UiText.DynamicString("-"))
            // End - Temporary Access Text
            formattedTextList.add(
                UiText.DynamicString(
                    if (is24HourFormat) getFormattedNumber(
                        endDateTime.hourOfDay
                    ) else getFormattedHour(endZonedDateTime)
                )
            )
            formattedTextList.add(UiText.DynamicString(":"))
            formattedTextList.add(
                UiText.DynamicString(
                    getFormattedNumber(
                        endDateTime.minuteOfHour
                    )
                )
            )

            formattedTextList.add(
                UiText.DynamicString(
                    getMiddayLabel(
                        endDateTime,
                        is24HourFormat
                    )
                )
            )
        } else {
            if (is24HourFormat) {
                getTodayOrTomorrowLabelForTemporaryAccess(
                    startDateAndTime = LocalDateTime.parse(
                        rule.startTime.toString(),
                        utcTimestampFormatter
                    )
                ).let { label ->
                    when (label) {
                        is UiText.StringResource -> {
                            formattedTextList.add(UiText.StringResource(label.resId))
                            formattedTextList.add(UiText.DynamicString(", "))
                        }
                        else -> Unit
                    }
                }

                formattedTextList.add(
                    UiText.DynamicString(
                        getFormattedNumber(
                            startDateTime.hourOfDay
                        )
                    )
                )
                formattedTextList.add(UiText.DynamicString(":"))
                formattedTextList.add(
                    UiText.DynamicString(
                        getFormattedNumber(
                            startDateTime.minuteOfHour
                        )
                    )
                )
                formattedTextList.add(UiText.DynamicString(firstMiddayLabel))
                formattedTextList.add(UiText.DynamicString("-"))

                // Empty unless the end falls on a later day, giving for example "22:00-Mmm d,
                // 02:00" for a window that crosses midnight.
                formattedTextList.add(UiText.DynamicString(getEndMonthTextIfNeeded(endDateTime)))
                formattedTextList.add(
                    UiText.DynamicString(
                        getFormattedNumber(
                            endDateTime.hourOfDay
                        )
                    )
                )

                formattedTextList.add(UiText.DynamicString(":"))
                formattedTextList.add(
                    UiText.DynamicString(
                        getFormattedNumber(
                            endDateTime.minuteOfHour
                        )
                    )
                )

                formattedTextList.add(
                    UiText.DynamicString(
                        getMiddayLabel(
                            rule.endTime,
                            true
                        )
                    )
                )
            } else {
                getTodayOrTomorrowLabelForTemporaryAccess(
                    startDateAndTime = LocalDateTime.parse(
                        rule.startTime.toString(),
                        utcTimestampFormatter
                    )
                ).let { label ->
                    when (label) {
                        is UiText.StringResource -> {
                            formattedTextList.add(UiText.StringResource(label.resId))
                            formattedTextList.add(UiText.DynamicString(", "))
                        }
                        else -> Unit
                    }
                }
                formattedTextList.add(UiText.DynamicString(getFormattedHour(startZonedDateTime)))
                formattedTextList.add(UiText.DynamicString(":"))
                formattedTextList.add(UiText.DynamicString(getFormattedMinute(startZonedDateTime)))
                formattedTextList.add(UiText.DynamicString(firstMiddayLabel))
                formattedTextList.add(UiText.DynamicString("-"))

                formattedTextList.add(UiText.DynamicString(getEndMonthTextIfNeeded(endDateTime)))
                formattedTextList.add(UiText.DynamicString(getFormattedHour(endZonedDateTime)))
                formattedTextList.add(UiText.DynamicString(":"))
                formattedTextList.add(UiText.DynamicString(getFormattedMinute(endZonedDateTime)))

                formattedTextList.add(
                    UiText.DynamicString(
                        getMiddayLabel(
                            rule.endTime,
                            false
                        )
                    )
                )
            }
        }

        // The parts keep their insertion order, which is the on-screen order.
        return UiText.MixedStrings(formattedTextList)
    }

    /**
     * This method returns joined by "/" week days in which recurrence occurs.
     *
     * @param recurrenceDays recurrence days in which rule occurs
     *
     * @return joined by "/" week days in which recurrence occurs
     */
    fun getRecurrenceDays(recurrenceDays: Set<DayOfWeek>): String {
        val recurrenceDaysText = buildString {
            // A Set holds no duplicates, so a size of 7 means every weekday is present and the
            // prefix is omitted.
            if (recurrenceDays.size == 7) {
                // Every day of the week: no days prefix
            } else {
                // Days follow the Set's iteration order and are joined by "/" with a trailing ",
                // ", giving "<day1>/<day2>, ". An empty set yields just ", ".
                recurrenceDays.forEachIndexed { index, it ->
                    append(it.abbr.toTitleCase())
                    if (recurrenceDays.size != index + 1) {
                        append("/")
                    }
                }
                append(", ")
            }
        }

        return recurrenceDaysText
    }

    /**
     * Expects twelveHourFormatter output. Index 1 is "hh:mm:ss", so midnight gives "12" rather
     * than "00".
     */
    fun getFormattedHour(localDateTimeText: String): String {
        return localDateTimeText.split(" ")[1].split(":").first()
    }

    fun getFormattedMinute(localDateTimeText: String): String {
        return localDateTimeText.split(" ")[1].split(":")[1]
    }

    /**
     * This method prepends 0 to the front of any one digit number, in any other case it returns the
     * same number.
     *
     * @param time current time in hours or minutes
     *
     * @return time in hours or minutes prepended by 0 if it is necessary, else returns same time
     */
    fun getFormattedNumber(time: Int): String {
        // Pads to two digits: 5 becomes "05" and 12 stays "12".
        return if (time < 10) {
            "0$time"
        } else time.toString()
    }

    /**
     * This method returns am/pm label based on the hours in a particular [dateTime].
     *
     * @param dateTime date-time by which midday label is defined
     *
     * @return label AM or PM or empty string in case the label is not needed (using 24 hour time format)
     */
    fun getMiddayLabel(dateTime: DateTime, is24HourFormat: Boolean): String {
        return when {
            is24HourFormat -> ""
            else -> {
                when {
                    // Hours 12 to 23 are PM and 0 to 11 are AM. The leading space lets the label
                    // be appended directly after the minutes.
                    dateTime.hourOfDay > 11 -> " PM"
                    else -> " AM"
                }
            }
        }
    }

    /**
     * This method returns a new [Rule] shifted by the current default timezone offset
     * if that offset is not zero.
     *
     * @return new updated rule if needed
     */
    fun getUpdatedRuleIfNeeded(rule: Rule): Rule {
        // The offset is the one in effect now, not at the rule's own instants, so both times move
        // by the same amount even if a daylight-saving change falls between them.
        val currentTimezoneOffsetInSeconds: Int =
            ZonedDateTime.now().offset.totalSeconds
        return if (currentTimezoneOffsetInSeconds != 0) {
            // The shifted values keep their UTC zone, so utcTimestampFormatter still parses them
            // and the UTC fields now read as local wall-clock time. For example, an offset of
            // +7200 s turns 17:00Z into 19:00Z, which is shown as 19:00.
            val newStartDateTime = rule.startTime.plusSeconds(currentTimezoneOffsetInSeconds)
            val newEndDateTime = rule.endTime.plusSeconds(currentTimezoneOffsetInSeconds)
            // An empty recurrenceDays selects the factory without days, so temporary rules stay
            // temporary after shifting.
            if (rule.recurrenceDays.isNotEmpty()) {
                Rule.create(
                    newStartDateTime,
                    newEndDateTime,
                    rule.recurrenceDays,
                    rule.timezone
                )
            } else {
                Rule.create(
                    newStartDateTime,
                    newEndDateTime,
                    rule.timezone
                )
            }
        } else {
            // With a zero offset the same instance is returned, not a copy.
            rule
        }
    }

    /**
     * This method returns ui text based on the provided [startLocalDateTime]
     * within time frame of 30 minutes compared to current LocalDateTime of the system.
     *
     * @param hasAccessToAllSecurityAreas if the user has access to all security areas or not
     * @param securityAreaName the security area name
     * @param startLocalDateTime starting local date-time by which the resolution is performed
     *
     * @return ui text for the minutes if it is between 1 and 30, else empty text
     */
    fun getTextIfAccessInLessThan30Minutes(
        startLocalDateTime: LocalDateTime,
        hasAccessToAllSecurityAreas: Boolean,
        securityAreaName: String
    ): UiText {
        val diff = Duration.between(LocalDateTime.now(), startLocalDateTime).seconds.toInt()

        // Rounds positive differences up to whole minutes: 60 s gives 1, 61 s gives 2, 1800 s
        // gives 30 and 1801 s gives 31, which falls outside the range. Integer division truncates
        // toward zero, so -30 s gives 0, which also falls outside the range.
        val timeUntilInMinutes =
            diff.div(60).let {
                if (diff.rem(60) <= 0) {
                    it
                } else it.plus(1)
            }
        return when {
            // The all-areas check comes first; the single-area string is used only when
            // hasAccessToAllSecurityAreas is false.
            hasAccessToAllSecurityAreas && timeUntilInMinutes in 1..30 -> UiText.StringResource(
                R.string.card_grid_access_expire_in_all_areas,
                timeUntilInMinutes
            )
            timeUntilInMinutes in 1..30 -> UiText.StringResource(
                resId = R.string.card_grid_access_expire_in_single_area,
                securityAreaName,
                timeUntilInMinutes
            )
            else -> UiText.DynamicString("")
        }
    }

    /**
     * This method returns "today" or "tomorrow" label based on the [startDateAndTime]
     * and [currentDateTime].
     * Dates with the current year, month, and day indicate "today" and the subsequent date indicates "tomorrow".
     *
     * @param startDateAndTime date-time which is used to determine "today" and "tomorrow" labels
     * @param currentDateTime current date-time which is used as a reference for resolution
     *
     * @return either "today" or "tomorrow" label or empty text
     */
    fun getTodayOrTomorrowLabelForTemporaryAccess(
        startDateAndTime: LocalDateTime,
        currentDateTime: ZonedDateTime = ZonedDateTime.now()
    ): UiText {
        val isThisYear = startDateAndTime.year == currentDateTime.year
        val isThisMonth = startDateAndTime.month == currentDateTime.month
        val isSameDay = startDateAndTime.dayOfMonth == currentDateTime.dayOfMonth
        // On the last day of a month, dayOfMonth + 1 can never match, so the month and year
        // crossover is left to isTomorrow.
        val isNextDay = startDateAndTime.dayOfMonth == currentDateTime.dayOfMonth + 1
        val isTomorrow = isTomorrow(
            startDateAndTime = startDateAndTime,
            currentDateTime = currentDateTime
        )
        return when {
            // "Today" is tested before "tomorrow", so a start matching both yields "today".
            isThisYear && isThisMonth && isSameDay -> UiText.StringResource(R.string.mca_main_access_info_header_today)
            isTomorrow || (isThisYear && isThisMonth && isNextDay) -> UiText.StringResource(R.string.mca_main_access_info_header_tomorrow)
            else -> UiText.DynamicString("")
        }
    }

    /**
     * This method indicates whether start month is needed in the produced text by comparing
     * if the [startDateTime] has a different month than current month.
     *
     * @param startDateTime starting date-time by which current month is compared
     *
     * @return true if the month of [startDateTime] is different than the current month,
     * else false
     */
    fun isStartMonthNeeded(startDateTime: DateTime): Boolean {
        // The same month in a different year also returns true.
        return DateTime.now().monthOfYear != startDateTime.monthOfYear ||
            DateTime.now().year != startDateTime.year
    }

    /**
     * This method indicates whether year is needed in the produced text by comparing
     * if the [startDateTime] has a later year than the current year.
     *
     * @param startDateTime starting date-time by which current year is compared
     *
     * @return true if the year of the [startDateTime] is after the current year,
     * else false
     */
    fun isYearNeeded(startDateTime: DateTime): Boolean {
        return DateTime.now().year < startDateTime.year
    }
}
