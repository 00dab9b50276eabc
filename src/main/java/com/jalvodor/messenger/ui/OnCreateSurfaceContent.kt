/*
 * Fills the screen with a Surface in the theme's background colour and places the navigation shell
 * from OnCreateNavContent inside it. It passes on the same MainActivity, and it skips its body
 * when the composer reports nothing changed.
 */
package com.jalvodor.messenger.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

/**
 * Surface content within onCreate — wraps the navigation structure.
 */
internal class OnCreateSurfaceContent(
    private val mainActivity: MainActivity
) : Function2<Composer, Int, Unit> {

    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C199@7942L11,197@7836L33037:MainActivity.kt#kh7j4b")
        // The body is skipped only when the low two bits of changed equal 0b10 and the composer is
        // skipping.
        if (changed and 0b0011 != 0b0010 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1021908490, changed, -1, "com.jalvodor.messenger.ui.MainActivity.onCreate.<anonymous>.<anonymous> (MainActivity.kt:197)")
            }
            // The content key matches the one OnCreateNavContent reports in its trace event, so
            // its group is identified by the same key.
            Surface(
                modifier = Modifier.fillMaxSize(),
                shape = null,
                color = MaterialTheme.getColorScheme(composer, MaterialTheme.`$stable`).background,
                contentColor = 0L,
                tonalElevation = 0.0f,
                shadowElevation = 0.0f,
                border = null,
                content = composableLambda(composer, -559056367, true, OnCreateNavContent(mainActivity)),
                composer,
                12582918,
                122
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
