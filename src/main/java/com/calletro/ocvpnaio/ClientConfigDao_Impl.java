/*
 * Implements the ClientConfig data access on a Room database using SQLite statements. The
 * constructor builds three reusable statement adapters (insert, delete by uid, update by uid) that
 * bind entity fields to positional parameters. Each write method wraps its adapter call in a
 * transaction, and getAll runs a plain SELECT and maps cursor rows back to ClientConfig objects.
 */
package com.calletro.ocvpnaio;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class ClientConfigDao_Impl implements ClientConfigDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ClientConfig> __insertionAdapterOfClientConfig;

  private final EntityDeletionOrUpdateAdapter<ClientConfig> __deletionAdapterOfClientConfig;

  private final EntityDeletionOrUpdateAdapter<ClientConfig> __updateAdapterOfClientConfig;

  public ClientConfigDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfClientConfig = new EntityInsertionAdapter<ClientConfig>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes inserting a uid that already exists fail and roll back the enclosing
        // transaction instead of overwriting the row.
        return "INSERT OR ABORT INTO `ClientConfig`(`uid`,`server_cache`) VALUES (?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, ClientConfig value) {
        stmt.bindLong(1, value.getUid());
        // A null serverCache is stored as SQL NULL because the column is nullable; bindString is
        // used only for non-null text.
        if (value.getServerCache() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getServerCache());
        }
      }
    };
    this.__deletionAdapterOfClientConfig = new EntityDeletionOrUpdateAdapter<ClientConfig>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ClientConfig` WHERE `uid` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, ClientConfig value) {
        stmt.bindLong(1, value.getUid());
      }
    };
    this.__updateAdapterOfClientConfig = new EntityDeletionOrUpdateAdapter<ClientConfig>(__db) {
      @Override
      public String createQuery() {
        // The uid is bound twice: parameter 1 sets the new value and parameter 3 selects the row.
        // Both come from the same getter, so this statement never changes a row's key.
        return "UPDATE OR ABORT `ClientConfig` SET `uid` = ?,`server_cache` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, ClientConfig value) {
        stmt.bindLong(1, value.getUid());
        if (value.getServerCache() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getServerCache());
        }
        stmt.bindLong(3, value.getUid());
      }
    };
  }

  @Override
  public void insertAll(final ClientConfig... configs) {
    __db.beginTransaction();
    try {
      // setTransactionSuccessful is reached only if every insert succeeds; if one throws,
      // endTransaction in finally rolls back all rows of the call.
      __insertionAdapterOfClientConfig.insert(configs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ClientConfig config) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfClientConfig.handle(config);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ClientConfig... configs) {
    __db.beginTransaction();
    try {
      // A config whose uid matches no row updates nothing, and this is not treated as an error.
      __updateAdapterOfClientConfig.handleMultiple(configs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ClientConfig> getAll() {
    final String _sql = "SELECT * FROM clientconfig";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfServerCache = _cursor.getColumnIndexOrThrow("server_cache");
      // getCount only sizes the list up front. Rows are read in cursor order, and a NULL
      // server_cache comes back as null from getString.
      final List<ClientConfig> _result = new ArrayList<ClientConfig>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ClientConfig _item;
        _item = new ClientConfig();
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        final String _tmpServerCache;
        _tmpServerCache = _cursor.getString(_cursorIndexOfServerCache);
        _item.setServerCache(_tmpServerCache);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query object released even when a column lookup
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}
