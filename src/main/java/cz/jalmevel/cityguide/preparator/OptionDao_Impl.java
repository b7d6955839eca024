/*
 * Maps Option entities to the `Option` table of a Room database. Prebuilt insert, delete and
 * update adapters each run a batch inside one transaction per call, and getList reads rows back by
 * guid. Eleven columns are stored. path goes through PreparatorConverter as text, the integer
 * fields are bound with bindLong and read back with getInt or getLong, and the text fields are
 * bound and read as strings. The binding order in each adapter has to match the column order
 * written in its SQL.
 */
package cz.jalmevel.cityguide.preparator;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import cz.jalmevel.et_importer.data.converter.PreparatorConverter;
import cz.jalmevel.et_importer.data.type.StringPath;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class OptionDao_Impl extends OptionDao {
  // Database whose transactions wrap every write and on which getList runs its query.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Option> __insertionAdapterOfOption;

  // Turns the StringPath into text on write and parses that text back on read; the two conversions
  // must stay inverse for a stored path to come back unchanged.
  private final PreparatorConverter __preparatorConverter = new PreparatorConverter();

  private final EntityDeletionOrUpdateAdapter<Option> __deletionAdapterOfOption;

  private final EntityDeletionOrUpdateAdapter<Option> __updateAdapterOfOption;

  public OptionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Insert adapter binds eleven slots in the column order of its SQL: guid first, then
    // sortIndex, the two predicates, value, name, type, path, iconId, iconUrl and optionControl.
    this.__insertionAdapterOfOption = new EntityInsertionAdapter<Option>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE lets a row that clashes on a primary or unique key be swapped for the new
        // one, so re-inserting a fetched Option overwrites it rather than failing.
        return "INSERT OR REPLACE INTO `Option` (`guid`,`sortIndex`,`iosPredicate`,`androidPredicate`,`value`,`name`,`type`,`path`,`iconId`,`iconUrl`,`optionControl`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Option value) {
        stmt.bindLong(1, value.getGuid());
        // Each nullable field is checked before binding because bindLong takes a primitive and
        // bindString rejects null; a null field is stored as SQL NULL.
        if (value.getSortIndex() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getSortIndex());
        }
        if (value.getIosPredicate() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getIosPredicate());
        }
        if (value.getAndroidPredicate() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAndroidPredicate());
        }
        if (value.getValue() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getValue());
        }
        if (value.getName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getName());
        }
        if (value.getType() == null) {
          stmt.bindNull(7);
        } else {
          // type is bound as a long here and read back with getInt in getList.
          stmt.bindLong(7, value.getType());
        }
        final String _tmp;
        // The path object is first turned into a string; a null result is stored as NULL.
        _tmp = __preparatorConverter.pathToString(value.getPath());
        if (_tmp == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp);
        }
        if (value.getIconId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getIconId());
        }
        if (value.getIconUrl() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getIconUrl());
        }
        if (value.getOptionControl() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getOptionControl());
        }
      }
    };
    // Delete adapter uses only guid, so any other field values on the passed Option are ignored.
    this.__deletionAdapterOfOption = new EntityDeletionOrUpdateAdapter<Option>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Option` WHERE `guid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Option value) {
        stmt.bindLong(1, value.getGuid());
      }
    };
    this.__updateAdapterOfOption = new EntityDeletionOrUpdateAdapter<Option>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT throws on a constraint clash; the exception leaves update() before
        // setTransactionSuccessful, so every row in that batch is rolled back.
        return "UPDATE OR ABORT `Option` SET `guid` = ?,`sortIndex` = ?,`iosPredicate` = ?,`androidPredicate` = ?,`value` = ?,`name` = ?,`type` = ?,`path` = ?,`iconId` = ?,`iconUrl` = ?,`optionControl` = ? WHERE `guid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Option value) {
        // Slots 1 to 11 mirror the insert adapter exactly; only slot 12 is added.
        stmt.bindLong(1, value.getGuid());
        if (value.getSortIndex() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getSortIndex());
        }
        if (value.getIosPredicate() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getIosPredicate());
        }
        if (value.getAndroidPredicate() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAndroidPredicate());
        }
        if (value.getValue() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getValue());
        }
        if (value.getName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getName());
        }
        if (value.getType() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getType());
        }
        final String _tmp;
        _tmp = __preparatorConverter.pathToString(value.getPath());
        if (_tmp == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp);
        }
        if (value.getIconId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getIconId());
        }
        if (value.getIconUrl() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getIconUrl());
        }
        if (value.getOptionControl() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getOptionControl());
        }
        // Slot 12 fills the WHERE clause with the same guid written to slot 1, so the row keeps
        // its key; an Option with no stored row updates nothing.
        stmt.bindLong(12, value.getGuid());
      }
    };
  }

  @Override
  public void insert(final Option... item) {
    // Room's check that this blocking call is not made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole varargs batch is one transaction; a failure on any item rolls back the ones
      // written before it.
      __insertionAdapterOfOption.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final List<? extends Option> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same adapter and transaction rule as the varargs form, for callers that hold a List.
      __insertionAdapterOfOption.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Option... item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs one DELETE per item; items whose guid is absent are skipped without error.
      __deletionAdapterOfOption.handleMultiple(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Option... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfOption.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Option> getList(final List<Long> guids) {
    // For guids [3, 8, 12] the SQL becomes SELECT * from Option WHERE guid IN (?,?,?), and the
    // three values are bound to slots 1, 2 and 3.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" from Option WHERE guid IN (");
    final int _inputSize = guids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : guids) {
      // A null guid becomes NULL, which guid IN (...) never matches.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    // The query runs outside any transaction and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is resolved once by name; if the table lacks one of these columns, the
      // lookup throws before any row is read.
      final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
      final int _cursorIndexOfSortIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "sortIndex");
      final int _cursorIndexOfIosPredicate = CursorUtil.getColumnIndexOrThrow(_cursor, "iosPredicate");
      final int _cursorIndexOfAndroidPredicate = CursorUtil.getColumnIndexOrThrow(_cursor, "androidPredicate");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfIconId = CursorUtil.getColumnIndexOrThrow(_cursor, "iconId");
      final int _cursorIndexOfIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "iconUrl");
      final int _cursorIndexOfOptionControl = CursorUtil.getColumnIndexOrThrow(_cursor, "optionControl");
      // Capacity is the cursor's row count. Rows follow the cursor's order, which has no ORDER BY
      // and need not match guids.
      final List<Option> _result = new ArrayList<Option>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Option _item_1;
        final long _tmpGuid;
        _tmpGuid = _cursor.getLong(_cursorIndexOfGuid);
        final Integer _tmpSortIndex;
        // sortIndex, type and iconId use an isNull check first, because getInt cannot return null
        // for a NULL column.
        if (_cursor.isNull(_cursorIndexOfSortIndex)) {
          _tmpSortIndex = null;
        } else {
          _tmpSortIndex = _cursor.getInt(_cursorIndexOfSortIndex);
        }
        final String _tmpIosPredicate;
        // Text columns are read with getString directly, with no isNull check like the integer
        // columns have.
        _tmpIosPredicate = _cursor.getString(_cursorIndexOfIosPredicate);
        final String _tmpAndroidPredicate;
        _tmpAndroidPredicate = _cursor.getString(_cursorIndexOfAndroidPredicate);
        final String _tmpValue;
        _tmpValue = _cursor.getString(_cursorIndexOfValue);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final Integer _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getInt(_cursorIndexOfType);
        }
        final StringPath _tmpPath;
        final String _tmp;
        // The stored text is handed to stringToPath as read, including when the column is NULL.
        _tmp = _cursor.getString(_cursorIndexOfPath);
        _tmpPath = __preparatorConverter.stringToPath(_tmp);
        final Integer _tmpIconId;
        if (_cursor.isNull(_cursorIndexOfIconId)) {
          _tmpIconId = null;
        } else {
          _tmpIconId = _cursor.getInt(_cursorIndexOfIconId);
        }
        final String _tmpIconUrl;
        _tmpIconUrl = _cursor.getString(_cursorIndexOfIconUrl);
        final Long _tmpOptionControl;
        if (_cursor.isNull(_cursorIndexOfOptionControl)) {
          _tmpOptionControl = null;
        } else {
          // optionControl is read with getLong to match its Long field, unlike the Integer columns
          // above.
          _tmpOptionControl = _cursor.getLong(_cursorIndexOfOptionControl);
        }
        // Argument order follows the Option constructor, which here matches the column order of
        // the INSERT.
        _item_1 = new Option(_tmpGuid,_tmpSortIndex,_tmpIosPredicate,_tmpAndroidPredicate,_tmpValue,_tmpName,_tmpType,_tmpPath,_tmpIconId,_tmpIconUrl,_tmpOptionControl);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // Cursor close and query release sit in finally, so a throw during mapping still frees both;
      // release returns the query object to Room's pool.
      _cursor.close();
      _statement.release();
    }
  }
}
