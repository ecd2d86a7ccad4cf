// Stand-in for the social (beauty circle) SDK EditNotificationActivity (not rebuilt): only the members that the app calls.
package com.cyberlink.beautycircle.controller.activity;

import com.cyberlink.beautycircle.BaseActivity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class EditNotificationActivity extends BaseActivity {
    /** The layout to show; set before onCreate. 0 shows a plain list. */
    protected int contentLayoutId;
    /** Whether the service's own rows are shown; there are none here. */
    protected boolean showDefaultItems = true;
    /** Where the setting rows go. */
    protected ViewGroup itemContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (contentLayoutId != 0) {
            setContentView(contentLayoutId);
            itemContainer = findLinearLayout(findViewById(android.R.id.content));
        }
        if (itemContainer == null) {
            LinearLayout list = new LinearLayout(this);
            list.setOrientation(LinearLayout.VERTICAL);
            setContentView(list);
            itemContainer = list;
        }
        addSettingItems();
    }

    private static ViewGroup findLinearLayout(View view) {
        if (view instanceof LinearLayout) {
            return (ViewGroup) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ViewGroup found = findLinearLayout(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Adds the setting rows; the service's own rows are not here. */
    protected void addSettingItems() {
    }
}
