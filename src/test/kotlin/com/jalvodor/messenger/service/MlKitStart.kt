/*
 * Starts ML Kit once per process for tests: MlKitContext.getInstance throws IllegalStateException
 * until the init provider has run, and the catch then runs that provider under the app's
 * authority.
 */
package com.jalvodor.messenger.service

import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.robolectric.Robolectric

/**
 * Robolectric does not create the manifest's content providers, so the tests run ML Kit's own
 * init provider (declared in the manifest) themselves before an NLPManager is built; ML Kit's
 * context is process-wide, so it starts once.
 */
object MlKitStart {
    fun run() {
        try {
            MlKitContext.getInstance()
        } catch (e: IllegalStateException) {
            Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.jalvodor.messenger.mlkitinitprovider")
        }
    }
}
