// Stand-in for com.google.firebase.Timestamp (Firebase is served by no registry here): a point in
// time as seconds and nanoseconds, as the Firestore stand-in stores it.
package com.google.firebase

import java.time.Instant
import java.util.Date

class Timestamp(val seconds: Long, val nanoseconds: Int) : Comparable<Timestamp> {
    fun toDate(): Date = Date(seconds * 1000 + nanoseconds / 1_000_000)

    override fun compareTo(other: Timestamp): Int =
        compareValuesBy(this, other, Timestamp::seconds, Timestamp::nanoseconds)

    override fun equals(other: Any?) = other is Timestamp && compareTo(other) == 0

    override fun hashCode() = (seconds * 1_000_000_000 + nanoseconds).hashCode()

    internal companion object {
        fun of(instant: Instant) = Timestamp(instant.epochSecond, instant.nano)
    }
}
