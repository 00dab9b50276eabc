/*
 * Declares contact storage keyed by publicKey. Each read comes as a Flow that emits again after a
 * write to the table, or as a one-shot suspend call. insert overwrites a row whose key already
 * exists, while update only rewrites a row that is already stored.
 */
package com.jalvodor.messenger.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.jalvodor.messenger.data.model.Contact
import kotlinx.coroutines.flow.Flow

/**
 * Saved contacts, keyed by public key.
 */
@Dao
interface ContactDao {
    @Query("SELECT * FROM contacts ORDER BY alias COLLATE NOCASE ASC")
    fun getAllContacts(): Flow<List<Contact>>

    @Query("SELECT * FROM contacts ORDER BY alias COLLATE NOCASE ASC")
    suspend fun getAllContactsList(): List<Contact>

    @Query("SELECT * FROM contacts WHERE publicKey = :publicKey")
    suspend fun getContactByPublicKey(publicKey: String): Contact?

    @Query("SELECT * FROM contacts WHERE publicKey = :publicKey")
    fun getContactFlow(publicKey: String): Flow<Contact?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(contact: Contact)

    @Update
    suspend fun update(contact: Contact)
}
