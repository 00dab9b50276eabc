/*
 * Implements contact storage on SQLite through Room. The constructor builds two adapters once;
 * they bind a Contact into an INSERT OR REPLACE statement and an UPDATE OR ABORT statement. Each
 * query method binds its argument, walks a cursor and rebuilds Contact objects column by column.
 * The Flow methods watch the contacts table so the query runs again after each write, and they
 * keep their bound statement until the callable is finalized. The suspend reads run once and
 * release the statement as soon as the cursor closes, and every write runs in its own transaction.
 */
package com.jalvodor.messenger.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalvodor.messenger.data.model.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room data access for contacts. A contact row is keyed by its public key, so inserting a
 * known key replaces the stored contact.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ContactDao_Impl implements ContactDao {
  // Shared by both adapters and all queries; transactions and table-change tracking all go through
  // this one database.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Contact> __insertionAdapterOfContact;

  private final EntityDeletionOrUpdateAdapter<Contact> __updateAdapterOfContact;

  public ContactDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfContact = new EntityInsertionAdapter<Contact>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Seven placeholders, which bind fills in this same order. A column added to Contact must
        // be added both here and in bind, at the same index.
        return "INSERT OR REPLACE INTO `contacts` (`publicKey`,`alias`,`profilePicture`,`isVerified`,`isBlocked`,`lastSeen`,`createdAt`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Contact entity) {
        // Only profilePicture and lastSeen have null branches; every other field is bound as a
        // present value.
        statement.bindString(1, entity.getPublicKey());
        statement.bindString(2, entity.getAlias());
        // A contact without a picture stores NULL, and the readers below turn that back into a
        // null array.
        if (entity.getProfilePicture() == null) {
          statement.bindNull(3);
        } else {
          statement.bindBlob(3, entity.getProfilePicture());
        }
        // Booleans are stored as 1 or 0.
        final int _tmp = entity.isVerified() ? 1 : 0;
        statement.bindLong(4, _tmp);
        final int _tmp_1 = entity.isBlocked() ? 1 : 0;
        statement.bindLong(5, _tmp_1);
        if (entity.getLastSeen() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getLastSeen());
        }
        statement.bindLong(7, entity.getCreatedAt());
      }
    };
    this.__updateAdapterOfContact = new EntityDeletionOrUpdateAdapter<Contact>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The eighth placeholder is the WHERE key. OR ABORT means a constraint failure aborts this
        // statement instead of replacing another row.
        return "UPDATE OR ABORT `contacts` SET `publicKey` = ?,`alias` = ?,`profilePicture` = ?,`isVerified` = ?,`isBlocked` = ?,`lastSeen` = ?,`createdAt` = ? WHERE `publicKey` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Contact entity) {
        statement.bindString(1, entity.getPublicKey());
        statement.bindString(2, entity.getAlias());
        if (entity.getProfilePicture() == null) {
          statement.bindNull(3);
        } else {
          statement.bindBlob(3, entity.getProfilePicture());
        }
        final int _tmp = entity.isVerified() ? 1 : 0;
        statement.bindLong(4, _tmp);
        final int _tmp_1 = entity.isBlocked() ? 1 : 0;
        statement.bindLong(5, _tmp_1);
        if (entity.getLastSeen() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getLastSeen());
        }
        statement.bindLong(7, entity.getCreatedAt());
        // The key is bound again for WHERE, so the row being set is also the row being matched.
        // For example, a contact passed with a changed publicKey matches no stored row, and
        // nothing is updated.
        statement.bindString(8, entity.getPublicKey());
      }
    };
  }

  // Re-runs whenever the contacts table changes; contacts come sorted by alias, ignoring case.
  @Override
  public Flow<List<Contact>> getAllContacts() {
    final String _sql = "SELECT * FROM contacts ORDER BY alias COLLATE NOCASE ASC";
    // The query has no arguments, so the pooled statement is acquired with 0 bind slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The argument false means the query runs outside a transaction. "contacts" is the only table
    // watched, so writes to other tables never make this list emit.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"contacts"}, new Callable<List<Contact>>() {
      @Override
      @NonNull
      public List<Contact> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name on each run, so the column order of SELECT *
          // does not matter. A missing column throws instead of reading the wrong field.
          final int _cursorIndexOfPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKey");
          final int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "alias");
          final int _cursorIndexOfProfilePicture = CursorUtil.getColumnIndexOrThrow(_cursor, "profilePicture");
          final int _cursorIndexOfIsVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "isVerified");
          final int _cursorIndexOfIsBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlocked");
          final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeen");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // The list is sized to the row count. An empty table yields an empty list, never null.
          final List<Contact> _result = new ArrayList<Contact>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Contact _item;
            final String _tmpPublicKey;
            _tmpPublicKey = _cursor.getString(_cursorIndexOfPublicKey);
            final String _tmpAlias;
            _tmpAlias = _cursor.getString(_cursorIndexOfAlias);
            final byte[] _tmpProfilePicture;
            if (_cursor.isNull(_cursorIndexOfProfilePicture)) {
              _tmpProfilePicture = null;
            } else {
              _tmpProfilePicture = _cursor.getBlob(_cursorIndexOfProfilePicture);
            }
            final boolean _tmpIsVerified;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsVerified);
            // Any non-zero value reads as true, for example 1 or 2; only 0 reads as false.
            _tmpIsVerified = _tmp != 0;
            final boolean _tmpIsBlocked;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsBlocked);
            _tmpIsBlocked = _tmp_1 != 0;
            final Long _tmpLastSeen;
            // isNull is checked first because getLong returns 0 for NULL, which would turn a
            // missing lastSeen into time 0.
            if (_cursor.isNull(_cursorIndexOfLastSeen)) {
              _tmpLastSeen = null;
            } else {
              _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            // The arguments must stay in the order of the Contact constructor's parameters: key,
            // alias, picture, the two flags, lastSeen, createdAt.
            _item = new Contact(_tmpPublicKey,_tmpAlias,_tmpProfilePicture,_tmpIsVerified,_tmpIsBlocked,_tmpLastSeen,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is released only when the callable is finalized, because every run after a
        // table change reuses this same statement.
        _statement.release();
      }
    });
  }

  @Override
  public Object getAllContactsList(final Continuation<? super List<Contact>> $completion) {
    final String _sql = "SELECT * FROM contacts ORDER BY alias COLLATE NOCASE ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal lets the running query stop when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Runs a single read-only query, so the list is a snapshot that does not follow later writes.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Contact>>() {
      @Override
      @NonNull
      public List<Contact> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKey");
          final int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "alias");
          final int _cursorIndexOfProfilePicture = CursorUtil.getColumnIndexOrThrow(_cursor, "profilePicture");
          final int _cursorIndexOfIsVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "isVerified");
          final int _cursorIndexOfIsBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlocked");
          final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeen");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final List<Contact> _result = new ArrayList<Contact>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Contact _item;
            final String _tmpPublicKey;
            _tmpPublicKey = _cursor.getString(_cursorIndexOfPublicKey);
            final String _tmpAlias;
            _tmpAlias = _cursor.getString(_cursorIndexOfAlias);
            final byte[] _tmpProfilePicture;
            if (_cursor.isNull(_cursorIndexOfProfilePicture)) {
              _tmpProfilePicture = null;
            } else {
              _tmpProfilePicture = _cursor.getBlob(_cursorIndexOfProfilePicture);
            }
            final boolean _tmpIsVerified;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsVerified);
            _tmpIsVerified = _tmp != 0;
            final boolean _tmpIsBlocked;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsBlocked);
            _tmpIsBlocked = _tmp_1 != 0;
            final Long _tmpLastSeen;
            if (_cursor.isNull(_cursorIndexOfLastSeen)) {
              _tmpLastSeen = null;
            } else {
              _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new Contact(_tmpPublicKey,_tmpAlias,_tmpProfilePicture,_tmpIsVerified,_tmpIsBlocked,_tmpLastSeen,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released right after the cursor, because this statement is used for exactly one run.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getContactByPublicKey(final String publicKey, final Continuation<? super Contact> $completion) {
    final String _sql = "SELECT * FROM contacts WHERE publicKey = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // publicKey fills the only placeholder, at index 1.
    _statement.bindString(_argIndex, publicKey);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Contact>() {
      @Override
      @Nullable
      public Contact call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKey");
          final int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "alias");
          final int _cursorIndexOfProfilePicture = CursorUtil.getColumnIndexOrThrow(_cursor, "profilePicture");
          final int _cursorIndexOfIsVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "isVerified");
          final int _cursorIndexOfIsBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlocked");
          final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeen");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final Contact _result;
          // Only the first row is read, since at most one row has a given public key. No match
          // leaves the result null.
          if (_cursor.moveToFirst()) {
            final String _tmpPublicKey;
            _tmpPublicKey = _cursor.getString(_cursorIndexOfPublicKey);
            final String _tmpAlias;
            _tmpAlias = _cursor.getString(_cursorIndexOfAlias);
            final byte[] _tmpProfilePicture;
            if (_cursor.isNull(_cursorIndexOfProfilePicture)) {
              _tmpProfilePicture = null;
            } else {
              _tmpProfilePicture = _cursor.getBlob(_cursorIndexOfProfilePicture);
            }
            final boolean _tmpIsVerified;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsVerified);
            _tmpIsVerified = _tmp != 0;
            final boolean _tmpIsBlocked;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsBlocked);
            _tmpIsBlocked = _tmp_1 != 0;
            final Long _tmpLastSeen;
            if (_cursor.isNull(_cursorIndexOfLastSeen)) {
              _tmpLastSeen = null;
            } else {
              _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _result = new Contact(_tmpPublicKey,_tmpAlias,_tmpProfilePicture,_tmpIsVerified,_tmpIsBlocked,_tmpLastSeen,_tmpCreatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Emits null while no contact has the key, and again after it is removed.
  @Override
  public Flow<Contact> getContactFlow(final String publicKey) {
    final String _sql = "SELECT * FROM contacts WHERE publicKey = ?";
    // Maps the row exactly as getContactByPublicKey does, but the statement stays bound to
    // publicKey for every run after a table change.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, publicKey);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"contacts"}, new Callable<Contact>() {
      @Override
      @Nullable
      public Contact call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKey");
          final int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "alias");
          final int _cursorIndexOfProfilePicture = CursorUtil.getColumnIndexOrThrow(_cursor, "profilePicture");
          final int _cursorIndexOfIsVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "isVerified");
          final int _cursorIndexOfIsBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlocked");
          final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeen");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final Contact _result;
          if (_cursor.moveToFirst()) {
            final String _tmpPublicKey;
            _tmpPublicKey = _cursor.getString(_cursorIndexOfPublicKey);
            final String _tmpAlias;
            _tmpAlias = _cursor.getString(_cursorIndexOfAlias);
            final byte[] _tmpProfilePicture;
            if (_cursor.isNull(_cursorIndexOfProfilePicture)) {
              _tmpProfilePicture = null;
            } else {
              _tmpProfilePicture = _cursor.getBlob(_cursorIndexOfProfilePicture);
            }
            final boolean _tmpIsVerified;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsVerified);
            _tmpIsVerified = _tmp != 0;
            final boolean _tmpIsBlocked;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsBlocked);
            _tmpIsBlocked = _tmp_1 != 0;
            final Long _tmpLastSeen;
            if (_cursor.isNull(_cursorIndexOfLastSeen)) {
              _tmpLastSeen = null;
            } else {
              _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _result = new Contact(_tmpPublicKey,_tmpAlias,_tmpProfilePicture,_tmpIsVerified,_tmpIsBlocked,_tmpLastSeen,_tmpCreatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released on finalize for the same reason as in getAllContacts: runs after a table change
        // reuse this statement.
        _statement.release();
      }
    });
  }

  @Override
  public Object insert(final Contact contact, final Continuation<? super Unit> $completion) {
    // The argument true marks this as a write. If the adapter throws, the success flag is never
    // set and endTransaction discards the insert.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // A replaced row keeps none of its old values. createdAt, isBlocked, lastSeen and the
          // picture all come from the contact passed in.
          __insertionAdapterOfContact.insert(contact);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Rewrites the row with the same public key; an unknown key changes nothing.
  @Override
  public Object update(final Contact contact, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Runs the UPDATE for this one contact. The count of changed rows is dropped, so the
          // caller cannot tell whether a row matched.
          __updateAdapterOfContact.handle(contact);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // The list is empty because every column maps directly to a string, blob, integer or boolean.
    return Collections.emptyList();
  }
}
