/*
 * Reads and writes rows of the WebStoreItem table, keyed by the tid column, and maps each row to a
 * ProjectRecord. Every reader queries the column list from WebStoreItemColumns, passes each row
 * through cursorToItem and closes the cursor in a finally block. saveItem and updateItemFlag both
 * look up the stored row through getItem first and then write through updateItem, so a change
 * means loading the record, editing it and writing all its values back. Failures are logged and
 * returned as false or null rather than thrown.
 */
package app.sound.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.database.DatabaseProvider;
import app.database.WebStoreItemColumns;
import app.database.record.ProjectRecord;

import java.util.ArrayList;
import java.util.List;

public class WebStoreItemDao extends BaseDao{
  /////////////////////////////////////
  // attributes
  public final SQLiteDatabase readDb;
  public final SQLiteDatabase  writeDb;
  /////////////////////////////////////
  // constructors
  public WebStoreItemDao() {
    // Both handles come from DatabaseProvider when the DAO is built; every query goes through
    // readDb, and every insert, update and delete goes through writeDb.
    this.readDb = DatabaseProvider.getReadableDatabase();
    this.writeDb = DatabaseProvider.getWritableDatabase();
  }
  /////////////////////////////////////
  // methods
  public boolean deleteItem(String tid){
    try {
      // delete returns the number of rows removed, so the result is true only when at least one
      // row had this tid; no matching row and an exception both return false.
      boolean deleteSuccess = writeDb.delete("WebStoreItem", "tid=?", new String[]{tid}) > 0;
      if (deleteSuccess) {
        Log.d("WebStoreItemDao", "Delete success: " +tid);
        return true;
      } else {
        Log.e("WebStoreItemDao", "Delete fail: " +tid);
      }
    } catch (Exception e) {
      Log.e("WebStoreItemDao", "Delete fail");
      e.printStackTrace();
    }

    return false;
  }
  /**
   * The limit "1" stops after the first match, so only one record comes back even if tids repeat;
   * null means no row, a row cursorToItem could not map, or a query error.
   */
  public ProjectRecord getItem(String tid){
    Cursor cursor = null;

    try {
      String[] columns = WebStoreItemColumns.getColumns();
      cursor = readDb.query("WebStoreItem", columns, "tid=?", new String[]{ tid }, null, null, null, "1");
      if (cursor != null && cursor.moveToFirst()) {
        ProjectRecord item = cursorToItem(cursor);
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
   * Only rows whose is_active is 1 are returned, newest timestamp first; when nothing matches the
   * caller gets null, not an empty list.
   */
  public List<ProjectRecord> getItemsByType(String audioType){
    return queryItems(audioType,true);
  }
  /**
   * Reads every row with no filter and no ordering; rows that cursorToItem cannot map are skipped,
   * and an empty table or a query error yields null rather than an empty list.
   */
  public List<ProjectRecord> getAllItems(){
    Cursor cursor = null;

    try {
      String[] columns = WebStoreItemColumns.getColumns();
      cursor = readDb.query("WebStoreItem", columns, null, null, null, null, null,null);
      if (cursor != null && cursor.moveToFirst()) {

        int rowCount = cursor.getCount();
        if (rowCount > 0) {
          List<ProjectRecord> allAudioList = new ArrayList<>();
          do {
            ProjectRecord item = cursorToItem(cursor);
            if (item != null) {
              allAudioList.add(item);
            }
          } while (cursor.moveToNext());

          return allAudioList;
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
   * Wraps the active "Stickers" query so callers always get a list: the null that queryItems
   * returns for no match or an error becomes an empty list.
   */
  public List<ProjectRecord> getStickerItems(){
    List<ProjectRecord> stickerList = new ArrayList<>();

    List<ProjectRecord> spriteList = getItemsByType("Stickers");

    if (spriteList != null) {
      stickerList.addAll(spriteList);
    }

    return stickerList;
  }

  /**
   * With isActive true, the filter adds is_active=? bound to "1", so inactive rows are left out;
   * with false, every row of the type comes back. Either way the rows are sorted by timestamp
   * DESC, so timestamps 300, 100, 200 return as 300, 200, 100.
   */
  public final List<ProjectRecord> queryItems(String itemType, boolean isActive) {
    Cursor cursor = null;

    try {
      String[] columns = WebStoreItemColumns.getColumns();

      String selection;
      String[] selectionArgs;
      String orderBy = "timestamp DESC";
      if (isActive) {
        selection = "type=? AND is_active=?";
        selectionArgs = new String[] {itemType, "1"};
      } else {
        selection = "type=?";
        selectionArgs = new String[] {itemType};
      }
      cursor = readDb.query("WebStoreItem", columns, selection, selectionArgs, null, null, orderBy, null);
      if (cursor != null && cursor.moveToFirst()) {

        int rowCount = cursor.getCount();
        if (rowCount > 0) {
          List<ProjectRecord> audioList = new ArrayList<>();
          do {
            ProjectRecord item = cursorToItem(cursor);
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
   * Works as an upsert keyed on getTemplateId: if a row with that tid is found, it is overwritten
   * through updateItem; otherwise a new row is inserted.
   */
  public boolean saveItem(ProjectRecord item){
    if (getItem(item.getTemplateId()) != null) {
      Log.d("WebStoreItemDao", "The item already existed, start update: " +item.getTemplateId());
      return updateItem(item);
    }
    try {
      Log.d("WebStoreItemDao", "The item does not exist, start insert: " +item.getTemplateId());
      ContentValues cv = item.toContentValues();
      long addItem = writeDb.insert("WebStoreItem", null, cv);
      // insert returns the new row id, or -1 on error, so any non-negative id counts as success.
      if (addItem >= 0) {
        Log.d("WebStoreItemDao", "Insert success: " + item.getTemplateId());
        return true;
      } else {
        Log.e("WebStoreItemDao", "Insert fail: " + item.getTemplateId());
      }
    } catch (Exception e) {
      Log.e("WebStoreItemDao", "Insert fails");
      e.printStackTrace();
    }

    return false;
  }

  /**
   * Maps the row the cursor currently points at without moving the cursor, so the read loops call
   * it once per moveToNext.
   */
  public final ProjectRecord cursorToItem(Cursor cursor) {
    int colIndexTid = cursor.getColumnIndex("tid");
    int colIndexGuid = cursor.getColumnIndex("guid");
    int colIndexPid = cursor.getColumnIndex("pid");
    int colIndexType = cursor.getColumnIndex("type");
    int colIndexTitle = cursor.getColumnIndex("title");
    int colIndexDes = cursor.getColumnIndex("description");
    int colIndexFolderPath = cursor.getColumnIndex("folder_path");
    int colIndexTimeStamp = cursor.getColumnIndex("timestamp");
    int colIndexIsNew = cursor.getColumnIndex("is_new");
    int colIndexIsTry = cursor.getColumnIndex("is_try");
    int colIndexIsActive = cursor.getColumnIndex("is_active");

    // getColumnIndex gives -1 for a column the query did not return; when anyNegative flags one of
    // the indices, the row becomes null instead of reading a bad column.
    if (anyNegative(colIndexTid, colIndexGuid, colIndexPid, colIndexType, colIndexTitle,
        colIndexDes, colIndexFolderPath, colIndexTimeStamp, colIndexIsNew, colIndexIsTry,
        colIndexIsActive)) {
      Log.e("WebStoreItemDao", "Column index error, check the column name.");
      return null;
    }

    String itemTid = cursor.getString(colIndexTid);
    String itemGuid = cursor.getString(colIndexGuid);
    String itemPid = cursor.getString(colIndexPid);
    String itemType = cursor.getString(colIndexType);
    String itemTitle = cursor.getString(colIndexTitle);
    String itemDes = cursor.getString(colIndexDes);
    String itemFolderPath = cursor.getString(colIndexFolderPath);
    long itemTimeStamp = cursor.getLong(colIndexTimeStamp);

    // Flags are stored as integers: any value above 0 reads as true, and 0 or a negative value
    // reads as false.
    boolean isNew = cursor.getInt(colIndexIsNew) > 0;
    boolean isTry = cursor.getInt(colIndexIsTry) > 0;
    boolean isActive = cursor.getInt(colIndexIsActive) > 0;

    ProjectRecord project = new ProjectRecord(itemTid, itemGuid, itemPid, itemType, itemTitle, itemDes,
        itemFolderPath, itemTimeStamp, isNew, isTry, isActive);

    return project;
  }
  /**
   * Writes every value from toContentValues over the row with a matching tid. update returns the
   * count of changed rows, so 0 means no row had that tid, and the method returns false without
   * inserting one.
   */
  public final boolean updateItem(ProjectRecord item){

    try {
      ContentValues cv = item.toContentValues();
      long updateId = writeDb.update("WebStoreItem", cv, "tid=?", new String[]{ item.getTemplateId()});
      if (updateId > 0) {
        Log.d("WebStoreItemDao", "Update success: " + item.getTemplateId());
        return true;
      } else {
        Log.e("WebStoreItemDao", "Update fail: " + item.getTemplateId());
      }
    } catch (Exception e) {
      Log.e("WebStoreItemDao", "Update fail");
      e.printStackTrace();
    }

    return false;
  }
  /**
   * Loads the stored row, changes one flag on the record and writes the whole record back through
   * updateItem. columnName must be exactly "is_new", "is_try" or "is_active"; any other name, or a
   * tid with no row, returns false with nothing written.
   */
  public boolean updateItemFlag(String tid, String columnName, boolean flagValue) {
    ProjectRecord item = getItem(tid);

    if (item == null) {
      Log.e("WebStoreItemDao", "No item in database: " + tid);
      return false;
    }

    if (columnName.equals("is_new")) {
      item.setNew(flagValue);
    } else if (columnName.equals("is_try")) {
      item.setTry(flagValue);
    } else if (columnName.equals("is_active")) {
      item.setActive(flagValue);
    } else {
      Log.e("WebStoreItemDao", "No such column can be updated: " + columnName);
      return false;
    }

    return updateItem(item);
  }
}
