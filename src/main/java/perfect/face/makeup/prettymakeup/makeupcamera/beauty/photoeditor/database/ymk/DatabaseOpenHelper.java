/*
 * Keeps three SQLite databases for makeup templates: BuiltIn, copied from an app asset; Live,
 * built from the Contract schema and DAO init calls; and Union, an in-memory database that
 * attaches both files and shows each Contract table as a temp view of Live rows followed by
 * BuiltIn rows. UnionHelper.getDatabaseAsync runs on a pool thread. It moves an older database
 * file into the Live name, then opens Union, whose onOpen calls constructData. That waits for both
 * child helpers to open, and their onOpen runs an integrity check, before it attaches, makes the
 * views and initialises templates in one transaction. Each helper opens through
 * getReadableDatabase or getWritableDatabase, which retry once after prepare() resets that
 * helper's files. The created, createSucceeded and openSucceeded flags are recorded as a JSON
 * history in dbStatus.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.android.AssetUtils;
import com.pf.common.concurrent.FutureChain;
import com.pf.common.concurrent.FutureUtils;
import com.pf.common.io.IO;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.StreamUtils;
import com.pf.common.utility.TagLogger;
import com.pf.common.utility.ToastUtils;
import com.pf.ymk.template.Contract;
import com.pf.ymk.template.TemplateConsts;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKDbTransaction;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.CursorUtil;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.SqliteUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.DebugTrace;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.DebugTrace.TraceSpan;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;

/**
 * Base helper shared by the Union, Live and BuiltIn subclasses. onCreate wraps createSchema in a
 * transaction, onOpen calls constructData, and the open methods reset files through prepare()
 * before their single retry.
 */
public abstract class DatabaseOpenHelper extends SQLiteOpenHelper {

    private static final TagLogger logger = new TagLogger("database.ymk.DatabaseOpenHelper");
    /**
     * Read once when the class loads. It seeds upgradeFailed in every instance, so each open
     * attempt fails on purpose until forceRecreate or the UnionHelper constructor clears the
     * field.
     */
    private static final boolean testUpgradeFailed = TestConfigHelper.getInstance().isTestUpgradeFailed();

    /**
     * Lazily built in getDatabaseAsync under lock and then kept. Later calls get the same future,
     * whether it completed or failed.
     */
    protected ListenableFutureTask<SQLiteDatabase> databaseFuture;
    protected final Object lock = new Object();

    protected boolean upgradeFailed = testUpgradeFailed;
    /**
     * True once onCreate has run, after forceRecreate, and always for UnionHelper. onOpen uses it
     * to decide whether a constructData failure is fatal, and postInitData reads it on the Live
     * helper.
     */
    protected boolean created;
    /**
     * Set by the first failed open and never cleared, so each helper gets at most one
     * reset-and-retry in its lifetime.
     */
    private boolean retried;
    /**
     * Starts true and stays true when the database already exists. onCreate sets it false and puts
     * it back only if createSchema and the commit finish without throwing.
     */
    private boolean createSucceeded = true;
    private boolean openSucceeded;
    /**
     * History of open records as JSON strings joined by "===", appended to by addDbStatus and
     * printed by logDbStatus.
     */
    private String dbStatus;

    private DatabaseOpenHelper(Context context, String name, DatabaseErrorHandler errorHandler) {
        // 65560 == makeVersion(1, 24)
        super(context, name, null, 65560, errorHandler);
        Log.info("database.ymk.DatabaseOpenHelper", "TEST_UPGRADE_FAILED = " + testUpgradeFailed);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        TraceSpan onOpenTrace = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - DatabaseOpenHelper - onOpen - " + getDatabaseName());
        Log.info("database.ymk.DatabaseOpenHelper", "Open database: " + getDbName());

        TraceSpan onOpenSuperTrace = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - onOpen - super.onOpen");
        super.onOpen(db);
        onOpenSuperTrace.close();


        // A DataConstructException is rethrown as it is. Any other error is rethrown, wrapped,
        // only when the database was not just created. For a created database it is only logged
        // and openSucceeded stays false, so the open still returns the connection.
        try {
            TraceSpan constructDataTrace = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - onOpen - constructData");
            constructData(db);
            constructDataTrace.close();
            openSucceeded = true;
        } catch (DataConstructException e) {
            Log.error("database.ymk.DatabaseOpenHelper", "constructData failed", e);
            throw e;
        } catch (Throwable e) {
            Log.error("database.ymk.DatabaseOpenHelper", "", e);
            if (!created)
                throw new DataConstructException(e);
        }
        onOpenTrace.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // created is set before any work, so it stays true even if createSchema throws.
        // createSucceeded is cleared here and set again only at the end of the method.
        this.created = true;
        this.createSucceeded = false;

        TraceSpan DatabaseOpenHelperTrace = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - DatabaseOpenHelper - onCreate - " + this.getDatabaseName());
        TraceSpan DbBeginTransction = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - DatabaseOpenHelper db.beginTransaction");
        long db_start = System.currentTimeMillis();
        db.beginTransaction();
        long transaction_start = System.currentTimeMillis();
        DbBeginTransction.close();

        try {
            Log.info("database.ymk.DatabaseOpenHelper", "database " + getDbName() + " creating schema");
            TraceSpan createSchemaTrace = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - DatabaseOpenHelper createSchema");
            createSchema(db);
            createSchemaTrace.close();
            TraceSpan DbsetTransactionSuccessful = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - DatabaseOpenHelper db.setTransactionSuccessful");
            // Only reached when createSchema returns normally. Without it, endTransaction in the
            // finally block rolls back every table made so far.
            db.setTransactionSuccessful();
            DbsetTransactionSuccessful.close();

        } finally {
            Log.info("database.ymk.DatabaseOpenHelper", "end transaction");
            TraceSpan DbendTransaction = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - DatabaseOpenHelper db.endTransaction");
            long transaction_time = System.currentTimeMillis() - transaction_start;
            db.endTransaction();
            long db_time = System.currentTimeMillis() - db_start;
            DbendTransaction.close();
            // The timing record is sent whether the transaction committed or rolled back, because
            // it sits in the finally block.
            new YMKDbTransaction(YMKDbTransaction.Source.ON_CREATE, "" + db_start, "" + db_time, "" + transaction_start, "" + transaction_time).send();
        }

        DatabaseOpenHelperTrace.close();
        this.createSucceeded = true;
    }

    static int makeVersion(int appVersion, int dbVersion) {
        // Packs appVersion into the high 16 bits and dbVersion into the low 16 bits. dbVersion
        // must stay below 65536, or it spills into the app part.
        int result = 0;
        result |= appVersion;
        result <<= 16;
        result |= dbVersion;
        return result;
    }

    public static String qualifyTable(SQLiteDatabase db, String table) {
        // Writes must name the Live copy explicitly once both databases are attached, because the
        // unqualified name resolves to the temp union view, which SQLite can't write to without
        // triggers.
        return isLiveAttached(db) ? "'Live'." + table : table;
    }

    private static boolean isLiveAttached(SQLiteDatabase db) {
        List<String> databaseList = new ArrayList<String>();
        for (Pair<String, String> name_file : db.getAttachedDbs()) {
            databaseList.add(name_file.first);
        }

        // Only the pair BuiltIn plus Live counts. With one of them alone attached, qualifyTable
        // returns the bare table name.
        return databaseList.contains("BuiltIn") && databaseList.contains("Live");
    }

    /**
     * {@inheritDoc}
     */
    @Override public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.warn("database.ymk.DatabaseOpenHelper", "Downgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // SQLiteOpenHelper calls this while the database is open. It only deletes the files, so
        // the old data is gone and the next fresh open runs onCreate.
        deleteDatabaseFile();
    }

    /**
     * Each construction posts the exception itself to the main looper, so run() later executes on
     * the UI thread whether or not anyone catches the exception.
     */
    private abstract static class DBException extends SQLiteException implements Runnable {
        DBException(String error) {
            super(error);
            new Handler(Looper.getMainLooper()).post(this);
        }

        DBException(String error, Throwable throwable) {
            super(error, throwable);
            new Handler(Looper.getMainLooper()).post(this);
        }
    }

    private static class DBUpgradeException extends DBException {

        DBUpgradeException(Throwable throwable) {
            super("Database table upgrade failed!", throwable);
        }

        @Override
        public void run() {
            // The toast appears only when the test configuration asks for upgrade failures. In
            // normal use it is silent.
            if (TestConfigHelper.getInstance().isTestUpgradeFailed()) {
                ToastUtils.show((CharSequence) "Database table upgrade failed!");
            }
        }
    }

    private static class DataConstructException extends DBException {

        private final String message;

        DataConstructException(Throwable throwable) {
            super("Database data construct failed!", throwable);
            // The message names the integrity failure only when the cause is a
            // DBNotIntegrityException thrown straight from Live or BuiltIn onOpen. Other causes
            // get the plain message.
            message = (throwable instanceof DBNotIntegrityException)
                    ? "Database data construct failed! " + "Database isn't integrity!"
                    : "Database data construct failed!";
        }

        @Override
        public void run() {
            ToastUtils.show((CharSequence) message);
        }
    }

    /**
     * Thrown from the Live and BuiltIn onOpen methods. Its empty run() means posting it shows
     * nothing.
     */
    private static class DBNotIntegrityException extends DBException {

        DBNotIntegrityException() {
            super("Database isn't integrity!");
        }

        @Override
        public void run() {
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.warn("database.ymk.DatabaseOpenHelper", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");


        long db_start = System.currentTimeMillis();
        // All migrations share one transaction, so one failing migration rolls back every step
        // before it.
        db.beginTransaction();
        long transaction_start = System.currentTimeMillis();

        Log.info("database.ymk.DatabaseOpenHelper", "updating schema begin transaction");
        try {
            for (DatabaseUpgradeHelper.Migration migration : DatabaseUpgradeHelper.getMigrations()) {
                int version = migration.getVersion();
                // A migration runs when its version lies in the half-open range (oldVersion,
                // newVersion]. For example, going from 65559 to 65560 runs only the migration at
                // 65560; a migration at 65559 was already applied earlier.
                if (version > oldVersion && version <= newVersion) {
                    migration.migrate(db);
                }
            }
            db.setTransactionSuccessful();
        } catch (Throwable t) {
            // Wrapping it in DBUpgradeException posts the main-thread run() and leaves the
            // rollback to the finally block. getReadableDatabase and getWritableDatabase then
            // catch it and retry.
            throw new DBUpgradeException(t);
        } finally {
            Log.info("database.ymk.DatabaseOpenHelper", "updating schema end transaction");
            long transaction_time = System.currentTimeMillis() - transaction_start;
            db.endTransaction();
            long db_time = System.currentTimeMillis() - db_start;
            new YMKDbTransaction(YMKDbTransaction.Source.ON_UPGRADE, "" + db_start, "" + db_time, "" + transaction_start, "" + transaction_time).send();
        }

        Log.info("database.ymk.DatabaseOpenHelper", "Upgrading done.");
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        try {
            // This test-only failure is thrown inside the try, so it goes down the same close,
            // prepare and retry path as a real failure.
            if (upgradeFailed)
                throw new DBUpgradeException(new Throwable("test upgrade failed!"));

            return super.getReadableDatabase();
        } catch (Throwable e) {
            // close() comes first so the retry starts without a half-open connection. In
            // UnionHelper it also closes both child helpers.
            close();
            if (retried) {
                Log.severe("database.ymk.DatabaseOpenHelper", "Database " + getDbName() + " still failed to open or create even have a retry.", e);
                throw e;
            } else {
                retried = true;
                Log.error("database.ymk.DatabaseOpenHelper", "getReadableDatabase 1st time error", e);
                prepare();   // Reset the database files before retrying.

                try {
                    // The retry skips the upgradeFailed check. Each subclass's prepare clears that
                    // flag through forceRecreate anyway, except UnionHelper, whose constructor
                    // clears it.
                    return super.getReadableDatabase();
                } catch (Throwable e2) {
                    close();
                    Log.error("database.ymk.DatabaseOpenHelper", "getReadableDatabase 2nd time error", e2);
                    throw ExceptionUtils.unchecked(e2);
                }
            }
        }
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        try {
            if (upgradeFailed)
                throw new DBUpgradeException(new Throwable("test upgrade failed!"));

            // Same one-retry logic as getReadableDatabase. Both share the retried flag, so a
            // failure in either one uses up the retry for both.
            return super.getWritableDatabase();
        } catch (Throwable e) {
            close();
            if (retried) {
                Log.severe("database.ymk.DatabaseOpenHelper", "Database " + getDbName() + "still failed to open or create even have a retry.", e);
                throw e;
            } else {
                retried = true;
                Log.error("database.ymk.DatabaseOpenHelper", "getWritableDatabase 1st time error", e);
                prepare();   // Reset the database files before retrying.

                try {
                    return super.getWritableDatabase();
                } catch (Throwable e2) {
                    close();
                    Log.error("database.ymk.DatabaseOpenHelper", "getWritableDatabase 2nd time error", e2);
                    throw ExceptionUtils.unchecked(e2);
                }
            }
        }
    }

    public ListenableFuture<SQLiteDatabase> getDatabaseAsync() {
        synchronized (lock) {
            // The lock makes concurrent first calls create only one task. Here the task runs on
            // the calling thread, so the returned future is already complete when it comes back.
            if (databaseFuture == null) {
                databaseFuture = ListenableFutureTask.create(new Callable<SQLiteDatabase>() {
                    @Override
                    public SQLiteDatabase call() throws Exception {
                        // Opening may run onCreate, onUpgrade and onOpen. addDbStatus then records
                        // the flags those callbacks left behind.
                        SQLiteDatabase db = getWritableDatabase();
                        addDbStatus();
                        return db;
                    }
                });

                databaseFuture.run();
            }

            return databaseFuture;
        }
    }

    public void exportDatabase(File folder) {
        // VACUUM rebuilds the file first, so the copy is compacted and holds everything written
        // through this connection.
        getWritableDatabase().execSQL("VACUUM");
        FileInputStream input = null;
        FileOutputStream output = null;

        try {
            File src = Globals.getContext().getDatabasePath(getDatabaseName());
            // A missing source file is skipped silently. Copy errors are only logged, so callers
            // get no sign that the export failed.
            if (!src.exists())
                return;

            // The copy keeps the database's file name, so exporting it again to the same folder
            // overwrites the earlier copy.
            File dst = new File(folder, src.getName());
            input = new FileInputStream(src);
            output = new FileOutputStream(dst);
            IO.copy(input, output);
        } catch (Throwable e) {
            Log.error("database.ymk.DatabaseOpenHelper", "Can't export databases", e);
        } finally {
            IO.closeQuietly(input, output);
        }
    }

    /** Copies the database files into the folder; {@link #exportDatabase}. */
    public void backupTo(File folder) {
        exportDatabase(folder);
    }

    /** Makes the database anew; {@link #forceRecreate()}. */
    public void reset() {
        forceRecreate();
    }

    /** Opens the database again off the calling thread; {@link #getDatabaseAsync()}. */
    public ListenableFuture<SQLiteDatabase> reopen() {
        // Once getDatabaseAsync has built its future, this returns that same cached future and
        // does not open a new connection.
        return getDatabaseAsync();
    }

    public void exportToExternalStorage() {
        exportDatabase(Environment.getExternalStorageDirectory());
    }

    public void forceRecreate() {
        // Clearing upgradeFailed lets the next open proceed. Setting created makes a later
        // constructData failure non-fatal in onOpen. Deleting the files makes SQLiteOpenHelper run
        // onCreate on the next open.
        upgradeFailed = false;
        created = true;

        deleteDatabaseFile();
    }

    protected void addDbStatus() {
        final String dbName = getDbName();

        try {
            final String oldDbStatus = dbStatus;

            // Each record after the first is joined with "===", so the newest record is the last
            // piece after the split.
            final String[] oldDbStatuses = !TextUtils.isEmpty(oldDbStatus)
                    ? oldDbStatus.split("===")
                    : new String[0];

            final JSONObject latestDbStatus = (oldDbStatuses.length > 0)
                    ? new JSONObject(oldDbStatuses[oldDbStatuses.length - 1])
                    : new JSONObject();

            // count holds the number of opens counted so far, stored as a string. For example, no
            // earlier status gives 0, so the first record stores "1", and the next call reads "1"
            // and stores "2".
            final int oldOpenCount = TextUtils.isEmpty(latestDbStatus.optString("count"))
                    ? 0
                    : Integer.parseInt(latestDbStatus.optString("count"));

            latestDbStatus.put("count", Integer.toString(oldOpenCount + 1));
            latestDbStatus.put("isNewCreate", String.valueOf(created));
            latestDbStatus.put("isCreateSuccess", String.valueOf(createSucceeded));
            latestDbStatus.put("isOpenSuccess", String.valueOf(openSucceeded));

            // The newest record copies every key from the previous one and then overwrites them.
            // The history grows by one full JSON record on each call.
            dbStatus = !TextUtils.isEmpty(oldDbStatus)
                    ? oldDbStatus + "===" + latestDbStatus
                    : latestDbStatus.toString();

        } catch (Throwable t) {
            // Any failure, such as a record that isn't valid JSON, is only logged. dbStatus keeps
            // its earlier value.
            logger.log(dbName, "");
            Log.error("database.ymk.DatabaseOpenHelper", "addDBStatus()", t);
        }
    }

    private void logDbStatus() {
        Log.debug("database.ymk.DatabaseOpenHelper", getDbName() + " Database status: " + dbStatus);
    }

    private void logTableStatus() {
        try {
            // This goes through the overridden getReadableDatabase, so logging can itself trigger
            // the one-time reset and retry. Errors are logged, not thrown.
            final SQLiteDatabase db = getReadableDatabase();

            String tableStatus = "";
            for (final String table : SqliteUtils.getTableNames(db)) {
                final String tableResult = table + " count(*): " + SqliteUtils.getRowCount(db, table);
                // Builds "t1 count(*): n1, t2 count(*): n2"; the separator is added only from the
                // second table on.
                tableStatus += TextUtils.isEmpty(tableStatus)
                        ? tableResult
                        : ", " + tableResult;
            }

            Log.debug("database.ymk.DatabaseOpenHelper", getDbName() + " Table status: " + tableStatus);
        } catch (Throwable t) {
            Log.error("database.ymk.DatabaseOpenHelper", "logTableStatus()", t);
        }
    }

    public void logStatus() {
        logDbStatus();
        logTableStatus();
    }


    protected File getDatabaseFile() {
        return Globals.getContext().getDatabasePath(getDatabaseName());
    }

    void deleteDatabaseFile() {
        File dbFile = getDatabaseFile();
        Log.info("database.ymk.DatabaseOpenHelper", "Delete " + getDbName() + " database file!");
        deleteDatabaseFiles(dbFile);
    }

    private static boolean isVersionChanged() {
        int newVersion = TemplateConsts.parseVersion("54900");
        int oldVersion = QuickLaunchPreferenceHelper.getBuiltInDatabaseVersion();
        // Any difference, including the 0 that forceRecreate and the corruption handler store,
        // counts as changed and leads to a fresh copy from assets.
        return oldVersion != newVersion;
    }

    public static boolean needsRebuild() {
        // True when the stored BuiltIn version differs from the app's constant, or when
        // TemplateUtils reports that templates need updating.
        return isVersionChanged()
                || TemplateUtils.needsTemplateUpdate();
    }

    /**
     * Deletes the sqlite database file together with its journal, WAL and SHM files and
     * any file in the same folder whose name starts with the database file name plus "-mj".
     *
     * @param file The database file.
     *
     * @return {@code true} if at least one of these files was deleted.
     */
    static boolean deleteDatabaseFiles(final File file) {
        if (file == null) {
            throw new IllegalArgumentException("file must not be null");
        }
        boolean deleted = false;
        // The non-short-circuit |= makes every delete run even after an earlier one returns true.
        deleted |= file.delete();
        deleted |= new File(file.getPath() + "-journal").delete();
        deleted |= new File(file.getPath() + "-shm").delete();
        deleted |= new File(file.getPath() + "-wal").delete();

        final File dir = file.getParentFile();
        if (dir != null) {
            // The prefix matches names such as "<db>-mjXXXX". These files sit beside the database,
            // so they are found by listing its parent folder.
            final String prefix = file.getName() + "-mj";
            final File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File candidate) {
                    return candidate.getName().startsWith(prefix);
                }
            });
            // listFiles returns null when the folder can't be read, and that case just skips this
            // step.
            if (files != null) {
                for (File masterJournal : files) {
                    deleted |= masterJournal.delete();
                }
            }
        }
        return deleted;
    }

    /**
     * Name used in log lines and, in UnionHelper's views, the attached schema names.
     */
    abstract String getDbName();

    /**
     * Called between the failed first open and the retry. Each subclass resets its own files here.
     */
    abstract void prepare();

    /**
     * Runs inside onCreate's transaction. An exception rolls back everything it created.
     */
    abstract void createSchema(SQLiteDatabase db);

    /**
     * Runs from onOpen after super.onOpen. A DataConstructException it throws always makes the
     * open fail.
     */
    abstract void constructData(SQLiteDatabase db);

    public static class UnionHelper extends DatabaseOpenHelper {
        public static final UnionHelper INSTANCE;

        static {
            TraceSpan trace = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - construct Union INSTANCE");
            // Built when the class first loads, using the global application context.
            INSTANCE = new UnionHelper(Globals.getContext());
            trace.close();
        }

        final BuiltInHelper builtInHelper;
        final LiveHelper liveHelper;

        /**
         * Written by migrateLiveData before the database opens, and read later in postInitData on
         * the same pool thread.
         */
        boolean needsMigration;

        UnionHelper(Context context) {
            // A null name gives SQLiteOpenHelper an in-memory database. The attachments and temp
            // views made in constructData must therefore be made again on every open.
            super(context, null, null);
            builtInHelper = new BuiltInHelper(context);
            liveHelper = new LiveHelper(context);

            // Cleared so this helper never fakes an upgrade failure. created is true so only
            // DataConstructException aborts Union's onOpen.
            this.upgradeFailed = false;
            this.created = true;
        }

        @Override
        void constructData(SQLiteDatabase db) {
            try {
                // This must finish before attach, so both files exist and have passed their
                // integrity checks. A DBNotIntegrityException caught here is wrapped so that
                // onOpen rethrows it and shows its toast.
                checkIntegrity();
            } catch (DBNotIntegrityException e) {
                throw new DataConstructException(e);
            }

            // Attach BuiltIn and Live databases
            attach(db, BuiltInHelper.FILE_NAME, BuiltInHelper.NAME);
            // BuiltIn is attached first, then Live. After both are attached, qualifyTable starts
            // pointing writes at 'Live'.
            attach(db, LiveHelper.FILE_NAME, LiveHelper.NAME);

            for (Contract.DatabaseTable table : Contract.DatabaseTable.values()) {
                // One temp view per Contract table. The view takes the table's own name, so plain
                // queries read both databases.
                createView(db, table.tableName);
            }

            // postInitData runs in one transaction, so template setup, colour pattern refresh and
            // imports commit together or not at all.
            CursorUtil.runInTransaction(db, new Runnable() {
                @Override
                public void run() {
                    postInitData(db);
                }
            }, YMKDbTransaction.Source.CONSTRUCT_DATA);
        }

        void checkIntegrity() {
            // These wait for both child futures. BuiltIn's may first copy its file from assets,
            // and both open and check integrity before Union attaches them.
            FutureUtils.await(builtInHelper.getDatabaseAsync());
            FutureUtils.await(liveHelper.getDatabaseAsync());
        }

        void postInitData(SQLiteDatabase db) {
            TemplateUtils.initTemplates(db);

            // Templates are updated when a BuiltIn reset or a template update is pending.
            if (TemplateUtils.needsBuiltInReset() || TemplateUtils.needsTemplateUpdate())
                TemplateUtils.updateTemplates(db);

            // Only after an old database file was moved into Live are stale colour cache rows
            // filtered.
            if (needsMigration) {
                refreshColorPatterns(db);
            }

            // A freshly created Live database is filled from template files in the "makeup"
            // subfolder of the download folder.
            if (liveHelper.created) {
                PanelDataCenter.importTemplates(db, DownloadFolderHelper.getDownloadFolder() + '/' + "makeup");
            }
        }

        static void refreshColorPatterns(SQLiteDatabase db) {
            // Every entry is read before the cache is cleared. Entries are put back only when both
            // their pattern and their palette still exist in PanelDataCenter, and the rest are
            // dropped.
            List<ColorPatternRepository.ColorCacheEntryHolder> colorCacheEntryList = ColorPatternRepository.ColorPatternQuery.queryAll(db);
            ColorPatternRepository.ColorPatternQuery.clearColorCache(db);

            for (ColorPatternRepository.ColorCacheEntryHolder entryHolder : colorCacheEntryList) {
                if (PanelDataCenter.hasPattern(entryHolder.getPatternId()) && PanelDataCenter.hasPalette(entryHolder.getPaletteId())) {
                    ColorPatternRepository.ColorPatternQuery.insert(db, entryHolder);
                }
            }
        }

        @Override
        public ListenableFuture<SQLiteDatabase> getDatabaseAsync() {
            synchronized (lock) {
                if (databaseFuture == null) {
                    // Unlike the base version, the task runs on AsyncTask's thread pool, so the
                    // returned future may still be pending.
                    databaseFuture = ListenableFutureTask.create(new Callable<SQLiteDatabase>() {

                        @Override
                        public SQLiteDatabase call() throws Exception {
                            TraceSpan trace = DebugTrace.begin("database.ymk.DatabaseOpenHelper", " - Database - DatabaseOpenHelper.Union.INSTANCE.initData");

                            // This must run before getWritableDatabase, so the Live file is in
                            // place before the child helpers open it and Union attaches it.
                            migrateLiveData();

                            SQLiteDatabase db = getWritableDatabase();
                            trace.close();
                            addDbStatus();
                            return db;
                        }

                        void migrateLiveData() {
                            final String OLD_DATABASE_NAME = "youmakeup.sqlite";
                            File old_db = getDatabaseFile(OLD_DATABASE_NAME);
                            // Migration happens only when the old file exists and no Live file
                            // exists yet. An existing Live database is never overwritten.
                            needsMigration = old_db.exists() && !liveHelper.getDatabaseFile().exists();

                            if (!needsMigration)
                                return;

                            // The side files move first and the main file, the empty suffix, moves
                            // last.
                            final List<String> suffixList = Arrays.asList("-journal", "-wal", "-shm", "");
                            try {
                                for (String suffix : suffixList) {
                                    // moveFile reports success when the source is absent, so
                                    // missing side files don't stop the migration. Only a failed
                                    // rename throws.
                                    if (!moveFile(OLD_DATABASE_NAME + suffix, liveHelper.getDatabaseName() + suffix))
                                        throw new IOException();
                                }

                                Log.debug("database.ymk.DatabaseOpenHelper", "migrateLiveData() OK");
                            } catch (Throwable t) {
                                Log.severe("database.ymk.DatabaseOpenHelper", "migrateLiveData() fail", t);

                                // Rollback
                                for (String suffix : suffixList) {
                                    // On failure, both the old and the new copies of all four
                                    // files are deleted. The Live helper then creates an empty
                                    // database.
                                    getDatabaseFile(OLD_DATABASE_NAME + suffix).delete();
                                    getDatabaseFile(liveHelper.getDatabaseName() + suffix).delete();
                                }
                            }
                        }

                        boolean moveFile(String from, String to) {
                            File src = getDatabaseFile(from);

                            // renameTo only moves within the same filesystem. Both paths here sit
                            // in the app's database folder.
                            return !src.exists() || src.renameTo(getDatabaseFile(to));
                        }

                        File getDatabaseFile(String databaseName) {
                            return Globals.getContext().getDatabasePath(databaseName);
                        }

                    });

                    AsyncTask.THREAD_POOL_EXECUTOR.execute(databaseFuture);
                }

                return databaseFuture;
            }
        }

        @Override
        public void exportToExternalStorage() {
            // Exports the two child database files. The in-memory Union has no file of its own.
            builtInHelper.exportToExternalStorage();
            liveHelper.exportToExternalStorage();
        }

        @Override
        public void close() {
            // The child helpers close first, then Union's own connection, which holds the
            // attachments.
            builtInHelper.close();
            liveHelper.close();
            super.close();
        }

        @Override
        public void forceRecreate() {
            // Only Live is recreated. BuiltIn is restored from assets through its own
            // getDatabaseAsync.
            liveHelper.forceRecreate();
        }

        @Override
        public void logStatus() {
            builtInHelper.logStatus();
            liveHelper.logStatus();
            super.logStatus();
        }

        /** The helper that opens the whole (union) database: this one. */
        public DatabaseOpenHelper getHelper() {
            return this;
        }

        public DatabaseOpenHelper getLiveHelper() {
            return liveHelper;
        }

        private static void attach(SQLiteDatabase db, String file, String name) {
            // The file path is embedded in single quotes, so it must not contain a quote
            // character.
            db.execSQL("ATTACH DATABASE '" + Globals.getContext().getDatabasePath(file) + "' AS '" + name + "'");
        }

        private static void createView(SQLiteDatabase db, String table) {
            // For table T this gives: CREATE TEMP VIEW 'T' AS SELECT * FROM 'Live'.'T' UNION ALL
            // SELECT * FROM 'BuiltIn'.'T'. UNION ALL keeps rows present in both, and SQLite needs
            // both tables to have the same number of columns.
            String sql = "CREATE TEMP VIEW '" + table + "' AS "
                    + selectFrom(LiveHelper.NAME, table)
                    + " UNION ALL "
                    + selectFrom(BuiltInHelper.NAME, table);
            db.execSQL(sql);
        }

        private static String selectFrom(String name, String table) {
            return "SELECT * FROM '" + name + "'.'" + table + "'";
        }

        @Override
        String getDbName() {
            return "Union";
        }

        @Override
        void createSchema(SQLiteDatabase db) {
        }

        @Override
        void prepare() {
        }
    }

    private static final class LiveHelper extends DatabaseOpenHelper {
        static final String FILE_NAME = "youcammakeup-live.sqlite";
        static final String NAME = "Live";

        /**
         * Read from the test configuration. When it targets LIVE, the first onOpen fails its
         * integrity check on purpose.
         */
        private boolean forceIntegrityFailure = TestConfigHelper.getInstance().getDbIntegrity() == TestConfigHelper.DBIntegrity.LIVE;

        LiveHelper(Context context) {
            super(context, FILE_NAME, null);
        }

        @Override
        String getDbName() {
            return NAME;
        }

        @Override
        void createSchema(SQLiteDatabase db) {
            // Every Contract table is created with all of its indexes, then each DAO creates its
            // own tables.
            final Contract.DatabaseTable[] tables = Contract.DatabaseTable.values();
            for (final Contract.DatabaseTable table : tables) {
                db.execSQL(table.createTableCommand);

                for (final String indexCommand : table.createIndexCommand) {
                    db.execSQL(indexCommand);
                }
            }
            // The tables of the DAOs that create their own.
            ColorPatternRepository.init(db);
            perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.pattern.PatternInfoDao.init(db);
            perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.palette.PaletteInfoDao.init(db);
            perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupCategoryDao.init(db);
            perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemDao.init(db);
            perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.event.EventTemplateDao.init(db);
            perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.look.LookInfoDao.init(db);
            perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.contest.ContestDao.init(db);
            SkuItemDao.init(db);
            perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.dao.SkuCacheDao.init(db);
            perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.dao.SkuMetadataDao.init(db);
            perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category.CategoryDao.init(db);
        }

        @Override
        void prepare() {
            // We create a new empty database for LiveHelper.
            forceRecreate();
        }

        @Override
        void constructData(SQLiteDatabase db) {
            // Nothing to do.
        }

        @Override
        public void onOpen(final SQLiteDatabase db) {
            // The check runs after the base onOpen. An exception here escapes
            // getWritableDatabase's first attempt and triggers its reset and retry.
            super.onOpen(db);

            if (forceIntegrityFailure) {
                // The flag is cleared before throwing, so the forced failure happens only once and
                // the retry can succeed.
                forceIntegrityFailure = false;
                throw new DBNotIntegrityException();
            }

            // isDatabaseIntegrityOk runs SQLite's integrity check on the main and attached
            // databases, so a corrupt file fails here.
            if (!db.isDatabaseIntegrityOk()) {
                throw new DBNotIntegrityException();
            }
        }

    }

    private static final class BuiltInHelper extends DatabaseOpenHelper {

        static final String FILE_NAME = "youcammakeup.sqlite";
        static final String NAME = "BuiltIn";
        private boolean forceIntegrityFailure = TestConfigHelper.getInstance().getDbIntegrity() == TestConfigHelper.DBIntegrity.BUILT_IN;

        BuiltInHelper(Context context) {
            // If the database file is broken and can't be opened, then all data are lost.
            // It will force deleting sqlite file and recreate at same time.
            super(context, FILE_NAME, new DatabaseErrorHandler() {
                // The default handler deletes the corrupt file. Zeroing the stored version and
                // copying the asset again then rebuild it.
                private final DatabaseErrorHandler defaultHandler = new DefaultDatabaseErrorHandler();

                @Override
                public void onCorruption(SQLiteDatabase dbObj) {
                    defaultHandler.onCorruption(dbObj);

                    // Force copying from builtin.
                    QuickLaunchPreferenceHelper.setBuiltInDatabaseVersion(0);
                    resetBuiltInDatabase();
                }
            });
        }

        @Override
        public ListenableFuture<SQLiteDatabase> getDatabaseAsync() {

            // Before any open, BuiltIn is restored from assets when its file is missing, its
            // stored version or templates are out of date, or a BuiltIn reset is pending.
            final ListenableFutureTask<Void> tasks = ListenableFutureTask.create(new Callable<Void>() {

                @Override
                public Void call() {
                    // The file is copied from assets when it is missing or when the stored version
                    // or templates are out of date; a BuiltIn reset recreates the helper and then
                    // copies the file again.
                    if (!getDatabaseFile().exists() || needsRebuild())
                        resetBuiltInDatabase();
                    else if (TemplateUtils.needsBuiltInReset()) {
                        // forceRecreate deletes the files and zeroes the version before the asset
                        // is copied again.
                        BuiltInHelper.this.forceRecreate();
                        resetBuiltInDatabase();
                    }

                    return null;
                }

            });

            // This check runs on the calling thread on every call. The chained base future is
            // cached, so only the first call actually opens the database.
            tasks.run();

            return FutureChain.of(tasks).then(new AsyncFunction<Void, SQLiteDatabase>() {

                @Override
                public ListenableFuture<SQLiteDatabase> apply(Void input) throws Exception {
                    return BuiltInHelper.super.getDatabaseAsync();
                }

            });
        }

        @Override
        public void forceRecreate() {
            super.forceRecreate();
            // A stored version of 0 never matches the asset version, so needsRebuild becomes true
            // and the next getDatabaseAsync copies the asset.
            QuickLaunchPreferenceHelper.setBuiltInDatabaseVersion(0); // Ensures copy from built-in.
        }

        static void resetBuiltInDatabase() {
            importBuiltInDatabase();
        }

        private static void importBuiltInDatabase() {
            File dst = Globals.getContext().getDatabasePath(FILE_NAME);
            // Old journal, WAL and SHM files are cleared first, so SQLite does not replay them
            // against the newly copied file.
            deleteDatabaseFiles(dst);  // Ensure the journal file has been deleted.
            dst.getParentFile().mkdirs();

            Log.info("database.ymk.DatabaseOpenHelper", "importBuiltinDatabaseFile Target: " + dst.getPath());
            InputStream input = null;
            FileOutputStream output = null;

            try {
                input = AssetUtils.open(Globals.getContext(), "assets://makeup/".substring(9) + FILE_NAME);
                output = new FileOutputStream(dst);
                StreamUtils.copy(input, output);
                // The version is stored only after the copy finishes. A failed copy leaves the old
                // value, and the error is rethrown unchecked.
                QuickLaunchPreferenceHelper.setBuiltInDatabaseVersion(TemplateConsts.parseVersion("54900"));
            } catch (Throwable e) {
                throw ExceptionUtils.unchecked(e);
            } finally {
                IO.closeQuietly(input, output);
            }

            Log.info("database.ymk.DatabaseOpenHelper", "copy default database successfully!");
        }

        @Override
        void prepare() {
            // The files are deleted and a fresh asset copy is made, so the retry in
            // getReadableDatabase or getWritableDatabase opens a clean file.
            forceRecreate();
            importBuiltInDatabase();
        }

        @Override
        String getDbName() {
            return NAME;
        }

        @Override
        void createSchema(SQLiteDatabase db) {
        }

        @Override
        void constructData(SQLiteDatabase db) {
            // Nothing to do.
        }

        @Override
        public void onOpen(final SQLiteDatabase db) {
            super.onOpen(db);

            // Same one-shot forced failure as in LiveHelper, controlled by the BUILT_IN test
            // setting.
            if (forceIntegrityFailure) {
                forceIntegrityFailure = false;
                throw new DBNotIntegrityException();
            }

            // A failed check throws. The open methods then close, call prepare to copy the asset
            // again, and retry once.
            if (!db.isDatabaseIntegrityOk()) {
                throw new DBNotIntegrityException();
            }
        }

    }

}
