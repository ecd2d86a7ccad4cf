package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;

/**
 * YMK_1To1_Tryout: a tryout during a one-to-one consultation, with what the user did with the
 * product and whether the adviser was teaching or applying the makeup remotely.
 */
public class YMK1To1TryoutEvent extends YMKTryoutEvent {

    public enum Operation {
        TRYOUT("tryout"),
        SHOP_NOW("shop_now"),
        FREE_GIFT("free_gift"),
        MORE_INFO("more_info"),
        ADD_CART("add_cart");

        public final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMK1To1TryoutEvent(YMKFeatures.EventFeature feature, LiveMakeupPanel.Callback session, Operation operation) {
        super("YMK_1To1_Tryout", feature, Page.NONE);
        initParams();
        if (operation != null) {
            // Sends the operation's own string, e.g. SHOP_NOW as "shop_now", not the enum name.
            params.put("operation", operation.name);
        }
        // Without a session, both mode keys are left out.
        if (session != null) {
            params.put("teaching_mode", getYesOrNo(session.isTeachingMode()));
            params.put("remote_mode", getYesOrNo(session.isRemoteMode()));
        }
    }

    @Override
    void updateParams() {
        putDefaultParams();
        // Put after putDefaultParams, so this "ver" is the one kept.
        params.put("ver", "3");
    }
}
