package com.jalvodor.messenger.service

import android.content.Context
import com.jalvodor.messenger.network.encryption.CryptoManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Safety-number service the graph provides (AppModule); no caller uses a member of it yet.
 */
@Singleton
class SafetyNumberManager @Inject constructor(
    @ApplicationContext context: Context,
    cryptoManager: CryptoManager
)
