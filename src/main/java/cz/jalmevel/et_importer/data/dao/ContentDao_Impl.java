/*
 * Stores and reads Content rows, a guid plus a nullable updateContentUrl, in the Content table of
 * the shared RoomDatabase. The constructor builds three statement adapters that hold the SQL and
 * the parameter binding. Insert, delete and update run those adapters inside one transaction per
 * call, so a batch commits as a whole. Reads either fetch rows for a list of guids or take the
 * first row of the table, once as a plain object and once as LiveData.
 */
package cz.jalmevel.et_importer.data.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import cz.jalmevel.et_importer.data.model.Content;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class ContentDao_Impl extends ContentDao {
  private final RoomDatabase __db;

  /**
   * Uses INSERT OR REPLACE, so a row that breaks a uniqueness constraint is replaced rather than
   * failing the insert.
   */
  private final EntityInsertionAdapter<Content> __insertionAdapterOfContent;

  /**
   * Deletes by guid alone; the URL of the passed Content plays no part.
   */
  private final EntityDeletionOrUpdateAdapter<Content> __deletionAdapterOfContent;

  /**
   * Rewrites both columns of the row whose guid matches the passed Content.
   */
  private final EntityDeletionOrUpdateAdapter<Content> __updateAdapterOfContent;

  public ContentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfContent = new EntityInsertionAdapter<Content>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Content` (`guid`,`updateContentUrl`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Content value) {
        stmt.bindLong(1, value.getGuid());
        // A null URL is bound as SQL NULL explicitly instead of going through bindString.
        if (value.getUpdateContentUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUpdateContentUrl());
        }
      }
    };
    this.__deletionAdapterOfContent = new EntityDeletionOrUpdateAdapter<Content>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Content` WHERE `guid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Content value) {
        stmt.bindLong(1, value.getGuid());
      }
    };
    this.__updateAdapterOfContent = new EntityDeletionOrUpdateAdapter<Content>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, a constraint conflict aborts the statement. The guid fills both the SET
        // value and the WHERE key, so an update never changes a row's guid, and a Content with no
        // matching row changes nothing.
        return "UPDATE OR ABORT `Content` SET `guid` = ?,`updateContentUrl` = ? WHERE `guid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Content value) {
        stmt.bindLong(1, value.getGuid());
        if (value.getUpdateContentUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUpdateContentUrl());
        }
        stmt.bindLong(3, value.getGuid());
      }
    };
  }

  @Override
  public void insert(Content ...contents) {
    __db.assertNotSuspendingTransaction();
    // endTransaction in finally commits only when setTransactionSuccessful was reached, so if any
    // element throws, the whole batch rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfContent.insert(contents);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(List<? extends Content> contentsList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // This does the same work as the varargs overload, taking a List instead.
      __insertionAdapterOfContent.insert(contentsList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Content ...contents) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the DELETE once per element inside the surrounding transaction.
      __deletionAdapterOfContent.handleMultiple(contents);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Content ...contents) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the UPDATE once per element inside the surrounding transaction.
      __updateAdapterOfContent.handleMultiple(contents);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Content> getList(List<Long> guidList) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" from Content WHERE guid IN (");
    // Adds one placeholder per guid. For example, [5, 9] gives "guid IN (?,?)", with 5 bound at
    // index 1 and 9 at index 2, since binding indices start at 1.
    final int _inputSize = guidList.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long item : guidList) {
      // A null element is bound as NULL. An IN test against NULL never matches, so it adds no
      // rows.
      if (item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, item);
      }
      _argIndex ++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Both column indexes are looked up by name once, before the loop, and the lookup throws if
      // a column is absent.
      final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
      final int _cursorIndexOfUpdateContentUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "updateContentUrl");
      final List<Content> _result = new ArrayList<Content>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Content _item;
        final long _tmpGuid;
        _tmpGuid = _cursor.getLong(_cursorIndexOfGuid);
        final String _tmpUpdateContentUrl;
        // getString gives null for a NULL column, which keeps the URL nullable.
        _tmpUpdateContentUrl = _cursor.getString(_cursorIndexOfUpdateContentUrl);
        _item = new Content(_tmpGuid,_tmpUpdateContentUrl);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<String> getUpdateContentUrl() {
    final String _sql = "SELECT updateContentUrl FROM Content LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The invalidation tracker runs call() again whenever the Content table changes while the
    // LiveData is observed. Because the query repeats, the statement is kept for the Callable's
    // lifetime and released only in finalize.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Content"}, false, new Callable<String>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          // Returns null for an empty table, and also when the first row's URL is NULL. The caller
          // cannot tell these two cases apart.
          if(_cursor.moveToFirst()) {
            _result = _cursor.getString(0);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public Content getContent() {
    final String _sql = "SELECT * FROM Content LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
      final int _cursorIndexOfUpdateContentUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "updateContentUrl");
      final Content _result;
      // Only the first row is mapped, and an empty table gives null.
      if(_cursor.moveToFirst()) {
        final long _tmpGuid;
        _tmpGuid = _cursor.getLong(_cursorIndexOfGuid);
        final String _tmpUpdateContentUrl;
        _tmpUpdateContentUrl = _cursor.getString(_cursorIndexOfUpdateContentUrl);
        _result = new Content(_tmpGuid,_tmpUpdateContentUrl);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
