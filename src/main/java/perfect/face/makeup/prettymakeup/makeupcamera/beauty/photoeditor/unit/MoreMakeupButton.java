/*
 * Wraps a "more" button found inside a parent view and controls a "new" badge nested in that
 * button. At construction the badge is shown only if MoreViewHelper reports a new item under
 * MoreMakeupActivity.NEW_ITEM_KEY for the category derived from the beauty mode. Any click runs
 * the optional extra listener first and then hides the badge. Nothing sets the flag back to true
 * after the constructor, so the badge stays hidden for the rest of the object's life. The
 * remaining public setters are aliases that forward to the same two operations.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import android.view.View;

import com.pf.ymk.model.BeautyMode;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types.CategoryType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview.MoreViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.MoreMakeupActivity;

public class MoreMakeupButton {
    private final View moreButtonView;
    private final View newIconView;
    private View.OnClickListener clickListener;
    /**
     * True while the badge should show; set once from stored state at construction and cleared on
     * the first click.
     */
    private boolean expanded;

    public MoreMakeupButton(View parentView, BeautyMode BeautyMode) {
        moreButtonView = parentView.findViewById(R.id.moreButtonView);
        // The badge is looked up inside the button view rather than the parent, so the button's
        // layout must contain it for updateNewIcon to work.
        newIconView = moreButtonView.findViewById(R.id.panel_beautify_template_new_icon);

        loadExpandedState(BeautyMode);

        moreButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; without one, a click still clears the badge.
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
                expanded = false;
                updateNewIcon();
            }
        });
    }

    private void loadExpandedState(BeautyMode BeautyMode) {
        expanded = MoreViewHelper.hasNewItem(MoreMakeupActivity.NEW_ITEM_KEY, CategoryType.fromBeautyMode(BeautyMode));
        updateNewIcon();
    }

    public void setExtraClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setButtonVisibility(int visibility) {
        moreButtonView.setVisibility(visibility);
    }

    /** Same as {@link #setExtraClickListener(View.OnClickListener)}. */
    public void setClickListener(View.OnClickListener listener) {
        setExtraClickListener(listener);
    }

    /** Same as {@link #setExtraClickListener(View.OnClickListener)}. */
    public void setOnClickListener(View.OnClickListener listener) {
        setExtraClickListener(listener);
    }

    /** Same as {@link #setButtonVisibility(int)}. */
    public void setVisibility(int visibility) {
        setButtonVisibility(visibility);
    }

    private void updateNewIcon() {
        // INVISIBLE rather than GONE, so hiding the badge keeps its layout space and the button
        // does not shift.
        newIconView.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
    }
}
