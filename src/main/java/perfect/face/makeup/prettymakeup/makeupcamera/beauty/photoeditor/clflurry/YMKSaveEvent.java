/*
 * Builds and sends the YMK_Save analytics event, recording page, save button, change flag, effect
 * name, user creation and, on one path, a bitmask of changed makeup effects. The constructor fills
 * the inherited params from the page, the button and the inherited source. save either sends at
 * once or, for PHOTO_PICKER on SAVING_PAGE, first computes the bitmask on
 * CLFlurryAgentHelper.SCHEDULER. The mask compares the effects parsed from the inherited input
 * JSON with the current DataEditCenter and adds one BinaryCode bit for each effect that differs.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Map;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;

public class YMKSaveEvent extends YMKApplyBaseEvent {

    /**
     * YMK_Save clflurry心跳
     *
     */


    public enum SaveButton{
        SHARE("share"),
        SAVE("save"),
        ELSE("");

        private final String name;

        SaveButton(String name){
            this.name = name;
        }

        void fillParams(Map<String,String> params){
            params.put("save_btn",name);
        }
    }

    public enum Page {
        LIVECAM_AUTO("livecam_auto"),
        /**
         * Also writes save_btn from the static saveButton, which holds the button of the most
         * recently constructed event, because an enum constant cannot reach the event instance.
         */
        LIVE_CAM_PREVIEW("livecam_preview") {
            @Override
            void fillParams(Map<String, String> params) {
                super.fillParams(params);
                saveButton.fillParams(params);
            }
        },
        /**
         * Adds the inherited source and the change flag; putChange runs here even for
         * PHOTO_PICKER, whose constructor skips it.
         */
        SAVING_PAGE("savingpage") {
            @Override
            void fillParams(Map<String, String> params) {
                super.fillParams(params);
                source.putInto(params);
                putChange(params);
            }
        };

        private final String name;

        Page(String name) {
            this.name = name;
        }

        void fillParams(Map<String, String> params) {
            params.put("page", name);
        }
    }

    /**
     * Static, so it is shared by all YMKSaveEvent instances; each constructor overwrites it, and
     * LIVE_CAM_PREVIEW reads it.
     */
    private static SaveButton saveButton;
    private YMKSaveEvent.Page page;
    /**
     * Global flag set through setChanged and written as the change parameter in yes/no form by
     * getYesOrNo.
     */
    private static boolean changed;

    public YMKSaveEvent(YMKSaveEvent.Page page, SaveButton saveButton, boolean userCreated) {
        super("YMK_Save", null);
        this.page = page;
        this.saveButton = saveButton;
        // A PHOTO_PICKER source skips the change key here; every other source gets it.
        switch (source) {
            case PHOTO_PICKER: break;
            default: putChange(params);
        }
        params.put("effect_guid", EventHelper.getEffectName());
        params.put("user_create", getYesOrNo(userCreated));
        source.putBaseInto(params);

        // Must come after the saveButton assignment above, because LIVE_CAM_PREVIEW reads that
        // static field.
        page.fillParams(params);
        initParams();
    }

    @Override
    void updateParams() {
        putDefaultParams();
        params.put("ver", "11");
    }



    /**
     * Sets the feature only while fillEditData runs, then clears it to null so later calls on the
     * same event start without a feature.
     */
    public static void applyFeature(YMKFeatures.EventFeature feature, DataEditCenter.DataEditItem data, YMKSaveEvent e) {
        e.setFeature(feature);
        YMKApplyBaseEvent.fillEditData(feature, data, e);
        e.setFeature((YMKFeatures.EventFeature)null);
    }

    public static void applyToggle(YMKFeatures.EventFeature feature, Boolean data, YMKApplyBaseEvent e) {
        e.setFeature(feature);
        YMKApplyBaseEvent.putToggleParams(feature, data, e);
        e.setFeature((YMKFeatures.EventFeature)null);
    }

    /**
     * Skips values that mean no setting. FaceReshaper and EyeEnlarger are skipped only at -1000,
     * so -5 is still logged; every other feature is skipped at -1 or below, so -1 is skipped and 0
     * is logged.
     */
    public static void applyIntensity(YMKFeatures.EventFeature feature, int data, YMKApplyBaseEvent e) {
        if (feature == YMKFeatures.EventFeature.FaceReshaper || feature == YMKFeatures.EventFeature.EyeEnlarger) {
            if (data == -1000) {
                return;
            }
        } else if (data <= -1.0f) {
            return;
        }
        e.setFeature(feature);
        YMKApplyBaseEvent.putIntensityParams(feature, data, e);
        e.setFeature((YMKFeatures.EventFeature)null);
    }


    public static void setChanged(boolean t) {
        changed = t;
    }


    private static void putChange(Map<String, String> params) {
        params.put("change", getYesOrNo(changed));
    }


    /**
     * Sends right away unless the source is PHOTO_PICKER and the page is SAVING_PAGE; only that
     * case waits for bit_map to be computed asynchronously.
     */
    public void save() {

        if (source != YMKApplyBaseEvent.Source.PHOTO_PICKER || page != YMKSaveEvent.Page.SAVING_PAGE) {
            buildEvent().send();
            return;
        }

        // Defaults are put before the background work starts, so finishWithBitmap only has to add
        // bit_map before building and sending.
        putDefaultParams();
        final YMKSaveEvent e = this;

        // count the changed effects off the calling thread, then send the event with the result
        io.reactivex.Single.fromCallable((Callable<String>) () -> countChangedFromCurrent()).subscribeOn(CLFlurryAgentHelper.SCHEDULER).subscribe(com.pf.common.rx.Consumers.wrap(bitMap -> {e.finishWithBitmap(bitMap);}) );




    }

    private static String countChangedFromCurrent() throws Exception {
        return countChangedEffects(YMKApplyBaseEvent.getInputJson());
    }

    /**
     * Runs on the scheduler's thread after countChangedFromCurrent finishes; bitMap is the decimal
     * mask string.
     */
    private void finishWithBitmap(String bitMap) throws Exception {
        params.put("bit_map", bitMap);
        buildEvent().send();
    }


    /**
     * Each constant is one bit, so the sum over the differing effects forms a bitmask; for
     * example, blush 32 plus lipstick 1 gives 33. EYE_LASHES has two entries, told apart by
     * subtype.
     */
    private enum BinaryCode {
        WIG(BeautyMode.WIG, ItemSubType.NONE, 512),
        FACE_CONTOUR(BeautyMode.FACE_CONTOUR, ItemSubType.NONE, 256),
        FOUNDATION(BeautyMode.SKIN_TONER, ItemSubType.NONE, 128),
        EYESHADOW(BeautyMode.EYE_SHADOW, ItemSubType.NONE, 64),
        BLUSH(BeautyMode.BLUSH, ItemSubType.NONE, 32),
        EYELINER(BeautyMode.EYE_LINES, ItemSubType.NONE, 16),
        EYELASHES(BeautyMode.EYE_LASHES, ItemSubType.MASCARA, 8),
        FAKE_EYELASHES(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES, 4),
        EYEBROWS(BeautyMode.EYE_BROW, ItemSubType.NONE, 2),
        LIPSTICK(BeautyMode.LIP_STICK, ItemSubType.NONE, 1),
        NONE(BeautyMode.UNDEFINED, ItemSubType.NONE, 0)

        ;

        private BinaryCode(BeautyMode beautyMode, ItemSubType subType, int value) {
            this.beautyMode = beautyMode;
            this.subType = subType;
            this.value = value;
        }

        private final BeautyMode beautyMode;
        private final ItemSubType subType;
        private final int value;

        private int getValue() {
            return value;
        }


        /**
         * Returns the first constant with the same beauty mode; for EYE_LASHES the subtype must
         * also match. So MASCARA gives 8, EYELASHES gives 4, and any other subtype falls through
         * to NONE with 0, as do modes that are not listed.
         */
        private static BinaryCode find(BeautyMode beautyMode, ItemSubType subType) {
            for (BinaryCode each : values()) {
                if (each.beautyMode == beautyMode) {
                    switch (each.beautyMode) {
                        case EYE_LASHES: {
                            if (subType == each.subType) {
                                return each;
                            }
                        } break;
                        default: return each;
                    }

                }

            }
            return NONE;
        }

    }

    /**
     * Loads the JSON effects into a fresh DataEditCenter and compares each parsed effect with the
     * current center from KernelFacade, adding the BinaryCode value of each effect that differs.
     */
    private static String countChangedEffects(String jsonEffects) {

        int count = 0;

        DataEditCenter dataEditCenter = KernelFacade.getCurrentDataEditCenter();

        YMKPrimitiveData.EffectList effectList = PanelDataCenter.parseEffectList(jsonEffects);

        DataEditCenter settingsFromJson = new DataEditCenter();

        settingsFromJson.loadFrom(effectList, null);


        Iterable<YMKPrimitiveData.Effect> list = PanelDataCenter.getEffects(effectList);
        for (YMKPrimitiveData.Effect each : list) {


            boolean same = isSameEffect(each, settingsFromJson, dataEditCenter);

            if (!same) {
                Log.debug("YMKSaveEvent", each.getBeautyMode() + " is not the same");

                count += binaryCodeOf(each, dataEditCenter);
            }

        }

        // Returned as a decimal string, which is "0" when nothing differs or the list is empty.
        return String.valueOf(count);
    }

    /**
     * For eyelashes, the subtype comes from the current center's pattern type name; a missing
     * lashes item or pattern, or a name equal to "none" in any case, is passed to ItemSubType.of
     * as an empty string.
     */
    private static int binaryCodeOf(YMKPrimitiveData.Effect effect, DataEditCenter dataEditCenter) {
        final BeautyMode beautyMode = effect.getBeautyMode();
        switch (beautyMode) {
            case EYE_LASHES: {
                String effectName = "none";
                if (dataEditCenter.getEyeLashes() != null && dataEditCenter.getEyeLashes().getPattern() != null) {
                    effectName = dataEditCenter.getEyeLashes().getPattern().getTypeName();
                }

                final ItemSubType subType = ItemSubType.of(beautyMode, ("none".equalsIgnoreCase(effectName)) ? "" : effectName);

                return BinaryCode.find(beautyMode, subType).getValue();
            }
        }

        return BinaryCode.find(beautyMode, ItemSubType.NONE).getValue();
    }


    /**
     * Modes that are not listed count as different, but their value in binaryCodeOf is 0, so they
     * only add a debug log line.
     */
    private static boolean isSameEffect(YMKPrimitiveData.Effect effect, DataEditCenter settingsFromJson, DataEditCenter dataEditCenter) {
        final BeautyMode beautyMode = effect.getBeautyMode();

        switch (beautyMode) {
            case WIG: return settingsFromJson.getWig().isSame(dataEditCenter.getWig());
            case FACE_CONTOUR: return settingsFromJson.getContour().isSame(dataEditCenter.getContour());
            case SKIN_TONER: return settingsFromJson.getFoundationData().isSame(dataEditCenter.getFoundationData());

            case EYE_SHADOW: return settingsFromJson.getEyeShadow().isSame(dataEditCenter.getEyeShadow());
            case BLUSH: return settingsFromJson.getBlush().isSame(dataEditCenter.getBlush());
            case EYE_LINES: return settingsFromJson.getEyeLiner().isSame(dataEditCenter.getEyeLiner());
            case EYE_LASHES: return settingsFromJson.getEyeLashes().isSame(dataEditCenter.getEyeLashes());
            case EYE_BROW: return settingsFromJson.getEyebrow().isSame(dataEditCenter.getEyebrow());
            case LIP_STICK: return settingsFromJson.getLipstick().isSame(dataEditCenter.getLipstick());
            default:
                break;
        }

        return false;
    }
}
