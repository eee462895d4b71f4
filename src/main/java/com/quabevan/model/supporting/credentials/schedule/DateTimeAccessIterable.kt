package com.quabevan.model.supporting.credentials.schedule

import biweekly.property.RecurrenceRule
import biweekly.util.com.google.ical.compat.javautil.DateIterable
import biweekly.util.com.google.ical.compat.javautil.DateIterator
import biweekly.util.com.google.ical.compat.javautil.DateIteratorFactory
import biweekly.util.com.google.ical.iter.RecurrenceIteratorFactory
import biweekly.util.com.google.ical.values.DateTimeValueImpl
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * Iterates the occurrences of an RRULE from a start time and yields each one in the given zone.
 */
class DateTimeAccessIterable(
    startDateTime: DateTime,
    rrule: RecurrenceRule,
    private val timezone: DateTimeZone
) : Iterable<DateTime> {
    private var startDateTime: DateTime
    private val rruleIterable: DateIterable

    init {
        this.startDateTime = startDateTime
        //match the time zone of the rrule:
        this.startDateTime = this.startDateTime.withZone(timezone)
        val datimeValue = DateTimeValueImpl(
            this.startDateTime.year,
            this.startDateTime.monthOfYear,
            this.startDateTime.dayOfMonth,
            this.startDateTime.hourOfDay,
            this.startDateTime.minuteOfHour,
            0 /*sec*/
        )
        rruleIterable = DateIteratorFactory.createDateIterable(
            RecurrenceIteratorFactory.createRecurrenceIterable(
                rrule.value,
                /* dtStart = */ datimeValue,
                timezone.toTimeZone()
            )
        )
    }


    /**
     * Each call starts a fresh pass from the start time.
     */
    override fun iterator(): Iterator<DateTime> {
        return DateTimeIteratorWrapper(rruleIterable)
    }
    inner class DateTimeIteratorWrapper(original: DateIterable) : Iterator<DateTime> {
        private val original : DateIterator = original.iterator()
        /**
         * Returns `true` if the iteration has more elements. (In other
         * words, returns `true` if [next][.next] would
         * return an element rather than throwing an exception.)
         *
         * @return `true` if the iteration has more elements
         */
        override operator fun hasNext(): Boolean {
            return original.hasNext()
        }

        /**
         * Returns the next element in the iteration.
         *
         * @return the next element in the iteration
         * @throws NoSuchElementException iteration has no more elements
         */
        override operator fun next(): DateTime {
            // The instant from the date iterator is kept unchanged and only re-expressed in
            // timezone.
            return DateTime(original.next(), DateTimeZone.UTC)
                .withZone(timezone)
        }

    }
}
