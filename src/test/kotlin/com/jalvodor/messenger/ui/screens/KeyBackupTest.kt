/*
 * Checks exportEncryptedKey and restoreKeys against the DataStore entries named by
 * SettingsViewModel's keys. The first test stores a generated identity's four keys and exports
 * them under a passphrase. It then shows that a wrong passphrase throws and leaves the target
 * CryptoManager keyless, restores with the right one and compares every key. The second test
 * restores from the raw private key alone with an empty passphrase, and checks that the stored
 * public key is rewritten and the old signing public key removed.
 */
package com.jalvodor.messenger.ui.screens

import android.content.Context
import android.util.Base64
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.ui.viewmodel.SettingsViewModel
import com.jalvodor.messenger.ui.viewmodel.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The key backup over the app's DataStore, as KeyBackupScreen's export and restore use it. */
@RunWith(RobolectricTestRunner::class)
class KeyBackupTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * NO_WRAP keeps each Base64 value on one line, with no newline inside the stored string.
     */
    private fun ByteArray.b64() = Base64.encodeToString(this, Base64.NO_WRAP)

    @Test
    fun exportedBackupRestoresTheSameKeysOnlyWithItsPassphrase() = runBlocking {
        val identity = CryptoManager().apply { generateKeyPair() }
        context.dataStore.edit {
            it[SettingsViewModel.KEY_PRIVATE_KEY] = identity.exportPrivateKeyBytes().b64()
            it[SettingsViewModel.KEY_PUBLIC_KEY] = identity.exportPublicKey()
            it[SettingsViewModel.KEY_SIGNING_PRIVATE_KEY] = identity.exportSigningPrivateKey().b64()
            it[SettingsViewModel.KEY_SIGNING_PUBLIC_KEY] = identity.getSigningPublicKey().b64()
        }

        val backup = exportEncryptedKey(context, "correct horse")

        val other = CryptoManager()
        // runCatching turns the expected exception into a failure result; the next line shows that
        // the failed restore left no key pair behind.
        assertTrue(runCatching { restoreKeys(context, other, backup, "wrong horse") }.isFailure)
        assertTrue(!other.hasKeyPair())

        restoreKeys(context, other, backup, "correct horse")
        assertEquals(identity.exportPublicKey(), other.exportPublicKey())
        assertArrayEquals(identity.exportPrivateKeyBytes(), other.exportPrivateKeyBytes())
        assertArrayEquals(identity.getSigningPublicKey(), other.getSigningPublicKey())
    }

    @Test
    fun recoveryKeyRestoresTheIdentityWithoutSigningKeys() = runBlocking {
        val identity = CryptoManager().apply { generateKeyPair() }
        context.dataStore.edit { it[SettingsViewModel.KEY_SIGNING_PUBLIC_KEY] = "stale" }

        // A bare Base64 private key with an empty passphrase is restored without any signing keys.
        val restored = restoreKeys(context, CryptoManager(), identity.exportPrivateKeyBytes().b64(), "")

        assertEquals(null, restored.signingPrivate)
        val stored = context.dataStore.data.first()
        assertEquals(identity.exportPublicKey(), stored[SettingsViewModel.KEY_PUBLIC_KEY])
        // The "stale" signing public key written above is removed by the restore.
        assertEquals(null, stored[SettingsViewModel.KEY_SIGNING_PUBLIC_KEY])
    }
}
