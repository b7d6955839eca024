/*
 * Reads and writes Attribute rows in a Room database through SQLite statements, mapping each of
 * the ten columns to and from an Attribute object. Writes go through three adapters built once in
 * the constructor: insert-or-replace, delete by guid and update by guid. Each write call wraps its
 * whole batch in one transaction, so a failure part way through rolls back everything that call
 * wrote. Reads either run at once on the calling thread and return a list, or are wrapped in
 * LiveData that reruns the query when the invalidation tracker reports a change to the Attribute
 * table. The path column passes through a PreparatorConverter in both directions, and nullable
 * numeric columns are checked with isNull so that NULL stays null instead of reading as zero.
 */
package cz.jalmevel.cityguide.preparator;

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

import cz.jalmevel.et_importer.data.converter.PreparatorConverter;
import cz.jalmevel.et_importer.data.type.StringPath;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Supplies the AttributeDao methods on top of one RoomDatabase, whose instance is shared by every
 * adapter and query below.
 */
public final class AttributeDao_Impl extends AttributeDao {
  /**
   * Runs every statement here and also provides the transactions and the invalidation tracker that
   * the LiveData queries depend on.
   */
  private final RoomDatabase __db;

  /**
   * Binds all ten columns of an Attribute into the INSERT OR REPLACE statement; used by both
   * insert overloads.
   */
  private final EntityInsertionAdapter<Attribute> __insertionAdapterOfAttribute;

  /**
   * Binds only the guid, so a delete matches rows by guid alone and ignores every other field of
   * the passed object.
   */
  private final EntityDeletionOrUpdateAdapter<Attribute> __deletionAdapterOfAttribute;

  /**
   * Binds all ten columns plus the guid again for the WHERE clause, so it needs eleven arguments
   * in total.
   */
  private final EntityDeletionOrUpdateAdapter<Attribute> __updateAdapterOfAttribute;

  /**
   * One converter instance serves both the write binders and the read loops, so stored and loaded
   * paths go through the same conversion.
   */
  private final PreparatorConverter __preparatorConverter = new PreparatorConverter();

  /**
   * The adapters capture __db and the converter, so the converter must be set before any adapter
   * binds a row; field initializers run before this body, so it always is.
   */
  public AttributeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAttribute = new EntityInsertionAdapter<Attribute>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means that an incoming row which clashes with an existing row on a unique or
        // primary key constraint removes that row instead of failing the insert.
        return "INSERT OR REPLACE INTO `Attribute` (`guid`,`path`,`attributeItem`,`sortIndex`,`text`,`textBlocks`,`textHtml`,`type`,`value`,`url`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Attribute value) {
        // guid has no null branch, unlike every other column here, and is always bound with
        // bindLong.
        stmt.bindLong(1, value.getGuid());
        final String _tmp;
        // The null check below applies to the converter's output, not to the path itself, so
        // whatever the converter returns for a path decides whether NULL is stored.
        _tmp = __preparatorConverter.pathToString(value.getPath());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        // Nullable wrapper values are bound as SQL NULL rather than unboxed, because unboxing null
        // would throw a NullPointerException.
        if (value.getAttributeItem() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getAttributeItem());
        }
        if (value.getSortIndex() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getSortIndex());
        }
        if (value.getText() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getText());
        }
        if (value.getTextBlocks() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getTextBlocks());
        }
        if (value.getTextHtml() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getTextHtml());
        }
        if (value.getType() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getType());
        }
        if (value.getValue() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getValue());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getUrl());
        }
      }
    };
    this.__deletionAdapterOfAttribute = new EntityDeletionOrUpdateAdapter<Attribute>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Attribute` WHERE `guid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Attribute value) {
        stmt.bindLong(1, value.getGuid());
      }
    };
    this.__updateAdapterOfAttribute = new EntityDeletionOrUpdateAdapter<Attribute>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw. Because the caller's transaction is then
        // never marked successful, the whole update batch is rolled back.
        return "UPDATE OR ABORT `Attribute` SET `guid` = ?,`path` = ?,`attributeItem` = ?,`sortIndex` = ?,`text` = ?,`textBlocks` = ?,`textHtml` = ?,`type` = ?,`value` = ?,`url` = ? WHERE `guid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Attribute value) {
        // The guid is both written at index 1 and matched at index 11 with the same value, so this
        // statement can never move a row to a different guid.
        stmt.bindLong(1, value.getGuid());
        final String _tmp;
        _tmp = __preparatorConverter.pathToString(value.getPath());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        if (value.getAttributeItem() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getAttributeItem());
        }
        if (value.getSortIndex() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getSortIndex());
        }
        if (value.getText() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getText());
        }
        if (value.getTextBlocks() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getTextBlocks());
        }
        if (value.getTextHtml() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getTextHtml());
        }
        if (value.getType() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getType());
        }
        if (value.getValue() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getValue());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getUrl());
        }
        // This supplies the WHERE guid = ? argument. An object whose guid matches no row updates
        // nothing and raises no error.
        stmt.bindLong(11, value.getGuid());
      }
    };
  }

  @Override
  public void insert(final Attribute... attributes) {
    // Fails fast if called from inside a Room suspending transaction, where a blocking call on
    // this thread is not allowed.
    __db.assertNotSuspendingTransaction();
    // The begin, setTransactionSuccessful and endTransaction order matters: if the insert throws,
    // the success flag is never set and the finally block rolls the batch back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAttribute.insert(attributes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final List<? extends Attribute> attributes) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same transaction pattern as the array overload; an empty list still opens and commits a
      // transaction that writes nothing.
      __insertionAdapterOfAttribute.insert(attributes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Attribute... attributes) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the delete once for each element; the total affected-row count it returns is dropped,
      // so callers cannot tell whether any row matched.
      __deletionAdapterOfAttribute.handleMultiple(attributes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Attribute... attributes) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each element is updated by its own guid. If one update aborts, the updates already applied
      // in this call are undone along with it.
      __updateAdapterOfAttribute.handleMultiple(attributes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Attribute> getList(final List<Long> guids) {
    // The IN list is built at run time because its length depends on the argument. For guids [5,
    // null, 9] the SQL becomes "SELECT * from Attribute WHERE guid IN (?,?,?)".
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" from Attribute WHERE guid IN (");
    final int _inputSize = guids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // One bind argument per list element. In the example above _argCount is 3, and acquire takes a
    // pooled query object that has room for that many.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : guids) {
      // A null guid is bound as NULL at its slot. In SQL, NULL never compares equal in IN, so it
      // matches no row but keeps the later indexes aligned: in the example, 9 still lands at index
      // 3.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.assertNotSuspendingTransaction();
    // The false argument tells Room not to copy the cursor into memory, and null means no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name once before the loop. A missing column throws here, before
      // any row is read.
      final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfAttributeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "attributeItem");
      final int _cursorIndexOfSortIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "sortIndex");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfTextBlocks = CursorUtil.getColumnIndexOrThrow(_cursor, "textBlocks");
      final int _cursorIndexOfTextHtml = CursorUtil.getColumnIndexOrThrow(_cursor, "textHtml");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      // The list is presized from the row count. If no guid matches, the loop does not run and an
      // empty list is returned, never null.
      final List<Attribute> _result = new ArrayList<Attribute>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Attribute _item_1;
        final long _tmpGuid;
        _tmpGuid = _cursor.getLong(_cursorIndexOfGuid);
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        final StringPath _tmpPath_1;
        // The stored text is turned back into a StringPath by the same converter that wrote it.
        _tmpPath_1 = __preparatorConverter.stringToPath(_tmpPath);
        final Long _tmpAttributeItem;
        // Cursor.getLong returns 0 for NULL, so isNull is checked first to keep a missing
        // attributeItem distinct from a real 0.
        if (_cursor.isNull(_cursorIndexOfAttributeItem)) {
          _tmpAttributeItem = null;
        } else {
          _tmpAttributeItem = _cursor.getLong(_cursorIndexOfAttributeItem);
        }
        final Integer _tmpSortIndex;
        if (_cursor.isNull(_cursorIndexOfSortIndex)) {
          _tmpSortIndex = null;
        } else {
          _tmpSortIndex = _cursor.getInt(_cursorIndexOfSortIndex);
        }
        final String _tmpText;
        // getString returns null for a NULL column, so text columns need no isNull check.
        _tmpText = _cursor.getString(_cursorIndexOfText);
        final String _tmpTextBlocks;
        _tmpTextBlocks = _cursor.getString(_cursorIndexOfTextBlocks);
        final String _tmpTextHtml;
        _tmpTextHtml = _cursor.getString(_cursorIndexOfTextHtml);
        final Integer _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getInt(_cursorIndexOfType);
        }
        final String _tmpValue;
        _tmpValue = _cursor.getString(_cursorIndexOfValue);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item_1 = new Attribute(_tmpGuid,_tmpPath_1,_tmpAttributeItem,_tmpSortIndex,_tmpText,_tmpTextBlocks,_tmpTextHtml,_tmpType,_tmpValue,_tmpUrl);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released even if mapping throws. The
      // statement must not be used after release because it goes back to the shared pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<Attribute> getAttributeByGuid(final long guid) {
    // The guid is bound once here, and the same statement object is reused each time the LiveData
    // reruns its query.
    final String _sql = "SELECT * FROM Attribute WHERE guid =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, guid);
    // The Callable runs off the calling thread whenever the LiveData is active and the Attribute
    // table has been invalidated. The false flag means the query is not run inside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Attribute"}, false, new Callable<Attribute>() {
      @Override
      public Attribute call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfAttributeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "attributeItem");
          final int _cursorIndexOfSortIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "sortIndex");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfTextBlocks = CursorUtil.getColumnIndexOrThrow(_cursor, "textBlocks");
          final int _cursorIndexOfTextHtml = CursorUtil.getColumnIndexOrThrow(_cursor, "textHtml");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final Attribute _result;
          // Only the first row is read, and any further rows are ignored. If no row has this guid,
          // observers receive null.
          if(_cursor.moveToFirst()) {
            final long _tmpGuid;
            _tmpGuid = _cursor.getLong(_cursorIndexOfGuid);
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            final StringPath _tmpPath_1;
            _tmpPath_1 = __preparatorConverter.stringToPath(_tmpPath);
            final Long _tmpAttributeItem;
            if (_cursor.isNull(_cursorIndexOfAttributeItem)) {
              _tmpAttributeItem = null;
            } else {
              _tmpAttributeItem = _cursor.getLong(_cursorIndexOfAttributeItem);
            }
            final Integer _tmpSortIndex;
            if (_cursor.isNull(_cursorIndexOfSortIndex)) {
              _tmpSortIndex = null;
            } else {
              _tmpSortIndex = _cursor.getInt(_cursorIndexOfSortIndex);
            }
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final String _tmpTextBlocks;
            _tmpTextBlocks = _cursor.getString(_cursorIndexOfTextBlocks);
            final String _tmpTextHtml;
            _tmpTextHtml = _cursor.getString(_cursorIndexOfTextHtml);
            final Integer _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getInt(_cursorIndexOfType);
            }
            final String _tmpValue;
            _tmpValue = _cursor.getString(_cursorIndexOfValue);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _result = new Attribute(_tmpGuid,_tmpPath_1,_tmpAttributeItem,_tmpSortIndex,_tmpText,_tmpTextBlocks,_tmpTextHtml,_tmpType,_tmpValue,_tmpUrl);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed here. The statement has to stay alive for later reruns, so
          // it is released in finalize instead.
          _cursor.close();
        }
      }

      // Releasing in finalize ties the pooled statement's lifetime to this Callable, which lives
      // as long as the LiveData that holds it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<String>> getUsedOptionsValues() {
    // The query takes no bind arguments because the type filter is written into the SQL. DISTINCT
    // removes duplicate values, and NULL values collapse into at most one entry.
    final String _sql = "SELECT DISTINCT value from Attribute WHERE type = 12";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"Attribute"}, false, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _item;
            // The query selects a single column, so index 0 is read directly. A NULL value becomes
            // a null list element.
            _item = _cursor.getString(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<Attribute> getAttributesByType(final int type) {
    // The one-shot counterpart of the LiveData queries: it runs at once on the caller's thread and
    // sees only the rows present at that moment.
    final String _sql = "SELECT * from Attribute WHERE type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int type is widened to long for binding; SQLite compares it numerically with the stored
    // type column.
    _statement.bindLong(_argIndex, type);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfAttributeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "attributeItem");
      final int _cursorIndexOfSortIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "sortIndex");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfTextBlocks = CursorUtil.getColumnIndexOrThrow(_cursor, "textBlocks");
      final int _cursorIndexOfTextHtml = CursorUtil.getColumnIndexOrThrow(_cursor, "textHtml");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      // Rows come back in whatever order SQLite returns them, because the query has no ORDER BY
      // and sortIndex is not used to order them.
      final List<Attribute> _result = new ArrayList<Attribute>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Attribute _item;
        final long _tmpGuid;
        _tmpGuid = _cursor.getLong(_cursorIndexOfGuid);
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        final StringPath _tmpPath_1;
        _tmpPath_1 = __preparatorConverter.stringToPath(_tmpPath);
        final Long _tmpAttributeItem;
        if (_cursor.isNull(_cursorIndexOfAttributeItem)) {
          _tmpAttributeItem = null;
        } else {
          _tmpAttributeItem = _cursor.getLong(_cursorIndexOfAttributeItem);
        }
        final Integer _tmpSortIndex;
        if (_cursor.isNull(_cursorIndexOfSortIndex)) {
          _tmpSortIndex = null;
        } else {
          _tmpSortIndex = _cursor.getInt(_cursorIndexOfSortIndex);
        }
        final String _tmpText;
        _tmpText = _cursor.getString(_cursorIndexOfText);
        final String _tmpTextBlocks;
        _tmpTextBlocks = _cursor.getString(_cursorIndexOfTextBlocks);
        final String _tmpTextHtml;
        _tmpTextHtml = _cursor.getString(_cursorIndexOfTextHtml);
        final Integer _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getInt(_cursorIndexOfType);
        }
        final String _tmpValue;
        _tmpValue = _cursor.getString(_cursorIndexOfValue);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item = new Attribute(_tmpGuid,_tmpPath_1,_tmpAttributeItem,_tmpSortIndex,_tmpText,_tmpTextBlocks,_tmpTextHtml,_tmpType,_tmpValue,_tmpUrl);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
