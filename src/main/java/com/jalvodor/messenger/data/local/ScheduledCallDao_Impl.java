/*
 * Reads and writes rows of the scheduled_calls table for Kotlin suspend callers: each public
 * method hands Room a Callable through CoroutinesRoom.execute and returns the coroutine result
 * object. The constructor compiles two statements once against the shared database: an insert that
 * replaces matching rows and a status update. Every call reuses those two statements. The list
 * query is built fresh for each call and released when its callable ends.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room data access for scheduled call records.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ScheduledCallDao_Impl implements ScheduledCallDao {
  // The database every statement is compiled against and every transaction is opened on.
  private final RoomDatabase __db;

  // Inserting a record whose key matches an existing row overwrites that row instead of failing,
  // because the statement uses INSERT OR REPLACE.
  private final EntityInsertionAdapter<ScheduledCallRecord> __insertionAdapterOfScheduledCallRecord;

  // One compiled UPDATE reused across calls; each use must pair acquire with release, as
  // updateStatus does.
  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  public ScheduledCallDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfScheduledCallRecord = new EntityInsertionAdapter<ScheduledCallRecord>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The nine placeholders follow this column list, so the bind indices 1 to 9 below must
        // keep the same order.
        return "INSERT OR REPLACE INTO `scheduled_calls` (`id`,`creatorPublicKey`,`peerPublicKey`,`scheduledTime`,`timezone`,`isVideoCall`,`status`,`myResponse`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ScheduledCallRecord entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getCreatorPublicKey());
        statement.bindString(3, entity.getPeerPublicKey());
        statement.bindLong(4, entity.getScheduledTime());
        statement.bindString(5, entity.getTimezone());
        // The boolean is stored as an integer: true binds 1 and false binds 0. The read path turns
        // any nonzero value back into true.
        final int _tmp = entity.isVideoCall() ? 1 : 0;
        statement.bindLong(6, _tmp);
        statement.bindString(7, entity.getStatus());
        statement.bindString(8, entity.getMyResponse());
        statement.bindLong(9, entity.getCreatedAt());
      }
    };
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE scheduled_calls SET status = ?, myResponse = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object getAllScheduledCallsList(final Continuation<? super List<ScheduledCallRecord>> $completion) {
    final String _sql = "SELECT * FROM scheduled_calls ORDER BY scheduledTime ASC";
    // The query takes zero arguments; the pooled statement is returned in the finally block so the
    // pool can hand it out again.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // If the awaiting coroutine is cancelled, this signal lets the running SQLite query be
    // cancelled too.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false argument runs the read outside a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ScheduledCallRecord>>() {
      @Override
      @NonNull
      public List<ScheduledCallRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved once, before the loop; a missing column throws here
          // instead of returning wrong fields.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCreatorPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "creatorPublicKey");
          final int _cursorIndexOfPeerPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "peerPublicKey");
          final int _cursorIndexOfScheduledTime = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduledTime");
          final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
          final int _cursorIndexOfIsVideoCall = CursorUtil.getColumnIndexOrThrow(_cursor, "isVideoCall");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfMyResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "myResponse");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // Presized to the row count; an empty table yields an empty list rather than null.
          final List<ScheduledCallRecord> _result = new ArrayList<ScheduledCallRecord>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ScheduledCallRecord _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpCreatorPublicKey;
            _tmpCreatorPublicKey = _cursor.getString(_cursorIndexOfCreatorPublicKey);
            final String _tmpPeerPublicKey;
            _tmpPeerPublicKey = _cursor.getString(_cursorIndexOfPeerPublicKey);
            final long _tmpScheduledTime;
            _tmpScheduledTime = _cursor.getLong(_cursorIndexOfScheduledTime);
            final String _tmpTimezone;
            _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
            final boolean _tmpIsVideoCall;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsVideoCall);
            // For example, a stored 1 gives true, and 0 gives false.
            _tmpIsVideoCall = _tmp != 0;
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpMyResponse;
            _tmpMyResponse = _cursor.getString(_cursorIndexOfMyResponse);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            // The arguments follow the table's column order, matching the insert binding.
            _item = new ScheduledCallRecord(_tmpId,_tmpCreatorPublicKey,_tmpPeerPublicKey,_tmpScheduledTime,_tmpTimezone,_tmpIsVideoCall,_tmpStatus,_tmpMyResponse,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the statement released even when mapping a row throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object insert(final ScheduledCallRecord record, final Continuation<? super Unit> $completion) {
    // The true argument marks a write, and no cancellation signal is passed.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The insert commits only if setTransactionSuccessful runs; an exception skips it, so
        // endTransaction rolls the insert back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfScheduledCallRecord.insert(record);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Binds in the order the placeholders appear: status, myResponse, then the id.
  @Override
  public Object updateStatus(final String id, final String status, final String myResponse, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Arguments are bound before the transaction opens, onto the shared statement just
        // acquired.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, status);
        _argIndex = 2;
        _stmt.bindString(_argIndex, myResponse);
        _argIndex = 3;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The affected-row count is ignored, so an unknown id updates nothing and raises no
            // error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Releasing in the outer finally lets the next updateStatus reuse the statement even
          // after a failed update.
          __preparedStmtOfUpdateStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed because every column is a string, a long or a boolean stored
    // as an integer.
    return Collections.emptyList();
  }
}
