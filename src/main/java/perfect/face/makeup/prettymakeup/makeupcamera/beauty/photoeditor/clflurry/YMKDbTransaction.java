/*
 * Records the timings of one database transaction under the work it did. The caller supplies the
 * start and duration strings for both the database and the transaction, and the constructor puts
 * them as given, with version "1".
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_DB_Transaction: how long a database transaction waited for the database and ran, by the work
 * it did.
 */
public class YMKDbTransaction extends AnalyticsEvent {

    public enum Source {
        ON_CREATE,
        ON_UPGRADE,
        CONSTRUCT_DATA,
        ADD_DOWNLOAD_TEMPLATE,
        ADD_SKU_TEMPLATE,
        GET_MAKEUP_ITEM,
        UPDATE_MAKEUP_ITEM,
        GET_VALID_SKU_METADATA,
        UPDATE_ALL_SKU_METADATA,
        DELETE_ALL_SKU_METADATA,
        DELETE_ALL_SKU_METADATA_AND_TEMPLATE
    }

    public YMKDbTransaction(Source source, String dbStart, String dbTime, String transactionStart, String transactionTime) {
        super("YMK_DB_Transaction");
        final Map<String, String> map = new HashMap<>();
        // Lower-cases the constant name with a fixed locale, so GET_VALID_SKU_METADATA becomes
        // "get_valid_sku_metadata" whatever the device language.
        map.put("source", source.name().toLowerCase(java.util.Locale.US));
        map.put("db_start", dbStart);
        map.put("db_time", dbTime);
        map.put("transaction_start", transactionStart);
        map.put("transaction_time", transactionTime);
        map.put("ver", "1");
        setParams(map);
    }
}
