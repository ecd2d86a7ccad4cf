/*
 * Keeps four identifiers in a preference store and sends a table event when one of them gets a new
 * value or the seven-day refresh interval has run out. The table also reports the encoded Android
 * ID, flash and free storage and RAM size. The public static setters all go through one shared
 * IdStore, whose synchronized methods turn null into an empty string, update the in-memory field
 * and then call save. save builds the event from the store's current fields, so the value just set
 * is already in the table it sends. The stored preference and the refresh timer are updated only
 * after that send.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;

import com.pf.common.android.DeviceUtils;
import com.pf.common.task.PrioritizedTask;
import com.pf.common.text.StringNormalizer;
import com.pf.common.utility.CapacityUnit;
import com.pf.common.utility.IdEncoder;
import com.pf.common.utility.Log;
import com.pf.common.utility.TagLogger;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SpaceLimitUnit;

public final class DeviceIdTable extends AnalyticsEvent {
    /**
     * Single instance shared by all four static setters, so their synchronized methods all lock
     * the same object and run one at a time.
     */
    private static final IdStore store = new IdStore();

    private static class IdStore {
        private static final TagLogger preferences = new TagLogger("YMK_Id_Table_Preference");
        /**
         * Built with a seven-day interval; save asks isExpired to decide on a resend and calls
         * renew after each send.
         */
        private static final PrioritizedTask refreshPolicy = new PrioritizedTask.Builder(preferences, "YMK_Id_Table").interval(7l, TimeUnit.DAYS).build();
        /**
         * Each field starts from the value save last stored under the same key, so a table sent
         * after a restart still includes ids set in earlier runs.
         */
        private String umaId = preferences.getString("UMA_ID", "");
        private String advertisingId = preferences.getString("ADVERTISING_ID", "");
        private String jpushId = preferences.getString("JPUSH_ID", "");
        private String fcmId = preferences.getString("FCM_ID", "");

        synchronized void setUmaId(String umaId) {
            // Null becomes an empty string, so neither the field nor the comparison in save ever
            // sees null from this setter.
            umaId = (umaId == null) ? "" : umaId;
            this.umaId = umaId;

            save("UMA_ID", this.umaId);
        }

        synchronized void setAdvertisingId(String advertisingId) {
            advertisingId = (advertisingId == null) ? "" : advertisingId;
            this.advertisingId = advertisingId;

            save("ADVERTISING_ID", this.advertisingId);
        }

        synchronized void setJpushId(String jpushId) {
            jpushId = (jpushId == null) ? "" : jpushId;
            this.jpushId = jpushId;

            save("JPUSH_ID", this.jpushId);
        }

        synchronized void setFcmId(String fcmId) {
            fcmId = (fcmId == null) ? "" : fcmId;
            this.fcmId = fcmId;

            save("FCM_ID", this.fcmId);
        }

        // Sends the table when the stored value changed or the refresh interval has passed.
        private void save(String key, String value) {
            // Compares against the stored preference, not the field, because the setter has
            // already overwritten the field. Setting the same advertising ID twice within seven
            // days therefore sends only once.
            if (!StringNormalizer.isEqual(preferences.getString(key, ""), value) || refreshPolicy.isExpired()) {
                new DeviceIdTable(this).send();
                // Stored only after the send, so a later call with this value finds it equal and
                // skips, unless the interval has expired.
                preferences.putString(key, value);
                refreshPolicy.renew();
            }
        }
    }

    private DeviceIdTable(IdStore idStore) {
        super("YMK_Id_Table");
        // Assigns the inherited params field directly rather than going through setParams as the
        // other events do.
        params = new HashMap<>();
        params.put("ver", "6");
        params.put("uma_id", idStore.umaId);
        // The Android ID goes through IdEncoder before it is sent, as do the advertising and FCM
        // ids below; the JPush id is sent as stored.
        params.put("device_id", IdEncoder.encode(Settings.Secure.getString(Globals.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID)));
        params.put("flash_storage", getFlashStorage().toString());
        params.put("free_storage", String.valueOf(SpaceLimitUnit.getFreeSpace(Environment.getDataDirectory(), CapacityUnit.MBS)));

        // ram_size is added, converted from KB to MB, only when DeviceUtils returns a value; a
        // null leaves it out.
        Integer ram = DeviceUtils.getTotalRamKb();
        if (ram != null) {
            params.put("ram_size", String.valueOf(CapacityUnit.KBS.toMBs(ram.intValue())));
        }

        // Empty ids, including ones cleared by passing null to a setter, are left out of the
        // table.
        if (!TextUtils.isEmpty(idStore.advertisingId)) {
            params.put("advertising_id", IdEncoder.encode(idStore.advertisingId));
        }

        if (!TextUtils.isEmpty(idStore.fcmId)) {
            params.put("fcm_id", IdEncoder.encode(idStore.fcmId));
        }

        if (!TextUtils.isEmpty(idStore.jpushId)) {
            params.put("jpush_id", idStore.jpushId);
        }
    }

    /**
     * Total external storage in MB, computed as block size times block count, for example
     * 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000 bytes. The size stays 0 when
     * storage is not mounted or when StatFs throws, because any Throwable is logged and swallowed.
     */
    private static Long getFlashStorage() {
        long storageSize = 0;
        try {
            if (isExternalStorageMounted()) {
                StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                long blockSize = statFs.getBlockSize();
                long blocks = statFs.getBlockCount();

                storageSize = blockSize * blocks;
            }
        } catch (Throwable e) {
            Log.e("YMK_Id_Table", "File system access failed " + e);
        }

        return CapacityUnit.BYTES.toMBs(storageSize);
    }

    private static boolean isExternalStorageMounted() {
        // Compares with the literal "mounted", the value Android uses for
        // Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Each public setter delegates to the shared store, which may send the table as a side effect.
     */
    public static void setUmaId(String umaId) {
        store.setUmaId(umaId);
    }

    public static void setAdvertisingId(String advertisingId) {
        store.setAdvertisingId(advertisingId);
    }

    public static void setJpushId(String jpushId) {
        store.setJpushId(jpushId);
    }

    public static void setFcmId(String fcmId) {
        store.setFcmId(fcmId);
    }
}
