package com.jalvodor.messenger

import android.app.Application
import androidx.work.Configuration
import dagger.hilt.android.HiltAndroidApp

/**
 * The application class named in the manifest. Its base class, written in the shape Hilt
 * generates, builds the singleton component that the activity, the view models and
 * [com.jalvodor.messenger.service.ScheduledMessageWorker]'s entry point are served from.
 */
@HiltAndroidApp(Application::class)
class OSHIApplication : Hilt_OSHIApplication(), Configuration.Provider {
    /** WorkManager starts on first use with this configuration; no start-up provider starts it. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
