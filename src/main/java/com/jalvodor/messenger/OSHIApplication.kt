/*
 * Sets up process-wide state before any activity or worker runs. The base class injects the
 * database, the crypto manager and a deferred bot manager; onCreate then restores the saved keys
 * into the crypto manager, registers the phone account, and looks for active scheduled bots on a
 * background thread. The class also answers WorkManager's request for its configuration with
 * default settings.
 */
package com.jalvodor.messenger

import android.app.Application
import androidx.work.Configuration
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.service.BotManager
import com.jalvodor.messenger.service.OshiConnectionService
import com.jalvodor.messenger.ui.viewmodel.MainViewModel
import com.jalvodor.messenger.ui.viewmodel.dataStore
import dagger.Lazy
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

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

    @Inject lateinit var database: AppDatabase
    @Inject lateinit var botManager: Lazy<BotManager>
    @Inject lateinit var cryptoManager: CryptoManager

    override fun onCreate() {
        // Must stay first: the base call performs injection, and reading a lateinit field before
        // it throws UninitializedPropertyAccessException.
        super.onCreate()
        // The stored identity is loaded when the process starts, so that what runs without the
        // activity (a scheduled message's worker, a notification's Reply) can encrypt.
        runBlocking { MainViewModel.restoreKeys(dataStore.data.first(), cryptoManager) }
        // Calls are reported to Telecom through this self-managed phone account.
        OshiConnectionService.registerPhoneAccount(this)
        // Scheduled bots post from the app's start on; the bot manager comes up for them when
        // any is stored.
        CoroutineScope(Dispatchers.IO).launch {
            // Reads the whole bot list off the main thread, and onCreate returns without waiting
            // for it. A bot counts only when its type is exactly "scheduled" and it is enabled, so
            // with no such bot this path leaves BotManager unbuilt.
            if (database.botDao().getAllBotsList().any { it.type == "scheduled" && it.isEnabled }) botManager.get().startScheduledBots()
        }
    }
}
