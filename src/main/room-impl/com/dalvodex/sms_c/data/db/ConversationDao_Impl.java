/*
 * Stores and reads conversation summaries in the `conversations` table through Room, where each
 * row belongs to one device and is found by its deviceId and contactNumber. Both insert methods
 * share one insert adapter that upserts a full row. Every query prepares its SQL, binds the
 * arguments by position, maps each column by name into a ConversationEntity, and closes the
 * statement in a finally block. Suspending methods run their block through
 * DBUtil.performSuspending. getByDevice instead returns LiveData that Room's invalidation tracker
 * re-queries after the table changes.
 */
package com.dalvodex.sms_c.data.db;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ConversationDao_Impl implements ConversationDao {
  // Database shared by every method; each call borrows a connection from it, through DBUtil or
  // through the invalidation tracker.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by both insert and insertAll, so the insert SQL and
  // its binding order exist in a single place.
  private final EntityInsertAdapter<ConversationEntity> __insertAdapterOfConversationEntity;

  public ConversationDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfConversationEntity = new EntityInsertAdapter<ConversationEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // The ten placeholders must stay in the same order as the bind indexes 1 to 10 below.
        // nullif(?, 0) turns an id of 0 into NULL, so a new entity with id 0 is not written with
        // key 0. With OR REPLACE, a row that breaks a unique or primary-key constraint is deleted
        // and the new row is inserted. Re-inserting an existing conversation therefore overwrites
        // every column, isUnread included.
        return "INSERT OR REPLACE INTO `conversations` (`id`,`deviceId`,`contactNumber`,`contactName`,`lastMessage`,`lastMessageTime`,`lastDirection`,`lastStatus`,`isUnread`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ConversationEntity entity) {
        // Statement parameters are 1-based. Index 1 is the id that nullif receives.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getDeviceId());
        // Nullable text fields are bound as SQL NULL, because bindText takes a non-null string.
        // The same pattern repeats for columns 4, 5, 7 and 8.
        if (entity.getContactNumber() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getContactNumber());
        }
        if (entity.getContactName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getContactName());
        }
        if (entity.getLastMessage() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getLastMessage());
        }
        // lastMessageTime and updatedAt are primitive longs, so they are always bound and never
        // NULL.
        statement.bindLong(6, entity.getLastMessageTime());
        if (entity.getLastDirection() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getLastDirection());
        }
        if (entity.getLastStatus() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getLastStatus());
        }
        // SQLite has no boolean type, so the flag is stored as 1 or 0. Reads turn any non-zero
        // value back into true.
        final int _tmp = entity.isUnread() ? 1 : 0;
        statement.bindLong(9, _tmp);
        statement.bindLong(10, entity.getUpdatedAt());
      }
    };
  }

  // The flags false, true request a writable connection inside a transaction. If one insert in the
  // list throws, none of the rows in the list are kept. An empty list writes nothing. The Object
  // return follows the Kotlin suspend convention and becomes Unit when the work completes.
  @Override
  public Object insertAll(final List<ConversationEntity> conversations,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfConversationEntity.insert(_connection, conversations);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Runs the same write-transaction path as insertAll, for a single row.
  @Override
  public Object insert(final ConversationEntity conversation,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfConversationEntity.insert(_connection, conversation);
      return Unit.INSTANCE;
    }, $completion);
  }

  // The result is observable. The query runs again whenever the tracker reports a change to
  // `conversations`, and rows come back newest first by lastMessageTime.
  @Override
  public LiveData<List<ConversationEntity>> getByDevice(final int deviceId) {
    final String _sql = "SELECT * FROM conversations WHERE deviceId = ? ORDER BY lastMessageTime DESC";
    // The table-name array decides which writes re-trigger this query. The false argument runs the
    // compute block outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"conversations"}, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // deviceId fills the only placeholder, at index 1.
        _stmt.bindLong(_argIndex, deviceId);
        // Column positions are looked up by name once, before the row loop, because SELECT *
        // returns columns in table-definition order. The lookup throws if a column is missing, for
        // example after a schema change.
        final int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _cursorIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _cursorIndexOfContactNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contactNumber");
        final int _cursorIndexOfContactName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contactName");
        final int _cursorIndexOfLastMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessage");
        final int _cursorIndexOfLastMessageTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessageTime");
        final int _cursorIndexOfLastDirection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastDirection");
        final int _cursorIndexOfLastStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastStatus");
        final int _cursorIndexOfIsUnread = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isUnread");
        final int _cursorIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final List<ConversationEntity> _result = new ArrayList<ConversationEntity>();
        // step() returns false once the rows run out. A device with no conversations therefore
        // gives an empty list, not null.
        while (_stmt.step()) {
          final ConversationEntity _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_cursorIndexOfId);
          final int _tmpDeviceId;
          // deviceId is read as a long and narrowed to int. A stored value outside the int range
          // would wrap.
          _tmpDeviceId = (int) (_stmt.getLong(_cursorIndexOfDeviceId));
          final String _tmpContactNumber;
          if (_stmt.isNull(_cursorIndexOfContactNumber)) {
            _tmpContactNumber = null;
          } else {
            _tmpContactNumber = _stmt.getText(_cursorIndexOfContactNumber);
          }
          final String _tmpContactName;
          if (_stmt.isNull(_cursorIndexOfContactName)) {
            _tmpContactName = null;
          } else {
            _tmpContactName = _stmt.getText(_cursorIndexOfContactName);
          }
          final String _tmpLastMessage;
          if (_stmt.isNull(_cursorIndexOfLastMessage)) {
            _tmpLastMessage = null;
          } else {
            _tmpLastMessage = _stmt.getText(_cursorIndexOfLastMessage);
          }
          final long _tmpLastMessageTime;
          _tmpLastMessageTime = _stmt.getLong(_cursorIndexOfLastMessageTime);
          final String _tmpLastDirection;
          if (_stmt.isNull(_cursorIndexOfLastDirection)) {
            _tmpLastDirection = null;
          } else {
            _tmpLastDirection = _stmt.getText(_cursorIndexOfLastDirection);
          }
          final String _tmpLastStatus;
          if (_stmt.isNull(_cursorIndexOfLastStatus)) {
            _tmpLastStatus = null;
          } else {
            _tmpLastStatus = _stmt.getText(_cursorIndexOfLastStatus);
          }
          final boolean _tmpIsUnread;
          final int _tmp;
          // For example, a stored 2 gives _tmp = 2 and 2 != 0 is true, while only 0 gives false.
          _tmp = (int) (_stmt.getLong(_cursorIndexOfIsUnread));
          _tmpIsUnread = _tmp != 0;
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt);
          // The constructor arguments follow the column order used in the insert SQL.
          _item = new ConversationEntity(_tmpId,_tmpDeviceId,_tmpContactNumber,_tmpContactName,_tmpLastMessage,_tmpLastMessageTime,_tmpLastDirection,_tmpLastStatus,_tmpIsUnread,_tmpUpdatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even if mapping a row throws.
        _stmt.close();
      }
    });
  }

  // A one-shot version of getByDevice with the same SQL and mapping. The flags true, false request
  // a read-only connection with no transaction, and the result is not observed for later changes.
  @Override
  public Object getByDeviceOnce(final int deviceId,
      final Continuation<? super List<ConversationEntity>> $completion) {
    final String _sql = "SELECT * FROM conversations WHERE deviceId = ? ORDER BY lastMessageTime DESC";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, deviceId);
        final int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _cursorIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _cursorIndexOfContactNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contactNumber");
        final int _cursorIndexOfContactName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contactName");
        final int _cursorIndexOfLastMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessage");
        final int _cursorIndexOfLastMessageTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessageTime");
        final int _cursorIndexOfLastDirection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastDirection");
        final int _cursorIndexOfLastStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastStatus");
        final int _cursorIndexOfIsUnread = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isUnread");
        final int _cursorIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final List<ConversationEntity> _result = new ArrayList<ConversationEntity>();
        while (_stmt.step()) {
          final ConversationEntity _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_cursorIndexOfId);
          final int _tmpDeviceId;
          _tmpDeviceId = (int) (_stmt.getLong(_cursorIndexOfDeviceId));
          final String _tmpContactNumber;
          if (_stmt.isNull(_cursorIndexOfContactNumber)) {
            _tmpContactNumber = null;
          } else {
            _tmpContactNumber = _stmt.getText(_cursorIndexOfContactNumber);
          }
          final String _tmpContactName;
          if (_stmt.isNull(_cursorIndexOfContactName)) {
            _tmpContactName = null;
          } else {
            _tmpContactName = _stmt.getText(_cursorIndexOfContactName);
          }
          final String _tmpLastMessage;
          if (_stmt.isNull(_cursorIndexOfLastMessage)) {
            _tmpLastMessage = null;
          } else {
            _tmpLastMessage = _stmt.getText(_cursorIndexOfLastMessage);
          }
          final long _tmpLastMessageTime;
          _tmpLastMessageTime = _stmt.getLong(_cursorIndexOfLastMessageTime);
          final String _tmpLastDirection;
          if (_stmt.isNull(_cursorIndexOfLastDirection)) {
            _tmpLastDirection = null;
          } else {
            _tmpLastDirection = _stmt.getText(_cursorIndexOfLastDirection);
          }
          final String _tmpLastStatus;
          if (_stmt.isNull(_cursorIndexOfLastStatus)) {
            _tmpLastStatus = null;
          } else {
            _tmpLastStatus = _stmt.getText(_cursorIndexOfLastStatus);
          }
          final boolean _tmpIsUnread;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_cursorIndexOfIsUnread));
          _tmpIsUnread = _tmp != 0;
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt);
          _item = new ConversationEntity(_tmpId,_tmpDeviceId,_tmpContactNumber,_tmpContactName,_tmpLastMessage,_tmpLastMessageTime,_tmpLastDirection,_tmpLastStatus,_tmpIsUnread,_tmpUpdatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns the first row for the device and number, or null when none match. The SQL has no ORDER
  // BY, so if several rows share the pair, which one comes back is up to SQLite.
  @Override
  public Object get(final int deviceId, final String number,
      final Continuation<? super ConversationEntity> $completion) {
    final String _sql = "SELECT * FROM conversations WHERE deviceId = ? AND contactNumber = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, deviceId);
        _argIndex = 2;
        // A null number is bound as NULL. Because `contactNumber = NULL` is never true in SQL,
        // that case always yields no row, so the method returns null.
        if (number == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, number);
        }
        final int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _cursorIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _cursorIndexOfContactNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contactNumber");
        final int _cursorIndexOfContactName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contactName");
        final int _cursorIndexOfLastMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessage");
        final int _cursorIndexOfLastMessageTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessageTime");
        final int _cursorIndexOfLastDirection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastDirection");
        final int _cursorIndexOfLastStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastStatus");
        final int _cursorIndexOfIsUnread = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isUnread");
        final int _cursorIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final ConversationEntity _result;
        // A single step() replaces the loop, since LIMIT 1 allows at most one row.
        if (_stmt.step()) {
          final long _tmpId;
          _tmpId = _stmt.getLong(_cursorIndexOfId);
          final int _tmpDeviceId;
          _tmpDeviceId = (int) (_stmt.getLong(_cursorIndexOfDeviceId));
          final String _tmpContactNumber;
          if (_stmt.isNull(_cursorIndexOfContactNumber)) {
            _tmpContactNumber = null;
          } else {
            _tmpContactNumber = _stmt.getText(_cursorIndexOfContactNumber);
          }
          final String _tmpContactName;
          if (_stmt.isNull(_cursorIndexOfContactName)) {
            _tmpContactName = null;
          } else {
            _tmpContactName = _stmt.getText(_cursorIndexOfContactName);
          }
          final String _tmpLastMessage;
          if (_stmt.isNull(_cursorIndexOfLastMessage)) {
            _tmpLastMessage = null;
          } else {
            _tmpLastMessage = _stmt.getText(_cursorIndexOfLastMessage);
          }
          final long _tmpLastMessageTime;
          _tmpLastMessageTime = _stmt.getLong(_cursorIndexOfLastMessageTime);
          final String _tmpLastDirection;
          if (_stmt.isNull(_cursorIndexOfLastDirection)) {
            _tmpLastDirection = null;
          } else {
            _tmpLastDirection = _stmt.getText(_cursorIndexOfLastDirection);
          }
          final String _tmpLastStatus;
          if (_stmt.isNull(_cursorIndexOfLastStatus)) {
            _tmpLastStatus = null;
          } else {
            _tmpLastStatus = _stmt.getText(_cursorIndexOfLastStatus);
          }
          final boolean _tmpIsUnread;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_cursorIndexOfIsUnread));
          _tmpIsUnread = _tmp != 0;
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt);
          _result = new ConversationEntity(_tmpId,_tmpDeviceId,_tmpContactNumber,_tmpContactName,_tmpLastMessage,_tmpLastMessageTime,_tmpLastDirection,_tmpLastStatus,_tmpIsUnread,_tmpUpdatedAt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Finds conversations whose contactName contains query. For example, query "an" matches "Anna",
  // because SQLite's LIKE ignores ASCII case by default. Rows with a NULL contactName never match,
  // and with no ORDER BY the order of results is not fixed.
  @Override
  public Object searchByName(final int deviceId, final String query,
      final Continuation<? super List<ConversationEntity>> $completion) {
    // The argument is concatenated between % signs inside SQL. Any % or _ in query keeps its LIKE
    // wildcard meaning, and a NULL query makes the pattern NULL, so nothing matches.
    final String _sql = "SELECT * FROM conversations WHERE deviceId = ? AND contactName LIKE '%' || ? || '%'";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, deviceId);
        _argIndex = 2;
        if (query == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, query);
        }
        final int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _cursorIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
        final int _cursorIndexOfContactNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contactNumber");
        final int _cursorIndexOfContactName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contactName");
        final int _cursorIndexOfLastMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessage");
        final int _cursorIndexOfLastMessageTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastMessageTime");
        final int _cursorIndexOfLastDirection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastDirection");
        final int _cursorIndexOfLastStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastStatus");
        final int _cursorIndexOfIsUnread = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isUnread");
        final int _cursorIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final List<ConversationEntity> _result = new ArrayList<ConversationEntity>();
        while (_stmt.step()) {
          final ConversationEntity _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_cursorIndexOfId);
          final int _tmpDeviceId;
          _tmpDeviceId = (int) (_stmt.getLong(_cursorIndexOfDeviceId));
          final String _tmpContactNumber;
          if (_stmt.isNull(_cursorIndexOfContactNumber)) {
            _tmpContactNumber = null;
          } else {
            _tmpContactNumber = _stmt.getText(_cursorIndexOfContactNumber);
          }
          final String _tmpContactName;
          if (_stmt.isNull(_cursorIndexOfContactName)) {
            _tmpContactName = null;
          } else {
            _tmpContactName = _stmt.getText(_cursorIndexOfContactName);
          }
          final String _tmpLastMessage;
          if (_stmt.isNull(_cursorIndexOfLastMessage)) {
            _tmpLastMessage = null;
          } else {
            _tmpLastMessage = _stmt.getText(_cursorIndexOfLastMessage);
          }
          final long _tmpLastMessageTime;
          _tmpLastMessageTime = _stmt.getLong(_cursorIndexOfLastMessageTime);
          final String _tmpLastDirection;
          if (_stmt.isNull(_cursorIndexOfLastDirection)) {
            _tmpLastDirection = null;
          } else {
            _tmpLastDirection = _stmt.getText(_cursorIndexOfLastDirection);
          }
          final String _tmpLastStatus;
          if (_stmt.isNull(_cursorIndexOfLastStatus)) {
            _tmpLastStatus = null;
          } else {
            _tmpLastStatus = _stmt.getText(_cursorIndexOfLastStatus);
          }
          final boolean _tmpIsUnread;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_cursorIndexOfIsUnread));
          _tmpIsUnread = _tmp != 0;
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt);
          _item = new ConversationEntity(_tmpId,_tmpDeviceId,_tmpContactNumber,_tmpContactName,_tmpLastMessage,_tmpLastMessageTime,_tmpLastDirection,_tmpLastStatus,_tmpIsUnread,_tmpUpdatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Sets isUnread to 0 on every row for this device and number, inside a write transaction.
  // Matching zero rows is not an error. A null number matches nothing for the same reason as in
  // get.
  @Override
  public Object markRead(final int deviceId, final String number,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE conversations SET isUnread = 0 WHERE deviceId = ? AND contactNumber = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, deviceId);
        _argIndex = 2;
        if (number == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, number);
        }
        // One step() runs the UPDATE. It returns no rows, so its result is ignored.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes every conversation row of the device in a write transaction. Observers of getByDevice
  // for that device then receive an empty list.
  @Override
  public Object deleteByDevice(final int deviceId, final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM conversations WHERE deviceId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, deviceId);
        // A single step() executes the DELETE, whatever the number of rows removed.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Reports that no type converters are needed, since every column maps directly to a long, int,
  // boolean or String.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
