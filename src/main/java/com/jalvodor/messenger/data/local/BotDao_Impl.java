/*
 * Stores bots, their triggers and their messages in three SQLite tables through the Room library,
 * and converts each row to and from an OSHIBot, BotTrigger or BotMessage object. The constructor
 * sets up one insert adapter per table, one update adapter for bots and two shared delete
 * statements, all tied to the same database, and each write method runs one of them inside its own
 * transaction from a suspending call. Reads come in two shapes: one-shot suspending queries that
 * release their query object as soon as they finish, and Flows that re-run the same query whenever
 * the watched table changes and release it only when their callable is finalized. Cursor columns
 * are looked up by name on each run, so a missing column shows up as an exception at read time.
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

import com.jalvodor.messenger.data.model.BotMessage;
import com.jalvodor.messenger.data.model.BotTrigger;
import com.jalvodor.messenger.data.model.OSHIBot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements BotDao. Every DAO method except the static converter list hands its database work to
 * CoroutinesRoom as a Callable, either as a one-shot suspending call or as a Flow.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BotDao_Impl implements BotDao {
  // The one database that every adapter, shared statement and query in this class runs against;
  // the write methods begin and end their transactions on it.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE statement for the bots table and binds an OSHIBot into it; one
  // instance is reused by every insertBot call.
  private final EntityInsertionAdapter<OSHIBot> __insertionAdapterOfOSHIBot;

  // Insert adapter for bot_triggers, used only by insertTrigger.
  private final EntityInsertionAdapter<BotTrigger> __insertionAdapterOfBotTrigger;

  // Insert adapter for bot_messages, used only by insertBotMessage.
  private final EntityInsertionAdapter<BotMessage> __insertionAdapterOfBotMessage;

  // Update adapter for bots that rewrites every column of the row matched by id; used only by
  // updateBot.
  private final EntityDeletionOrUpdateAdapter<OSHIBot> __updateAdapterOfOSHIBot;

  // Reusable DELETE-by-id statement for bots. Callers must acquire it, bind the id and release it
  // afterwards so the next call can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteBot;

  // Same acquire, bind and release contract as __preparedStmtOfDeleteBot, but for bot_triggers.
  private final SharedSQLiteStatement __preparedStmtOfDeleteTrigger;

  // Only supplies SQL text and bind logic here; no query runs in the constructor. Each adapter and
  // shared statement keeps a reference to __db, so they must all be built from the same database
  // instance the DAO methods use.
  public BotDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOSHIBot = new EntityInsertionAdapter<OSHIBot>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means a new row whose key collides with a stored row deletes that row and
        // inserts the new one, so insertBot also serves as an overwrite. The sixteen placeholders
        // follow the column list order exactly, and bind() must fill them in that same order.
        return "INSERT OR REPLACE INTO `bots` (`id`,`token`,`name`,`username`,`description`,`avatarEmoji`,`type`,`isEnabled`,`permissions`,`webhookURL`,`scriptContent`,`assignedGroups`,`createdAt`,`lastActivity`,`messagesSent`,`ownerPublicKey`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final OSHIBot entity) {
        // Placeholder indexes are 1-based and match the column list above: 1 is id, 16 is
        // ownerPublicKey. Reordering columns in the SQL without reordering these calls would store
        // values in the wrong columns.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getToken());
        statement.bindString(3, entity.getName());
        statement.bindString(4, entity.getUsername());
        statement.bindString(5, entity.getDescription());
        statement.bindString(6, entity.getAvatarEmoji());
        statement.bindString(7, entity.getType());
        // SQLite has no boolean type, so isEnabled is stored as 1 for true and 0 for false; the
        // read paths turn any nonzero value back into true.
        final int _tmp = entity.isEnabled() ? 1 : 0;
        statement.bindLong(8, _tmp);
        statement.bindString(9, entity.getPermissions());
        // webhookURL, scriptContent and lastActivity are the only bot fields checked for null
        // before binding; a null in them becomes SQL NULL, and the read paths map NULL back to
        // null.
        if (entity.getWebhookURL() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getWebhookURL());
        }
        if (entity.getScriptContent() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getScriptContent());
        }
        statement.bindString(12, entity.getAssignedGroups());
        statement.bindLong(13, entity.getCreatedAt());
        // lastActivity is a boxed Long, so it can be absent; when present it is unboxed and stored
        // as an integer column.
        if (entity.getLastActivity() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getLastActivity());
        }
        statement.bindLong(15, entity.getMessagesSent());
        statement.bindString(16, entity.getOwnerPublicKey());
      }
    };
    this.__insertionAdapterOfBotTrigger = new EntityInsertionAdapter<BotTrigger>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Same replace-on-conflict rule as bots: inserting a trigger whose key is already stored
        // replaces the old trigger entirely.
        return "INSERT OR REPLACE INTO `bot_triggers` (`id`,`botId`,`type`,`condition`,`responseTemplate`,`isActive`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final BotTrigger entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getBotId());
        statement.bindString(3, entity.getType());
        statement.bindString(4, entity.getCondition());
        statement.bindString(5, entity.getResponseTemplate());
        // isActive is stored as 1 or 0, just as isEnabled is for bots.
        final int _tmp = entity.isActive() ? 1 : 0;
        statement.bindLong(6, _tmp);
      }
    };
    this.__insertionAdapterOfBotMessage = new EntityInsertionAdapter<BotMessage>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Messages also use OR REPLACE, so inserting a message with an existing key overwrites its
        // content, timestamp and flags instead of adding a second row.
        return "INSERT OR REPLACE INTO `bot_messages` (`id`,`botId`,`groupId`,`content`,`timestamp`,`isFromBot`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final BotMessage entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getBotId());
        // groupId is the only nullable message field; a null groupId is stored as SQL NULL and
        // read back as null by getBotMessages.
        if (entity.getGroupId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getGroupId());
        }
        statement.bindString(4, entity.getContent());
        statement.bindLong(5, entity.getTimestamp());
        final int _tmp = entity.isFromBot() ? 1 : 0;
        statement.bindLong(6, _tmp);
      }
    };
    this.__updateAdapterOfOSHIBot = new EntityDeletionOrUpdateAdapter<OSHIBot>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Seventeen placeholders: the first sixteen set every column, including id itself, and the
        // seventeenth selects the row. OR ABORT makes a constraint violation abort this statement
        // and throw, and that exception then rolls back the surrounding transaction in updateBot.
        return "UPDATE OR ABORT `bots` SET `id` = ?,`token` = ?,`name` = ?,`username` = ?,`description` = ?,`avatarEmoji` = ?,`type` = ?,`isEnabled` = ?,`permissions` = ?,`webhookURL` = ?,`scriptContent` = ?,`assignedGroups` = ?,`createdAt` = ?,`lastActivity` = ?,`messagesSent` = ?,`ownerPublicKey` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OSHIBot entity) {
        // Indexes 1 to 16 repeat the insert adapter's binding order exactly, so a column change
        // must be made in both bind methods.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getToken());
        statement.bindString(3, entity.getName());
        statement.bindString(4, entity.getUsername());
        statement.bindString(5, entity.getDescription());
        statement.bindString(6, entity.getAvatarEmoji());
        statement.bindString(7, entity.getType());
        final int _tmp = entity.isEnabled() ? 1 : 0;
        statement.bindLong(8, _tmp);
        statement.bindString(9, entity.getPermissions());
        if (entity.getWebhookURL() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getWebhookURL());
        }
        if (entity.getScriptContent() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getScriptContent());
        }
        statement.bindString(12, entity.getAssignedGroups());
        statement.bindLong(13, entity.getCreatedAt());
        if (entity.getLastActivity() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getLastActivity());
        }
        statement.bindLong(15, entity.getMessagesSent());
        statement.bindString(16, entity.getOwnerPublicKey());
        // The seventeenth value is the WHERE key. Because index 1 also receives the same id, the
        // row keeps its key. If no stored bot has this id, the update affects zero rows and no
        // error is raised.
        statement.bindString(17, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteBot = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // One placeholder, the bot id; deleteBot binds it and then runs the statement.
        final String _query = "DELETE FROM bots WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteTrigger = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // One placeholder, the trigger id; deleteTrigger binds it and then runs the statement.
        final String _query = "DELETE FROM bot_triggers WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insertBot(final OSHIBot bot, final Continuation<? super Unit> $completion) {
    // The true flag marks the Callable as transactional work for CoroutinesRoom. The method
    // returns the suspension result, and the caller resumes with Unit once the insert has
    // committed.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Begin, mark successful, then end in finally: setTransactionSuccessful is reached only if
        // insert returned normally. If insert throws, endTransaction runs without the success mark
        // and the insert is rolled back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfOSHIBot.insert(bot);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Same transactional pattern as insertBot but writes to bot_triggers; a trigger whose key is
  // already stored replaces the old one.
  @Override
  public Object insertTrigger(final BotTrigger trigger,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfBotTrigger.insert(trigger);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Same transactional pattern as insertBot but writes to bot_messages; nothing here updates the
  // bot's messagesSent or lastActivity columns.
  @Override
  public Object insertBotMessage(final BotMessage message,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfBotMessage.insert(message);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Rewrites the stored bot with the same id as the argument. Changing id on the object selects a
  // different row rather than renaming the existing one.
  @Override
  public Object updateBot(final OSHIBot bot, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the number of affected rows, which is discarded, so the caller cannot
          // tell whether any bot matched.
          __updateAdapterOfOSHIBot.handle(bot);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes by id alone. An id that matches no row deletes nothing and completes normally.
  @Override
  public Object deleteBot(final String botId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The shared statement is acquired and bound before the transaction starts. The outer
        // finally releases it whether the delete succeeds, throws, or the transaction fails to end
        // cleanly.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBot.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, botId);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the affected row count, which is ignored here.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Releasing hands the compiled statement back for the next deleteBot call. Skipping this
          // would leave it marked as in use, so later calls could not reuse it.
          __preparedStmtOfDeleteBot.release(_stmt);
        }
      }
    }, $completion);
  }

  // Same acquire, transaction and release sequence as deleteBot, against bot_triggers; an unknown
  // triggerId deletes nothing.
  @Override
  public Object deleteTrigger(final String triggerId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTrigger.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, triggerId);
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
          __preparedStmtOfDeleteTrigger.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns a Flow of every bot, newest first by createdAt; for example, a bot created at 200 is
  // listed before one created at 100. Bots with equal createdAt values have no fixed order.
  @Override
  public Flow<List<OSHIBot>> getAllBots() {
    final String _sql = "SELECT * FROM bots ORDER BY createdAt DESC";
    // Zero bind arguments, because the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table array tells Room which table to watch: every write to bots makes the Flow re-run
    // call() and emit a fresh list. The false flag means the query is not wrapped in a
    // transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"bots"}, new Callable<List<OSHIBot>>() {
      @Override
      @NonNull
      public List<OSHIBot> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are resolved by column name once per query run, outside the row loop.
          // getColumnIndexOrThrow throws if a named column is missing from the result.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfAvatarEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarEmoji");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isEnabled");
          final int _cursorIndexOfPermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "permissions");
          final int _cursorIndexOfWebhookURL = CursorUtil.getColumnIndexOrThrow(_cursor, "webhookURL");
          final int _cursorIndexOfScriptContent = CursorUtil.getColumnIndexOrThrow(_cursor, "scriptContent");
          final int _cursorIndexOfAssignedGroups = CursorUtil.getColumnIndexOrThrow(_cursor, "assignedGroups");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfLastActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "lastActivity");
          final int _cursorIndexOfMessagesSent = CursorUtil.getColumnIndexOrThrow(_cursor, "messagesSent");
          final int _cursorIndexOfOwnerPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerPublicKey");
          // The list is presized to the row count; with no bots the loop never runs and an empty
          // list is emitted, not null.
          final List<OSHIBot> _result = new ArrayList<OSHIBot>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final OSHIBot _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpToken;
            _tmpToken = _cursor.getString(_cursorIndexOfToken);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpUsername;
            _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpAvatarEmoji;
            _tmpAvatarEmoji = _cursor.getString(_cursorIndexOfAvatarEmoji);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final boolean _tmpIsEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
            // Any nonzero stored value counts as enabled; for example, 1 and 2 both read as true
            // and only 0 reads as false.
            _tmpIsEnabled = _tmp != 0;
            final String _tmpPermissions;
            _tmpPermissions = _cursor.getString(_cursorIndexOfPermissions);
            final String _tmpWebhookURL;
            // The nullable columns are tested with isNull first so that an SQL NULL reaches the
            // object as null rather than as a converted default.
            if (_cursor.isNull(_cursorIndexOfWebhookURL)) {
              _tmpWebhookURL = null;
            } else {
              _tmpWebhookURL = _cursor.getString(_cursorIndexOfWebhookURL);
            }
            final String _tmpScriptContent;
            if (_cursor.isNull(_cursorIndexOfScriptContent)) {
              _tmpScriptContent = null;
            } else {
              _tmpScriptContent = _cursor.getString(_cursorIndexOfScriptContent);
            }
            final String _tmpAssignedGroups;
            _tmpAssignedGroups = _cursor.getString(_cursorIndexOfAssignedGroups);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Long _tmpLastActivity;
            // Checked with isNull before getLong because getLong on a NULL column would yield a
            // number and lose the absent state.
            if (_cursor.isNull(_cursorIndexOfLastActivity)) {
              _tmpLastActivity = null;
            } else {
              _tmpLastActivity = _cursor.getLong(_cursorIndexOfLastActivity);
            }
            final int _tmpMessagesSent;
            _tmpMessagesSent = _cursor.getInt(_cursorIndexOfMessagesSent);
            final String _tmpOwnerPublicKey;
            _tmpOwnerPublicKey = _cursor.getString(_cursorIndexOfOwnerPublicKey);
            // Arguments follow the OSHIBot constructor's parameter order, which here mirrors the
            // column order used by the insert adapter.
            _item = new OSHIBot(_tmpId,_tmpToken,_tmpName,_tmpUsername,_tmpDescription,_tmpAvatarEmoji,_tmpType,_tmpIsEnabled,_tmpPermissions,_tmpWebhookURL,_tmpScriptContent,_tmpAssignedGroups,_tmpCreatedAt,_tmpLastActivity,_tmpMessagesSent,_tmpOwnerPublicKey);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The Flow re-runs call() many times with the same bound statement, so it cannot be released
      // after each run. It is released only when this Callable is garbage-collected, after the
      // Flow is no longer referenced.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot version of getAllBots: same query and row mapping, but it returns a single snapshot
  // and does not observe later changes.
  @Override
  public Object getAllBotsList(final Continuation<? super List<OSHIBot>> $completion) {
    final String _sql = "SELECT * FROM bots ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal is handed to CoroutinesRoom.execute together with the Callable; the query itself
    // is run below without it.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<OSHIBot>>() {
      @Override
      @NonNull
      public List<OSHIBot> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfAvatarEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarEmoji");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isEnabled");
          final int _cursorIndexOfPermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "permissions");
          final int _cursorIndexOfWebhookURL = CursorUtil.getColumnIndexOrThrow(_cursor, "webhookURL");
          final int _cursorIndexOfScriptContent = CursorUtil.getColumnIndexOrThrow(_cursor, "scriptContent");
          final int _cursorIndexOfAssignedGroups = CursorUtil.getColumnIndexOrThrow(_cursor, "assignedGroups");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfLastActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "lastActivity");
          final int _cursorIndexOfMessagesSent = CursorUtil.getColumnIndexOrThrow(_cursor, "messagesSent");
          final int _cursorIndexOfOwnerPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerPublicKey");
          final List<OSHIBot> _result = new ArrayList<OSHIBot>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final OSHIBot _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpToken;
            _tmpToken = _cursor.getString(_cursorIndexOfToken);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpUsername;
            _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpAvatarEmoji;
            _tmpAvatarEmoji = _cursor.getString(_cursorIndexOfAvatarEmoji);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final boolean _tmpIsEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
            _tmpIsEnabled = _tmp != 0;
            final String _tmpPermissions;
            _tmpPermissions = _cursor.getString(_cursorIndexOfPermissions);
            final String _tmpWebhookURL;
            if (_cursor.isNull(_cursorIndexOfWebhookURL)) {
              _tmpWebhookURL = null;
            } else {
              _tmpWebhookURL = _cursor.getString(_cursorIndexOfWebhookURL);
            }
            final String _tmpScriptContent;
            if (_cursor.isNull(_cursorIndexOfScriptContent)) {
              _tmpScriptContent = null;
            } else {
              _tmpScriptContent = _cursor.getString(_cursorIndexOfScriptContent);
            }
            final String _tmpAssignedGroups;
            _tmpAssignedGroups = _cursor.getString(_cursorIndexOfAssignedGroups);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Long _tmpLastActivity;
            if (_cursor.isNull(_cursorIndexOfLastActivity)) {
              _tmpLastActivity = null;
            } else {
              _tmpLastActivity = _cursor.getLong(_cursorIndexOfLastActivity);
            }
            final int _tmpMessagesSent;
            _tmpMessagesSent = _cursor.getInt(_cursorIndexOfMessagesSent);
            final String _tmpOwnerPublicKey;
            _tmpOwnerPublicKey = _cursor.getString(_cursorIndexOfOwnerPublicKey);
            _item = new OSHIBot(_tmpId,_tmpToken,_tmpName,_tmpUsername,_tmpDescription,_tmpAvatarEmoji,_tmpType,_tmpIsEnabled,_tmpPermissions,_tmpWebhookURL,_tmpScriptContent,_tmpAssignedGroups,_tmpCreatedAt,_tmpLastActivity,_tmpMessagesSent,_tmpOwnerPublicKey);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Both the cursor and the query object are freed after this single run, unlike the Flow
          // variant, because nothing reuses the statement afterwards.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up one bot by id; the caller receives null when no row matches.
  @Override
  public Object getBotById(final String botId, final Continuation<? super OSHIBot> $completion) {
    final String _sql = "SELECT * FROM bots WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, botId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<OSHIBot>() {
      @Override
      @Nullable
      public OSHIBot call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfAvatarEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarEmoji");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isEnabled");
          final int _cursorIndexOfPermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "permissions");
          final int _cursorIndexOfWebhookURL = CursorUtil.getColumnIndexOrThrow(_cursor, "webhookURL");
          final int _cursorIndexOfScriptContent = CursorUtil.getColumnIndexOrThrow(_cursor, "scriptContent");
          final int _cursorIndexOfAssignedGroups = CursorUtil.getColumnIndexOrThrow(_cursor, "assignedGroups");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfLastActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "lastActivity");
          final int _cursorIndexOfMessagesSent = CursorUtil.getColumnIndexOrThrow(_cursor, "messagesSent");
          final int _cursorIndexOfOwnerPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerPublicKey");
          final OSHIBot _result;
          // Only the first row is read. If more than one row matched the id, the rest would be
          // ignored.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpToken;
            _tmpToken = _cursor.getString(_cursorIndexOfToken);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpUsername;
            _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpAvatarEmoji;
            _tmpAvatarEmoji = _cursor.getString(_cursorIndexOfAvatarEmoji);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final boolean _tmpIsEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
            _tmpIsEnabled = _tmp != 0;
            final String _tmpPermissions;
            _tmpPermissions = _cursor.getString(_cursorIndexOfPermissions);
            final String _tmpWebhookURL;
            if (_cursor.isNull(_cursorIndexOfWebhookURL)) {
              _tmpWebhookURL = null;
            } else {
              _tmpWebhookURL = _cursor.getString(_cursorIndexOfWebhookURL);
            }
            final String _tmpScriptContent;
            if (_cursor.isNull(_cursorIndexOfScriptContent)) {
              _tmpScriptContent = null;
            } else {
              _tmpScriptContent = _cursor.getString(_cursorIndexOfScriptContent);
            }
            final String _tmpAssignedGroups;
            _tmpAssignedGroups = _cursor.getString(_cursorIndexOfAssignedGroups);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Long _tmpLastActivity;
            if (_cursor.isNull(_cursorIndexOfLastActivity)) {
              _tmpLastActivity = null;
            } else {
              _tmpLastActivity = _cursor.getLong(_cursorIndexOfLastActivity);
            }
            final int _tmpMessagesSent;
            _tmpMessagesSent = _cursor.getInt(_cursorIndexOfMessagesSent);
            final String _tmpOwnerPublicKey;
            _tmpOwnerPublicKey = _cursor.getString(_cursorIndexOfOwnerPublicKey);
            _result = new OSHIBot(_tmpId,_tmpToken,_tmpName,_tmpUsername,_tmpDescription,_tmpAvatarEmoji,_tmpType,_tmpIsEnabled,_tmpPermissions,_tmpWebhookURL,_tmpScriptContent,_tmpAssignedGroups,_tmpCreatedAt,_tmpLastActivity,_tmpMessagesSent,_tmpOwnerPublicKey);
          } else {
            // An empty result is not an error; it produces null, which is why this Callable is
            // marked @Nullable.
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

  // Observes a single bot. It emits null while no row has this id, for example right after
  // deleteBot, and emits again whenever any row of bots changes, even rows with other ids.
  @Override
  public Flow<OSHIBot> getBotFlow(final String botId) {
    final String _sql = "SELECT * FROM bots WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, botId);
    // Watching the whole bots table means unrelated bot updates also trigger a re-query, which can
    // emit a value equal to the previous one.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"bots"}, new Callable<OSHIBot>() {
      @Override
      @Nullable
      public OSHIBot call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfAvatarEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarEmoji");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isEnabled");
          final int _cursorIndexOfPermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "permissions");
          final int _cursorIndexOfWebhookURL = CursorUtil.getColumnIndexOrThrow(_cursor, "webhookURL");
          final int _cursorIndexOfScriptContent = CursorUtil.getColumnIndexOrThrow(_cursor, "scriptContent");
          final int _cursorIndexOfAssignedGroups = CursorUtil.getColumnIndexOrThrow(_cursor, "assignedGroups");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfLastActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "lastActivity");
          final int _cursorIndexOfMessagesSent = CursorUtil.getColumnIndexOrThrow(_cursor, "messagesSent");
          final int _cursorIndexOfOwnerPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerPublicKey");
          final OSHIBot _result;
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpToken;
            _tmpToken = _cursor.getString(_cursorIndexOfToken);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpUsername;
            _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpAvatarEmoji;
            _tmpAvatarEmoji = _cursor.getString(_cursorIndexOfAvatarEmoji);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final boolean _tmpIsEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
            _tmpIsEnabled = _tmp != 0;
            final String _tmpPermissions;
            _tmpPermissions = _cursor.getString(_cursorIndexOfPermissions);
            final String _tmpWebhookURL;
            if (_cursor.isNull(_cursorIndexOfWebhookURL)) {
              _tmpWebhookURL = null;
            } else {
              _tmpWebhookURL = _cursor.getString(_cursorIndexOfWebhookURL);
            }
            final String _tmpScriptContent;
            if (_cursor.isNull(_cursorIndexOfScriptContent)) {
              _tmpScriptContent = null;
            } else {
              _tmpScriptContent = _cursor.getString(_cursorIndexOfScriptContent);
            }
            final String _tmpAssignedGroups;
            _tmpAssignedGroups = _cursor.getString(_cursorIndexOfAssignedGroups);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Long _tmpLastActivity;
            if (_cursor.isNull(_cursorIndexOfLastActivity)) {
              _tmpLastActivity = null;
            } else {
              _tmpLastActivity = _cursor.getLong(_cursorIndexOfLastActivity);
            }
            final int _tmpMessagesSent;
            _tmpMessagesSent = _cursor.getInt(_cursorIndexOfMessagesSent);
            final String _tmpOwnerPublicKey;
            _tmpOwnerPublicKey = _cursor.getString(_cursorIndexOfOwnerPublicKey);
            _result = new OSHIBot(_tmpId,_tmpToken,_tmpName,_tmpUsername,_tmpDescription,_tmpAvatarEmoji,_tmpType,_tmpIsEnabled,_tmpPermissions,_tmpWebhookURL,_tmpScriptContent,_tmpAssignedGroups,_tmpCreatedAt,_tmpLastActivity,_tmpMessagesSent,_tmpOwnerPublicKey);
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
        // Same deferred release as in getAllBots, for the same reason: the Flow reuses the bound
        // statement on every re-run.
        _statement.release();
      }
    });
  }

  // Returns a Flow of all triggers whose botId equals the argument. The SQL has no ORDER BY, so
  // list order follows whatever SQLite returns.
  @Override
  public Flow<List<BotTrigger>> getTriggersForBot(final String botId) {
    final String _sql = "SELECT * FROM bot_triggers WHERE botId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, botId);
    // Only bot_triggers is watched, so changes to bots alone never re-emit this list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"bot_triggers"}, new Callable<List<BotTrigger>>() {
      @Override
      @NonNull
      public List<BotTrigger> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBotId = CursorUtil.getColumnIndexOrThrow(_cursor, "botId");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfCondition = CursorUtil.getColumnIndexOrThrow(_cursor, "condition");
          final int _cursorIndexOfResponseTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "responseTemplate");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final List<BotTrigger> _result = new ArrayList<BotTrigger>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BotTrigger _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpBotId;
            _tmpBotId = _cursor.getString(_cursorIndexOfBotId);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final String _tmpCondition;
            _tmpCondition = _cursor.getString(_cursorIndexOfCondition);
            final String _tmpResponseTemplate;
            _tmpResponseTemplate = _cursor.getString(_cursorIndexOfResponseTemplate);
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsActive);
            // A nonzero isActive reads as true, matching the 1 or 0 written by the trigger insert
            // adapter.
            _tmpIsActive = _tmp != 0;
            _item = new BotTrigger(_tmpId,_tmpBotId,_tmpType,_tmpCondition,_tmpResponseTemplate,_tmpIsActive);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot snapshot of a bot's triggers, with the same query and mapping as getTriggersForBot;
  // it returns an empty list rather than null when the bot has none.
  @Override
  public Object getTriggersForBotList(final String botId,
      final Continuation<? super List<BotTrigger>> $completion) {
    final String _sql = "SELECT * FROM bot_triggers WHERE botId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, botId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<BotTrigger>>() {
      @Override
      @NonNull
      public List<BotTrigger> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBotId = CursorUtil.getColumnIndexOrThrow(_cursor, "botId");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfCondition = CursorUtil.getColumnIndexOrThrow(_cursor, "condition");
          final int _cursorIndexOfResponseTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "responseTemplate");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final List<BotTrigger> _result = new ArrayList<BotTrigger>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BotTrigger _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpBotId;
            _tmpBotId = _cursor.getString(_cursorIndexOfBotId);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final String _tmpCondition;
            _tmpCondition = _cursor.getString(_cursorIndexOfCondition);
            final String _tmpResponseTemplate;
            _tmpResponseTemplate = _cursor.getString(_cursorIndexOfResponseTemplate);
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp != 0;
            _item = new BotTrigger(_tmpId,_tmpBotId,_tmpType,_tmpCondition,_tmpResponseTemplate,_tmpIsActive);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released right after the cursor closes, because this Callable runs only once.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Emits the newest messages for one bot, sorted by timestamp descending and capped at limit. For
  // example, with timestamps 10, 20 and 30 and limit 2, the list is the 30 message followed by the
  // 20 message.
  @Override
  public Flow<List<BotMessage>> getBotMessages(final String botId, final int limit) {
    final String _sql = "SELECT * FROM bot_messages WHERE botId = ? ORDER BY timestamp DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, botId);
    _argIndex = 2;
    // limit is bound as the second placeholder. A limit of 0 yields an empty list, and SQLite
    // treats a negative LIMIT as no upper bound, so every message of the bot is returned.
    _statement.bindLong(_argIndex, limit);
    // Any write to bot_messages, including writes for other bots, re-runs the query and emits the
    // current newest-first page.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"bot_messages"}, new Callable<List<BotMessage>>() {
      @Override
      @NonNull
      public List<BotMessage> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBotId = CursorUtil.getColumnIndexOrThrow(_cursor, "botId");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfIsFromBot = CursorUtil.getColumnIndexOrThrow(_cursor, "isFromBot");
          final List<BotMessage> _result = new ArrayList<BotMessage>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BotMessage _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpBotId;
            _tmpBotId = _cursor.getString(_cursorIndexOfBotId);
            final String _tmpGroupId;
            // A message stored without a group comes back with a null groupId, mirroring the null
            // branch of the message insert adapter.
            if (_cursor.isNull(_cursorIndexOfGroupId)) {
              _tmpGroupId = null;
            } else {
              _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            }
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final boolean _tmpIsFromBot;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFromBot);
            // isFromBot is decoded the same way as the other flags: 0 is false and any other value
            // is true.
            _tmpIsFromBot = _tmp != 0;
            _item = new BotMessage(_tmpId,_tmpBotId,_tmpGroupId,_tmpContent,_tmpTimestamp,_tmpIsFromBot);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Counts every stored message for the bot, not just the ones a getBotMessages limit would
  // return.
  @Override
  public Object getBotMessageCount(final String botId,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM bot_messages WHERE botId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, botId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // The count is read by position 0 because the result has a single unnamed COUNT(*)
            // column.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // A COUNT(*) query returns one row even when nothing matches, so this fallback to 0
            // only covers a cursor that reports no rows at all.
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column maps directly to a String, long, int, Long or
  // boolean, so no type converter classes are required for this DAO.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
