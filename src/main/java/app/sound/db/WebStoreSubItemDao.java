/*
 * Reads and writes rows of the WebStoreSubItem table, each keyed by guid and grouped under a
 * parent through parent_tid, and maps rows to FolderRecord objects. Queries use the column list
 * from WebStoreSubItemColumns, turn rows into records through cursorToSubItem and close their
 * cursor in a finally block. saveSubItem and updateSubItemFlag load the current row through
 * getSubItem and write through updateSubItem, and updateSubItemFlagByParent repeats the flag
 * update for each child of one parent. Errors are logged and returned as false or null.
 */
package app.sound.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.database.DatabaseProvider;
import app.database.WebStoreSubItemColumns;
import app.database.record.FolderRecord;

import java.util.ArrayList;
import java.util.List;

public class WebStoreSubItemDao extends BaseDao{
  /////////////////////////////////////
  // attributes
  public final SQLiteDatabase readDb;
  public final SQLiteDatabase  writeDb;
  /////////////////////////////////////
  // constructors
  public WebStoreSubItemDao() {
    // Both handles come from DatabaseProvider when the DAO is built; every query goes through
    // readDb, and every insert, update and delete goes through writeDb.
    this.readDb = DatabaseProvider.getReadableDatabase();
    this.writeDb = DatabaseProvider.getWritableDatabase();
  }
  /////////////////////////////////////
  // methods
  public boolean deleteSubItem(String guid){
    try {
      // The result is true only when delete removed at least one row with this guid; no match and
      // an exception both return false.
      boolean deleteSuccess = writeDb.delete("WebStoreSubItem", "guid=?", new String[]{guid}) > 0;
      if (deleteSuccess) {
        Log.d("WebStoreSubItemDao", "Delete success: " +guid);
        return true;
      } else {
        Log.e("WebStoreSubItemDao", "Delete fail: " +guid);
      }
    } catch (Exception e) {
      Log.e("WebStoreSubItemDao", "Delete fail");
      e.printStackTrace();
    }

    return false;
  }
  public boolean deleteSubItemsByParent(String parentTid){
    try {
      // Removes every sub-item under one parent in a single delete and logs the count. A parent
      // with no children returns false just as a failure does, so the result alone cannot tell the
      // two apart.
      int deleteSize = writeDb.delete("WebStoreSubItem", "parent_tid=?", new String[]{parentTid});
      if (deleteSize > 0) {
        Log.d("WebStoreSubItemDao", "Delete " +deleteSize +" sub item success, parent tid: " +parentTid);
        return true;
      } else {
        Log.e("WebStoreSubItemDao", "Delete fail: " +parentTid);
      }
    } catch (Exception e) {
      Log.e("WebStoreSubItemDao", "Delete fail");
      e.printStackTrace();
    }

    return false;
  }

  /**
   * Only rows whose is_active is 1 are returned, newest timestamp first; null when nothing matches
   * or the query fails.
   */
  public List<FolderRecord> getSubItemsByType(String audioType){
    return querySubItems(audioType,true);
  }
  /**
   * Joins three separate active-type queries in a fixed order: all "Titles", then "Transitions",
   * then "EffectsPack", each block newest first. A type with no rows adds nothing, so the result
   * is never null but may be empty, and rows of any other type are not included.
   */
  public List<FolderRecord> getAllSubItems(){
    List<FolderRecord> orderAudioList = new ArrayList<>();

    List<FolderRecord> titleList = getSubItemsByType("Titles");
    List<FolderRecord> transitionList = getSubItemsByType("Transitions");

    List<FolderRecord> soundEffectList = getSubItemsByType("EffectsPack");

    if (titleList != null) {
      orderAudioList.addAll(titleList);
    }

    if (transitionList != null) {
      orderAudioList.addAll(transitionList);
    }

    if (soundEffectList != null) {
      orderAudioList.addAll(soundEffectList);
    }

    return orderAudioList;
  }
  /**
   * The limit "1" returns at most one record even if guids repeat; null means no row, an
   * unmappable row, or a query error.
   */
  public final FolderRecord getSubItem(String guid){
    Cursor cursor = null;

    try {
      String[] columns = WebStoreSubItemColumns.getColumns();
      cursor = readDb.query("WebStoreSubItem", columns, "guid=?", new String[]{ guid }, null, null, null, "1");
      if (cursor != null && cursor.moveToFirst()) {
        FolderRecord item = cursorToSubItem(cursor);
        return item;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return null;
  }
  /**
   * Returns every child of parentTid whatever its type or is_active value, in the order the query
   * yields because no sort is given. A parent with no children, or an error, yields null.
   */
  public final List<FolderRecord> getSubItemsByParent(String parentTid){
    Cursor cursor = null;

    try {
      String[] columns = WebStoreSubItemColumns.getColumns();
      cursor = readDb.query("WebStoreSubItem", columns, "parent_tid=?", new String[]{ parentTid }, null, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {

        int rowCount = cursor.getCount();
        if (rowCount > 0) {
          List<FolderRecord> audioList = new ArrayList<>();
          do {
            FolderRecord item = cursorToSubItem(cursor);
            if (item != null) {
              audioList.add(item);
            }
          } while (cursor.moveToNext());

          return audioList;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return null;
  }
  /**
   * With isActive true, the filter adds is_active=? bound to "1" and drops inactive rows; with
   * false, every row of the type is kept. Rows come back sorted by timestamp DESC, so timestamps
   * 50, 900, 400 return as 900, 400, 50.
   */
  public final List<FolderRecord> querySubItems(String audioType, boolean isActive) {
    Cursor cursor = null;

    try {
      String[] columns = WebStoreSubItemColumns.getColumns();

      String selection;
      String[] selectionArgs;
      String orderBy = "timestamp DESC";
      if (isActive) {
        selection = "type=? AND is_active=?";
        selectionArgs = new String[] {audioType, "1"};
      } else {
        selection = "type=?";
        selectionArgs = new String[] {audioType};
      }
      cursor = readDb.query("WebStoreSubItem", columns, selection, selectionArgs, null, null, orderBy, null);
      if (cursor != null && cursor.moveToFirst()) {

        int rowCount = cursor.getCount();
        if (rowCount > 0) {
          List<FolderRecord> audioList = new ArrayList<>();
          do {
            FolderRecord item = cursorToSubItem(cursor);
            if (item != null) {
              audioList.add(item);
            }
          } while (cursor.moveToNext());

          return audioList;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return null;
  }

  /**
   * Works as an upsert keyed on getGlobalId: an existing row with that guid is overwritten through
   * updateSubItem; otherwise a new row is inserted.
   */
  public boolean saveSubItem(FolderRecord item){
    if (getSubItem(item.getGlobalId()) != null) {
      Log.d("WebStoreSubItemDao", "The item already existed, start update: " +item.getGlobalId());
      return updateSubItem(item);
    }
    try {
      Log.d("WebStoreSubItemDao", "The item does not exist, start insert: " +item.getGlobalId());
      ContentValues cv = item.toContentValues();
      long addItem = writeDb.insert("WebStoreSubItem", null, cv);
      // insert returns the new row id, or -1 on error, so any non-negative id counts as success.
      if (addItem >= 0) {
        Log.d("WebStoreSubItemDao", "Insert success: " + item.getGlobalId());
        return true;
      } else {
        Log.e("WebStoreSubItemDao", "Insert fail: " + item.getGlobalId());
      }
    } catch (Exception e) {
      Log.e("WebStoreSubItemDao", "Insert fail");
      e.printStackTrace();
    }

    return false;
  }

  /**
   * Maps the row under the cursor without moving it. Sub-item rows carry parent_tid instead of a
   * tid of their own, so parent_tid goes to the FolderRecord as its second argument.
   */
  public final FolderRecord cursorToSubItem(Cursor cursor) {
    int colIndexGuid = cursor.getColumnIndex("guid");
    int colIndexParentTid = cursor.getColumnIndex("parent_tid");
    int colIndexType = cursor.getColumnIndex("type");
    int colIndexTitle = cursor.getColumnIndex("title");
    int colIndexDes = cursor.getColumnIndex("description");
    int colIndexFolderPath = cursor.getColumnIndex("folder_path");
    int colIndexTimeStamp = cursor.getColumnIndex("timestamp");
    int colIndexIsNew = cursor.getColumnIndex("is_new");
    int colIndexIsTry = cursor.getColumnIndex("is_try");
    int colIndexIsActive = cursor.getColumnIndex("is_active");

    // getColumnIndex gives -1 for a missing column; when anyNegative flags an index, the row maps
    // to null and the list readers skip it.
    if (anyNegative(colIndexGuid, colIndexParentTid, colIndexType, colIndexTitle,
        colIndexDes, colIndexFolderPath, colIndexTimeStamp, colIndexIsNew, colIndexIsTry,
        colIndexIsActive)) {
      Log.e("WebStoreSubItemDao", "Column index error, check the column name.");
      return null;
    }

    String itemGuid = cursor.getString(colIndexGuid);
    String itemParentTid = cursor.getString(colIndexParentTid);
    String itemType = cursor.getString(colIndexType);
    String itemTitle = cursor.getString(colIndexTitle);
    String itemDes = cursor.getString(colIndexDes);
    String itemFolderPath = cursor.getString(colIndexFolderPath);
    long itemTimeStamp = cursor.getLong(colIndexTimeStamp);

    // Integer flags become booleans: any value above 0 is true, and 0 or a negative value is
    // false.
    boolean isNew = cursor.getInt(colIndexIsNew) > 0;
    boolean isTry = cursor.getInt(colIndexIsTry) > 0;
    boolean isActive = cursor.getInt(colIndexIsActive) > 0;

    FolderRecord project = new FolderRecord(itemGuid, itemParentTid,itemType, itemTitle, itemDes,
        itemFolderPath, itemTimeStamp, isNew, isTry, isActive);

    return project;
  }
  /**
   * Overwrites the row whose guid matches with every value from toContentValues. A count of 0
   * changed rows means no such guid, and the method returns false without inserting.
   */
  public final boolean updateSubItem(FolderRecord item){

    try {
      ContentValues cv = item.toContentValues();
      long updateId = writeDb.update("WebStoreSubItem", cv, "guid=?", new String[]{ String.valueOf(item.getGlobalId())});
      if (updateId > 0) {
        Log.d("WebStoreSubItemDao", "Update success: " + item.getGlobalId());
        return true;
      } else {
        Log.e("WebStoreSubItemDao", "Update fail: " + item.getGlobalId());
      }
    } catch (Exception e) {
      Log.e("WebStoreSubItemDao", "Update fail");
      e.printStackTrace();
    }

    return false;
  }
  /**
   * Reloads the row by guid, sets one flag on the record and writes the whole record back. Only
   * "is_new", "is_try" and "is_active" are accepted; any other name, or a guid with no row,
   * returns false with nothing written.
   */
  public boolean updateSubItemFlag(String guid, String columnName, boolean flagValue){
    FolderRecord item = getSubItem(guid);

    if (item == null) {
      Log.e("WebStoreSubItemDao", "No item in database, guid: " + guid);
      return false;
    }

    if (columnName.equals("is_new")) {
      item.setNew(flagValue);
    } else if (columnName.equals("is_try")) {
      item.setTry(flagValue);
    } else if (columnName.equals("is_active")) {
      item.setActive(flagValue);
    } else {
      Log.e("TAG", "No such column can be updated: " + columnName);
      return false;
    }

    return updateSubItem(item);
  }
  /**
   * Updates each child in turn, reloading it by guid, and returns false at the first failed
   * update; children updated before that keep the new value. A parent with no children, or a
   * failed lookup that yields null, returns true.
   */
  public boolean updateSubItemFlagByParent(String parentTid, String columnName, boolean flagValue) {
    List<FolderRecord> items = getSubItemsByParent(parentTid);
    if (items != null) {
      for (FolderRecord item : items) {
        if (!updateSubItemFlag(item.getGlobalId(), columnName, flagValue)) {
          return false;
        }
      }
    }

    return true;
  }
}
