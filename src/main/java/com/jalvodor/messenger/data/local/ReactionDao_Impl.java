/*
 * Implements the reaction queries against the message_reactions table, each run as a suspend call
 * through CoroutinesRoom. The constructor builds the insertion adapter and the shared delete
 * statement once, and every call reuses them. Reads map each cursor row to a MessageReaction by
 * column name. Writes run inside an explicit transaction that commits only if the statement
 * finishes without throwing.
 */
package com.jalvodor.messenger.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalvodor.messenger.data.model.MessageReaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room data access for message reactions.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ReactionDao_Impl implements ReactionDao {
  // Database that every query, adapter and shared statement here runs against.
  private final RoomDatabase __db;

  // Compiles the INSERT OR REPLACE once and binds one reaction to it on each insert.
  private final EntityInsertionAdapter<MessageReaction> __insertionAdapterOfMessageReaction;

  // Reusable compiled DELETE that each caller must acquire, bind both arguments to, and release
  // afterwards.
  private final SharedSQLiteStatement __preparedStmtOfRemoveReaction;

  public ReactionDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMessageReaction = new EntityInsertionAdapter<MessageReaction>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `message_reactions` (`id`,`messageId`,`senderPublicKey`,`emoji`,`timestamp`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MessageReaction entity) {
        // Placeholder positions follow the column list above, from id at 1 through timestamp at 5,
        // so reordering either side means changing the other to match.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getMessageId());
        statement.bindString(3, entity.getSenderPublicKey());
        statement.bindString(4, entity.getEmoji());
        statement.bindLong(5, entity.getTimestamp());
      }
    };
    this.__preparedStmtOfRemoveReaction = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM message_reactions WHERE messageId = ? AND senderPublicKey = ?";
        return _query;
      }
    };
  }

  @Override
  public Object getAllReactionsList(final Continuation<? super List<MessageReaction>> $completion) {
    final String _sql = "SELECT * FROM message_reactions";
    // Pooled query object with zero arguments; it goes back to the pool in the finally block
    // below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Lets the running query be cancelled when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MessageReaction>>() {
      @Override
      @NonNull
      public List<MessageReaction> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Throws if the table lacks an expected column, so a schema mismatch fails loudly
          // instead of reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
          final int _cursorIndexOfSenderPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "senderPublicKey");
          final int _cursorIndexOfEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "emoji");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          // Sized to the row count; an empty table yields an empty list, never null.
          final List<MessageReaction> _result = new ArrayList<MessageReaction>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageReaction _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpMessageId;
            _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            final String _tmpSenderPublicKey;
            _tmpSenderPublicKey = _cursor.getString(_cursorIndexOfSenderPublicKey);
            final String _tmpEmoji;
            _tmpEmoji = _cursor.getString(_cursorIndexOfEmoji);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _item = new MessageReaction(_tmpId,_tmpMessageId,_tmpSenderPublicKey,_tmpEmoji,_tmpTimestamp);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the statement still happen if mapping a row throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object insert(final MessageReaction reaction, final Continuation<? super Unit> $completion) {
    // true marks this call as a write, paired with the explicit transaction below.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfMessageReaction.insert(reaction);
          // If the insert throws, this line is skipped and endTransaction rolls the write back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes every reaction the sender left on the message.
  @Override
  public Object removeReaction(final String messageId, final String senderPublicKey, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Takes the shared compiled statement. Arguments are bound before the transaction starts,
        // and the outer finally hands the statement back even when execution fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveReaction.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, messageId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, senderPublicKey);
        try {
          __db.beginTransaction();
          try {
            // The count of deleted rows is discarded, so a call that matches nothing completes
            // normally.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfRemoveReaction.release(_stmt);
        }
      }
    }, $completion);
  }

  // Empty because every column maps directly to a string or a long without a type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
