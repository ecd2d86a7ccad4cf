/*
 * Drives a looping text bar of category names. The constructor finds the views, shows the bar and
 * asks the subclass for its categories. setup then fills the loop view with the names, one label
 * per category in the same order, so loop index i always means categories.get(i). Selection
 * changes go to onCategorySelected. Changes made by the user also send a CHANGE_TAB event, whose
 * tab name comes from the category's string resource id.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import com.pf.common.utility.LocaleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKFeatureRoomOperationEvent;

import ui.TextLoopView;

public abstract class FeatureCategoryBar {
    private final View categoryBar;
    private final TextLoopView loopView;
    private final List<CategoryItem> categories;

    public FeatureCategoryBar(View view) {
        this.categoryBar = view.findViewById(R.id.editingCategoryBar);
        this.categoryBar.setVisibility(View.VISIBLE);
        this.loopView = (TextLoopView)view.findViewById(R.id.categoryLoopView);
        // createCategories runs inside this constructor, before any subclass constructor body, so
        // it cannot rely on subclass fields having been set.
        this.categories = this.createCategories();
    }

    /**
     * Must be called after construction for the bar to show labels and react to selection; returns
     * this for chaining.
     */
    public FeatureCategoryBar setup() {
        List labels = new ArrayList();
        Resources resources = Globals.getInstance().getResources();

        CategoryItem category;
        // Each label is the category's string upper-cased with the app's locale; labels are added
        // in category order.
        for(Iterator iterator = this.categories.iterator(); iterator.hasNext(); labels.add(resources.getString(category.nameResId).toUpperCase(LocaleUtils.getLocale()))) {
            category = (CategoryItem)iterator.next();
        }

        this.loopView.setCategoryList(labels);
        this.loopView.setDisplayCount(this.getLoopSpeed());
        this.loopView.setVisibleCount(this.getVisibleCount());
        this.loopView.setNormalColor(Color.BLACK);
        this.loopView.setHighlightColor(Color.parseColor("#F23B77"));
        this.loopView.setTypeface(Typeface.SANS_SERIF);
        this.loopView.setOnIndexChangeListener(new TextLoopView.OnIndexChangeListener() {
            @Override
            public void onIndexChanged(int index, boolean changed, boolean fromUser) {
                // The index comes from the loop view and must fall within categories, which holds
                // as long as the label list set above matches it.
                CategoryItem item = FeatureCategoryBar.this.categories.get(index);
                FeatureCategoryBar.this.onCategorySelected(item, fromUser);
                // Changes not made by the user still reach onCategorySelected but send no event.
                if (fromUser) {
                    (new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.CHANGE_TAB)).setTab(FeatureCategoryBar.this.getTabForCategory(item.nameResId)).send();
                }

            }
        });
        this.loopView.invalidate();
        return this;
    }

    private final String getTabForCategory(int nameResId) {
        // PATTERN is the fallback. For example, eyelashes_category_mascara maps to MASCARA, and
        // any id not listed maps to PATTERN.
        String tab = FeatureTabUnit.FeatureTab.PATTERN.getName();
        switch(nameResId) {
            case R.string.blush_category_color:
            case R.string.eye_color_category_color:
            case R.string.eyeliner_category_color:
            case R.string.general_category_color:
            case R.string.lipstick_category_color:
                tab = FeatureTabUnit.FeatureTab.COLOR.getName();
                break;
            case R.string.eye_shadow_category_palette:
            case R.string.general_category_palette:
                tab = FeatureTabUnit.FeatureTab.PALETTE.getName();
                break;
            case R.string.eyelashes_category_eyelashes:
                tab = FeatureTabUnit.FeatureTab.EYELASHES.getName();
                break;
            case R.string.eyelashes_category_mascara:
                tab = FeatureTabUnit.FeatureTab.MASCARA.getName();
                break;
            case R.string.lipstick_category_texture:
                tab = FeatureTabUnit.FeatureTab.TEXTURE.getName();
        }

        return tab;
    }

    /**
     * Called once from the constructor; the list order fixes the label order and index mapping.
     */
    protected abstract List<CategoryItem> createCategories();

    /**
     * Hook for selection changes; does nothing by default.
     */
    protected void onCategorySelected(CategoryItem item, boolean fromUser) {
    }

    /**
     * Passed to the loop view as its visible count.
     */
    protected abstract int getVisibleCount();

    /**
     * Passed to the loop view through setDisplayCount.
     */
    protected abstract float getLoopSpeed();

    public static class CategoryItem {
        public final int nameResId;

        public CategoryItem(int nameResId) {
            this.nameResId = nameResId;
        }
    }
}
