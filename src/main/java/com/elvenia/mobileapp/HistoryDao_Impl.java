/*
 * Implements HistoryDao with SQLite statements run through Room's DBUtil.performBlocking, which
 * blocks the caller until the work finishes. Two adapters built in the constructor hold the insert
 * and update SQL and their binding code, while each query method prepares its own statement, binds
 * arguments by position, maps rows into new HistoryItemEntity objects and closes the statement in
 * a finally block. Write methods request a transaction; read methods request a read-only
 * connection.
 */
package com.elvenia.mobileapp;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HistoryDao_Impl implements HistoryDao {
  // Database whose connections every method borrows inside performBlocking.
  private final RoomDatabase __db;

  private final EntityInsertAdapter<HistoryItemEntity> __insertAdapterOfHistoryItemEntity;

  private final EntityDeleteOrUpdateAdapter<HistoryItemEntity> __updateAdapterOfHistoryItemEntity;

  public HistoryDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // On a conflict with an existing row, INSERT OR REPLACE removes it and inserts the new values,
    // so visiting the same item again overwrites its visitTime rather than failing.
    this.__insertAdapterOfHistoryItemEntity = new EntityInsertAdapter<HistoryItemEntity>() {
      @Override
      protected @NonNull String createQuery() {
        return "INSERT OR REPLACE INTO `history_items` (`type`,`itemId`,`visitTime`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final HistoryItemEntity entity) {
        // Parameters are 1-based and follow the column order in the SQL: type, itemId, visitTime;
        // a null type is bound as SQL NULL.
        if (entity.getType() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getType());
        }
        statement.bindLong(2, entity.getItemId());
        statement.bindLong(3, entity.getVisitTime());
      }
    };
    // UPDATE OR ABORT stops the statement with an error if a constraint fails, rather than
    // replacing rows.
    this.__updateAdapterOfHistoryItemEntity = new EntityDeleteOrUpdateAdapter<HistoryItemEntity>() {
      @Override
      protected @NonNull String createQuery() {
        return "UPDATE OR ABORT `history_items` SET `type` = ?,`itemId` = ?,`visitTime` = ? WHERE `type` = ? AND `itemId` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final HistoryItemEntity entity) {
        if (entity.getType() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getType());
        }
        statement.bindLong(2, entity.getItemId());
        statement.bindLong(3, entity.getVisitTime());
        // Slots 4 and 5 repeat type and itemId for the WHERE clause, so the SET writes the key
        // back unchanged and in effect only visitTime changes; with no matching row nothing is
        // written.
        if (entity.getType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getType());
        }
        statement.bindLong(5, entity.getItemId());
      }
    };
  }

  @Override
  public void insertOrUpdate(final HistoryItemEntity item) {
    // The false and true flags ask for a writable connection inside a transaction; the insert
    // adapter binds and runs the statement there.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfHistoryItemEntity.insert(_connection, item);
      return null;
    });
  }

  @Override
  public void updateItem(final HistoryItemEntity item) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // handle returns the number of rows changed, which is discarded here, so the caller cannot
      // tell whether a row matched.
      __updateAdapterOfHistoryItemEntity.handle(_connection, item);
      return null;
    });
  }

  @Override
  public List<HistoryItemEntity> getHistoryByPage(final int limit, final int offset) {
    // Example: limit 20 and offset 40 skip the 40 newest rows and return the next 20, newest
    // first; an offset past the end gives an empty list, never null.
    final String _sql = "SELECT * FROM history_items ORDER BY visitTime DESC LIMIT ? OFFSET ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, limit);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, offset);
        // Column positions are looked up by name once before the row loop; getColumnIndexOrThrow
        // throws if the result lacks a column.
        final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final int _columnIndexOfItemId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "itemId");
        final int _columnIndexOfVisitTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "visitTime");
        final List<HistoryItemEntity> _result = new ArrayList<HistoryItemEntity>();
        while (_stmt.step()) {
          final HistoryItemEntity _item;
          _item = new HistoryItemEntity();
          final String _tmpType;
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType);
          }
          _item.setType(_tmpType);
          final int _tmpItemId;
          // itemId is read as a long and narrowed to int, which keeps only the low 32 bits of a
          // larger stored value.
          _tmpItemId = (int) (_stmt.getLong(_columnIndexOfItemId));
          _item.setItemId(_tmpItemId);
          final long _tmpVisitTime;
          _tmpVisitTime = _stmt.getLong(_columnIndexOfVisitTime);
          _item.setVisitTime(_tmpVisitTime);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when a bind or read throws.
        _stmt.close();
      }
    });
  }

  @Override
  public List<HistoryItemEntity> getAllOrderedByTime() {
    // Same mapping as getHistoryByPage but with no LIMIT, so the whole table is loaded into one
    // list.
    final String _sql = "SELECT * FROM history_items ORDER BY visitTime DESC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final int _columnIndexOfItemId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "itemId");
        final int _columnIndexOfVisitTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "visitTime");
        final List<HistoryItemEntity> _result = new ArrayList<HistoryItemEntity>();
        while (_stmt.step()) {
          final HistoryItemEntity _item;
          _item = new HistoryItemEntity();
          final String _tmpType;
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType);
          }
          _item.setType(_tmpType);
          final int _tmpItemId;
          _tmpItemId = (int) (_stmt.getLong(_columnIndexOfItemId));
          _item.setItemId(_tmpItemId);
          final long _tmpVisitTime;
          _tmpVisitTime = _stmt.getLong(_columnIndexOfVisitTime);
          _item.setVisitTime(_tmpVisitTime);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public HistoryItemEntity getHistoryItem(final String type, final int itemId) {
    final String _sql = "SELECT * FROM history_items WHERE type = ? AND itemId = ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null type binds NULL, and type = NULL never matches in SQL, so such a call returns
        // null.
        if (type == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, type);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, itemId);
        final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final int _columnIndexOfItemId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "itemId");
        final int _columnIndexOfVisitTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "visitTime");
        final HistoryItemEntity _result;
        // Only the first row is read; no row yields null, so callers must check for null.
        if (_stmt.step()) {
          _result = new HistoryItemEntity();
          final String _tmpType;
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType);
          }
          _result.setType(_tmpType);
          final int _tmpItemId;
          _tmpItemId = (int) (_stmt.getLong(_columnIndexOfItemId));
          _result.setItemId(_tmpItemId);
          final long _tmpVisitTime;
          _tmpVisitTime = _stmt.getLong(_columnIndexOfVisitTime);
          _result.setVisitTime(_tmpVisitTime);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void deleteAllHistory() {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // One step runs the DELETE, which removes every row and returns no data.
      final String _sql = "DELETE FROM history_items";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
