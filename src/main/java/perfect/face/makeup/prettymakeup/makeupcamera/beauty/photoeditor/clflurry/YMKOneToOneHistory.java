package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import com.pf.common.utility.Log;

import java.util.Map;

import io.reactivex.functions.Consumer;

/**
 * YMK_1to1_History: the one-to-one call history: what the user (or the beauty adviser) did on it,
 * with who the call was between and the page to go back to.
 */
public class YMKOneToOneHistory extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        CALL("call"),
        MESSAGE("message"),
        BA_PROFILE("ba_profile"),
        TRY_IT("try_it"),
        ADD_TO_CART("add_to_cart"),
        CART("cart");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    /**
     * Shared by all builders. Each builder copies it when it is created, so a later
     * setBackActivity does not reach builders already made.
     */
    private static String backActivity;

    public static void setBackActivity(String activity) {
        backActivity = activity;
    }

    /** The parameters, filled in by the caller through withParams. */
    public static final class Builder {
        public String baId;
        public String customerId;
        public String userId;
        public String itemId;
        public String backActivity = YMKOneToOneHistory.backActivity;
        public boolean isBa;

        /** Lets the caller fill the fields; a failure is logged and the fields stay as filled. */
        public Builder withParams(Consumer<Builder> filler) {
            try {
                filler.accept(this);
            } catch (Exception e) {
                Log.e("YMKOneToOneHistory", "params", e);
            }
            return this;
        }

        public void send(Operation operation) {
            new YMKOneToOneHistory(this, operation).send();
        }
    }

    /**
     * Unset strings are left out of the map. is_ba is always put, and is false when never set.
     */
    private YMKOneToOneHistory(Builder builder, Operation operation) {
        super("YMK_1to1_History");
        final Map<String, String> map = createParams("2", operation.name);
        putIfSet(map, "ba_id", builder.baId);
        putIfSet(map, "customer_id", builder.customerId);
        putIfSet(map, "user_id", builder.userId);
        putIfSet(map, "item_id", builder.itemId);
        putIfSet(map, "back_activity", builder.backActivity);
        map.put("is_ba", getYesOrNo(builder.isBa));
        setParams(map);
    }

    private static void putIfSet(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
