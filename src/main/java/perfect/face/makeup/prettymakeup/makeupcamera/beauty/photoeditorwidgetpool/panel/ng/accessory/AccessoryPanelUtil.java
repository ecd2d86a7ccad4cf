/*
 * Keeps one static edit slot per accessory type, created on first use in an EnumMap, and lets the
 * accessory panels read and change it. A panel first loads the slot from a look's state or the
 * session's current one; the engine's placements and the user's drawings, picks and toggles then
 * update it, and the get and create methods build a fresh state or request from it. The pattern
 * reported is the stylist's picked pattern when that has an id, else the loaded one, and changes
 * tied to a pattern are dropped when the given guid does not match it. The synchronized static
 * methods share the class lock and nest safely because it is reentrant.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.accessory;

import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.NativeMakeupParams;

import java.util.EnumMap;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.accessorypreviewview.AccessoryDrawingCtrl.AccessoryType;

/**
 * The accessory being edited in the accessory panels: for each accessory its sku, pattern,
 * placement and flags. A panel loads it from the session when it starts, the user's moves and
 * picks change it, and the panel writes it back to the session as a new editor state.
 */
final class AccessoryPanelUtil {
    /**
     * What the editor holds for one accessory.
     */
    private static final class Slot {
        /**
         * Null when the accessory has no sku.
         */
        SkuMetadata sku;
        /**
         * Never null: loading turns a missing pattern into "".
         */
        String patternGuid = "";
        NativeMakeupParams mask;
        boolean autoEnabled;
        /**
         * Starts true and load leaves it unchanged, so only the enable setters and the earrings
         * branch change it.
         */
        boolean enabled = true;
    }

    /**
     * EnumMap is not thread-safe; every access goes through slot(), which holds the class lock.
     */
    private static final Map<AccessoryType, Slot> SLOTS = new EnumMap<>(AccessoryType.class);

    private static boolean templateReady;
    private static boolean patternApplied;
    private static boolean patternSelected;
    private static boolean necklaceSelected;

    private AccessoryPanelUtil() {
    }

    /**
     * Creates the slot on first request, so callers never get null, and a type never asked for has
     * no entry.
     */
    private static synchronized Slot slot(AccessoryType type) {
        Slot slot = SLOTS.get(type);
        if (slot == null) {
            slot = new Slot();
            SLOTS.put(type, slot);
        }
        return slot;
    }

    /**
     * Starts the editor from the look's state for the accessory; without one the accessory starts
     * empty.
     */
    private static synchronized void load(AccessoryType type, DataEditCenter.EditorState state) {
        final Slot slot = slot(type);
        // With no state the slot is emptied, but enabled keeps its last value.
        if (state == null) {
            slot.sku = null;
            slot.patternGuid = "";
            slot.mask = null;
            slot.autoEnabled = false;
            return;
        }
        slot.sku = state.getSku();
        slot.patternGuid = state.getPatternGuid() != null ? state.getPatternGuid() : "";
        slot.mask = state.getMask();
        slot.autoEnabled = state.isAutoEnabled();
    }

    /**
     * The pattern being edited: the one the user picked last (given to the stylist), else the
     * loaded one.
     */
    private static synchronized String currentPattern(AccessoryType type) {
        // The stylist holds one picked pattern, not one per accessory, and it is read for
        // whichever type is asked.
        final SkuController.PatternData picked = Stylist.getInstance().getPattern();
        if (picked != null && !TextUtils.isEmpty(picked.getId())) {
            return picked.getId();
        }
        return slot(type).patternGuid;
    }

    private static boolean isSamePattern(AccessoryType type, String guid) {
        // Both guids pass through normalizeGuid before the text comparison, so the match follows
        // its rules rather than the raw strings.
        return TextUtils.equals(Stylist.normalizeGuid(currentPattern(type)), Stylist.normalizeGuid(guid));
    }

    /**
     * The placement the engine found for the accessory, when it found one.
     */
    private static synchronized void refresh(AccessoryType type, NativeMakeupParams placed) {
        // A null from the engine means no new placement, so the last known mask is kept.
        if (placed != null) {
            slot(type).mask = placed;
        }
    }

    private static synchronized void setAutoEnabled(AccessoryType type, String guid, boolean autoEnabled) {
        // A call carrying another pattern's guid leaves the slot unchanged.
        if (isSamePattern(type, guid)) {
            slot(type).autoEnabled = autoEnabled;
        }
    }

    private static synchronized void setDrawing(AccessoryType type, NativeMakeupParams drawing) {
        // Unlike refresh, a null drawing clears the mask.
        slot(type).mask = drawing;
    }

    private static synchronized void setEnabled(AccessoryType type, boolean enabled) {
        slot(type).enabled = enabled;
    }

    static synchronized void setTemplateReady(boolean ready) {
        templateReady = ready;
    }

    static synchronized void setPatternApplied(boolean applied) {
        patternApplied = applied;
    }

    // region Hat

    static void applyHat(DataEditCenter edit, DataEditCenter.EditorState look) {
        // A look's state, when given, wins over the session's current hat state.
        load(AccessoryType.HAT, look != null ? look : edit.getHatState());
    }

    static void refreshHat() {
        refresh(AccessoryType.HAT, VenusHelper.getInstance().getHatData());
    }

    static void setHatAutoEnabled(String patternGuid, boolean autoEnabled) {
        setAutoEnabled(AccessoryType.HAT, patternGuid, autoEnabled);
    }

    static void setHatDrawing(NativeMakeupParams drawing) {
        setDrawing(AccessoryType.HAT, drawing);
    }

    static void setHatEnabled(boolean enabled) {
        setEnabled(AccessoryType.HAT, enabled);
    }

    static synchronized DataEditCenter.HatState getHatState() {
        final Slot slot = slot(AccessoryType.HAT);
        // Sku, mask and auto flag are read under the lock; the pattern comes from currentPattern,
        // so a picked pattern replaces the loaded one.
        return new DataEditCenter.HatState(slot.sku, currentPattern(AccessoryType.HAT), slot.mask, slot.autoEnabled);
    }

    // endregion

    // region Eye wear

    static void applyEyeWear(DataEditCenter edit, DataEditCenter.EditorState look) {
        load(AccessoryType.EYE_WEAR, look != null ? look : edit.getEyeWearState());
    }

    static void refreshEyeWear() {
        refresh(AccessoryType.EYE_WEAR, VenusHelper.getInstance().getEyeWearData());
    }

    static void setEyeWearAutoEnabled(String patternGuid, boolean autoEnabled) {
        setAutoEnabled(AccessoryType.EYE_WEAR, patternGuid, autoEnabled);
    }

    static void setEyeWearDrawing(NativeMakeupParams drawing) {
        setDrawing(AccessoryType.EYE_WEAR, drawing);
    }

    static void setEyeWearEnabled(boolean enabled) {
        setEnabled(AccessoryType.EYE_WEAR, enabled);
    }

    static synchronized DataEditCenter.EyeWearState getEyeWearState() {
        final Slot slot = slot(AccessoryType.EYE_WEAR);
        return new DataEditCenter.EyeWearState(slot.sku, currentPattern(AccessoryType.EYE_WEAR), slot.mask, slot.autoEnabled);
    }

    // endregion

    // region Earrings: one slot for each ear, the left one holding the pair's sku and pattern

    static synchronized void applyEarrings(DataEditCenter edit, DataEditCenter.EditorState look) {
        final DataEditCenter.EditorState state = look != null ? look : edit.getEarringsState();
        // Both ear slots start from the same state, then the right slot's own mask and flags
        // replace the copied ones; if the state is null or not an earrings state, the right ear
        // keeps the copied values.
        load(AccessoryType.LEFT_EARRING, state);
        load(AccessoryType.RIGHT_EARRING, state);
        if (state instanceof DataEditCenter.EarringsState) {
            final DataEditCenter.EarringsState earrings = (DataEditCenter.EarringsState) state;
            final Slot right = slot(AccessoryType.RIGHT_EARRING);
            right.mask = earrings.getRightMask();
            right.autoEnabled = earrings.isRightEarringAutoEnabled();
            right.enabled = earrings.isRightEarringEnabled();
            // Left enabled is read from the state here as well, since load never sets it.
            slot(AccessoryType.LEFT_EARRING).enabled = earrings.isLeftEarringEnabled();
        }
    }

    static void refreshLeftEarring() {
        refresh(AccessoryType.LEFT_EARRING, VenusHelper.getInstance().getLeftEarringData());
    }

    static void refreshRightEarring() {
        refresh(AccessoryType.RIGHT_EARRING, VenusHelper.getInstance().getRightEarringData());
    }

    static void setLeftEarringAutoEnabled(String patternGuid, boolean autoEnabled) {
        setAutoEnabled(AccessoryType.LEFT_EARRING, patternGuid, autoEnabled);
    }

    static void setRightEarringAutoEnabled(String patternGuid, boolean autoEnabled) {
        setAutoEnabled(AccessoryType.RIGHT_EARRING, patternGuid, autoEnabled);
    }

    static synchronized void setLeftEarringEnabled(String patternGuid, boolean enabled) {
        // Toggles this ear only while the pattern still matches, as setAutoEnabled does.
        if (isSamePattern(AccessoryType.LEFT_EARRING, patternGuid)) {
            setEnabled(AccessoryType.LEFT_EARRING, enabled);
        }
    }

    static synchronized void setRightEarringEnabled(String patternGuid, boolean enabled) {
        if (isSamePattern(AccessoryType.RIGHT_EARRING, patternGuid)) {
            setEnabled(AccessoryType.RIGHT_EARRING, enabled);
        }
    }

    static void setLeftEarringDrawing(NativeMakeupParams drawing) {
        setDrawing(AccessoryType.LEFT_EARRING, drawing);
    }

    static void setRightEarringDrawing(NativeMakeupParams drawing) {
        setDrawing(AccessoryType.RIGHT_EARRING, drawing);
    }

    static synchronized void setEarringsEnabled(boolean enabled) {
        // Both ears change under one hold of the lock, so a reader never sees one ear switched and
        // the other not.
        setEnabled(AccessoryType.LEFT_EARRING, enabled);
        setEnabled(AccessoryType.RIGHT_EARRING, enabled);
    }

    static synchronized DataEditCenter.EarringsState getEarringsState() {
        final Slot left = slot(AccessoryType.LEFT_EARRING);
        final Slot right = slot(AccessoryType.RIGHT_EARRING);
        // The pair's sku and pattern come from the left slot only; the right slot adds only its
        // mask and flags.
        return new DataEditCenter.EarringsState(left.sku, currentPattern(AccessoryType.LEFT_EARRING), left.mask, right.mask,
                left.autoEnabled, right.autoEnabled, left.enabled, right.enabled);
    }

    // endregion

    // region Hair band

    static void initHairBandEditor(DataEditCenter edit, DataEditCenter.EditorState look) {
        load(AccessoryType.HAIR_BAND, look != null ? look : edit.getHairBandState());
    }

    /**
     * Nothing is selected or applied until the template says so.
     */
    static synchronized void resetPatternState() {
        patternSelected = false;
        patternApplied = false;
    }

    static synchronized void setPatternSelection(String patternGuid, boolean selected) {
        // Example: selected true with a guid that differs from the current hair band pattern still
        // leaves patternSelected false.
        patternSelected = selected && isSamePattern(AccessoryType.HAIR_BAND, patternGuid);
    }

    static void setHairBandEnabled(boolean enabled) {
        setEnabled(AccessoryType.HAIR_BAND, enabled);
    }

    static void setHairBandDrawing(NativeMakeupParams drawing) {
        setDrawing(AccessoryType.HAIR_BAND, drawing);
    }

    static synchronized DataEditCenter.HairBandEditRequest createHairBandRequest() {
        final Slot slot = slot(AccessoryType.HAIR_BAND);
        // Built from the slot's values at the time of the call, with the pattern from
        // currentPattern.
        return new DataEditCenter.HairBandEditRequest(slot.sku, currentPattern(AccessoryType.HAIR_BAND), slot.mask, slot.autoEnabled);
    }

    // endregion

    // region Necklace

    static void initNecklaceEditor(DataEditCenter edit, DataEditCenter.EditorState look) {
        load(AccessoryType.NECKLACE, look != null ? look : edit.getNecklaceState());
    }

    static synchronized void resetNecklacePatternState() {
        necklaceSelected = false;
        // Also clears patternApplied, the same flag the hair band reset clears.
        patternApplied = false;
    }

    static synchronized void setNecklaceSelection(boolean selected) {
        necklaceSelected = selected;
    }

    static void setNecklaceEnabled(boolean enabled) {
        setEnabled(AccessoryType.NECKLACE, enabled);
    }

    static void setNecklaceDrawing(NativeMakeupParams drawing) {
        setDrawing(AccessoryType.NECKLACE, drawing);
    }

    static synchronized DataEditCenter.NecklaceEditRequest createNecklaceRequest() {
        final Slot slot = slot(AccessoryType.NECKLACE);
        return new DataEditCenter.NecklaceEditRequest(slot.sku, currentPattern(AccessoryType.NECKLACE), slot.mask, slot.autoEnabled);
    }

    // endregion
}
