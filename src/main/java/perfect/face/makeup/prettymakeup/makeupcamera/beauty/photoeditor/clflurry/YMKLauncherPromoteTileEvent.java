/*
 * Builds YMK_Launcher_Promote_Tile events from a banner's key, name, position and total. It also
 * keeps two synchronized per-tile maps that callers use to decide when to log: whether each tile
 * is on screen, and the position last logged. The event itself never reads those maps. The builder
 * has no send, so the caller passes it to the public constructor and sends the result.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.HashMap;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.banner.BannerPrototype;

/**
 * YMK_Launcher_Promote_Tile: a promotion tile of the launcher shown or clicked. Per tile, it keeps
 * whether the tile is on screen and the last banner position logged, so that a SHOW is logged once.
 */
public class YMKLauncherPromoteTileEvent extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        CLICK("click");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    /**
     * Keyed by tile name. Entries are only ever added or overwritten, never removed.
     */
    private static final Map<String, Boolean> shownTiles = new HashMap<>();
    private static final Map<String, Integer> lastPositions = new HashMap<>();

    /**
     * A tile that was never set counts as not shown.
     */
    public static synchronized boolean isShown(String tileName) {
        final Boolean shown = shownTiles.get(tileName);
        return shown != null && shown;
    }

    public static synchronized void setShown(String tileName, boolean shown) {
        shownTiles.put(tileName, shown);
    }

    /** The position last logged for the tile, or -1 when none was. */
    public static synchronized int getLastPosition(String tileName) {
        final Integer position = lastPositions.get(tileName);
        return position != null ? position : -1;
    }

    public static synchronized void setLastPosition(String tileName, int position) {
        lastPositions.put(tileName, position);
    }

    public static final class Builder {
        private final Operation operation;
        private BannerPrototype.BannerInfo banner;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public Builder setBanner(BannerPrototype.BannerInfo banner) {
            this.banner = banner;
            return this;
        }
    }

    public YMKLauncherPromoteTileEvent(Builder builder) {
        super("YMK_Launcher_Promote_Tile", "2");
        final Map<String, String> map = createParams();
        map.put("operation", builder.operation.name);
        if (builder.banner != null) {
            if (builder.banner.key != null) {
                map.put("tile_type", builder.banner.key);
            }
            if (builder.banner.name != null) {
                map.put("banner_name", builder.banner.name);
            }
            // Position and total are sent as given, with no offset. When there is no banner, none
            // of these four keys appears.
            map.put("position", String.valueOf(builder.banner.position));
            map.put("total", String.valueOf(builder.banner.total));
        }
        setParams(map);
    }
}
