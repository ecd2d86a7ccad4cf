/*
 * Builds a YMK_Launcher_Tile_Clicks event that sends the tile's enum constant name as TileName and
 * a fixed ver of 2. It starts from a plain HashMap rather than createParams.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_Launcher_Tile_Clicks: the name of the launcher tile clicked.
 */
public class YMKLauncherTileClicksEvent extends AnalyticsEvent {

    public enum LauncherTileName {
        LiveMakeup,
        NaturalMakeup,
        Templates,
        Setting
    }

    public YMKLauncherTileClicksEvent(LauncherTileName tileName) {
        super("YMK_Launcher_Tile_Clicks");
        final Map<String, String> map = new HashMap<>();
        map.put("TileName", tileName.name());
        map.put("ver", "2");
        setParams(map);
    }
}
