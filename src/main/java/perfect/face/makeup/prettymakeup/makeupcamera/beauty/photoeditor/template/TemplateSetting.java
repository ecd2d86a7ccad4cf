/*
 * Turns a makeup selection from one of several sources into a single TemplateSettingInfo view of
 * pattern, palette, shade and SKU ids, beauty mode, sub type and selected value. The sources are a
 * download-use template, SKU try-it link or color-picker deep link carried by an Activity, the
 * editing session's DataEditCenter, or the live camera's MakeupCameraManager. The static factories
 * pick the nested subclass, and each subclass keeps its source in SourcedTemplateSetting. Most
 * getters read that source again on every call; the session variant instead fixes its edit item
 * when it is built. The base class adds derived flags and alias getters that use only the
 * interface methods, and the sub type is always resolved from SKU metadata found by the SKU id.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template;

import android.app.Activity;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.StringUtils;
import com.pf.makeupcam.camera.EyeShadowLook;
import com.pf.makeupcam.camera.MakeupCamParams;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.template.TemplateConsts;

import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.DownloadUseUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerUnit;

/**
 * Abstract: getSource and the id getters come from the nested subclasses, and the private
 * constructor keeps those the only subclasses.
 */
public abstract class TemplateSetting implements TemplateSettingInfo {

    /**
     * Checks the Activity in a fixed order: download-use template, then SKU try-it URL, then
     * color-picker deep link. It wraps the first one that parses to non-null, so a download-use
     * template wins when several are present. When none parses it returns null, which callers must
     * handle.
     */
    public static TemplateSetting fromActivity(Activity activity){
        DownloadUseUtils.UseTemplate useTemplate = DownloadUseUtils.getUseTemplate(activity);
        if(useTemplate != null){
            return new DownloadUseTemplateSetting(useTemplate);
        }

        SkuTemplateUtils.SkuTryItUrl tryItUrl = SkuTemplateUtils.getSkuTryItUrl(activity);
        if(tryItUrl != null){
            return new SkuTryItTemplateSetting(tryItUrl);
        }

        ColorPickerUnit.ColorPickerSelection colorPickerSelection = ColorPickerUnit.parseDeepLink(activity);
        if(colorPickerSelection != null){
            return new ColorPickerTemplateSetting(colorPickerSelection);
        }
        return null;
    }

    /**
     * Wraps a try-it URL that is already parsed, with no Activity involved.
     */
    public static TemplateSetting fromSkuTryIt(SkuTemplateUtils.SkuTryItUrl tryItUrl){
        return new SkuTryItTemplateSetting(tryItUrl);
    }

    /**
     * Only FACE_CONTOUR keeps the sub type, which chooses between the highlight and contour edit
     * items. Every other mode drops subType and goes through fromSession, so that mode's general
     * item is used.
     */
    public static TemplateSetting fromSessionWithSubType(SessionState sessionState, BeautyMode mode, ItemSubType subType) {
        if(mode == BeautyMode.FACE_CONTOUR) {
            return new SessionTemplateSetting(sessionState, mode, subType);
        }
        return fromSession(sessionState, mode);
    }

    /**
     * The edit item for the mode is fetched from the session's DataEditCenter once, here at
     * construction.
     */
    public static TemplateSetting fromSession(SessionState sessionState, BeautyMode mode){
        return new SessionTemplateSetting(sessionState, mode );
    }

    /**
     * The live variant keeps subType for every mode but reads it only in its FACE_CONTOUR
     * branches.
     */
    public static TemplateSetting fromLiveSession(MakeupCameraManager makeupCameraManager, BeautyMode mode, ItemSubType subType){
        return new LiveTemplateSetting(makeupCameraManager,mode, subType);
    }

    /**
     * Whether a pattern is set without a palette.
     */
    public boolean isPatternOnly() {
        // TextUtils.isEmpty counts null and "" alike as unset. For example, pattern "p1" with a
        // null palette gives true, while a session with no edit item has both values null and
        // gives false.
        return !TextUtils.isEmpty(getPatternId()) && TextUtils.isEmpty(getPaletteId());
    }

    /**
     * The SKU set to apply, or "" when the selection names a single SKU; only a try-it link to SKU
     * sets names one.
     */
    public String getSkuSetGuid() {
        return "";
    }

    /**
     * Whether the selection is applied even when it comes from the session; only a selection made
     * on purpose (not read back from the session) asks for it.
     */
    public boolean isForceApply() {
        // Of the nested subclasses only SessionTemplateSetting has a SessionState source, so it
        // alone answers false. The live camera, download-use, try-it and color-picker variants all
        // answer true.
        return !(getSource() instanceof SessionState);
    }

    /**
     * Whether the pattern is resolved before the palette: so when the selection names a pattern
     * without a palette.
     */
    public boolean isPatternFirst() {
        return isPatternOnly();
    }

    /** {@link #fromSession}, under the name the panels call. */
    public static TemplateSetting from(SessionState sessionState, BeautyMode mode) {
        return fromSession(sessionState, mode);
    }

    /** The pattern GUID of the selection: {@link #getPatternId()}. */
    public String getPatternGuid() {
        return getPatternId();
    }

    /** The SKU GUID of the selection: {@link #getSkuId()}. */
    public String getSkuGuid() {
        return getSkuId();
    }

    /** The preset (SKU set) the selection names, "" for none: {@link #getSkuSetGuid()}. */
    public String getPresetGuid() {
        return getSkuSetGuid();
    }

    /** The sub type of the selection: {@link #getItemSubType()}. */
    public ItemSubType getSubType() {
        return getItemSubType();
    }

    /** The download-use template the selection comes from, or null when it comes from elsewhere. */
    public DownloadUseUtils.UseTemplate getDownloadUse() {
        // Of the nested subclasses, DownloadUseTemplateSetting is the one built from a
        // UseTemplate, so the others get null here.
        return getSource() instanceof DownloadUseUtils.UseTemplate ? (DownloadUseUtils.UseTemplate) getSource() : null;
    }

    /**
     * Private, so only the classes nested below can extend TemplateSetting.
     */
    private TemplateSetting(){

    }

    /**
     * Holds the object the factory was given and answers getSource with it; T fixes the source
     * type for each subclass.
     */
    private static abstract class SourcedTemplateSetting<T> extends TemplateSetting{

        /**
         * Set once in the constructor; subclasses read it directly rather than through getSource.
         */
        final T source;

        SourcedTemplateSetting(T t){
            source = t;
        }

        public T getSource() {
            return source;
        }

        @Override
        public ItemSubType getItemSubType() {
            // Looks up SKU metadata by getSkuId, passing whether that id is on SkuController's
            // white list, then resolves the sub type from the beauty mode and the metadata's sub
            // type. The lookup is repeated on each call, so it follows whatever SKU id the source
            // reports at that moment. The metadata is used without a null check, so the lookup
            // must find an entry for every id a subclass returns, including fixed ids.
            SkuMetadata metadata = SkuManager2.getInstance().getSkuMetadata(
                    getSkuId(), SkuController.isInWhiteList(getSkuId()));
            return ItemSubType.resolve(getBeautyMode(), metadata.getSubType());
        }

        @Override
        public String toString() {
            // Calls getItemSubType, so printing a setting also runs the SKU metadata lookup.
            return "PatternId=" + getPatternId() +
                    ", PaletteId=" + getPaletteId() +
                    ", SkuId=" + getSkuId() +
                    ", BeautyMode=" + getBeautyMode()+
                    ", ItemSubType=" + getItemSubType();
        }

        /**
         * ColorPickerTemplateSetting is the only subclass that overrides this to true.
         */
        @Override
        public boolean isColorPicker() {
            return false;
        }
    }

    /**
     * Pattern, palette and beauty mode come from the UseTemplate. Shade and selected value are
     * always null, and the SKU id is a fixed string, so getItemSubType looks up that one SKU for
     * every template.
     */
    private static class DownloadUseTemplateSetting extends SourcedTemplateSetting<DownloadUseUtils.UseTemplate>{

        DownloadUseTemplateSetting(DownloadUseUtils.UseTemplate template) {
            super(template);
        }

        @Override
        public String getPatternId() {
            return source.getPatternId();
        }

        @Override
        public String getPaletteId() {
            return source.getPaletteId();
        }

        @Override
        public String getShadeId() {
            return null;
        }

        @Override
        public String getSkuId() {
            return "Perfect";
        }

        @Override
        public BeautyMode getBeautyMode() {
            return source.beautyMode;
        }

        @Override
        public String getSelectedValue() {
            return null;
        }

        @Override
        public String toString() {
            return "DownloadUse [" + super.toString() +"]";
        }
    }

    /**
     * Both the shade id and the selected value give the selection's sub-palette index, so a
     * color-picker pick reports its shade the same way through either getter.
     */
    private static class ColorPickerTemplateSetting extends SourcedTemplateSetting<ColorPickerUnit.ColorPickerSelection>{

        ColorPickerTemplateSetting(ColorPickerUnit.ColorPickerSelection colorPick) {
            super(colorPick);
        }

        @Override
        public String getPatternId() {
            return source.getPatternId();
        }

        @Override
        public String getPaletteId() {
            return source.getPaletteId();
        }

        @Override
        public String getShadeId() {
            // Same value as getSelectedValue below.
            return source.getSubPaletteIndex();
        }

        @Override
        public String getSkuId() {
            return source.getSkuId();
        }

        @Override
        public BeautyMode getBeautyMode() {
            return source.getMode();
        }

        @Override
        public String toString() {
            return "ColorPickerItem [" + super.toString() +"]";
        }

        @Override
        public String getSelectedValue() {
            return source.getSubPaletteIndex();
        }

        @Override
        public boolean isColorPicker() {
            return true;
        }
    }

    /**
     * Reads the fields of the parsed try-it URL. The beauty mode is mapped from the URL's type
     * through SkuTemplateUtils, and the SKU id is read from the public skuGuid field.
     */
    private static class SkuTryItTemplateSetting extends SourcedTemplateSetting<SkuTemplateUtils.SkuTryItUrl>{

        SkuTryItTemplateSetting(SkuTemplateUtils.SkuTryItUrl tryItUrl) {
            super(tryItUrl);
        }

        @Override
        public String getPatternId() {
            return source.getPatternId();
        }

        @Override
        public String getPaletteId() {
            return source.getPaletteId();
        }

        @Override
        public String getShadeId() {
            return source.getShadeId();
        }

        @Override
        public String getSkuId() {
            return source.skuGuid;
        }

        @Override
        public BeautyMode getBeautyMode() {
            return SkuTemplateUtils.getBeautyMode(source.type);
        }

        /** The SKU set to focus when the link names SKU sets (the first one when none is focused). */
        @Override
        public String getSkuSetGuid() {
            // An empty list wins over any focus id. For example, ids [a, b] with no focus give a,
            // focus b gives b, and no ids gives "" even when a focus is set.
            if (source.getSkuSetIds().isEmpty()) {
                return "";
            }
            return TextUtils.isEmpty(source.getFocusSkuSetId()) ? source.getSkuSetIds().get(0) : source.getFocusSkuSetId();
        }

        @Override
        public String getSelectedValue() {
            // A missing or empty list gives null, which a caller can tell apart from the "" that
            // an all-blank list produces.
            if(CollectionUtils.isEmpty(source.getSelectedValues())){
                return null;
            }
            String selectedValue = "";
            for (String selected : source.getSelectedValues()) {
                // Values are trimmed and joined with ", ", so [" 01", "02 "] gives "01, 02". While
                // the result is still empty no separator is added, so leading blank entries leave
                // no trace: [" ", "a"] gives "a".
                selectedValue += (TextUtils.isEmpty(selectedValue) ? selected.trim(): ", " + selected.trim());
            }

            return selectedValue;
        }

        @Override
        public String toString() {
            return "SkuTryIt ["  + super.toString() + "]";
        }
    }

    /**
     * Reads a SessionState's DataEditCenter. generalColor is the mode's edit item, or the contour
     * or highlight item for FACE_CONTOUR, fixed at construction. getSelectedValue goes back to
     * editCenter on every call.
     */
    private static class SessionTemplateSetting extends SourcedTemplateSetting<SessionState>{
        final BeautyMode mode;
        final DataEditCenter editCenter;
        /**
         * May be null when the session has nothing edited for the mode; every getter below checks
         * it before use.
         */
        final DataEditCenter.DataEditItem generalColor;

        /**
         * Stays NONE unless the three-argument constructor sets it. Only getSelectedValue's
         * FACE_CONTOUR branch reads it, to choose the highlight over the contour item.
         */
        ItemSubType subType = ItemSubType.NONE;

        SessionTemplateSetting(SessionState sessionState, BeautyMode mode) {
            super(sessionState);
            this.mode = mode;
            this.editCenter = sessionState.getDataEdit();
            this.generalColor = sessionState.getDataEdit().getItem(mode);
        }

        SessionTemplateSetting(SessionState sessionState, BeautyMode mode, ItemSubType subType) {
            super(sessionState);
            this.mode = mode;
            this.editCenter = sessionState.getDataEdit();
            DataEditCenter.DataEditItem item = null;
            // Any sub type other than HIGHLIGHT, NONE included, takes the contour item.
            if(subType != ItemSubType.HIGHLIGHT) {
                item = sessionState.getDataEdit().getContour();
            } else {
                item = sessionState.getDataEdit().getHighlight();
            }
            this.generalColor = item;
            this.subType = subType;
        }

        /**
         * With no edit item, pattern, palette and shade are all null, so isPatternOnly is false.
         */
        @Override
        public String getPatternId() {
            return generalColor != null ? generalColor.getPatternGuid() : null;
        }

        @Override
        public String getPaletteId() {
            return generalColor != null ? generalColor.getPaletteGuid() : null;
        }

        @Override
        public String getShadeId() {
            return generalColor != null ? generalColor.getSubPaletteGuid() : null;
        }

        @Override
        public String getSkuId() {
            // The marker "NO_SKU_ID" is returned both when there is no edit item and when the item
            // has no SKU.
            return generalColor != null && generalColor.getSku() != null ?  generalColor.getSku().getSkuGuid() : "NO_SKU_ID";
        }

        @Override
        public BeautyMode getBeautyMode() {
            // Reports UNDEFINED rather than the requested mode when nothing is edited, and
            // getItemSubType then resolves against UNDEFINED.
            return generalColor != null ? mode : BeautyMode.UNDEFINED;
        }

        @Override
        public String getSelectedValue() {

            // Gives a multi-shade id only when the current colors match one of the palette's
            // listed shade ids, and null otherwise. Modes other than EYE_SHADOW, HAIR_DYE and
            // FACE_CONTOUR always give null.
            String multiPaletteId = null;
            switch (mode){
                case EYE_SHADOW:
                    if(editCenter != null){
                        DataEditCenter.EyeShadowItem eyeShadowItem = editCenter.getEyeShadow();
                        if(eyeShadowItem != null && eyeShadowItem.isAvailable()){
                            // The color names are joined with ", " and compared exactly, order
                            // included, with each shade id of the palette. For example, names red
                            // and gold give "red, gold". If several ids match, the loop keeps the
                            // last one.
                            String collectStr =  Joiner.on(", ").join(Lists.transform(eyeShadowItem.getColorMappers(), DataEditCenter.EyeShadowItem.EyeShadowColorMapper::getColorName));
                            for (String shadeId : PanelDataCenter.getShadeIds(eyeShadowItem.getPaletteGuid(), (List<Integer>) null).get()) {
                                if(collectStr.equals(shadeId)){
                                    multiPaletteId = shadeId;
                                }
                            }
                        }
                    }
                    break;
                case HAIR_DYE:
                    if(editCenter != null){
                        DataEditCenter.HairDyeItem hairDyeItem = editCenter.getHairDye();
                        // Needs exactly two colors. The palette's first hair dye shade id is then
                        // taken without comparing it to the colors, or null when the palette lists
                        // none.
                        if(hairDyeItem != null && hairDyeItem.isAvailable() && !CollectionUtils.isEmpty(hairDyeItem.getColors()) && hairDyeItem.getColors().size() == 2){
                            List<String> shadeIds = PanelDataCenter.getHairDyeShadeIds(hairDyeItem.getPaletteGuid()).get();
                            multiPaletteId = CollectionUtils.isEmpty(shadeIds) ? null : shadeIds.get(0);
                        }
                    }
                    break;
                case FACE_CONTOUR:
                    // Both branches below read getHighlight and getContour on editCenter again
                    // rather than using generalColor.
                    if(editCenter != null){
                        // if have a same paletteId, we should take it as multiselection
                        if(hasGeneralColors()
                                && !TextUtils.isEmpty(editCenter.getHighlight().getPaletteGuid())
                                && !TextUtils.isEmpty(editCenter.getContour().getPaletteGuid())
                                && editCenter.getHighlight().getPaletteGuid().equals(editCenter.getContour().getPaletteGuid())
                                && editCenter.getHighlight().getColors().size() >= 2) {

                            // Asks for the shade ids that are valid at the contour and highlight
                            // positions combined through PatternPosition.combine.
                            List<String> shadeIds = PanelDataCenter.getShadeIds(editCenter.getHighlight().getPaletteGuid(),
                                    Collections.singletonList(TemplateConsts.PatternPosition.combine(
                                            TemplateConsts.PatternPosition.CONTOUR,
                                            TemplateConsts.PatternPosition.HIGHLIGHT))).get();

                            // The candidate is the highlight shade, then ", ", then the contour
                            // shade. For example, h1 and c2 give "h1, c2", which is accepted only
                            // when that exact string is among the combined-position ids.
                            if(!CollectionUtils.isEmpty(shadeIds) && shadeIds.contains(editCenter.getHighlight().getColorShadeId()+", "+editCenter.getContour().getColorShadeId())) {
                                multiPaletteId = editCenter.getHighlight().getColorShadeId()+", "+editCenter.getContour().getColorShadeId();
                            }
                        }

                        // single paletteId with several colors (at least 2 colors)
                        if(TextUtils.isEmpty(multiPaletteId)) {
                            // Fallback when the pair did not match: one item is read, the
                            // highlight for HIGHLIGHT and the contour for any other sub type, and
                            // it needs two or more colors.
                            DataEditCenter.ColorItem colorItem = (subType==ItemSubType.HIGHLIGHT) ? editCenter.getHighlight() : editCenter.getContour();

                            if(colorItem != null && colorItem.getColors().size() >= 2) {
                                // Looks up the shade ids for that single position, so a shade
                                // listed only for the other position does not match.
                                int patternPosition = (subType==ItemSubType.HIGHLIGHT) ? TemplateConsts.PatternPosition.HIGHLIGHT.getValue() : TemplateConsts.PatternPosition.CONTOUR.getValue();

                                List<String> shadeIds = PanelDataCenter.getShadeIds(colorItem.getPaletteGuid(),
                                        Collections.singletonList(patternPosition)).get();

                                if(!CollectionUtils.isEmpty(shadeIds) && shadeIds.contains(String.valueOf(colorItem.getColorShadeId()))) {
                                    multiPaletteId = String.valueOf(colorItem.getColorShadeId());
                                }
                            }
                        }

                    }
                default:
            }

            return multiPaletteId;
        }

        /**
         * Whether both highlight and contour are set and have a palette.
         */
        private boolean hasGeneralColors() {
            // Null-checks both items before their palettes are read. The FACE_CONTOUR condition
            // depends on this order, since it calls getHighlight().getPaletteGuid() only after
            // this returns true.
            return editCenter.getHighlight() != null && editCenter.getContour() != null
                    && !TextUtils.isEmpty(editCenter.getHighlight().getPaletteGuid())
                    && !TextUtils.isEmpty(editCenter.getContour().getPaletteGuid());
        }

        @Override
        public String toString() {
            return "Session [mMode=" + mode +
                    ", mGeneralColor=" + generalColor + ", " +
                    "super={" + super.toString() + "}]";
        }
    }

    /**
     * Asks the live camera's MakeupCameraManager for the current look on every call, so results
     * follow the camera. For FACE_CONTOUR the look is a MakeupCamParams with highlight and contour
     * parts, and subType picks between them.
     */
    private static class LiveTemplateSetting extends SourcedTemplateSetting<MakeupCameraManager> {

        final BeautyMode mode;
        ItemSubType subType = ItemSubType.NONE;

        LiveTemplateSetting(MakeupCameraManager manager, BeautyMode mode, ItemSubType subType1) {
            super(manager);
            this.mode = mode;
            this.subType=subType1;
        }

        @Override
        public String getPatternId() {
            // Gives null whenever the manager reports the mode unavailable.
            if (isAvailable()) {
                if(mode == BeautyMode.FACE_CONTOUR) {
                    Object look = getSource().getLook(mode);
                    return selectPatternId(look);
                }
                return getSource().getPatternId(mode);
            }
            return null;
        }

        /**
         * When only one part has a pattern, it is returned only if subType names that part. When
         * both have one, a shared pattern wins for any sub type; otherwise the part named by
         * subType is used. For example, highlight p1 and contour p1 give p1; p1 and p2 with NONE
         * give null; only highlight p1 with CONTOUR gives null.
         */
        private String selectPatternId(Object look) {
            String patternId = null;
            if(look != null) {
                // getLook must return a MakeupCamParams for FACE_CONTOUR, or this cast throws
                // ClassCastException.
                MakeupCamParams makeupCamParams = (MakeupCamParams)look;

                String patternId1 = (makeupCamParams.getHighlight()!=null)?makeupCamParams.getHighlight().getPatternId():null;
                String patternId2 = (makeupCamParams.getContour()!=null)?makeupCamParams.getContour().getPatternId():null;

                if(StringUtils.isNullOrEmpty(patternId1) || TextUtils.isEmpty(patternId2)) {
                    if(subType == ItemSubType.HIGHLIGHT && !TextUtils.isEmpty(patternId1)) {
                        patternId = patternId1;
                    }
                    else if(subType == ItemSubType.CONTOUR && !TextUtils.isEmpty(patternId2)) {
                        patternId = patternId2;
                    }
                }
                else {
                    if(patternId1.equals(patternId2)) {
                        patternId = patternId1;
                    }
                    else if(subType == ItemSubType.HIGHLIGHT && !TextUtils.isEmpty(patternId1)) {
                        patternId = patternId1;
                    }
                    else if(subType == ItemSubType.CONTOUR && !TextUtils.isEmpty(patternId2)) {
                        patternId = patternId2;
                    }
                }
            }
            return patternId;
        }

        @Override
        public String getPaletteId() {
            if (isAvailable()) {
                if(mode == BeautyMode.FACE_CONTOUR) {
                    Object look = getSource().getLook(mode);
                    return selectPaletteId(look);
                }
                return getSource().getPaletteId(mode);
            }
            return null;
        }

        /**
         * Chooses the palette with the same rules as selectPatternId. For example, highlight
         * palette A with no contour and sub type HIGHLIGHT gives A, while different palettes A and
         * B with CONTOUR give B.
         */
        private String selectPaletteId(Object look) {
            String paletteId = null;

            if(look != null) {
                MakeupCamParams makeupCamParams = (MakeupCamParams)look;

                String paletteId1 = (makeupCamParams.getHighlight()!=null)?makeupCamParams.getHighlight().getPaletteId():null;
                String paletteId2 = (makeupCamParams.getContour()!=null)?makeupCamParams.getContour().getPaletteId():null;

                if(StringUtils.isNullOrEmpty(paletteId1) || TextUtils.isEmpty(paletteId2)) {
                    if(subType == ItemSubType.HIGHLIGHT && !TextUtils.isEmpty(paletteId1)) {
                        paletteId = paletteId1;
                    }
                    else if(subType == ItemSubType.CONTOUR && !TextUtils.isEmpty(paletteId2)) {
                        paletteId = paletteId2;
                    }
                }
                else {
                    if(paletteId1.equals(paletteId2)) {
                        paletteId = paletteId1;
                    }
                    else if(subType == ItemSubType.HIGHLIGHT && !TextUtils.isEmpty(paletteId1)) {
                        paletteId = paletteId1;
                    }
                    else if(subType == ItemSubType.CONTOUR && !TextUtils.isEmpty(paletteId2)) {
                        paletteId = paletteId2;
                    }
                }
            }

            return paletteId;
        }

        @Override
        public String getShadeId() {
            if (isAvailable()) {
                // The shade comes straight from the manager, even for FACE_CONTOUR, with no
                // highlight or contour choice as used for pattern and palette.
                return getSource().getShadeId(mode);
            }
            return null;
        }

        @Override
        public String getSkuId() {
            // LiveMakeupData is asked before availability is checked. Its answer is replaced by
            // "NO_SKU_ID" when the mode is unavailable or no SKU is found.
            SkuMetadata skuMetadata = null;

            if(mode == BeautyMode.FACE_CONTOUR) {
                skuMetadata = LiveMakeupData.getSku(mode, subType);
            }
            else {
                skuMetadata = LiveMakeupData.getSku(mode);
            }

            return isAvailable() && skuMetadata != null ?  skuMetadata.getGuid() : "NO_SKU_ID";
        }

        @Override
        public BeautyMode getBeautyMode() {
            return mode;
        }

        @Override
        public String getSelectedValue() {
            // Follows the session version but reads the camera look instead. There is no HAIR_DYE
            // case here, so that mode and every other unlisted one give null.
            String multiPaletteId = null;

            switch (mode){
                case EYE_SHADOW:
                    EyeShadowLook look = (EyeShadowLook)getSource().getLook(mode);
                    if(look != null){
                        List<EyeShadowLook.EyeShadowColorItem> items = look.getColorItems();
                        if(!CollectionUtils.isEmpty(items)){
                            String collectStr =  Joiner.on(", ").join(Lists.transform(items, EyeShadowLook.EyeShadowColorItem::getColorName));
                            // Looks up the palette through the first color item's GUID, since that
                            // list is known to be non-empty at this point.
                            for (String shadeId : PanelDataCenter.getShadeIds(items.get(0).getPaletteGuid(), (List<Integer>) null).get()) {
                                if(collectStr.equals(shadeId)){
                                    multiPaletteId = shadeId;
                                }
                            }
                        }
                    }
                    break;
                case FACE_CONTOUR:
                    // Same two-step match as the session variant: first the pair string for a
                    // shared palette, then a single part's shade chosen by subType.
                    MakeupCamParams makeupCamParams = (MakeupCamParams) getSource().getLook(mode);

                    if(makeupCamParams != null) {
                        // if have a same paletteId, we should take it as multiselection
                        if(makeupCamParams.getHighlight()!=null
                                && makeupCamParams.getContour()!=null
                                && !TextUtils.isEmpty(makeupCamParams.getHighlight().getPaletteId())
                                && !TextUtils.isEmpty(makeupCamParams.getContour().getPaletteId())
                                && makeupCamParams.getHighlight().getPaletteId().equals(makeupCamParams.getContour().getPaletteId())
                                && makeupCamParams.getHighlight().getColors().size() >= 2) {

                            List<String> shadeIds = PanelDataCenter.getShadeIds(makeupCamParams.getHighlight().getPaletteId(),
                                    Collections.singletonList(TemplateConsts.PatternPosition.combine(
                                            TemplateConsts.PatternPosition.CONTOUR,
                                            TemplateConsts.PatternPosition.HIGHLIGHT))).get();

                            // The order is highlight then contour, as in the session variant, so
                            // the same palette entry matches in both.
                            if(!CollectionUtils.isEmpty(shadeIds) && shadeIds.contains(makeupCamParams.getHighlight().getShadeId()+", "+makeupCamParams.getContour().getShadeId())) {
                                multiPaletteId = makeupCamParams.getHighlight().getShadeId()+", "+makeupCamParams.getContour().getShadeId();
                            }
                        }

                        // single paletteId with several colors (at least 2 colors)
                        if(TextUtils.isEmpty(multiPaletteId)) {
                            // A NONE or CONTOUR sub type picks the contour part.
                            MakeupCamParams.ColorItem colorItemParams = (subType==ItemSubType.HIGHLIGHT) ? makeupCamParams.getHighlight() : makeupCamParams.getContour();

                            if(colorItemParams != null && colorItemParams.getColors().size() >= 2) {
                                int patternPosition = (subType==ItemSubType.HIGHLIGHT) ? TemplateConsts.PatternPosition.HIGHLIGHT.getValue() : TemplateConsts.PatternPosition.CONTOUR.getValue();

                                List<String> shadeIds = PanelDataCenter.getShadeIds(colorItemParams.getPaletteId(),
                                        Collections.singletonList(patternPosition)).get();

                                if(!CollectionUtils.isEmpty(shadeIds) && shadeIds.contains(String.valueOf(colorItemParams.getShadeId()))) {
                                    multiPaletteId = String.valueOf(colorItemParams.getShadeId());
                                }
                            }
                        }
                    }

                    break;
                default:
                    multiPaletteId = null;
            }


            return multiPaletteId;
        }

        @Override
        public String toString() {
            return "LiveSetting [mMode=" + mode + ", super={" + super.toString() + "}]";
        }

        /**
         * Pattern, palette, shade and SKU id all pass through this per-mode availability check
         * before they are reported.
         */
        private boolean isAvailable(){
            return getSource().isAvailable(mode);
        }
    }
}
