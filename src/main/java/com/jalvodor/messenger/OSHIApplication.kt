package com.jalvodor.messenger

import android.app.Application
import com.jalvodor.messenger.service.OshiConnectionService
import dagger.hilt.android.HiltAndroidApp

/**
 * The application class named in the manifest. Its base class, written in the shape Hilt
 * generates, builds the singleton component that the activity, the view models and
 * [com.jalvodor.messenger.service.ScheduledMessageWorker]'s entry point are served from.
 */
@HiltAndroidApp(Application::class)
class OSHIApplication : Hilt_OSHIApplication() {

    override fun onCreate() {
        super.onCreate()
        // Calls are reported to Telecom through this self-managed phone account.
        OshiConnectionService.registerPhoneAccount(this)
    }
}
