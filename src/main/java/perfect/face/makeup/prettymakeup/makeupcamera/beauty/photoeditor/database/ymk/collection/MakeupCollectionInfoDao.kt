/*
 * Reads and writes rows of the MakeupCollection table as CollectionInfo objects, through static
 * methods that each take an open SQLiteDatabase. Reads query the plain table name, while writes
 * first pass it through DatabaseOpenHelper.qualifyTable. Every method except insertCollection logs
 * and swallows any Throwable, returning an empty list, null or false, so a caller cannot tell a
 * failure from a missing row. insertCollection instead rethrows through Unchecked.of. Each cursor
 * that is opened is closed in a finally block.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.collection

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.pf.common.io.IO
import com.pf.common.utility.Log
import com.pf.common.utility.Unchecked
import com.pf.ymk.template.Contract
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.DatabaseOpenHelper
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DatabaseManager
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.CursorUtil

class MakeupCollectionInfoDao {
    companion object {
        @JvmStatic
        fun getAllCollections(db: SQLiteDatabase): Collection<CollectionInfo> {
            var cursor: Cursor? = null
            // Returns an empty list both when the table has no rows and when the query fails;
            // otherwise it returns one CollectionInfo per row, in cursor order.
            return try {
                cursor = db.query("MakeupCollection", Contract.MakeupCollection.getColumns(), null, null, null, null, null, null)
                if (!CursorUtil.moveToFirst(cursor)) {
                    return emptyList()
                }
                val result: MutableList<CollectionInfo> = ArrayList()
                do {
                    val collectionGuid = cursor.getString(cursor.getColumnIndex("CollectionGUID"))
                    val collectionMeta = cursor.getString(cursor.getColumnIndex("CollectionMeta"))
                    // Any positive stored value counts as read: 1 gives true and 0 gives false.
                    val isRead = cursor.getInt(cursor.getColumnIndex("is_read")) > 0
                    result.add(CollectionInfo(collectionGuid, collectionMeta, isRead))
                } while (cursor.moveToNext())
                result
            } catch (ex: Throwable) {
                Log.e("MakeupCollectionInfoDao", "getAll failed", ex)
                emptyList()
            } finally {
                // Runs on every exit, including the early return on an empty cursor, so the cursor
                // is closed on each path; cursor is still null here if the query threw.
                IO.closeQuietly(cursor)
            }
        }

        @JvmStatic
        fun getCollectionById(db: SQLiteDatabase, guid: String): CollectionInfo? {
            var cursor: Cursor? = null
            return try {
                val columns = Contract.MakeupCollection.getColumns()
                val selection = "CollectionGUID=?"
                val selectArgs = arrayOf(guid)
                // Passes DatabaseManager.ONE as the limit argument, and only the first row of the
                // cursor is read.
                cursor = db.query("MakeupCollection", columns, selection, selectArgs, null, null, null, DatabaseManager.ONE)
                if (!CursorUtil.moveToFirst(cursor)) {
                    // Null means either that no row has this GUID or that the query failed.
                    return null
                }
                val collectionGuid = cursor.getString(cursor.getColumnIndex("CollectionGUID"))
                val collectionMeta = cursor.getString(cursor.getColumnIndex("CollectionMeta"))
                val isRead = cursor.getInt(cursor.getColumnIndex("is_read")) > 0
                return CollectionInfo(collectionGuid, collectionMeta, isRead)
            } catch (ex: Throwable) {
                Log.e("MakeupCollectionInfoDao", "getById id: $guid", ex)
                null
            } finally {
                IO.closeQuietly(cursor)
            }
        }

        @JvmStatic
        fun insertCollection(db: SQLiteDatabase, info: CollectionInfo): CollectionInfo? {
            val values = info.toContentValues()
            return try {
                Log.debug("MakeupCollectionInfoDao", "db.insert to MakeupCollection: $values")
                val tableName: String = DatabaseOpenHelper.qualifyTable(db, "MakeupCollection")
                val id = db.insert(tableName, null, values)
                // SQLiteDatabase.insert returns -1 on error, so a negative id yields null, while
                // success returns the same info object that was passed in.
                if (id < 0) {
                    Log.e("MakeupCollectionInfoDao", "db.insert failed. id: $id")
                    return null
                }
                return info
            } catch (ec: Throwable) {
                Log.e("MakeupCollectionInfoDao", "db.insert exception: ${ec.message}")
                throw Unchecked.of(ec)
            }
        }

        @JvmStatic
        fun deleteCollectionByIds(db: SQLiteDatabase, ids: List<String>): Boolean {
            return try {
                val tableName: String = DatabaseOpenHelper.qualifyTable(db, "MakeupCollection")
                // The result of joinForInClause is concatenated into the statement text rather
                // than bound as arguments; true only means execSQL did not throw, not that any row
                // was deleted.
                val joinIds = CursorUtil.joinForInClause(ids)
                val sql = "DELETE FROM " + tableName + " WHERE CollectionGUID IN (" + joinIds + ")"
                db.execSQL(sql)
                true
            } catch (e: Throwable) {
                Log.e("MakeupCollectionInfoDao", "delete by ids", e)
                false
            }
        }

        @JvmStatic
        fun setIsRead(db: SQLiteDatabase, collectionGUID: String): Boolean {
            return try {
                val tableName: String = DatabaseOpenHelper.qualifyTable(db, "MakeupCollection")
                val values = ContentValues()
                val whereClause = "CollectionGUID=?"
                val whereArgs = arrayOf(collectionGUID)
                values.put("is_read", true)
                // Sets only is_read and leaves CollectionMeta untouched; returns false when no row
                // has this GUID.
                val num = db.update(tableName, values, whereClause, whereArgs)
                num > 0
            } catch (ex: Throwable) {
                Log.e("MakeupCollectionInfoDao", "setMakeupCollectionIsRead", ex)
                false
            }
        }

        @JvmStatic
        fun updateCollection(db: SQLiteDatabase, info: CollectionInfo): Boolean {
            return try {
                Log.info("MakeupCollectionInfoDao", "begin update makeup collection: " + info.collectionGuid)
                val tableName: String = DatabaseOpenHelper.qualifyTable(db, "MakeupCollection")
                val values = info.toContentValues()
                val whereClause = "CollectionGUID=?"
                val whereArgs = arrayOf(info.collectionGuid)
                // Overwrites every column from info, the GUID included, on the row whose GUID
                // matches; returns false if no row matched.
                val num = db.update(tableName, values, whereClause, whereArgs)
                Log.info("MakeupCollectionInfoDao", "begin update makeup collection: " + info.collectionGuid + " success: " + (num > 0))
                num > 0
            } catch (ex: Throwable) {
                Log.e("MakeupCollectionInfoDao", "update makeup collection error", ex)
                false
            }
        }
    }
}
