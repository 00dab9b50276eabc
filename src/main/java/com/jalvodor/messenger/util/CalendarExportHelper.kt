package com.jalvodor.messenger.util

import android.content.Context

/**
 * Calendar export helper the graph provides (built by AppModule from the application context);
 * no screen calls a member of it yet.
 */
class CalendarExportHelper(context: Context)
