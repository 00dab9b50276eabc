/*
 * Implements MessageDao on a RoomDatabase by mapping each Message to the 21 columns of the
 * messages table and back. Reads build one Message per cursor row, turning 0/1 integers into
 * booleans, NULL into null and stored names into DeliveryMethod and MediaType constants. The two
 * Flow reads hand their callable to CoroutinesRoom.createFlow, which runs it again each time the
 * messages table is invalidated, while getMessageById runs once. Writes go through adapters and
 * shared statements set up once in the constructor, and each call runs in its own transaction, so
 * a failure rolls back only that call. The insert and update adapters bind columns in the exact
 * order their SQL lists them.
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
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalvodor.messenger.data.model.DeliveryMethod;
import com.jalvodor.messenger.data.model.MediaType;
import com.jalvodor.messenger.data.model.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room data access for one-to-one messages. Enum columns are stored by constant name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageDao_Impl implements MessageDao {
  // Every query, statement and transaction in this class runs against this one database; the
  // adapters and shared statements below are tied to it when they are built.
  private final RoomDatabase __db;

  // Used only by insert; its INSERT OR REPLACE text means a Message whose key clashes with a
  // stored row overwrites that row rather than failing.
  private final EntityInsertionAdapter<Message> __insertionAdapterOfMessage;

  // Used only by update; its WHERE clause matches on id, so an update for an id that is not stored
  // changes nothing and raises no error.
  private final EntityDeletionOrUpdateAdapter<Message> __updateAdapterOfMessage;

  // Each shared statement holds one compiled statement reused across calls; a caller must acquire
  // it, bind, execute and then release it, in the order the write methods below follow.
  private final SharedSQLiteStatement __preparedStmtOfMarkAsReadById;

  private final SharedSQLiteStatement __preparedStmtOfMarkAsDeliveredById;

  private final SharedSQLiteStatement __preparedStmtOfMarkConversationAsRead;

  private final SharedSQLiteStatement __preparedStmtOfDeleteConversation;

  // All adapters and shared statements are set up here once, so each later call reuses them
  // instead of building new SQL.
  public MessageDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMessage = new EntityInsertionAdapter<Message>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The 21 placeholders are filled by bind below in exactly this column order; adding a
        // column to the entity means adding it here, in bind, in the UPDATE text and in every read
        // loop, or the positions no longer line up.
        return "INSERT OR REPLACE INTO `messages` (`id`,`senderPublicKey`,`recipientPublicKey`,`content`,`encryptedContent`,`timestamp`,`isFromMe`,`isRead`,`isDelivered`,`deliveryMethod`,`mediaType`,`mediaData`,`replyToId`,`isDeleted`,`editedAt`,`isDeletedForEveryone`,`editedContent`,`isViewOnce`,`viewOnceOpened`,`viewOnceOpenedAt`,`isFailed`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Called for each inserted entity; positions are 1-based and follow the column list in
      // createQuery.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Message entity) {
        // The first four fields are bound without a null check, unlike the optional columns
        // further down.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getSenderPublicKey());
        statement.bindString(3, entity.getRecipientPublicKey());
        statement.bindString(4, entity.getContent());
        // Optional fields are written as SQL NULL when absent, which the read loops detect with
        // isNull and turn back into null.
        if (entity.getEncryptedContent() == null) {
          statement.bindNull(5);
        } else {
          statement.bindBlob(5, entity.getEncryptedContent());
        }
        statement.bindLong(6, entity.getTimestamp());
        // SQLite has no boolean type, so flags are stored as 1 or 0; reading treats any nonzero
        // value as true, so true goes in as 1 and comes back true.
        final int _tmp = entity.isFromMe() ? 1 : 0;
        statement.bindLong(7, _tmp);
        final int _tmp_1 = entity.isRead() ? 1 : 0;
        statement.bindLong(8, _tmp_1);
        final int _tmp_2 = entity.isDelivered() ? 1 : 0;
        statement.bindLong(9, _tmp_2);
        // The enum is stored by constant name, e.g. DeliveryMethod.TOR is written as the text TOR;
        // renaming a constant would leave older rows unreadable, since the reverse switch throws
        // on text it does not know.
        statement.bindString(10, __DeliveryMethod_enumToString(entity.getDeliveryMethod()));
        if (entity.getMediaType() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, __MediaType_enumToString(entity.getMediaType()));
        }
        if (entity.getMediaData() == null) {
          statement.bindNull(12);
        } else {
          statement.bindBlob(12, entity.getMediaData());
        }
        if (entity.getReplyToId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getReplyToId());
        }
        final int _tmp_3 = entity.isDeleted() ? 1 : 0;
        statement.bindLong(14, _tmp_3);
        // editedAt and viewOnceOpenedAt are nullable, so NULL marks that no time was recorded,
        // which stays distinct from a stored 0.
        if (entity.getEditedAt() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getEditedAt());
        }
        final int _tmp_4 = entity.isDeletedForEveryone() ? 1 : 0;
        statement.bindLong(16, _tmp_4);
        if (entity.getEditedContent() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getEditedContent());
        }
        final int _tmp_5 = entity.isViewOnce() ? 1 : 0;
        statement.bindLong(18, _tmp_5);
        final int _tmp_6 = entity.getViewOnceOpened() ? 1 : 0;
        statement.bindLong(19, _tmp_6);
        if (entity.getViewOnceOpenedAt() == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, entity.getViewOnceOpenedAt());
        }
        final int _tmp_7 = entity.isFailed() ? 1 : 0;
        statement.bindLong(21, _tmp_7);
      }
    };
    // Shares the insert's binding logic but adds the id a second time for the WHERE clause.
    this.__updateAdapterOfMessage = new EntityDeletionOrUpdateAdapter<Message>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Same column list as the insert plus a 22nd placeholder for WHERE id; UPDATE OR ABORT
        // makes a constraint failure throw, which leaves the surrounding transaction unsuccessful
        // so nothing is committed.
        return "UPDATE OR ABORT `messages` SET `id` = ?,`senderPublicKey` = ?,`recipientPublicKey` = ?,`content` = ?,`encryptedContent` = ?,`timestamp` = ?,`isFromMe` = ?,`isRead` = ?,`isDelivered` = ?,`deliveryMethod` = ?,`mediaType` = ?,`mediaData` = ?,`replyToId` = ?,`isDeleted` = ?,`editedAt` = ?,`isDeletedForEveryone` = ?,`editedContent` = ?,`isViewOnce` = ?,`viewOnceOpened` = ?,`viewOnceOpenedAt` = ?,`isFailed` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Message entity) {
        // Positions 1 to 21 repeat the insert binding; column 1 is set to the same id the row is
        // matched by, so the row keeps its id.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getSenderPublicKey());
        statement.bindString(3, entity.getRecipientPublicKey());
        statement.bindString(4, entity.getContent());
        if (entity.getEncryptedContent() == null) {
          statement.bindNull(5);
        } else {
          statement.bindBlob(5, entity.getEncryptedContent());
        }
        statement.bindLong(6, entity.getTimestamp());
        final int _tmp = entity.isFromMe() ? 1 : 0;
        statement.bindLong(7, _tmp);
        final int _tmp_1 = entity.isRead() ? 1 : 0;
        statement.bindLong(8, _tmp_1);
        final int _tmp_2 = entity.isDelivered() ? 1 : 0;
        statement.bindLong(9, _tmp_2);
        statement.bindString(10, __DeliveryMethod_enumToString(entity.getDeliveryMethod()));
        if (entity.getMediaType() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, __MediaType_enumToString(entity.getMediaType()));
        }
        if (entity.getMediaData() == null) {
          statement.bindNull(12);
        } else {
          statement.bindBlob(12, entity.getMediaData());
        }
        if (entity.getReplyToId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getReplyToId());
        }
        final int _tmp_3 = entity.isDeleted() ? 1 : 0;
        statement.bindLong(14, _tmp_3);
        if (entity.getEditedAt() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getEditedAt());
        }
        final int _tmp_4 = entity.isDeletedForEveryone() ? 1 : 0;
        statement.bindLong(16, _tmp_4);
        if (entity.getEditedContent() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getEditedContent());
        }
        final int _tmp_5 = entity.isViewOnce() ? 1 : 0;
        statement.bindLong(18, _tmp_5);
        final int _tmp_6 = entity.getViewOnceOpened() ? 1 : 0;
        statement.bindLong(19, _tmp_6);
        if (entity.getViewOnceOpenedAt() == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, entity.getViewOnceOpenedAt());
        }
        final int _tmp_7 = entity.isFailed() ? 1 : 0;
        statement.bindLong(21, _tmp_7);
        // Position 22 fills WHERE id = ?, so the row updated is the one whose id equals
        // message.getId().
        statement.bindString(22, entity.getId());
      }
    };
    this.__preparedStmtOfMarkAsReadById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Sets the flag unconditionally; repeating the call for the same id, or calling it for an
        // id that is not stored, leaves the table as it was.
        final String _query = "UPDATE messages SET isRead = 1 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkAsDeliveredById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Delivery only ever moves to 1 here; within this class a flag goes back to 0 only through
        // a full insert or update carrying false.
        final String _query = "UPDATE messages SET isDelivered = 1 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkConversationAsRead = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The extra isRead = 0 test limits the update to rows still unread; e.g. with five
        // received messages of which two are unread, only those two rows are rewritten.
        final String _query = "UPDATE messages SET isRead = 1 WHERE isFromMe = 0 AND senderPublicKey = ? AND isRead = 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteConversation = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Both placeholders carry the same key; together the OR clauses match exactly the rows
        // getMessagesForContact returns for that key, so a conversation deleted here drops out of
        // that flow.
        final String _query = "DELETE FROM messages WHERE (isFromMe = 0 AND senderPublicKey = ?) OR (isFromMe = 1 AND recipientPublicKey = ?)";
        return _query;
      }
    };
  }

  // Every message, oldest first; the conversation list is built from this.
  @Override
  public Flow<List<Message>> getAllMessages() {
    // No parameters, so the query is acquired with zero bind slots; rows with equal timestamps
    // come back in an order SQLite does not define.
    final String _sql = "SELECT * FROM messages ORDER BY timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // createFlow runs the callable when collected and again each time Room invalidates the
    // messages table, e.g. after insert or deleteConversation, emitting a fresh list each time;
    // false means the read is not wrapped in a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"messages"}, new Callable<List<Message>>() {
      @Override
      @NonNull
      public List<Message> call() throws Exception {
        // The same bound query is reused on every re-run of this callable, which is why it is
        // released only in finalize and not after each run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up once per run, before the loop, and the lookup throws if
          // a column is missing from the result; each row then reads by index.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSenderPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "senderPublicKey");
          final int _cursorIndexOfRecipientPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "recipientPublicKey");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfEncryptedContent = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedContent");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfIsFromMe = CursorUtil.getColumnIndexOrThrow(_cursor, "isFromMe");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfIsDelivered = CursorUtil.getColumnIndexOrThrow(_cursor, "isDelivered");
          final int _cursorIndexOfDeliveryMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryMethod");
          final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaType");
          final int _cursorIndexOfMediaData = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaData");
          final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToId");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final int _cursorIndexOfEditedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "editedAt");
          final int _cursorIndexOfIsDeletedForEveryone = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeletedForEveryone");
          final int _cursorIndexOfEditedContent = CursorUtil.getColumnIndexOrThrow(_cursor, "editedContent");
          final int _cursorIndexOfIsViewOnce = CursorUtil.getColumnIndexOrThrow(_cursor, "isViewOnce");
          final int _cursorIndexOfViewOnceOpened = CursorUtil.getColumnIndexOrThrow(_cursor, "viewOnceOpened");
          final int _cursorIndexOfViewOnceOpenedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "viewOnceOpenedAt");
          final int _cursorIndexOfIsFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "isFailed");
          // Sized from the row count so the list does not grow while filling; an empty table
          // yields an empty list, not null.
          final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Message _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpSenderPublicKey;
            _tmpSenderPublicKey = _cursor.getString(_cursorIndexOfSenderPublicKey);
            final String _tmpRecipientPublicKey;
            _tmpRecipientPublicKey = _cursor.getString(_cursorIndexOfRecipientPublicKey);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final byte[] _tmpEncryptedContent;
            // encryptedContent is optional, so a NULL cell stays null instead of being read as a
            // blob.
            if (_cursor.isNull(_cursorIndexOfEncryptedContent)) {
              _tmpEncryptedContent = null;
            } else {
              _tmpEncryptedContent = _cursor.getBlob(_cursorIndexOfEncryptedContent);
            }
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final boolean _tmpIsFromMe;
            final int _tmp;
            // Any nonzero integer counts as true, matching the 1 or 0 written by bind.
            _tmp = _cursor.getInt(_cursorIndexOfIsFromMe);
            _tmpIsFromMe = _tmp != 0;
            final boolean _tmpIsRead;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp_1 != 0;
            final boolean _tmpIsDelivered;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsDelivered);
            _tmpIsDelivered = _tmp_2 != 0;
            final DeliveryMethod _tmpDeliveryMethod;
            // No null test here because deliveryMethod is always written; the stored name must
            // match one of the four constants or the conversion throws and this run of the query
            // fails.
            _tmpDeliveryMethod = __DeliveryMethod_stringToEnum(_cursor.getString(_cursorIndexOfDeliveryMethod));
            final MediaType _tmpMediaType;
            if (_cursor.isNull(_cursorIndexOfMediaType)) {
              _tmpMediaType = null;
            } else {
              // mediaType is converted only when present, so a message without media keeps a null
              // type.
              _tmpMediaType = __MediaType_stringToEnum(_cursor.getString(_cursorIndexOfMediaType));
            }
            final byte[] _tmpMediaData;
            if (_cursor.isNull(_cursorIndexOfMediaData)) {
              _tmpMediaData = null;
            } else {
              _tmpMediaData = _cursor.getBlob(_cursorIndexOfMediaData);
            }
            final String _tmpReplyToId;
            if (_cursor.isNull(_cursorIndexOfReplyToId)) {
              _tmpReplyToId = null;
            } else {
              _tmpReplyToId = _cursor.getString(_cursorIndexOfReplyToId);
            }
            final boolean _tmpIsDeleted;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp_3 != 0;
            final Long _tmpEditedAt;
            // getLong on a NULL cell returns 0, so this test is what keeps an unedited message's
            // editedAt null rather than 0.
            if (_cursor.isNull(_cursorIndexOfEditedAt)) {
              _tmpEditedAt = null;
            } else {
              _tmpEditedAt = _cursor.getLong(_cursorIndexOfEditedAt);
            }
            final boolean _tmpIsDeletedForEveryone;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsDeletedForEveryone);
            _tmpIsDeletedForEveryone = _tmp_4 != 0;
            final String _tmpEditedContent;
            if (_cursor.isNull(_cursorIndexOfEditedContent)) {
              _tmpEditedContent = null;
            } else {
              _tmpEditedContent = _cursor.getString(_cursorIndexOfEditedContent);
            }
            final boolean _tmpIsViewOnce;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsViewOnce);
            _tmpIsViewOnce = _tmp_5 != 0;
            final boolean _tmpViewOnceOpened;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfViewOnceOpened);
            _tmpViewOnceOpened = _tmp_6 != 0;
            final Long _tmpViewOnceOpenedAt;
            if (_cursor.isNull(_cursorIndexOfViewOnceOpenedAt)) {
              _tmpViewOnceOpenedAt = null;
            } else {
              _tmpViewOnceOpenedAt = _cursor.getLong(_cursorIndexOfViewOnceOpenedAt);
            }
            final boolean _tmpIsFailed;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfIsFailed);
            _tmpIsFailed = _tmp_7 != 0;
            // Arguments follow the Message constructor order, which is also the column order of
            // the insert and update adapters.
            _item = new Message(_tmpId,_tmpSenderPublicKey,_tmpRecipientPublicKey,_tmpContent,_tmpEncryptedContent,_tmpTimestamp,_tmpIsFromMe,_tmpIsRead,_tmpIsDelivered,_tmpDeliveryMethod,_tmpMediaType,_tmpMediaData,_tmpReplyToId,_tmpIsDeleted,_tmpEditedAt,_tmpIsDeletedForEveryone,_tmpEditedContent,_tmpIsViewOnce,_tmpViewOnceOpened,_tmpViewOnceOpenedAt,_tmpIsFailed);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when a conversion throws partway through the
          // rows.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query is released only when this callable is collected, since the flow may re-run it
        // at any time until then.
        _statement.release();
      }
    });
  }

  // The key is bound twice: once for messages received from the contact, once for messages sent
  // to them.
  @Override
  public Flow<List<Message>> getMessagesForContact(final String publicKey) {
    // Acquired with two bind slots; the key is bound once here, before the flow starts, so every
    // re-run of the query filters on the same contact.
    final String _sql = "SELECT * FROM messages WHERE (isFromMe = 0 AND senderPublicKey = ?) OR (isFromMe = 1 AND recipientPublicKey = ?) ORDER BY timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, publicKey);
    _argIndex = 2;
    _statement.bindString(_argIndex, publicKey);
    // The flow still watches the whole messages table, so a change to another contact's rows also
    // re-runs this query and can emit a list that looks unchanged.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"messages"}, new Callable<List<Message>>() {
      @Override
      @NonNull
      public List<Message> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The read loop matches getAllMessages; only the bound filter differs, so the rows are
          // this contact's conversation in timestamp order.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSenderPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "senderPublicKey");
          final int _cursorIndexOfRecipientPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "recipientPublicKey");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfEncryptedContent = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedContent");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfIsFromMe = CursorUtil.getColumnIndexOrThrow(_cursor, "isFromMe");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfIsDelivered = CursorUtil.getColumnIndexOrThrow(_cursor, "isDelivered");
          final int _cursorIndexOfDeliveryMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryMethod");
          final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaType");
          final int _cursorIndexOfMediaData = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaData");
          final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToId");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final int _cursorIndexOfEditedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "editedAt");
          final int _cursorIndexOfIsDeletedForEveryone = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeletedForEveryone");
          final int _cursorIndexOfEditedContent = CursorUtil.getColumnIndexOrThrow(_cursor, "editedContent");
          final int _cursorIndexOfIsViewOnce = CursorUtil.getColumnIndexOrThrow(_cursor, "isViewOnce");
          final int _cursorIndexOfViewOnceOpened = CursorUtil.getColumnIndexOrThrow(_cursor, "viewOnceOpened");
          final int _cursorIndexOfViewOnceOpenedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "viewOnceOpenedAt");
          final int _cursorIndexOfIsFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "isFailed");
          // A contact with no stored messages gives an empty list.
          final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
          // Rows arrive already sorted by timestamp and are appended in that order, so the list
          // keeps it.
          while (_cursor.moveToNext()) {
            final Message _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpSenderPublicKey;
            _tmpSenderPublicKey = _cursor.getString(_cursorIndexOfSenderPublicKey);
            final String _tmpRecipientPublicKey;
            _tmpRecipientPublicKey = _cursor.getString(_cursorIndexOfRecipientPublicKey);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final byte[] _tmpEncryptedContent;
            if (_cursor.isNull(_cursorIndexOfEncryptedContent)) {
              _tmpEncryptedContent = null;
            } else {
              _tmpEncryptedContent = _cursor.getBlob(_cursorIndexOfEncryptedContent);
            }
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final boolean _tmpIsFromMe;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFromMe);
            _tmpIsFromMe = _tmp != 0;
            final boolean _tmpIsRead;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp_1 != 0;
            final boolean _tmpIsDelivered;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsDelivered);
            _tmpIsDelivered = _tmp_2 != 0;
            final DeliveryMethod _tmpDeliveryMethod;
            _tmpDeliveryMethod = __DeliveryMethod_stringToEnum(_cursor.getString(_cursorIndexOfDeliveryMethod));
            final MediaType _tmpMediaType;
            if (_cursor.isNull(_cursorIndexOfMediaType)) {
              _tmpMediaType = null;
            } else {
              _tmpMediaType = __MediaType_stringToEnum(_cursor.getString(_cursorIndexOfMediaType));
            }
            final byte[] _tmpMediaData;
            if (_cursor.isNull(_cursorIndexOfMediaData)) {
              _tmpMediaData = null;
            } else {
              _tmpMediaData = _cursor.getBlob(_cursorIndexOfMediaData);
            }
            final String _tmpReplyToId;
            if (_cursor.isNull(_cursorIndexOfReplyToId)) {
              _tmpReplyToId = null;
            } else {
              _tmpReplyToId = _cursor.getString(_cursorIndexOfReplyToId);
            }
            final boolean _tmpIsDeleted;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp_3 != 0;
            final Long _tmpEditedAt;
            if (_cursor.isNull(_cursorIndexOfEditedAt)) {
              _tmpEditedAt = null;
            } else {
              _tmpEditedAt = _cursor.getLong(_cursorIndexOfEditedAt);
            }
            final boolean _tmpIsDeletedForEveryone;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsDeletedForEveryone);
            _tmpIsDeletedForEveryone = _tmp_4 != 0;
            final String _tmpEditedContent;
            if (_cursor.isNull(_cursorIndexOfEditedContent)) {
              _tmpEditedContent = null;
            } else {
              _tmpEditedContent = _cursor.getString(_cursorIndexOfEditedContent);
            }
            final boolean _tmpIsViewOnce;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsViewOnce);
            _tmpIsViewOnce = _tmp_5 != 0;
            final boolean _tmpViewOnceOpened;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfViewOnceOpened);
            _tmpViewOnceOpened = _tmp_6 != 0;
            final Long _tmpViewOnceOpenedAt;
            if (_cursor.isNull(_cursorIndexOfViewOnceOpenedAt)) {
              _tmpViewOnceOpenedAt = null;
            } else {
              _tmpViewOnceOpenedAt = _cursor.getLong(_cursorIndexOfViewOnceOpenedAt);
            }
            final boolean _tmpIsFailed;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfIsFailed);
            _tmpIsFailed = _tmp_7 != 0;
            _item = new Message(_tmpId,_tmpSenderPublicKey,_tmpRecipientPublicKey,_tmpContent,_tmpEncryptedContent,_tmpTimestamp,_tmpIsFromMe,_tmpIsRead,_tmpIsDelivered,_tmpDeliveryMethod,_tmpMediaType,_tmpMediaData,_tmpReplyToId,_tmpIsDeleted,_tmpEditedAt,_tmpIsDeletedForEveryone,_tmpEditedContent,_tmpIsViewOnce,_tmpViewOnceOpened,_tmpViewOnceOpenedAt,_tmpIsFailed);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Not released after each run for the same reason as in getAllMessages: the flow keeps
        // this bound statement for later re-runs.
        _statement.release();
      }
    });
  }

  // Reads one message by id a single time, suspending until the read finishes, and returns null
  // when no row matches.
  @Override
  public Object getMessageById(final String id, final Continuation<? super Message> $completion) {
    final String _sql = "SELECT * FROM messages WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // The cancellation signal goes to CoroutinesRoom.execute together with the callable; false
    // again means no transaction is opened for this single read.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Message>() {
      @Override
      @Nullable
      public Message call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSenderPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "senderPublicKey");
          final int _cursorIndexOfRecipientPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "recipientPublicKey");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfEncryptedContent = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedContent");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfIsFromMe = CursorUtil.getColumnIndexOrThrow(_cursor, "isFromMe");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfIsDelivered = CursorUtil.getColumnIndexOrThrow(_cursor, "isDelivered");
          final int _cursorIndexOfDeliveryMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryMethod");
          final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaType");
          final int _cursorIndexOfMediaData = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaData");
          final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToId");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final int _cursorIndexOfEditedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "editedAt");
          final int _cursorIndexOfIsDeletedForEveryone = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeletedForEveryone");
          final int _cursorIndexOfEditedContent = CursorUtil.getColumnIndexOrThrow(_cursor, "editedContent");
          final int _cursorIndexOfIsViewOnce = CursorUtil.getColumnIndexOrThrow(_cursor, "isViewOnce");
          final int _cursorIndexOfViewOnceOpened = CursorUtil.getColumnIndexOrThrow(_cursor, "viewOnceOpened");
          final int _cursorIndexOfViewOnceOpenedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "viewOnceOpenedAt");
          final int _cursorIndexOfIsFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "isFailed");
          final Message _result;
          // Only the first row is read; if the id matches nothing, moveToFirst is false and the
          // result is null.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpSenderPublicKey;
            _tmpSenderPublicKey = _cursor.getString(_cursorIndexOfSenderPublicKey);
            final String _tmpRecipientPublicKey;
            _tmpRecipientPublicKey = _cursor.getString(_cursorIndexOfRecipientPublicKey);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final byte[] _tmpEncryptedContent;
            if (_cursor.isNull(_cursorIndexOfEncryptedContent)) {
              _tmpEncryptedContent = null;
            } else {
              _tmpEncryptedContent = _cursor.getBlob(_cursorIndexOfEncryptedContent);
            }
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final boolean _tmpIsFromMe;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFromMe);
            _tmpIsFromMe = _tmp != 0;
            final boolean _tmpIsRead;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp_1 != 0;
            final boolean _tmpIsDelivered;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsDelivered);
            _tmpIsDelivered = _tmp_2 != 0;
            final DeliveryMethod _tmpDeliveryMethod;
            // A stored deliveryMethod outside the four known names throws here, so the lookup
            // fails instead of returning a message.
            _tmpDeliveryMethod = __DeliveryMethod_stringToEnum(_cursor.getString(_cursorIndexOfDeliveryMethod));
            final MediaType _tmpMediaType;
            if (_cursor.isNull(_cursorIndexOfMediaType)) {
              _tmpMediaType = null;
            } else {
              _tmpMediaType = __MediaType_stringToEnum(_cursor.getString(_cursorIndexOfMediaType));
            }
            final byte[] _tmpMediaData;
            if (_cursor.isNull(_cursorIndexOfMediaData)) {
              _tmpMediaData = null;
            } else {
              _tmpMediaData = _cursor.getBlob(_cursorIndexOfMediaData);
            }
            final String _tmpReplyToId;
            if (_cursor.isNull(_cursorIndexOfReplyToId)) {
              _tmpReplyToId = null;
            } else {
              _tmpReplyToId = _cursor.getString(_cursorIndexOfReplyToId);
            }
            final boolean _tmpIsDeleted;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp_3 != 0;
            final Long _tmpEditedAt;
            if (_cursor.isNull(_cursorIndexOfEditedAt)) {
              _tmpEditedAt = null;
            } else {
              _tmpEditedAt = _cursor.getLong(_cursorIndexOfEditedAt);
            }
            final boolean _tmpIsDeletedForEveryone;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsDeletedForEveryone);
            _tmpIsDeletedForEveryone = _tmp_4 != 0;
            final String _tmpEditedContent;
            if (_cursor.isNull(_cursorIndexOfEditedContent)) {
              _tmpEditedContent = null;
            } else {
              _tmpEditedContent = _cursor.getString(_cursorIndexOfEditedContent);
            }
            final boolean _tmpIsViewOnce;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsViewOnce);
            _tmpIsViewOnce = _tmp_5 != 0;
            final boolean _tmpViewOnceOpened;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfViewOnceOpened);
            _tmpViewOnceOpened = _tmp_6 != 0;
            final Long _tmpViewOnceOpenedAt;
            if (_cursor.isNull(_cursorIndexOfViewOnceOpenedAt)) {
              _tmpViewOnceOpenedAt = null;
            } else {
              _tmpViewOnceOpenedAt = _cursor.getLong(_cursorIndexOfViewOnceOpenedAt);
            }
            final boolean _tmpIsFailed;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfIsFailed);
            _tmpIsFailed = _tmp_7 != 0;
            _result = new Message(_tmpId,_tmpSenderPublicKey,_tmpRecipientPublicKey,_tmpContent,_tmpEncryptedContent,_tmpTimestamp,_tmpIsFromMe,_tmpIsRead,_tmpIsDelivered,_tmpDeliveryMethod,_tmpMediaType,_tmpMediaData,_tmpReplyToId,_tmpIsDeleted,_tmpEditedAt,_tmpIsDeletedForEveryone,_tmpEditedContent,_tmpIsViewOnce,_tmpViewOnceOpened,_tmpViewOnceOpenedAt,_tmpIsFailed);
          } else {
            // A missing id gives null, while a failed read surfaces as an exception, so callers
            // can tell the two apart.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The query runs only once, so it is released here together with the cursor, unlike in
          // the two flow reads.
          _statement.release();
        }
      }
    }, $completion);
  }

  // The true flag runs the work on Room's transaction path; inside, the begin and end calls roll
  // the write back if the adapter throws, because setTransactionSuccessful is then skipped.
  @Override
  public Object insert(final Message message, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Binds the Message through the adapter and runs INSERT OR REPLACE, so inserting a
          // Message whose key clashes with a stored one replaces that row.
          __insertionAdapterOfMessage.insert(message);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes every column of a stored Message in one transaction; fields the caller did not change
  // are written back with the values held in the object passed in.
  @Override
  public Object update(final Message message, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the entity and runs the UPDATE; a missing id updates zero rows and is not
          // treated as an error here.
          __updateAdapterOfMessage.handle(message);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object markAsReadById(final String messageId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The shared statement is acquired before the transaction and released in the outer
        // finally, so it goes back for reuse whether the update succeeds or throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAsReadById.acquire();
        int _argIndex = 1;
        // Binding happens outside the transaction; only execution and commit sit inside it.
        _stmt.bindString(_argIndex, messageId);
        try {
          __db.beginTransaction();
          try {
            // The affected-row count is discarded, so a caller cannot learn from this call whether
            // the id existed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkAsReadById.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object markAsDeliveredById(final String messageId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Same acquire, bind, execute and release order as markAsReadById, using the delivered
        // statement.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAsDeliveredById.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, messageId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkAsDeliveredById.release(_stmt);
        }
      }
    }, $completion);
  }

  // Only received messages are marked; sent ones keep their own read state.
  @Override
  public Object markConversationAsRead(final String publicKey, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Binds the key once; the statement has a single placeholder because only the sender
        // column is tested.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkConversationAsRead.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, publicKey);
        try {
          __db.beginTransaction();
          try {
            // Runs as one UPDATE, so all unread received messages from the contact switch to read
            // together or, on failure, none do.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkConversationAsRead.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes both directions of a conversation in one statement and one transaction; a key with no
  // messages deletes nothing.
  @Override
  public Object deleteConversation(final String publicKey, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteConversation.acquire();
        // Both placeholders need the key; position 1 feeds the sender test and position 2 the
        // recipient test.
        _stmt.bindString(1, publicKey);
        _stmt.bindString(2, publicKey);
        try {
          __db.beginTransaction();
          try {
            // Once committed, Room invalidates the messages table, so any open getAllMessages or
            // getMessagesForContact flow re-runs and drops the deleted rows.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteConversation.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns an empty list because no converter classes are used: enums go through the private
  // switch methods below, and every other column is a string, number or blob.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @NonNull
  private String __DeliveryMethod_enumToString(@NonNull final DeliveryMethod _value) {
    // Maps each constant to its own name; the default branch throws for any value outside these
    // four, so adding a constant to DeliveryMethod without a case here makes every write of it
    // fail.
    switch (_value) {
      case VPS: return "VPS";
      case MESH: return "MESH";
      case TOR: return "TOR";
      case IPFS: return "IPFS";
      default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  @NonNull
  private DeliveryMethod __DeliveryMethod_stringToEnum(@NonNull final String _value) {
    // Inverse of the method above, matched case-sensitively: the text mesh would throw rather than
    // map to MESH.
    switch (_value) {
      case "VPS": return DeliveryMethod.VPS;
      case "MESH": return DeliveryMethod.MESH;
      case "TOR": return DeliveryMethod.TOR;
      case "IPFS": return DeliveryMethod.IPFS;
      default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }

  @NonNull
  private String __MediaType_enumToString(@NonNull final MediaType _value) {
    // Called only when mediaType is non-null, since bind writes NULL for a missing type before
    // reaching here.
    switch (_value) {
      case IMAGE: return "IMAGE";
      case VIDEO: return "VIDEO";
      case AUDIO: return "AUDIO";
      case DOCUMENT: return "DOCUMENT";
      case LOCATION: return "LOCATION";
      default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  @NonNull
  private MediaType __MediaType_stringToEnum(@NonNull final String _value) {
    // Called only for non-NULL cells; an unknown name throws, and because the read loops call it
    // per row, one bad row fails the whole list being built.
    switch (_value) {
      case "IMAGE": return MediaType.IMAGE;
      case "VIDEO": return MediaType.VIDEO;
      case "AUDIO": return MediaType.AUDIO;
      case "DOCUMENT": return MediaType.DOCUMENT;
      case "LOCATION": return MediaType.LOCATION;
      default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }
}
