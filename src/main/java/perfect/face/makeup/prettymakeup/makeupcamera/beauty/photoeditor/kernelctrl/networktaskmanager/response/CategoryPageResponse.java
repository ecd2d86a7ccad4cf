package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category.CategoryEntity;

/**
 * A page of the beauty-tip categories: those of its "categoryList" array and the "total" number of
 * categories; or a page made from the categories kept in the database.
 */
public class CategoryPageResponse extends BaseResponse2 {
    private static final Gson GSON = new Gson();

    private Collection<CategoryEntity> categories = new ArrayList<>();
    private int total;

    /** An empty page, to be filled from the database. */
    public CategoryPageResponse() {
    }

    public CategoryPageResponse(String data) throws IOException, JSONException {
        super(data);
        JSONArray list = json.optJSONArray("categoryList");
        if (list != null) {
            List<CategoryEntity> page = GSON.fromJson(list.toString(), new TypeToken<List<CategoryEntity>>() {
            }.getType());
            if (page != null) {
                // A missing "categoryList" leaves the page empty rather than failing.
                categories.addAll(page);
            }
        }
        // Without "total", only this page is counted: 20 categories read give a total of 20.
        total = json.optInt("total", categories.size());
    }

    public Collection<CategoryEntity> getCategories() {
        return categories;
    }

    public void setCategories(Collection<CategoryEntity> categories) {
        // Null becomes an empty list, so getCategories never returns null.
        this.categories = categories != null ? categories : new ArrayList<CategoryEntity>();
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
