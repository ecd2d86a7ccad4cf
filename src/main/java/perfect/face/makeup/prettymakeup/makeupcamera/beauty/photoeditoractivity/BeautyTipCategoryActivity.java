/*
 * Shows the beauty-tip categories as a scrolling row and, when one is tapped, swaps the row for a
 * list of that category's films. The category manager loads the categories and calls
 * showCategories through a listener whenever they change. onCreate registers that listener before
 * the first load, and onDestroy removes it before disposing the manager. At most one film adapter
 * is held: opening a category, going back and destroying all release the current one.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview.BeautyCategoryItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview.BeautyCategoryManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview.FilmAdapter;

/**
 * The beauty tips: the covers of the tip categories; a tap on one lists its films (videos).
 */
public class BeautyTipCategoryActivity extends BaseFragmentActivity {

    /**
     * The kind of content of the beauty tips in the new-badge state: the key of the newest film of
     * each category, and of the film last seen in it.
     */
    public static final String BADGE_TYPE = "BeautyTip";

    private BeautyCategoryManager categoryManager;
    private LinearLayout categoryContainer;
    private View categoryScroll;
    private ListView filmList;
    private FilmAdapter filmAdapter;

    /**
     * Kept in a field so the same instance given to addListener can be given to removeListener in
     * onDestroy.
     */
    private final BeautyCategoryManager.CategoryChangeListener categoryListener = this::showCategories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beauty_tip_category);
        categoryContainer = findViewById(R.id.beautyCategoryContainer);
        categoryScroll = findViewById(R.id.beautyCategoryScroll);
        filmList = findViewById(R.id.beautyTipFilmList);
        // The retry of the network error page loads the categories again.
        categoryManager = new BeautyCategoryManager(this, v -> categoryManager.loadData());
        // Registered before loadData, so categories the load reports reach showCategories.
        categoryManager.addListener(categoryListener);
        categoryManager.loadData();
    }

    @Override
    protected void onDestroy() {
        categoryManager.removeListener(categoryListener);
        categoryManager.dispose();
        releaseFilms();
        super.onDestroy();
    }

    private void showCategories() {
        // Cleared first, so each change event rebuilds the row instead of adding duplicate items.
        categoryContainer.removeAllViews();
        for (int i = 0; i < categoryManager.getCategoryCount(); i++) {
            final BeautyCategoryItem item = categoryManager.getCategoryItem(i);
            // Null items are skipped, so the row can hold fewer views than getCategoryCount.
            if (item == null) {
                continue;
            }
            item.setOnClickListener(getCallbackSet().wrap((View.OnClickListener) v -> openCategory(item.getCategoryItemId())));
            categoryContainer.addView(item);
        }
    }

    /** Lists the films of the category. */
    private void openCategory(long categoryId) {
        // The retry callback calls this again for the same category, so the earlier adapter is
        // released before the new one replaces it.
        releaseFilms();
        filmAdapter = new FilmAdapter(this, categoryId, true, v -> openCategory(categoryId));
        filmList.setAdapter(filmAdapter);
        filmAdapter.loadFilms();
        categoryScroll.setVisibility(View.GONE);
        filmList.setVisibility(View.VISIBLE);
    }

    private void releaseFilms() {
        if (filmAdapter != null) {
            filmAdapter.release();
            filmAdapter = null;
        }
    }

    @Override
    public void performBackPressed() {
        // A visible film list means a category is open: back closes it and shows the categories
        // again, and only otherwise leaves the activity.
        if (filmList.getVisibility() == View.VISIBLE) {
            releaseFilms();
            // Detached so the list keeps no reference to the released adapter.
            filmList.setAdapter(null);
            filmList.setVisibility(View.GONE);
            categoryScroll.setVisibility(View.VISIBLE);
            return;
        }
        super.performBackPressed();
    }
}
