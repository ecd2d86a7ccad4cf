package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_Film_Click: a film of the more page clicked, with its category.
 */
public class FilmClickEvent extends AnalyticsEvent {
    public FilmClickEvent(String categoryId, String filmId) {
        super("YMK_Film_Click");
        final Map<String, String> map = new HashMap<>();
        map.put("category_id", categoryId);
        map.put("film_id", filmId);
        // The event has no version, so "ver" is put into the map directly.
        map.put("ver", "1");
        setParams(map);
    }
}
