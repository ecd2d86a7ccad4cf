package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.accessorypreviewview;

import com.cyberlink.youcammakeup.jniproxy.NativeMakeupParams;
import com.pf.ymk.model.BeautyMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;

/**
 * The placement of each accessory while it is moved in the accessory preview, one controller per
 * accessory type. The panel reads the placement when a drag ends and hands it to the stylist. The
 * types carry the names the stylist and VenusHelper use for the accessories.
 */
public final class AccessoryDrawingCtrl {
    public enum AccessoryType {
        EYE_WEAR, HAT, HAIR_BAND, NECKLACE, LEFT_EARRING, RIGHT_EARRING
    }

    /**
     * One controller per type, made on first use and never removed. EnumMap is not thread-safe, so
     * it is used under the class lock.
     */
    private static final Map<AccessoryType, AccessoryDrawingCtrl> CONTROLLERS = new EnumMap<>(AccessoryType.class);
    /**
     * Shared by every controller; read and written under the class lock.
     */
    private static AccessoryView view;

    private final AccessoryType type;
    /**
     * The placement being dragged; null when there is none, and the stylist's placement counts.
     */
    private NativeMakeupParams params;
    private boolean visible;

    private AccessoryDrawingCtrl(AccessoryType type) {
        this.type = type;
    }

    /**
     * The accessories a beauty mode edits: the earrings are two, one for each ear.
     */
    public static List<AccessoryType> getAccessoryTypes(BeautyMode mode) {
        // Modes without accessories give an empty list, for which forMode throws.
        switch (mode) {
            case EYE_WEAR:
                return Collections.singletonList(AccessoryType.EYE_WEAR);
            case HAT:
                return Collections.singletonList(AccessoryType.HAT);
            case HAIR_BAND:
                return Collections.singletonList(AccessoryType.HAIR_BAND);
            case NECKLACE:
                return Collections.singletonList(AccessoryType.NECKLACE);
            case EARRINGS:
                // Left comes first, so forMode gives the left earring for EARRINGS.
                return Arrays.asList(AccessoryType.LEFT_EARRING, AccessoryType.RIGHT_EARRING);
            default:
                return Collections.emptyList();
        }
    }

    /**
     * The same type always gives the same instance.
     */
    public static synchronized AccessoryDrawingCtrl get(AccessoryType type) {
        AccessoryDrawingCtrl ctrl = CONTROLLERS.get(type);
        if (ctrl == null) {
            ctrl = new AccessoryDrawingCtrl(type);
            CONTROLLERS.put(type, ctrl);
        }
        return ctrl;
    }

    public static AccessoryDrawingCtrl forType(AccessoryType type) {
        return get(type);
    }

    /**
     * The first accessory of the mode; a mode without accessories has none and throws.
     */
    public static AccessoryDrawingCtrl forMode(BeautyMode mode) {
        final List<AccessoryType> types = getAccessoryTypes(mode);
        if (types.isEmpty()) {
            throw new IllegalArgumentException("no accessory for " + mode);
        }
        return get(types.get(0));
    }

    /**
     * The preview the overlays are drawn in; null detaches it.
     */
    public static synchronized void setView(AccessoryView accessoryView) {
        view = accessoryView;
    }

    public static void setParams(AccessoryType type, NativeMakeupParams params) {
        get(type).params = params;
        // Redraws at once so the preview follows the drag.
        updateDrawing();
    }

    /**
     * Every accessory loses its drag state and is hidden.
     */
    public static void clearAll() {
        // The class lock covers the loop over CONTROLLERS; clearDrawing takes it again afterwards.
        synchronized (AccessoryDrawingCtrl.class) {
            for (AccessoryDrawingCtrl ctrl : CONTROLLERS.values()) {
                ctrl.params = null;
                ctrl.visible = false;
            }
        }
        clearDrawing();
    }

    /**
     * Removes the overlays from the preview; the placements stay.
     */
    public static synchronized void clearDrawing() {
        if (view != null) {
            view.clear();
        }
    }

    public static synchronized void updateDrawing() {
        if (view != null) {
            view.postInvalidate();
        }
    }

    public AccessoryType getType() {
        return type;
    }

    /**
     * The placement being dragged, or else the one last handed to the stylist.
     */
    public synchronized NativeMakeupParams getParams() {
        // The fallback asks the stylist by the constant's name, such as "LEFT_EARRING", so
        // renaming a constant changes the lookup.
        return params != null ? params : Stylist.getInstance().getAccessoryParams(type.name());
    }

    public synchronized NativeMakeupParams getDrawingInfo() {
        return getParams();
    }

    public void setVisible(boolean visible) {
        // The instance lock is let go before updateDrawing takes the class lock, so this method
        // never holds both.
        synchronized (this) {
            this.visible = visible;
        }
        updateDrawing();
    }

    public synchronized boolean isVisible() {
        return visible;
    }

    /**
     * Drops the drag state; the stylist's placement stays.
     */
    public void reset() {
        synchronized (this) {
            params = null;
        }
        updateDrawing();
    }

    /**
     * Drops the drag state and hides the accessory, as when the panel lets it go.
     */
    public void release() {
        synchronized (this) {
            params = null;
            visible = false;
        }
        updateDrawing();
    }
}
