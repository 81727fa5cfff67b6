/*
 * Implements the Room database for the `history_items` table, which holds one row per (type,
 * itemId) pair with a visit time. The open delegate creates or drops the table and records the
 * schema hash in `room_master_table`. On each open it starts the invalidation tracker, and it can
 * validate the live table against the expected columns and keys. The invalidation tracker and
 * `clearAllTables` both cover only `history_items`. `historyDao` builds one `HistoryDao_Impl`
 * lazily and shares it.
 */
package com.elvenia.mobileapp;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so the unlocked read in `historyDao` sees a fully built DAO that another thread
  // published inside the lock.
  private volatile HistoryDao _historyDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Schema version 1 plus two identity hashes. The first is the same string that
    // `createAllTables` writes into `room_master_table`.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "cf3a2bdeb4bba3f967ff74ef286dafc1", "05d79ea2674117063afb4443f71d03f1") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // The composite primary key allows only one row per type and itemId pair, so a second
        // insert of the same pair conflicts on the key rather than adding a row.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `history_items` (`type` TEXT NOT NULL, `itemId` INTEGER NOT NULL, `visitTime` INTEGER NOT NULL, PRIMARY KEY(`type`, `itemId`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id 42 with INSERT OR REPLACE keeps `room_master_table` at a single row, whose
        // hash is overwritten each time this runs.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cf3a2bdeb4bba3f967ff74ef286dafc1')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only the entity table is dropped; `room_master_table` is left in place.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `history_items`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Runs on every open, not just on first creation, so the tracker is attached to each new
        // connection.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Runs before any migration step; `onPostMigrate` below does nothing.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // Column arguments are name, SQL type, not-null, position in the primary key (1-based, 0
        // if not a key column), default value and origin. Here type is key column 1, itemId is 2
        // and visitTime is 0.
        final Map<String, TableInfo.Column> _columnsHistoryItems = new HashMap<String, TableInfo.Column>(3);
        _columnsHistoryItems.put("type", new TableInfo.Column("type", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryItems.put("itemId", new TableInfo.Column("itemId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryItems.put("visitTime", new TableInfo.Column("visitTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysHistoryItems = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesHistoryItems = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHistoryItems = new TableInfo("history_items", _columnsHistoryItems, _foreignKeysHistoryItems, _indicesHistoryItems);
        // Reads the table as it exists on this connection. Any difference in columns, key order,
        // foreign keys or indices makes `equals` fail.
        final TableInfo _existingHistoryItems = TableInfo.read(connection, "history_items");
        if (!_infoHistoryItems.equals(_existingHistoryItems)) {
          // On failure the result carries both schemas as text, so the mismatch is visible in the
          // message.
          return new RoomOpenDelegate.ValidationResult(false, "history_items(com.elvenia.mobileapp.HistoryItemEntity).\n"
                  + " Expected:\n" + _infoHistoryItems + "\n"
                  + " Found:\n" + _existingHistoryItems);
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow tables or views, so only `history_items` is observed for changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "history_items");
  }

  @Override
  public void clearAllTables() {
    // Passes false for the foreign-key flag because this schema declares no foreign keys.
    super.performClear(false, "history_items");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO's converter list comes from `HistoryDao_Impl` itself.
    _typeConvertersMap.put(HistoryDao.class, HistoryDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty because this schema declares no auto-migration specs.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations are defined, so the list is always empty.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked locking. The unlocked check serves the common case, and the re-check inside the
  // lock ensures two racing callers still create only one `HistoryDao_Impl`.
  @Override
  public HistoryDao historyDao() {
    if (_historyDao != null) {
      return _historyDao;
    } else {
      synchronized(this) {
        if(_historyDao == null) {
          _historyDao = new HistoryDao_Impl(this);
        }
        return _historyDao;
      }
    }
  }
}
