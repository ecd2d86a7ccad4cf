/*
 * Provides a test dialog for SKU data: a switch for showing SKU information and two actions that
 * back up or restore the SKU database and downloaded SKU files in a fixed folder under the app
 * root. Each action opens an empty session on the host activity, runs the file work as a
 * ListenableFutureTask on AsyncTask's shared thread pool, and on success shows a toast and closes
 * the session. Restore expects the database file under its database name next to a sku subfolder.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.CallbackAdapter;
import com.pf.common.concurrent.CallbackBinder;
import com.pf.common.utility.StreamUtils;
import com.pf.common.utility.TagLogger;
import com.pf.common.utility.ToastUtils;

import java.io.File;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.DatabaseOpenHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BaseConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import ui.dialogs.BaseDialog;

public class SkuTestUnit {
    private static final TagLogger logger = new TagLogger("SkuTestUnit");
    /**
     * The trailing slash makes this a folder path; backup and restore both resolve their files
     * inside it.
     */
    private static final String backupDir = BaseConfigHelper.rootFolderPath + "sku_backup/";

    static String getBackupDir() {
        return backupDir;
    }

    public static class SkuTestDialog extends BaseDialog {

        public SkuTestDialog(final Activity activity) {
            super(activity, R.layout.dialog_test_sku_features);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setupViews();
        }

        @SuppressLint("SetTextI18n")
        private void setupViews() {
            findViewById(R.id.close_sku_testing).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SkuTestDialog.this.dismiss();
                }
            });

            View showSkuInfo = findViewById(R.id.show_sku_information);
            ((TextView)showSkuInfo.findViewById(R.id.bc_selector_left_text)).setText("Show Sku Information");
            ((CompoundButton)showSkuInfo.findViewById(R.id.item_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Only hands the new switch state to the logger under KEY_ENABLE_SKU_INFO;
                    // nothing else in this dialog reads it.
                    logger.putBoolean("KEY_ENABLE_SKU_INFO", b);
                }
            });

            View backup = findViewById(R.id.backup_data_to_sd);
            ((TextView)backup.findViewById(R.id.bc_goto_left_text)).setText("Backup Sku Data To SD card");
            backup.setOnClickListener(backupClickListener);

            View restore = findViewById(R.id.restore_data_from_sd);
            ((TextView)restore.findViewById(R.id.bc_goto_left_text)).setText("Restore Sku Data From SD card");
            restore.setOnClickListener(restoreClickListener);
        }

        private final View.OnClickListener backupClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session is opened on the UI thread before the task starts and is closed in
                // onSuccess.
                final Session session = ((BaseFragmentActivity)getHostActivity()).openEmptySession();
                ListenableFutureTask<Void> task = ListenableFutureTask.create(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        File outputDir = new File(getBackupDir());
                        // The earlier backup is deleted first so files from an older run cannot
                        // mix with the new copy.
                        com.pf.common.utility.StreamUtils.delete(outputDir);
                        outputDir.mkdirs();

                        DatabaseOpenHelper helper = DatabaseOpenHelper.UnionHelper.INSTANCE.getHelper();
                        // The database is written into the fresh folder before the downloaded sku
                        // folder is copied beside it as sku.
                        helper.backupTo(outputDir);

                        File skuDir = new File(DownloadFolderHelper.getDownloadFolder(), "sku");
                        StreamUtils.copy(skuDir, new File(outputDir, "sku"));
                        return null;
                    }
                });
                CallbackBinder.addCallback(task, new CallbackAdapter<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        ToastUtils.show((CharSequence) "back sku data to sd card");
                        session.close();
                    }
                });
                // Runs off the UI thread; the callback added above fires when the task completes.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
            }
        };

        private final View.OnClickListener restoreClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Session session = ((BaseFragmentActivity)getHostActivity()).openEmptySession();
                ListenableFutureTask<Void> task = ListenableFutureTask.create(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        File backupDir = new File(getBackupDir());

                        DatabaseOpenHelper helper = DatabaseOpenHelper.UnionHelper.INSTANCE.getHelper();
                        // The helper is closed and reset before its file is overwritten, so no
                        // open connection keeps using the old database.
                        helper.close();
                        helper.reset();
                        try {
                            // Copies the backed-up file over the app's database path of the same
                            // name; if the copy throws, the finally block still reopens the
                            // database before the exception leaves call.
                            StreamUtils.copy(new File(backupDir, helper.getDatabaseName()), Globals.getContext().getDatabasePath(helper.getDatabaseName()));
                        } finally {
                            // Blocking here means the sku folder below is replaced only once the
                            // database is usable again.
                            helper.reopen().get(); // wait until the database is open again
                        }

                        File skuDir = new File(DownloadFolderHelper.getDownloadFolder(), "sku");
                        // The current sku folder is deleted before the copy, so files absent from
                        // the backup do not remain.
                        StreamUtils.delete(skuDir);
                        StreamUtils.copy(new File(backupDir, "sku"), skuDir);
                        return null;
                    }
                });
                CallbackBinder.addCallback(task, new CallbackAdapter<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        ToastUtils.show((CharSequence) "restore sku data from sd card");
                        session.close();
                    }
                });
                AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
            }
        };
    }
}
