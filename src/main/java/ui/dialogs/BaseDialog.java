package ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Full-screen, frameless dialog of an activity whose content is a layout inflated at construction,
 * so subclasses can look up views right after the super constructor.
 */
public class BaseDialog extends Dialog {

    private final Activity activity;
    private View contentView;

    /**
     * @param activity the activity that owns the dialog.
     * @param layoutId layout of the content, or 0 to set the content later.
     */
    public BaseDialog(Activity activity, int layoutId) {
        this(activity, layoutId, 0);
    }

    /**
     * @param themeResId theme of the dialog, or 0 for a translucent full-screen theme.
     */
    public BaseDialog(Activity activity, int layoutId, int themeResId) {
        // A theme id of 0 falls back to the translucent, title-less platform theme, so the dialog
        // draws no frame of its own.
        super(activity, themeResId != 0 ? themeResId : android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = activity;
        // Must come before any content is set: the platform refuses window features once content
        // exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null) {
            // A transparent background means only the content view's own drawing shows, across the
            // whole screen.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        if (layoutId != 0) {
            // Inflated with no parent, so the root's layout_ attributes are dropped and the
            // full-screen window sizes it instead.
            setContentView(LayoutInflater.from(getContext()).inflate(layoutId, null));
        }
    }

    @Override
    public void setContentView(View view) {
        // The layout-id overload routes here too, so both keep contentView in step with what is
        // shown.
        contentView = view;
        super.setContentView(view);
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(LayoutInflater.from(getContext()).inflate(layoutResID, null));
    }

    public Activity getActivity() {
        return activity;
    }

    /** Same as {@link #getActivity()}. */
    public Activity getHostActivity() {
        return activity;
    }

    /**
     * @return the root view of the content, or null while none is set.
     */
    public View getContentView() {
        return contentView;
    }

    /** Same as {@link #getContentView()}. */
    public View contentView() {
        return contentView;
    }

    /** Same as {@link #getContentView()}: the content was made at construction. */
    public View createContentView() {
        return contentView;
    }

    /** Same as {@link #getContentView()}. */
    public View getRootView() {
        return contentView;
    }
}
