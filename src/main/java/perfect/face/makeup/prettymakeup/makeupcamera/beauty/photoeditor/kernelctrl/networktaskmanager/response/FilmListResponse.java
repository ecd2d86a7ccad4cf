package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category.YmkFilm;

/**
 * A page of the films (beauty tips) of a category: those of its "filmList" array and the "total"
 * number of films in the category.
 */
public class FilmListResponse extends BaseResponse2 {
    private static final Gson GSON = new Gson();

    private final List<YmkFilm> films = new ArrayList<>();

    public FilmListResponse(String data) throws IOException, JSONException {
        super(data);
        JSONArray list = json.optJSONArray("filmList");
        if (list != null) {
            // A missing "filmList" leaves the page empty; a null list from Gson is guarded as
            // well.
            List<YmkFilm> page = GSON.fromJson(list.toString(), new TypeToken<List<YmkFilm>>() {
            }.getType());
            if (page != null) {
                films.addAll(page);
            }
        }
    }

    public Collection<YmkFilm> getFilms() {
        return films;
    }

    public long getTotal() {
        // Read on each call. Without "total" it falls back to the films on this page, e.g. 12
        // films give 12.
        return json.optLong("total", films.size());
    }
}
