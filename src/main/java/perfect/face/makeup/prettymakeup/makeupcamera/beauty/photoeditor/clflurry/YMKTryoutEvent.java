/*
 * Builds YMK_Tryout events on top of the shared apply-event base. Each event adds whether the user
 * selected the look, any barcode SKU type, the page and the source. The flags set through setFlags
 * are static and read by the public constructor, so they must be set before the event is created.
 * Page constants decide whether and how the inherited static source is written. Consultation mode
 * rewrites most sources to CM_GENERIC.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import android.text.TextUtils;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ExclusiveModeUnit;

public class YMKTryoutEvent extends YMKApplyBaseEvent {
    private static boolean userSelected = false;
    private static boolean kissMode = false;

    /**
     * Outside consultation mode this is the yes-or-no form of userSelected. In consultation mode,
     * kiss mode overrides it with kiss.
     */
    private static String userSelectedValue() {
        if (! QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            return getYesOrNo(userSelected);
        }

        return  kissMode ? "kiss" : getYesOrNo(userSelected);
    }

    public static void setFlags(boolean selected, boolean inKissMode) {
        userSelected = selected;
        kissMode = inKissMode;
    }

    public static void logTryout(YMKFeatures.EventFeature f,
                                  DataEditCenter.DataEditItem dataEditItem,
                                  YMKTryoutEvent e){
        // The feature is set only while the apply is recorded, then cleared again.
        e.setFeature(f);
        YMKApplyBaseEvent.fillEditData(f, dataEditItem, e);
        e.setFeature((YMKFeatures.EventFeature) null);
    }

    public YMKTryoutEvent(YMKFeatures.EventFeature feature, Page pageName){
        // The package constructor writes the base source and the page first. initParams then runs,
        // and only after it are is_user_selected and barcode_id added.
        this("YMK_Tryout", feature, pageName);
        initParams();
        params.put("is_user_selected", userSelectedValue());

        if (!TextUtils.isEmpty(ExclusiveModeUnit.getSkuType())){
            params.put("barcode_id", ExclusiveModeUnit.getSkuType());
        }

        if(QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()){
                // AI_TRANSFER, BARCODE_SCAN and SHADE_FINDER_CAM are kept, and any other source
                // becomes CM_GENERIC. The shared source field is reassigned here, so events built
                // later see the rewritten value too.
                source = (source == YMKApplyBaseEvent.Source.AI_TRANSFER || source == YMKApplyBaseEvent.Source.BARCODE_SCAN || source == YMKApplyBaseEvent.Source.SHADE_FINDER_CAM) ? source : YMKApplyBaseEvent.Source.CM_GENERIC;
            source.putInto(params);
        }

    }

    YMKTryoutEvent(String key, YMKFeatures.EventFeature feature, Page pageName) {
        super(key, feature);
        // Barcode scans skip the base source keys at this point.
        if (source != YMKApplyBaseEvent.Source.BARCODE_SCAN) {
            source.putBaseInto(params);
        }
        pageName.applyTo(params);
    }

    @Override
    void updateParams() {
        putDefaultParams();
        // Putting ver after putDefaultParams keeps 19 as the reported version, even if the
        // defaults also write ver.
        params.put("ver", "19");
    }

    public enum Page {
        /**
         * Beyond the page key, adds the full source keys only for AI_TRANSFER and
         * SHADE_FINDER_CAM.
         */
        LIVE_CAM("livecam") {
            @Override
            void applyTo(final Map<String, String> params) {
                super.applyTo(params);
                if (source == YMKApplyBaseEvent.Source.AI_TRANSFER ||
                    source == YMKApplyBaseEvent.Source.SHADE_FINDER_CAM) {
                    source.putInto(params);
                }
            }
        },
        /**
         * Beyond the page key, adds the full source keys for every source except BARCODE_SCAN.
         */
        FEATURE_ROOM("featureroom") {
            @Override
            void applyTo(final Map<String, String> params) {
                super.applyTo(params);
                if (source != YMKApplyBaseEvent.Source.BARCODE_SCAN) {
                    source.putInto(params);
                }
            }
        },
        /**
         * Uses only the default page key, with no extra source keys.
         */
        HAIR_CAM("haircam"),
        /**
         * Adds nothing, not even an empty page key.
         */
        NONE("") {
            @Override
            void applyTo(final Map<String, String> params) {
            }
        },
        ;

        private Page(final String nameInfo) {
            this.name = nameInfo;
        }

        void applyTo(final Map<String, String> params) {
            params.put("page", name);
        }

        private final String name;
    }
}
