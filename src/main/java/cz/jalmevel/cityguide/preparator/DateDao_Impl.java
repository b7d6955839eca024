/*
 * Maps Date entities to the `Date` table of a Room database. Insert, delete and update each run
 * their whole batch through an adapter built once in the constructor, inside one transaction per
 * call. getList reads rows back for a list of guid values. The shared PreparatorConverter turns
 * the two java.util.Date fields into nullable Long values on write and back into dates on read,
 * while dateItem is stored as a plain nullable integer.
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

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DateDao_Impl extends DateDao {
  // Database that every method opens its transaction or query on; the three adapters are bound to
  // it as well.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Date> __insertionAdapterOfDate;

  // One converter instance serves the insert and update adapters and getList, so timestamps are
  // encoded the same way on write and decoded the same way on read.
  private final PreparatorConverter __preparatorConverter = new PreparatorConverter();

  private final EntityDeletionOrUpdateAdapter<Date> __deletionAdapterOfDate;

  private final EntityDeletionOrUpdateAdapter<Date> __updateAdapterOfDate;

  public DateDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Insert adapter: binds the four columns in the order named in its SQL, with dateItem in slot
    // 3 between the two converted timestamps.
    this.__insertionAdapterOfDate = new EntityInsertionAdapter<Date>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a row that clashes with an existing row on a primary or unique key
        // replaces that row instead of failing, so inserting the same entity twice leaves one row.
        return "INSERT OR REPLACE INTO `Date` (`guid`,`endDate`,`dateItem`,`startDate`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Date value) {
        // guid is a primitive long and is bound without a null check; each nullable field below
        // binds SQL NULL when it has no value.
        stmt.bindLong(1, value.getGuid());
        final Long _tmp;
        // The converter may return null, which is stored as NULL rather than as a number.
        _tmp = __preparatorConverter.dateToTimestamp(value.getEndDate());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        if (value.getDateItem() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getDateItem());
        }
        final Long _tmp_1;
        _tmp_1 = __preparatorConverter.dateToTimestamp(value.getStartDate());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_1);
        }
      }
    };
    // Delete adapter matches on guid alone, so the other fields of the passed entity play no part
    // in which row is removed.
    this.__deletionAdapterOfDate = new EntityDeletionOrUpdateAdapter<Date>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Date` WHERE `guid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Date value) {
        stmt.bindLong(1, value.getGuid());
      }
    };
    this.__updateAdapterOfDate = new EntityDeletionOrUpdateAdapter<Date>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint clash throw; update() then never reaches
        // setTransactionSuccessful, so the whole batch is rolled back.
        return "UPDATE OR ABORT `Date` SET `guid` = ?,`endDate` = ?,`dateItem` = ?,`startDate` = ? WHERE `guid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Date value) {
        stmt.bindLong(1, value.getGuid());
        final Long _tmp;
        _tmp = __preparatorConverter.dateToTimestamp(value.getEndDate());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        if (value.getDateItem() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getDateItem());
        }
        final Long _tmp_1;
        _tmp_1 = __preparatorConverter.dateToTimestamp(value.getStartDate());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_1);
        }
        // Slot 5 is the WHERE key: the row is found by the entity's own guid, and slot 1 writes
        // that same value back. An entity with no matching row changes nothing and is not
        // inserted.
        stmt.bindLong(5, value.getGuid());
      }
    };
  }

  @Override
  public void insert(final Date... item) {
    // Room's check that this blocking call is not made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All items share one transaction: if any insert throws, setTransactionSuccessful is skipped
      // and endTransaction in finally rolls back the items already written.
      __insertionAdapterOfDate.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final List<? extends Date> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDate.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Date... item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple binds and runs the DELETE once per item; a guid with no stored row is
      // passed over without error.
      __deletionAdapterOfDate.handleMultiple(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Date... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfDate.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Date> getList(final List<Long> guids) {
    // One placeholder is built per guid. For example, guids [5, 9] give SELECT * from Date WHERE
    // guid IN (?,?), with 5 bound to slot 1 and 9 to slot 2.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" from Date WHERE guid IN (");
    final int _inputSize = guids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : guids) {
      // A null guid is bound as NULL; guid IN (NULL) matches no row, so it adds nothing to the
      // result.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    // Runs the query directly on __db with no cancellation signal and outside any transaction.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once before the loop; a missing column throws instead of
      // reading the wrong one.
      final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
      final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "endDate");
      final int _cursorIndexOfDateItem = CursorUtil.getColumnIndexOrThrow(_cursor, "dateItem");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
      // There is no ORDER BY, so rows follow the cursor and not the order of guids, and a guid
      // listed twice still yields its row once.
      final List<Date> _result = new ArrayList<Date>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Date _item_1;
        final long _tmpGuid;
        _tmpGuid = _cursor.getLong(_cursorIndexOfGuid);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfEndDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfEndDate);
        }
        // Fully qualified because the simple name Date refers to the entity class in this package.
        final java.util.Date _tmpEndDate;
        _tmpEndDate = __preparatorConverter.fromTimestamp(_tmp);
        final Long _tmpDateItem;
        if (_cursor.isNull(_cursorIndexOfDateItem)) {
          _tmpDateItem = null;
        } else {
          _tmpDateItem = _cursor.getLong(_cursorIndexOfDateItem);
        }
        final java.util.Date _tmpStartDate;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfStartDate);
        }
        _tmpStartDate = __preparatorConverter.fromTimestamp(_tmp_1);
        _item_1 = new Date(_tmpGuid,_tmpEndDate,_tmpDateItem,_tmpStartDate);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // Cursor close and query release sit in finally, so neither leaks when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
