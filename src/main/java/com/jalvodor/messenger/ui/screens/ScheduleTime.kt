package com.jalvodor.messenger.ui.screens

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Pattern the scheduling dialogs show and read times in (local time zone). */
private const val SCHEDULE_TIME_PATTERN = "yyyy-MM-dd HH:mm"

/** Formats epoch millis for the scheduled lists and the dialogs' default value. */
internal fun formatScheduleTime(timeMs: Long): String =
    SimpleDateFormat(SCHEDULE_TIME_PATTERN, Locale.getDefault()).format(Date(timeMs))

/**
 * Reads a time typed in the dialogs; null when the text does not parse or names a time that has
 * already passed.
 */
internal fun parseScheduleTime(text: String, nowMs: Long = System.currentTimeMillis()): Long? {
    val format = SimpleDateFormat(SCHEDULE_TIME_PATTERN, Locale.getDefault()).apply { isLenient = false }
    val time = try { format.parse(text.trim())?.time } catch (_: java.text.ParseException) { null }
    return time?.takeIf { it > nowMs }
}
