/*
 * Implements GroupDao by binding each entity field to a positional SQL parameter and reading rows
 * back by column name. The constructor builds the insert, update and delete statements once, and
 * each write reuses them inside an explicit transaction run through CoroutinesRoom.execute.
 * One-shot reads bind a pooled query, run it with a cancellation signal and release it at once.
 * The two list reads are Flows that rerun the same bound query whenever their table is
 * invalidated, so they release their statement only in finalize. MediaType is stored as its
 * constant name and booleans as 1 or 0.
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

import com.jalvodor.messenger.data.model.Group;
import com.jalvodor.messenger.data.model.GroupMessage;
import com.jalvodor.messenger.data.model.MediaType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room data access for groups and group messages. Member and admin lists and the reaction map
 * are stored as JSON text through Converters; group_messages_fts indexes message content for search.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GroupDao_Impl implements GroupDao {
  // Database that every statement, transaction and observed Flow in this class runs against. Every
  // adapter below is created from it.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE text and bind logic for groups. It is built once and reused by
  // every insertGroup call.
  private final EntityInsertionAdapter<Group> __insertionAdapterOfGroup;

  // Holds the same for group_messages and is used by insertGroupMessage.
  private final EntityInsertionAdapter<GroupMessage> __insertionAdapterOfGroupMessage;

  // One Converters instance shared by every bind and read that turns member keys, admin keys or
  // reactions into JSON text and back.
  private final Converters __converters = new Converters();

  // Rewrites all fourteen columns of an existing group row, matched by id. It is used by
  // updateGroup.
  private final EntityDeletionOrUpdateAdapter<Group> __updateAdapterOfGroup;

  // Reusable DELETE for deleteGroup. acquire hands out the statement and release gives it back, so
  // calls share one compiled statement.
  private final SharedSQLiteStatement __preparedStmtOfDeleteGroup;

  // Same reuse pattern, for deleteMessage.
  private final SharedSQLiteStatement __preparedStmtOfDeleteMessage;

  // No SQL runs here. Each adapter only stores its query text and bind logic until a DAO method
  // first uses it.
  public GroupDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroup = new EntityInsertionAdapter<Group>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR REPLACE, a new row that conflicts with an existing one on a unique column makes
        // SQLite delete the old row and insert this one, so insertGroup also overwrites. The
        // fourteen placeholders are filled by position in bind, so this column list and the bind
        // indices must change together.
        return "INSERT OR REPLACE INTO `groups` (`id`,`name`,`description`,`creatorPublicKey`,`memberPublicKeys`,`adminPublicKeys`,`groupImage`,`createdAt`,`updatedAt`,`lastActivity`,`isPublic`,`isMuted`,`encryptionKey`,`pinnedMessageId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Group entity) {
        // Indices are 1-based and follow the column list: 1 is id, 5 and 6 are the key lists, 7 is
        // the image, 11 and 12 are the flags, and 14 is the pinned message id.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        statement.bindString(3, entity.getDescription());
        statement.bindString(4, entity.getCreatorPublicKey());
        // The member list becomes one JSON array text, for example two keys k1 and k2 become
        // ["k1","k2"]. The whole list sits in one column, and toStringList rebuilds it on read. An
        // empty list is stored as [].
        final String _tmp = __converters.fromStringList(entity.getMemberPublicKeys());
        statement.bindString(5, _tmp);
        final String _tmp_1 = __converters.fromStringList(entity.getAdminPublicKeys());
        statement.bindString(6, _tmp_1);
        // A null image binds SQL NULL. The readers detect it with isNull and turn it back into
        // null rather than an empty array.
        if (entity.getGroupImage() == null) {
          statement.bindNull(7);
        } else {
          statement.bindBlob(7, entity.getGroupImage());
        }
        statement.bindLong(8, entity.getCreatedAt());
        statement.bindLong(9, entity.getUpdatedAt());
        statement.bindLong(10, entity.getLastActivity());
        // SQLite has no boolean type, so true is stored as 1 and false as 0. The readers treat any
        // non-zero value as true.
        final int _tmp_2 = entity.isPublic() ? 1 : 0;
        statement.bindLong(11, _tmp_2);
        final int _tmp_3 = entity.isMuted() ? 1 : 0;
        statement.bindLong(12, _tmp_3);
        // The key blob and the pinned message id use the same null handling as the image, so a
        // missing value round-trips as null.
        if (entity.getEncryptionKey() == null) {
          statement.bindNull(13);
        } else {
          statement.bindBlob(13, entity.getEncryptionKey());
        }
        if (entity.getPinnedMessageId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getPinnedMessageId());
        }
      }
    };
    // Messages follow the same positional scheme with fourteen columns: four flags stored as 0 or
    // 1, three nullable columns (media type, media data, reply id), and the reaction map stored as
    // JSON object text.
    this.__insertionAdapterOfGroupMessage = new EntityInsertionAdapter<GroupMessage>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `group_messages` (`id`,`groupId`,`senderPublicKey`,`senderName`,`content`,`timestamp`,`isFromMe`,`isRead`,`isReadByRecipient`,`isDeleted`,`mediaType`,`mediaData`,`replyToId`,`reactions`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GroupMessage entity) {
        // Positions run id, groupId, sender key, sender name, content, timestamp, the four flags,
        // media type, media data, reply id, reactions.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getGroupId());
        statement.bindString(3, entity.getSenderPublicKey());
        statement.bindString(4, entity.getSenderName());
        statement.bindString(5, entity.getContent());
        statement.bindLong(6, entity.getTimestamp());
        final int _tmp = entity.isFromMe() ? 1 : 0;
        statement.bindLong(7, _tmp);
        final int _tmp_1 = entity.isRead() ? 1 : 0;
        statement.bindLong(8, _tmp_1);
        final int _tmp_2 = entity.isReadByRecipient() ? 1 : 0;
        statement.bindLong(9, _tmp_2);
        final int _tmp_3 = entity.isDeleted() ? 1 : 0;
        statement.bindLong(10, _tmp_3);
        // A null media type is stored as NULL. Otherwise the constant's name is stored, for
        // example IMAGE, and __MediaType_stringToEnum maps it back on read.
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
        // The reaction map is written as one JSON object, for example a single pair a→b becomes
        // {"a":"b"}, and an empty map becomes {}. The column always receives text, never NULL.
        final String _tmp_4 = __converters.fromStringMap(entity.getReactions());
        statement.bindString(14, _tmp_4);
      }
    };
    // With OR ABORT, a constraint violation stops the statement and surfaces as an exception
    // instead of replacing other rows.
    this.__updateAdapterOfGroup = new EntityDeletionOrUpdateAdapter<Group>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The id appears twice, once in SET and once in WHERE. Because both get the same value,
        // the row is found by id and keeps it.
        return "UPDATE OR ABORT `groups` SET `id` = ?,`name` = ?,`description` = ?,`creatorPublicKey` = ?,`memberPublicKeys` = ?,`adminPublicKeys` = ?,`groupImage` = ?,`createdAt` = ?,`updatedAt` = ?,`lastActivity` = ?,`isPublic` = ?,`isMuted` = ?,`encryptionKey` = ?,`pinnedMessageId` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Group entity) {
        // The SET values bind in the same order and with the same conversions as the insert
        // adapter, so both bind methods must follow any schema change.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        statement.bindString(3, entity.getDescription());
        statement.bindString(4, entity.getCreatorPublicKey());
        final String _tmp = __converters.fromStringList(entity.getMemberPublicKeys());
        statement.bindString(5, _tmp);
        final String _tmp_1 = __converters.fromStringList(entity.getAdminPublicKeys());
        statement.bindString(6, _tmp_1);
        if (entity.getGroupImage() == null) {
          statement.bindNull(7);
        } else {
          statement.bindBlob(7, entity.getGroupImage());
        }
        statement.bindLong(8, entity.getCreatedAt());
        statement.bindLong(9, entity.getUpdatedAt());
        statement.bindLong(10, entity.getLastActivity());
        final int _tmp_2 = entity.isPublic() ? 1 : 0;
        statement.bindLong(11, _tmp_2);
        final int _tmp_3 = entity.isMuted() ? 1 : 0;
        statement.bindLong(12, _tmp_3);
        if (entity.getEncryptionKey() == null) {
          statement.bindNull(13);
        } else {
          statement.bindBlob(13, entity.getEncryptionKey());
        }
        if (entity.getPinnedMessageId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getPinnedMessageId());
        }
        // Parameter 15 fills the WHERE clause. Since parameter 1 binds the same id, an update
        // never moves a row to a new key.
        statement.bindString(15, entity.getId());
      }
    };
    // The id is bound per call in deleteGroup, so one statement serves every group.
    this.__preparedStmtOfDeleteGroup = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM `groups` WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteMessage = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM group_messages WHERE id = ?";
        return _query;
      }
    };
  }

  // Returns a Flow rather than a list. CoroutinesRoom.createFlow runs the callable when collected
  // and again each time the groups table is invalidated, so each write to groups yields a fresh
  // full list ordered by updatedAt, newest first.
  @Override
  public Flow<List<Group>> getAllGroups() {
    final String _sql = "SELECT * FROM `groups` ORDER BY updatedAt DESC";
    // There are no arguments to bind. The statement lives as long as the Flow because every rerun
    // reuses it, which is why it is released in finalize and not after each query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means the read is not wrapped in a transaction. The table array is what the Flow
    // observes, so writes that touch only group_messages do not make it emit.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"groups"}, new Callable<List<Group>>() {
      @Override
      @NonNull
      public List<Group> call() throws Exception {
        // Runs on every emission. The finally block closes the cursor even if a row fails to
        // convert.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once before the loop. The loop then uses plain
          // indices, and the table's physical column order does not matter. A missing column
          // throws here, before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCreatorPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "creatorPublicKey");
          final int _cursorIndexOfMemberPublicKeys = CursorUtil.getColumnIndexOrThrow(_cursor, "memberPublicKeys");
          final int _cursorIndexOfAdminPublicKeys = CursorUtil.getColumnIndexOrThrow(_cursor, "adminPublicKeys");
          final int _cursorIndexOfGroupImage = CursorUtil.getColumnIndexOrThrow(_cursor, "groupImage");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfLastActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "lastActivity");
          final int _cursorIndexOfIsPublic = CursorUtil.getColumnIndexOrThrow(_cursor, "isPublic");
          final int _cursorIndexOfIsMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "isMuted");
          final int _cursorIndexOfEncryptionKey = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptionKey");
          final int _cursorIndexOfPinnedMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "pinnedMessageId");
          // The list is sized to the row count, so an empty table gives an empty list, not null.
          final List<Group> _result = new ArrayList<Group>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Group _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpCreatorPublicKey;
            _tmpCreatorPublicKey = _cursor.getString(_cursorIndexOfCreatorPublicKey);
            final List<String> _tmpMemberPublicKeys;
            final String _tmp;
            // The stored JSON text is parsed back into a list. Text that is not a JSON array makes
            // toStringList throw, and that fails the whole emission.
            _tmp = _cursor.getString(_cursorIndexOfMemberPublicKeys);
            _tmpMemberPublicKeys = __converters.toStringList(_tmp);
            final List<String> _tmpAdminPublicKeys;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfAdminPublicKeys);
            _tmpAdminPublicKeys = __converters.toStringList(_tmp_1);
            final byte[] _tmpGroupImage;
            if (_cursor.isNull(_cursorIndexOfGroupImage)) {
              _tmpGroupImage = null;
            } else {
              _tmpGroupImage = _cursor.getBlob(_cursorIndexOfGroupImage);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpLastActivity;
            _tmpLastActivity = _cursor.getLong(_cursorIndexOfLastActivity);
            final boolean _tmpIsPublic;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsPublic);
            // Any non-zero integer reads as true: 1 and 2 both give true, and only 0 gives false.
            _tmpIsPublic = _tmp_2 != 0;
            final boolean _tmpIsMuted;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsMuted);
            _tmpIsMuted = _tmp_3 != 0;
            final byte[] _tmpEncryptionKey;
            if (_cursor.isNull(_cursorIndexOfEncryptionKey)) {
              _tmpEncryptionKey = null;
            } else {
              _tmpEncryptionKey = _cursor.getBlob(_cursorIndexOfEncryptionKey);
            }
            final String _tmpPinnedMessageId;
            if (_cursor.isNull(_cursorIndexOfPinnedMessageId)) {
              _tmpPinnedMessageId = null;
            } else {
              _tmpPinnedMessageId = _cursor.getString(_cursorIndexOfPinnedMessageId);
            }
            // Arguments are positional and must keep the Group constructor's parameter order.
            _item = new Group(_tmpId,_tmpName,_tmpDescription,_tmpCreatorPublicKey,_tmpMemberPublicKeys,_tmpAdminPublicKeys,_tmpGroupImage,_tmpCreatedAt,_tmpUpdatedAt,_tmpLastActivity,_tmpIsPublic,_tmpIsMuted,_tmpEncryptionKey,_tmpPinnedMessageId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Returns the statement to its pool when the callable is garbage-collected, which happens
      // only after the Flow can no longer rerun it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // As a Kotlin suspend function seen from Java, it takes the continuation and returns either the
  // result or the suspension marker. CoroutinesRoom.execute produces that value and resumes the
  // caller with the Group, or null.
  @Override
  public Object getGroupById(final String groupId, final Continuation<? super Group> $completion) {
    final String _sql = "SELECT * FROM `groups` WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, groupId);
    // The signal lets cancelling the calling coroutine also cancel the running SQLite query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means no transaction is opened for this single-statement read.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Group>() {
      @Override
      @Nullable
      public Group call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCreatorPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "creatorPublicKey");
          final int _cursorIndexOfMemberPublicKeys = CursorUtil.getColumnIndexOrThrow(_cursor, "memberPublicKeys");
          final int _cursorIndexOfAdminPublicKeys = CursorUtil.getColumnIndexOrThrow(_cursor, "adminPublicKeys");
          final int _cursorIndexOfGroupImage = CursorUtil.getColumnIndexOrThrow(_cursor, "groupImage");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfLastActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "lastActivity");
          final int _cursorIndexOfIsPublic = CursorUtil.getColumnIndexOrThrow(_cursor, "isPublic");
          final int _cursorIndexOfIsMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "isMuted");
          final int _cursorIndexOfEncryptionKey = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptionKey");
          final int _cursorIndexOfPinnedMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "pinnedMessageId");
          final Group _result;
          // moveToFirst is false for an empty result, which gives null. Otherwise only the first
          // row is turned into a Group.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpCreatorPublicKey;
            _tmpCreatorPublicKey = _cursor.getString(_cursorIndexOfCreatorPublicKey);
            final List<String> _tmpMemberPublicKeys;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfMemberPublicKeys);
            _tmpMemberPublicKeys = __converters.toStringList(_tmp);
            final List<String> _tmpAdminPublicKeys;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfAdminPublicKeys);
            _tmpAdminPublicKeys = __converters.toStringList(_tmp_1);
            final byte[] _tmpGroupImage;
            if (_cursor.isNull(_cursorIndexOfGroupImage)) {
              _tmpGroupImage = null;
            } else {
              _tmpGroupImage = _cursor.getBlob(_cursorIndexOfGroupImage);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpLastActivity;
            _tmpLastActivity = _cursor.getLong(_cursorIndexOfLastActivity);
            final boolean _tmpIsPublic;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsPublic);
            _tmpIsPublic = _tmp_2 != 0;
            final boolean _tmpIsMuted;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsMuted);
            _tmpIsMuted = _tmp_3 != 0;
            final byte[] _tmpEncryptionKey;
            if (_cursor.isNull(_cursorIndexOfEncryptionKey)) {
              _tmpEncryptionKey = null;
            } else {
              _tmpEncryptionKey = _cursor.getBlob(_cursorIndexOfEncryptionKey);
            }
            final String _tmpPinnedMessageId;
            if (_cursor.isNull(_cursorIndexOfPinnedMessageId)) {
              _tmpPinnedMessageId = null;
            } else {
              _tmpPinnedMessageId = _cursor.getString(_cursorIndexOfPinnedMessageId);
            }
            _result = new Group(_tmpId,_tmpName,_tmpDescription,_tmpCreatorPublicKey,_tmpMemberPublicKeys,_tmpAdminPublicKeys,_tmpGroupImage,_tmpCreatedAt,_tmpUpdatedAt,_tmpLastActivity,_tmpIsPublic,_tmpIsMuted,_tmpEncryptionKey,_tmpPinnedMessageId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike the Flow readers, a one-shot read releases its statement right after use, in
          // the same finally that closes the cursor.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Writes one group. A conflicting existing row is replaced rather than rejected, so callers can
  // use this for both create and overwrite.
  @Override
  public Object insertGroup(final Group group, final Continuation<? super Unit> $completion) {
    // true marks the work as a transactional write, and the body opens the transaction itself.
    // setTransactionSuccessful before endTransaction makes the insert commit. An exception skips
    // that call, so endTransaction rolls the insert back.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfGroup.insert(group);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // handle binds the entity and runs the UPDATE. The affected-row count it returns is dropped, so
  // updating a group with no stored row finishes without error and changes nothing.
  @Override
  public Object updateGroup(final Group group, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfGroup.handle(group);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Only the group row goes; its messages stay in group_messages.
  @Override
  public Object deleteGroup(final String groupId, final Continuation<? super Unit> $completion) {
    // The statement is acquired before the transaction and released in the outer finally. It goes
    // back to the shared slot even when the delete or the commit throws.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteGroup.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, groupId);
        try {
          __db.beginTransaction();
          try {
            // An id with no matching row deletes zero rows, which is not an error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteGroup.release(_stmt);
        }
      }
    }, $completion);
  }

  // A Flow of one group's messages, oldest first. It observes only group_messages, so any message
  // write re-emits it, even one for another group, while changes to groups do not.
  @Override
  public Flow<List<GroupMessage>> getGroupMessages(final String groupId) {
    final String _sql = "SELECT * FROM group_messages WHERE groupId = ? ORDER BY timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // groupId is bound once here and kept by the statement, so every rerun of the Flow queries the
    // same group.
    _statement.bindString(_argIndex, groupId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"group_messages"}, new Callable<List<GroupMessage>>() {
      @Override
      @NonNull
      public List<GroupMessage> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfSenderPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "senderPublicKey");
          final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "senderName");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfIsFromMe = CursorUtil.getColumnIndexOrThrow(_cursor, "isFromMe");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfIsReadByRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "isReadByRecipient");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaType");
          final int _cursorIndexOfMediaData = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaData");
          final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToId");
          final int _cursorIndexOfReactions = CursorUtil.getColumnIndexOrThrow(_cursor, "reactions");
          final List<GroupMessage> _result = new ArrayList<GroupMessage>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupMessage _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpGroupId;
            _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            final String _tmpSenderPublicKey;
            _tmpSenderPublicKey = _cursor.getString(_cursorIndexOfSenderPublicKey);
            final String _tmpSenderName;
            _tmpSenderName = _cursor.getString(_cursorIndexOfSenderName);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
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
            final boolean _tmpIsReadByRecipient;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsReadByRecipient);
            _tmpIsReadByRecipient = _tmp_2 != 0;
            final boolean _tmpIsDeleted;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp_3 != 0;
            final MediaType _tmpMediaType;
            if (_cursor.isNull(_cursorIndexOfMediaType)) {
              _tmpMediaType = null;
            } else {
              // The stored name maps back to a MediaType. An unknown name throws and fails the
              // emission.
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
            final Map<String, String> _tmpReactions;
            final String _tmp_4;
            // The reaction text is parsed back into a map: {} gives an empty map, and {"a":"b"}
            // gives one entry a→b.
            _tmp_4 = _cursor.getString(_cursorIndexOfReactions);
            _tmpReactions = __converters.toStringMap(_tmp_4);
            _item = new GroupMessage(_tmpId,_tmpGroupId,_tmpSenderPublicKey,_tmpSenderName,_tmpContent,_tmpTimestamp,_tmpIsFromMe,_tmpIsRead,_tmpIsReadByRecipient,_tmpIsDeleted,_tmpMediaType,_tmpMediaData,_tmpReplyToId,_tmpReactions);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement is released late, as in getAllGroups, because the Flow keeps rerunning it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot lookup of a single message by id. It suspends like getGroupById and resumes with the
  // message, or with null when no row matches.
  @Override
  public Object getMessageById(final String messageId, final Continuation<? super GroupMessage> $completion) {
    final String _sql = "SELECT * FROM group_messages WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, messageId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<GroupMessage>() {
      @Override
      @Nullable
      public GroupMessage call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfSenderPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "senderPublicKey");
          final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "senderName");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfIsFromMe = CursorUtil.getColumnIndexOrThrow(_cursor, "isFromMe");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfIsReadByRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "isReadByRecipient");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaType");
          final int _cursorIndexOfMediaData = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaData");
          final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToId");
          final int _cursorIndexOfReactions = CursorUtil.getColumnIndexOrThrow(_cursor, "reactions");
          final GroupMessage _result;
          // An empty cursor gives null. Otherwise only the first row is read.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpGroupId;
            _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            final String _tmpSenderPublicKey;
            _tmpSenderPublicKey = _cursor.getString(_cursorIndexOfSenderPublicKey);
            final String _tmpSenderName;
            _tmpSenderName = _cursor.getString(_cursorIndexOfSenderName);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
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
            final boolean _tmpIsReadByRecipient;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsReadByRecipient);
            _tmpIsReadByRecipient = _tmp_2 != 0;
            final boolean _tmpIsDeleted;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp_3 != 0;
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
            final Map<String, String> _tmpReactions;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfReactions);
            _tmpReactions = __converters.toStringMap(_tmp_4);
            _result = new GroupMessage(_tmpId,_tmpGroupId,_tmpSenderPublicKey,_tmpSenderName,_tmpContent,_tmpTimestamp,_tmpIsFromMe,_tmpIsRead,_tmpIsReadByRecipient,_tmpIsDeleted,_tmpMediaType,_tmpMediaData,_tmpReplyToId,_tmpReactions);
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

  // Replacing a message deletes the old row and inserts a new one, and the FTS triggers index
  // the new content.
  @Override
  public Object insertGroupMessage(final GroupMessage message, final Continuation<? super Unit> $completion) {
    // The transaction covers the insert and anything SQLite does as part of that statement, so all
    // of it commits or rolls back together. Without setTransactionSuccessful, the row is
    // discarded.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfGroupMessage.insert(message);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes one message by id, and an unknown id deletes nothing. Like deleteGroup, it uses the
  // shared statement, a transaction, and a release in the outer finally.
  @Override
  public Object deleteMessage(final String messageId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMessage.acquire();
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
          __preparedStmtOfDeleteMessage.release(_stmt);
        }
      }
    }, $completion);
  }

  // The query is an FTS4 MATCH expression; results come newest first.
  @Override
  public Object searchMessages(final String groupId, final String query, final Continuation<? super List<GroupMessage>> $completion) {
    // The join pairs each message with its full-text row through the shared rowid. MATCH filters
    // by the index, and the groupId test keeps hits from one group only. For example, "hel*" finds
    // "hello" in that group but not in others.
    final String _sql = "SELECT group_messages.* FROM group_messages JOIN group_messages_fts ON group_messages.rowid = group_messages_fts.rowid WHERE group_messages.groupId = ? AND group_messages_fts MATCH ? ORDER BY group_messages.timestamp DESC";
    // The argument count must equal the placeholders. groupId comes before the MATCH text in the
    // SQL, so they bind as 1 and 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, groupId);
    _argIndex = 2;
    _statement.bindString(_argIndex, query);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // A one-shot read with a cancellation signal, so a search that is no longer wanted can be
    // stopped while it runs.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GroupMessage>>() {
      @Override
      @NonNull
      public List<GroupMessage> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // SELECT group_messages.* returns only the message columns, so the same name lookups as
          // in getGroupMessages work here.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfSenderPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "senderPublicKey");
          final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "senderName");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfIsFromMe = CursorUtil.getColumnIndexOrThrow(_cursor, "isFromMe");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfIsReadByRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "isReadByRecipient");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaType");
          final int _cursorIndexOfMediaData = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaData");
          final int _cursorIndexOfReplyToId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToId");
          final int _cursorIndexOfReactions = CursorUtil.getColumnIndexOrThrow(_cursor, "reactions");
          // A search with no hits returns an empty list.
          final List<GroupMessage> _result = new ArrayList<GroupMessage>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GroupMessage _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpGroupId;
            _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            final String _tmpSenderPublicKey;
            _tmpSenderPublicKey = _cursor.getString(_cursorIndexOfSenderPublicKey);
            final String _tmpSenderName;
            _tmpSenderName = _cursor.getString(_cursorIndexOfSenderName);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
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
            final boolean _tmpIsReadByRecipient;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsReadByRecipient);
            _tmpIsReadByRecipient = _tmp_2 != 0;
            final boolean _tmpIsDeleted;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp_3 != 0;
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
            final Map<String, String> _tmpReactions;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfReactions);
            _tmpReactions = __converters.toStringMap(_tmp_4);
            _item = new GroupMessage(_tmpId,_tmpGroupId,_tmpSenderPublicKey,_tmpSenderName,_tmpContent,_tmpTimestamp,_tmpIsFromMe,_tmpIsRead,_tmpIsReadByRecipient,_tmpIsDeleted,_tmpMediaType,_tmpMediaData,_tmpReplyToId,_tmpReactions);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list. This class builds its own Converters instance in a field instead of
  // receiving one from outside.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Writes each constant as its exact name, so rows written earlier stay readable only while
  // __MediaType_stringToEnum still lists that same name.
  @NonNull
  private String __MediaType_enumToString(@NonNull final MediaType _value) {
    switch (_value) {
      case IMAGE: return "IMAGE";
      case VIDEO: return "VIDEO";
      case AUDIO: return "AUDIO";
      case DOCUMENT: return "DOCUMENT";
      case LOCATION: return "LOCATION";
      // Any constant not listed throws. The exception leaves the message adapter's bind and aborts
      // that insert.
      default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  // Matches are exact and case-sensitive: "IMAGE" is accepted, "image" is not.
  @NonNull
  private MediaType __MediaType_stringToEnum(@NonNull final String _value) {
    switch (_value) {
      case "IMAGE": return MediaType.IMAGE;
      case "VIDEO": return MediaType.VIDEO;
      case "AUDIO": return MediaType.AUDIO;
      case "DOCUMENT": return MediaType.DOCUMENT;
      case "LOCATION": return MediaType.LOCATION;
      // Any other stored text throws IllegalArgumentException, which fails the read that met it.
      default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }
}
