/*
 * Implements the call-history insert. The constructor builds one insertion adapter that binds each
 * CallHistoryEntry field into an INSERT OR REPLACE statement. insert runs that adapter inside a
 * write transaction while the calling coroutine suspends. Booleans are stored as 1 or 0, a null
 * endTime becomes SQL NULL, and status is written as its constant name through
 * __CallStatus_enumToString.
 */
package com.jalvodor.messenger.data.local;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalvodor.messenger.data.model.CallHistoryEntry;
import com.jalvodor.messenger.data.model.CallStatus;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room data access for the call history. The status enum is stored by constant name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CallHistoryDao_Impl implements CallHistoryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CallHistoryEntry> __insertionAdapterOfCallHistoryEntry;

  public CallHistoryDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCallHistoryEntry = new EntityInsertionAdapter<CallHistoryEntry>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `call_history` (`callId`,`peerPublicKey`,`peerName`,`isOutgoing`,`isVideoCall`,`startTime`,`endTime`,`duration`,`status`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CallHistoryEntry entity) {
        // Bind indexes must follow the column order in createQuery, from 1 for callId to 9 for
        // status. Shifting one index would write every later field into the wrong column.
        statement.bindString(1, entity.getCallId());
        statement.bindString(2, entity.getPeerPublicKey());
        statement.bindString(3, entity.getPeerName());
        final int _tmp = entity.isOutgoing() ? 1 : 0;
        statement.bindLong(4, _tmp);
        final int _tmp_1 = entity.isVideoCall() ? 1 : 0;
        statement.bindLong(5, _tmp_1);
        statement.bindLong(6, entity.getStartTime());
        // A null endTime is bound as SQL NULL, so it stays distinct from a real time of 0.
        if (entity.getEndTime() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getEndTime());
        }
        statement.bindLong(8, entity.getDuration());
        statement.bindString(9, __CallStatus_enumToString(entity.getStatus()));
      }
    };
  }

  @Override
  public Object insert(final CallHistoryEntry entry, final Continuation<? super Unit> $completion) {
    // The argument true marks this as a write. If the adapter throws, setTransactionSuccessful is
    // skipped and endTransaction rolls the insert back.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfCallHistoryEntry.insert(entry);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // The list is empty because the only non-primitive column, status, is mapped by the switch below
  // instead of a converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @NonNull
  private String __CallStatus_enumToString(@NonNull final CallStatus _value) {
    // Each constant maps to its own name, so NO_ANSWER is stored as "NO_ANSWER". A CallStatus
    // constant with no case here makes the insert throw IllegalArgumentException.
    switch (_value) {
      case COMPLETED: return "COMPLETED";
      case MISSED: return "MISSED";
      case DECLINED: return "DECLINED";
      case NO_ANSWER: return "NO_ANSWER";
      case FAILED: return "FAILED";
      default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  @NonNull
  private CallStatus __CallStatus_stringToEnum(@NonNull final String _value) {
    switch (_value) {
      case "COMPLETED": return CallStatus.COMPLETED;
      case "MISSED": return CallStatus.MISSED;
      case "DECLINED": return CallStatus.DECLINED;
      case "NO_ANSWER": return CallStatus.NO_ANSWER;
      case "FAILED": return CallStatus.FAILED;
      default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }
}
