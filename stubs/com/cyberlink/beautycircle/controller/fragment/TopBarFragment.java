// Stand-in for the social (beauty circle) SDK TopBarFragment (not rebuilt): a screen's top bar with a title and an edit field.
package com.cyberlink.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.CopyOnWriteArrayList;

public class TopBarFragment extends Fragment {
    public enum State {
        DEFAULT
    }

    /** Told of the bar's buttons and edits. */
    public interface Callback {
        void onLeftBtnClick();

        void onEditStart();

        void onEditCancel();

        void onRightBtnClick(View view);

        void onRightSubBtnClick(View view);

        void onActionClick(String actionName);

        void onCustomViewReady(View customView, boolean showInAdvance);

        String onEditDone(String editedText);
    }

    private final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<>();
    private TextView titleView;
    private EditText editText;
    private CharSequence title = "";
    private int style;
    private int mode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout bar = new LinearLayout(inflater.getContext());
        titleView = new TextView(inflater.getContext());
        titleView.setText(title);
        editText = new EditText(inflater.getContext());
        editText.setVisibility(View.GONE);
        bar.addView(titleView);
        bar.addView(editText);
        titleView.setOnClickListener(v -> {
            for (Callback callback : callbacks) {
                callback.onLeftBtnClick();
            }
        });
        return bar;
    }

    public void registerCallback(Callback callback) {
        callbacks.addIfAbsent(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void setTitle(String title) {
        this.title = title != null ? title : "";
        if (titleView != null) {
            titleView.setText(this.title);
        }
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setTopBarMode(int mode) {
        this.mode = mode;
    }

    public void setTopBarState(int state, State barState, int leftIcon, int rightIcon) {
    }

    public void refresh() {
        setTitle(title.toString());
    }

    /** Shows or hides the edit field and returns it. */
    public View setEditMode(boolean edit) {
        if (editText == null) {
            editText = new EditText(getActivity());
        }
        editText.setVisibility(edit ? View.VISIBLE : View.GONE);
        if (titleView != null) {
            titleView.setVisibility(edit ? View.GONE : View.VISIBLE);
        }
        return editText;
    }

    public void setEditText(String text) {
        if (editText != null) {
            editText.setText(text);
        }
    }
}
