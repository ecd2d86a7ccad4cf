package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * The develop parameters of an image (such as exposure or contrast), by name. {@link #getInstance()}
 * is the default setting that a new image starts from; it has no parameter set.
 */
public final class DevelopSetting {

    /**
     * Shared by every caller. DevelopSettingStore copies it for each image instead of handing it
     * out.
     */
    private static final DevelopSetting DEFAULT = new DevelopSetting();

    /**
     * A TreeMap keeps the names sorted, so getValue gives the same order every time.
     */
    private final Map<String, Float> parameters = new TreeMap<>();

    public DevelopSetting() {
    }

    DevelopSetting(DevelopSetting other) {
        // Locks other the way its synchronized methods do, so the copy sees the map in one
        // consistent state.
        synchronized (other) {
            parameters.putAll(other.parameters);
        }
    }

    public static DevelopSetting getInstance() {
        return DEFAULT;
    }



    /** The parameters as a JSON object, names in order, e.g. {"contrast":0.2}. */
    public synchronized String getValue() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Float> e : parameters.entrySet()) {
                // Widened to double for put, so 0.2f is written as 0.20000000298023224.
                json.put(e.getKey(), (double) e.getValue());
            }
        } catch (JSONException e) {
            // put throws only for NaN or infinite values.
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
