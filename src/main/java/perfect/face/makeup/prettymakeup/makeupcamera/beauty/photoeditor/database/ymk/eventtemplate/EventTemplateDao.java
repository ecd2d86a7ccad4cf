/*
 * Reads, adds and removes rows that link an event id to template GUIDs in the EventTemplate table,
 * using whatever open database the caller passes in. The query gathers the GUIDs for one event
 * into a set. Insert writes a record's content values and returns that record, or null when SQLite
 * reports a failed insert. Delete removes one exact event and GUID pair and reports success only
 * when exactly one row changed.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.eventtemplate;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.io.IO;
import com.pf.common.utility.Log;
import com.pf.common.utility.ExceptionUtils;
import com.pf.ymk.template.Contract;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.DatabaseOpenHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.CursorUtil;

/**
 * Data access object class for table 'EventTemplate'.
 */
public class EventTemplateDao {

    public static Collection<String> queryTemplateGuids(SQLiteDatabase db, String eventId) {
        Cursor cursor = null;
        try {
            // Reads the plain "EventTemplate" name, while insert and delete go through
            // DatabaseOpenHelper.qualifyTable.
            cursor = db.query(
                    "EventTemplate",
                    Contract.EventTemplate.columns(),
                    "EventId=?",
                    new String[] {eventId},
                    null,
                    null,
                    null);

            // When the cursor has no first row, callers get an empty immutable set rather than
            // null.
            if (!CursorUtil.moveToFirst(cursor)) {
                return Collections.emptySet();
            }

            // A HashSet collapses repeated GUIDs, so duplicate rows for one event yield a single
            // entry.
            Collection<String> guids = new HashSet<String>();

            do {
                guids.add(cursor.getString(cursor.getColumnIndex("TemplateGUID")));
            } while (cursor.moveToNext());

            return guids;
        } catch (Throwable e) {
            // Any failure is logged and turned into an empty set, so callers cannot tell an error
            // apart from an event with no templates.
            Log.e(EventTemplateDao.class.getSimpleName(), e.getMessage(), e);
            return Collections.emptySet();
        } finally {
            // Runs on every path, including when the query threw before a cursor was assigned.
            IO.closeQuietly(cursor);
        }
    }

    public static EventTemplateRecord insert(SQLiteDatabase database, EventTemplateRecord record) {
        ContentValues cv = record.toContentValues();
        try {
            Log.trace(
                    EventTemplateDao.class.getSimpleName(),
                    "db.insert to " + "EventTemplate" + ": " + cv);

            long id = database.insert(DatabaseOpenHelper.qualifyTable(database, "EventTemplate"), null, cv);
            // SQLiteDatabase.insert returns -1 on error; that case returns null, while thrown
            // exceptions are rethrown unchecked, so callers must handle both.
            if (id < 0) {
                Log.e(EventTemplateDao.class.getSimpleName(), "db.insert failed. id: " + id);
                return null;
            }
            return record;
        } catch (Throwable throwable) {
            Log.e(EventTemplateDao.class.getSimpleName(), "db.insert exception: " + throwable.getMessage());
            throw ExceptionUtils.toRuntimeException(throwable);
        }
    }

    public static boolean delete(SQLiteDatabase database, String eventId, String templateGUID) {
        try {
            int rowsAffected = database.delete(DatabaseOpenHelper.qualifyTable(database, "EventTemplate"),
                    "EventId=? AND TemplateGUID=?",
                    new String[] {
                            eventId, templateGUID
                    });

            // Zero rows (pair not present) and two or more rows (duplicate pairs, all of which are
            // still deleted) both return false.
            if (rowsAffected != 1) {
                Log.d(EventTemplateDao.class.getSimpleName(), "[delete]  delete event id: " + eventId + ", templateGUID: " + templateGUID + ", rowsAffected != 1, rowsAffected: " + rowsAffected);
                return false;
            }

            return true;

        } catch (Throwable t) {
            Log.e(EventTemplateDao.class.getSimpleName(), t.getMessage(), t);
            return false;
        }
    }
}
