package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types.CategoryType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview.CategoryItemInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview.MoreMakeupAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview.MoreViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ActionUrlHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

/**
 * The makeup store's list of categories (looks, eye shadows, wigs ...); a tap opens the category's
 * download page.
 */
public class MoreMakeupActivity extends BaseFragmentActivity {
    private static final String TAG = "MoreMakeupActivity";

    /** The kind of content under which the newest ids of the makeup tree's categories are kept. */
    public static final String BADGE_TYPE = "MoreMakeup";
    /** The kind of content of the look categories (the makeup tree's). */
    public static final String LOOK_CATEGORY = BADGE_TYPE;
    /** The kind of content under which the new items of each store category are kept. */
    public static final String NEW_ITEM_KEY = "MoreMakeupNewItem";
    /** The key of the makeup tree's sizes in the tree cache. */
    public static final String CACHE_KEY = "MoreMakeupTree";
    /** The version of the category content this app reads. */
    public static final int CATEGORY_CONTENT_VERSION = 1;

    private MoreMakeupAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MoreMakeupAdapter(this, buildCategories());
        // Both category layouts share one listener. Rows of any other view type get no listener
        // here, so taps on them do nothing.
        final BaseRecyclerAdapter.TriggerListener openCategory = holder -> openCategory(holder.getItemPosition());
        adapter.setTriggerListener(MoreMakeupAdapter.ViewType.ONE_COLUMN_CATEGORY.ordinal(), openCategory);
        adapter.setTriggerListener(MoreMakeupAdapter.ViewType.TWO_COLUMN_CATEGORY.ordinal(), openCategory);
        list.setAdapter(adapter);
        setContentView(list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The "new" marks change once a category was opened.
        adapter.setItems(buildCategories());
    }

    private static List<CategoryItemInfo> buildCategories() {
        final List<CategoryItemInfo> categories = new ArrayList<>();
        // One row for each CategoryType, in declaration order, and every row uses the same sample
        // thumbnail.
        for (CategoryType type : CategoryType.values()) {
            categories.add(new CategoryItemInfo(CategoryType.getCategoryId(type), displayName(type),
                    R.drawable.sample_thumbnail, true, MoreViewHelper.hasNewItem(NEW_ITEM_KEY, type)));
        }
        return categories;
    }

    /** "EYE_SHADOWS" gives "Eye shadows". */
    private static String displayName(CategoryType type) {
        // Locale.US keeps the case change independent of the device language (in Turkish, "I"
        // would lower to a dotless i).
        final String words = type.name().replace('_', ' ').toLowerCase(Locale.US);
        // charAt(0) needs a non-empty name, which every enum constant has.
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    private boolean openCategory(int position) {
        // A tap on a position the adapter no longer holds is reported as not handled.
        if (!adapter.isValidPosition(position)) {
            return false;
        }
        final CategoryItemInfo category = adapter.getItem(position).getCategory();
        if (category == null) {
            return false;
        }
        try {
            // Category id 5 gives SCHEME + "://extra?categoryId=5".
            ActionUrlHelper.startActivityByActionUrl(ActionUrlHelper.SCHEME + "://extra?categoryId=" + category.getId(), this, null);
            return true;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "cannot open category " + category.getId(), e);
            return false;
        }
    }
}
