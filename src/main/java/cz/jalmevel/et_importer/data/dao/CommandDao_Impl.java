/*
 * Runs caller-built SQL for delete and update through the shared RoomDatabase and returns the int
 * in column 0 of the first result row. Both methods assert no suspending transaction is active,
 * query through DBUtil, and close the cursor in finally.
 */
package cz.jalmevel.et_importer.data.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteQuery;

@SuppressWarnings("unchecked")
public final class CommandDao_Impl implements CommandDao {
  private final RoomDatabase __db;

  public CommandDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public int delete(SupportSQLiteQuery query) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, query, false, null);
    try {
      final int _result;
      // A query that yields no rows makes the method return 0.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  @Override
  public int update(SupportSQLiteQuery query) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, query, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }
}
