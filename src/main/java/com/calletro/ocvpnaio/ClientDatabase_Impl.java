/*
 * Concrete Room database holding the single ClientConfig table at schema version 1.
 * createOpenHelper wires in a RoomOpenHelper delegate that creates, drops and validates the table
 * and forwards create and open events to registered callbacks. The helper itself comes from the
 * configured SQLite factory. The invalidation tracker watches ClientConfig, and clientConfigDao
 * lazily builds one shared DAO.
 */
package com.calletro.ocvpnaio;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public final class ClientDatabase_Impl extends ClientDatabase {
  /**
   * Declared volatile so that the unsynchronized first check in clientConfigDao sees a fully
   * published instance built by another thread.
   */
  private volatile ClientConfigDao _clientConfigDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Mirrors ClientConfig: uid is a non-null integer primary key and server_cache is nullable
        // text.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ClientConfig` (`uid` INTEGER NOT NULL, `server_cache` TEXT, PRIMARY KEY(`uid`))");
        // The master table keeps the schema identity hash in a single row with id 42, so a later
        // open can compare it with the expected hash.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"547938ee393107004cb1dfe9df4ac088\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `ClientConfig`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null && mCallbacks.size() > 0) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) { mCallbacks.get(_i).onCreate(_db); }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the invalidation tracker is initialised and before user
        // callbacks run, so both see the open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null && mCallbacks.size() > 0) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) { mCallbacks.get(_i).onOpen(_db); }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsClientConfig = new HashMap<String, TableInfo.Column>(2);
        // Expected shape: uid is INTEGER, not null, primary key position 1; server_cache is TEXT,
        // nullable, not part of the key. Any difference from the table read back from disk fails
        // the open, with both descriptions in the message.
        _columnsClientConfig.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsClientConfig.put("server_cache", new TableInfo.Column("server_cache", "TEXT", false, 0));
        final HashSet _foreignKeysClientConfig = new HashSet(0);
        final HashSet _indicesClientConfig = new HashSet(0);
        final TableInfo _infoClientConfig = new TableInfo("ClientConfig", _columnsClientConfig, _foreignKeysClientConfig, _indicesClientConfig);
        final TableInfo _existingClientConfig = TableInfo.read(_db, "ClientConfig");
        if (! _infoClientConfig.equals(_existingClientConfig)) {
          throw new IllegalStateException("Migration didn't properly handle ClientConfig(com.calletro.ocvpnaio.ClientConfig).\n"
                  + " Expected:\n" + _infoClientConfig + "\n"
                  + " Found:\n" + _existingClientConfig);
        }
      }
    }, "547938ee393107004cb1dfe9df4ac088", "d381f24d2ce74c0fbca723574d713e58");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "ClientConfig");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since the delete and VACUUM below block on disk.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ClientConfig`");
      super.setTransactionSuccessful();
    } finally {
      // Checkpoint and VACUUM sit in finally after endTransaction, so they run even if the delete
      // throws; VACUUM only when _db.inTransaction() is false.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot run VACUUM inside a transaction, so it is skipped while an outer transaction
      // is still open after endTransaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ClientConfigDao clientConfigDao() {
    // Double-checked locking: the fast path returns the cached DAO without a lock, and the
    // synchronized block creates it at most once.
    if (_clientConfigDao != null) {
      return _clientConfigDao;
    } else {
      synchronized(this) {
        if(_clientConfigDao == null) {
          _clientConfigDao = new ClientConfigDao_Impl(this);
        }
        return _clientConfigDao;
      }
    }
  }
}
