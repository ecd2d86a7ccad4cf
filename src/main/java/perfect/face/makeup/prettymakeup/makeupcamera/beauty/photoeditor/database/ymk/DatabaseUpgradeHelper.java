package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The schema steps of the YMK database, each tagged with the version (see
 * DatabaseOpenHelper.makeVersion) that introduced it. onUpgrade runs, in order, every step newer
 * than the old version and not newer than the new one.
 */
final class DatabaseUpgradeHelper {

    /**
     * One schema step.
     */
    interface Migration {
        /**
         * The version that introduced the step; onUpgrade runs it when the old version is below it
         * and the new version is at least it.
         */
        int getVersion();

        void migrate(SQLiteDatabase db);
    }

    private static final List<Migration> MIGRATIONS = new ArrayList<>();

    private DatabaseUpgradeHelper() {
    }

    /**
     * The known steps in ascending version order. No step is known for the versions up to the
     * current one, so an upgrade only runs the steps registered here.
     */
    static List<Migration> getMigrations() {
        // A read-only view, so callers cannot add, drop or reorder steps; onUpgrade relies on the
        // ascending order.
        return Collections.unmodifiableList(MIGRATIONS);
    }
}
