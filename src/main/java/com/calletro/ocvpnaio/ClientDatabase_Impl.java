package com.calletro.ocvpnaio;

import androidx.recyclerview.widget.i_2;
import androidx.room.a_2;
import androidx.room.d_2;
import androidx.room.h_2;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public final class ClientDatabase_Impl extends ClientDatabase {
  /**
   * volatile so the double-checked lazy init in clientConfigDao() hands other threads a fully
   * built DAO.
   */
  private volatile ClientConfigDao _clientConfigDao;

  @Override
  protected o.c_2 createOpenHelper(a_2 config) {
    final h_2 _openCallback = new h_2(config, new h_2.a_2(1) {
      @Override
      public void createAllTables(o.b_2 _db) {
        // This schema must match validateMigration below: uid INTEGER NOT NULL primary key,
        // server_cache nullable TEXT.
        _db.k("CREATE TABLE IF NOT EXISTS `ClientConfig` (`uid` INTEGER NOT NULL, `server_cache` TEXT, PRIMARY KEY(`uid`))");
        _db.k("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash stored here is the same string as the first one passed to the callback below;
        // keep them equal if the schema changes.
        _db.k("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"547938ee393107004cb1dfe9df4ac088\")");
      }

      @Override
      public void dropAllTables(o.b_2 _db) {
        _db.k("DROP TABLE IF EXISTS `ClientConfig`");
      }

      @Override
      protected void onCreate(o.b_2 _db) {
        if (mCallbacks != null && mCallbacks.size() > 0) {
          i_2.a(mCallbacks.get(0));
          throw null;
        }
      }

      @Override
      public void onOpen(o.b_2 _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null && mCallbacks.size() > 0) {
          i_2.a(mCallbacks.get(0));
          throw null;
        }
      }

      @Override
      protected void validateMigration(o.b_2 _db) {
        final HashMap<String, n.a_2.a_3> _columnsClientConfig = new HashMap<String, n.a_2.a_3>(2);
        _columnsClientConfig.put("uid", new n.a_2.a_3("uid", "INTEGER", true, 1));
        _columnsClientConfig.put("server_cache", new n.a_2.a_3("server_cache", "TEXT", false, 0));
        final HashSet _foreignKeysClientConfig = new HashSet(0);
        final HashSet _indicesClientConfig = new HashSet(0);
        final n.a_2 _infoClientConfig = new n.a_2("ClientConfig", _columnsClientConfig, _foreignKeysClientConfig, _indicesClientConfig);
        final n.a_2 _existingClientConfig = n.a_2.a(_db, "ClientConfig");
        // Any difference in columns, types, nullability or key position between expected and
        // on-disk table aborts, with both layouts in the message.
        if (! _infoClientConfig.equals(_existingClientConfig)) {
          throw new IllegalStateException("Migration didn't properly handle ClientConfig(com.calletro.ocvpnaio.ClientConfig).\n"
                  + " Expected:\n" + _infoClientConfig + "\n"
                  + " Found:\n" + _existingClientConfig);
        }
      }
    }, "547938ee393107004cb1dfe9df4ac088", "d381f24d2ce74c0fbca723574d713e58");
    final o.c_2.b_2 _sqliteConfig = o.c_2.b_2.a(config.b).c(config.c).b(_openCallback).a();
    final o.c_2 _helper = config.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected d_2 createInvalidationTracker() {
    return new d_2(this, "ClientConfig");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread.
    super.assertNotMainThread();
    final o.b_2 _db = super.getOpenHelper().b();
    try {
      super.beginTransaction();
      _db.k("DELETE FROM `ClientConfig`");
      super.setTransactionSuccessful();
    } finally {
      // Checkpoint and VACUUM sit in finally after endTransaction, so they run even if the delete
      // throws; VACUUM only when _db.u() is false.
      super.endTransaction();
      _db.F("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.u()) {
        _db.k("VACUUM");
      }
    }
  }

  @Override
  public ClientConfigDao clientConfigDao() {
    // Lock-free fast path; the synchronized block checks again so only one DAO instance is ever
    // created.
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
