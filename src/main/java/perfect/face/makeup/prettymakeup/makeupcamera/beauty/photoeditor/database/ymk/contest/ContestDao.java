/*
 * Caches the contests of the contest list, one row per contest GUID. Rows are written from
 * Contest2.toContentValues, and reads rebuild each Contest2 from the JsonString column alone. init
 * must run before save or query, because neither of them creates the table. save and query log
 * errors and return false or a possibly partial list, while deleteAll lets them propagate.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.contest;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pf.common.io.IO;
import com.pf.common.utility.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ContestListResponse;

/**
 * Data access object for table 'Contest': the contests of the contest list, each with its JSON,
 * written through {@link ContestListResponse.Contest2#toContentValues()}.
 */
public final class ContestDao {

    private static final String TAG = "ContestDao";
    private static final String TABLE = "Contest";

    private ContestDao() {
    }

    /**
     * Creates the table if it is missing.
     */
    public static void init(SQLiteDatabase db) {
        // ContestGUID is the primary key, so a later save of the same GUID replaces the earlier
        // row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (ContestId INTEGER, ContestGUID TEXT PRIMARY KEY, "
                + "ContestEndDate INTEGER, JsonString TEXT, Ext_1 TEXT, Ext_2 TEXT)");
    }

    /**
     * Inserts or replaces the row of the contest's GUID.
     */
    public static boolean save(SQLiteDatabase db, ContestListResponse.Contest2 contest) {
        try {
            return db.insertWithOnConflict(TABLE, null, contest.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE) >= 0;
        } catch (Throwable t) {
            Log.e(TAG, "save " + contest.guid, t);
            return false;
        }
    }

    /**
     * The stored contests of the GUIDs; GUIDs without a row are left out.
     */
    public static List<ContestListResponse.Contest2> query(SQLiteDatabase db, Collection<String> guids) {
        List<ContestListResponse.Contest2> result = new ArrayList<>();
        // An empty collection would produce "IN ()", which is invalid SQL, so an empty list is
        // returned before any query runs.
        if (guids == null || guids.isEmpty()) {
            return result;
        }
        // This builds one placeholder per GUID; for example, three GUIDs give "?,?,?". toArray
        // then binds the GUIDs in the collection's iteration order.
        String placeholders = TextUtils.join(",", Collections.nCopies(guids.size(), "?"));
        Cursor cursor = null;
        try {
            // Results come back in SQLite's order, not the order of guids. A GUID listed twice
            // still matches its row only once.
            cursor = db.query(TABLE, new String[] {"JsonString"}, "ContestGUID IN (" + placeholders + ")",
                    guids.toArray(new String[0]), null, null, null);
            while (cursor.moveToNext()) {
                // Malformed JSON throws here and ends the loop, and the rows already read stay in
                // the result.
                result.add(new ContestListResponse.Contest2(new JSONObject(cursor.getString(0))));
            }
        } catch (Throwable t) {
            Log.e(TAG, "query " + guids, t);
        } finally {
            IO.closeQuietly(cursor);
        }
        return result;
    }

    public static void deleteAll(SQLiteDatabase db) {
        // This clears every contest, with no error handling.
        db.delete(TABLE, null, null);
    }
}
