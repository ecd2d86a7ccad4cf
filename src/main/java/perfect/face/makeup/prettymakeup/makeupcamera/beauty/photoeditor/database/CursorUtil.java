package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.utility.ExceptionUtils;

import java.util.Collection;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKDbTransaction;

/**
 * Small helpers for cursors and transactions on the app's SQLite databases.
 */
public final class CursorUtil {

    private CursorUtil() {
    }

    /**
     * False for a null cursor as well as for an empty one.
     */
    public static boolean moveToFirst(Cursor cursor) {
        return cursor != null && cursor.moveToFirst();
    }

    /**
     * Quotes each value as an SQL string literal (quotes inside are doubled) and joins them with
     * commas, for an "IN (...)" list.
     */
    public static String joinForInClause(Collection<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            // An empty collection gives an empty string.
            DatabaseUtils.appendEscapedSQLString(sb, value);
        }
        return sb.toString();
    }

    /**
     * Runs the work in one transaction, committed only when it returns normally, and reports the
     * time the transaction took under the given source.
     */
    public static <T> T callInTransaction(SQLiteDatabase db, Callable<T> work, YMKDbTransaction.Source source) {
        // dbStart is taken before beginTransaction, so dbTime also covers the wait to begin and
        // the commit or rollback. transactionTime covers only the work.
        long dbStart = System.currentTimeMillis();
        db.beginTransaction();
        long transactionStart = System.currentTimeMillis();
        try {
            T result = work.call();
            db.setTransactionSuccessful();
            return result;
        } catch (Exception e) {
            // Checked exceptions are rethrown unchecked. Any exception skips
            // setTransactionSuccessful, so endTransaction rolls the work back.
            throw ExceptionUtils.unchecked(e);
        } finally {
            long transactionTime = System.currentTimeMillis() - transactionStart;
            db.endTransaction();
            long dbTime = System.currentTimeMillis() - dbStart;
            // This sits in finally, so the timing is sent on failure as well as on success.
            new YMKDbTransaction(source, "" + dbStart, "" + dbTime, "" + transactionStart, "" + transactionTime).send();
        }
    }

    /**
     * The same as callInTransaction, for work that returns nothing.
     */
    public static void runInTransaction(SQLiteDatabase db, final Runnable work, YMKDbTransaction.Source source) {
        callInTransaction(db, new Callable<Void>() {
            @Override
            public Void call() {
                work.run();
                return null;
            }
        }, source);
    }
}
