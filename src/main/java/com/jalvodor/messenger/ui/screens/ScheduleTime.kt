/*
 * Formats and parses the date-time text of the scheduling dialogs with one fixed pattern, in the
 * default locale and time zone, so a time formatted here parses back to the same minute.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.jalvodor.messenger.R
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
    // Strict parsing rejects out-of-range fields such as month 13 or minute 60 instead of rolling
    // them into the next unit. A new formatter is built on every call.
    val format = SimpleDateFormat(SCHEDULE_TIME_PATTERN, Locale.getDefault()).apply { isLenient = false }
    val time = try { format.parse(text.trim())?.time } catch (_: java.text.ParseException) { null }
    // The time must be strictly later than nowMs, so a time equal to now is rejected too.
    return time?.takeIf { it > nowMs }
}

/** The dialogs' time field; [valid] tells whether [text] parses to a future time. */
@Composable
internal fun ScheduleTimeField(text: String, valid: Boolean, onTextChange: (String) -> Unit) {
    OutlinedTextField(
        value = text,
        onValueChange = onTextChange,
        label = { Text(stringResource(R.string.account_when)) },
        isError = !valid,
        supportingText = { if (!valid) Text(stringResource(R.string.account_when_invalid)) },
        singleLine = true,
    )
}
