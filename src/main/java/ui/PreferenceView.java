/*
 * Builds a settings row through Builder, which either inflates a given layout or makes default
 * parts, then finds the parts by framework ids and fills them from its stored values. Any part may
 * be null, and every accessor checks for that, so calls for a missing part do nothing. The switch
 * is shown only if setChecked or setOnCheckedChangeListener was called on the builder. With no
 * click listener, tapping such a row toggles the switch. fromSwitch walks up the view tree to find
 * the row that holds a switch.
 */
package ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/**
 * A settings row: a title, an optional summary under it, and at the end either a value text or an
 * on/off switch. A row with a check listener or a checked state gets the switch. Made by
 * {@link Builder}.
 * <p>
 * A layout given to the builder supplies the parts through the framework ids title, summary,
 * text1 (value) and toggle (switch); the parts it lacks are not shown.
 */
public class PreferenceView extends LinearLayout {

    /**
     * Colour of alerted text; clearing the alert sets dark grey, the default parts' colour.
     */
    private static final int ALERT_COLOR = Color.RED;

    private TextView titleView;
    private TextView summaryView;
    private TextView valueView;
    private CompoundButton switchView;

    /**
     * Private so rows are made only through Builder.
     */
    private PreferenceView(Context context) {
        super(context);
    }

    /**
     * The row that holds the switch, or null when the button is not a row's switch.
     */
    public static PreferenceView fromSwitch(CompoundButton button) {
        ViewParent parent = button.getParent();
        // Climbs past any layouts in between; reaching the root with no row returns null.
        while (parent != null && !(parent instanceof PreferenceView)) {
            parent = parent.getParent();
        }
        return (PreferenceView) parent;
    }

    public CharSequence getValue() {
        // Empty text when the row has no value part.
        return valueView != null ? valueView.getText() : "";
    }

    public void setValue(String value) {
        if (valueView != null) {
            valueView.setText(value);
            // A null or empty value hides the value part.
            valueView.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
        }
    }

    public boolean isChecked() {
        return switchView != null && switchView.isChecked();
    }

    public void setChecked(boolean checked) {
        if (switchView != null) {
            switchView.setChecked(checked);
        }
    }

    /**
     * Shows the value (or the title, for a switch row) in the alert colour, for a setting changed
     * but not yet applied.
     */
    public void setAlert(boolean alert) {
        // A visible value takes the alert colour; otherwise the title does, as on a switch row or
        // a row with no value.
        TextView target = valueView != null && valueView.getVisibility() == VISIBLE ? valueView : titleView;
        if (target != null) {
            // Clearing sets dark grey, whatever colour the part had before.
            target.setTextColor(alert ? ALERT_COLOR : Color.DKGRAY);
        }
    }

    public static class Builder {

        private final Context context;
        /**
         * 0 means no layout, so build makes the default parts.
         */
        private int layoutId;
        private CharSequence title;
        private CharSequence summary;
        private String value;
        private boolean marked;
        /**
         * Set by setChecked or setOnCheckedChangeListener; decides whether the switch is shown.
         */
        private boolean withSwitch;
        private boolean checked;
        private CompoundButton.OnCheckedChangeListener checkListener;
        private View.OnClickListener clickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setLayout(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder setTitle(int resId) {
            // Resolved at once with the builder's context.
            title = context.getString(resId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setSummary(CharSequence summary) {
            this.summary = summary;
            return this;
        }

        public Builder setValue(String value) {
            this.value = value;
            return this;
        }

        /**
         * A marked row shows its title in bold.
         */
        public Builder setMarked(boolean marked) {
            this.marked = marked;
            return this;
        }

        public Builder setChecked(boolean checked) {
            withSwitch = true;
            this.checked = checked;
            return this;
        }

        public Builder setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
            withSwitch = true;
            checkListener = listener;
            return this;
        }

        public Builder setOnClickListener(View.OnClickListener listener) {
            clickListener = listener;
            return this;
        }

        public PreferenceView build() {
            PreferenceView view = new PreferenceView(context);
            // Full width and content height, for a LinearLayout parent.
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (layoutId != 0) {
                // Inflated into the row and attached, so the layout's views become the row's
                // children.
                LayoutInflater.from(context).inflate(layoutId, view, true);
            } else {
                addDefaultParts(view);
            }
            // Lookup works the same for inflated and default parts; a missing id leaves the field
            // null.
            view.titleView = view.findViewById(android.R.id.title);
            view.summaryView = view.findViewById(android.R.id.summary);
            view.valueView = view.findViewById(android.R.id.text1);
            view.switchView = view.findViewById(android.R.id.toggle);

            if (view.titleView != null) {
                view.titleView.setText(title);
                // A null typeface keeps the default family in bold or normal style.
                view.titleView.setTypeface(null, marked ? Typeface.BOLD : Typeface.NORMAL);
            }
            if (view.summaryView != null) {
                view.summaryView.setText(summary);
                view.summaryView.setVisibility(TextUtils.isEmpty(summary) ? GONE : VISIBLE);
            }
            // Goes through the row's own setter so an empty value hides the value part.
            view.setValue(value);
            if (view.switchView != null) {
                // Every default row has a switch, so it is hidden here unless one was requested.
                view.switchView.setVisibility(withSwitch ? VISIBLE : GONE);
                view.switchView.setChecked(checked);
                // The listener is set after the initial state, so setting that state does not call
                // it.
                view.switchView.setOnCheckedChangeListener(checkListener);
            }
            // An explicit click listener takes the place of the switch toggle.
            if (clickListener != null) {
                view.setOnClickListener(clickListener);
            } else if (withSwitch && view.switchView != null) {
                // A tap anywhere on the row flips the switch, which calls its check listener.
                view.setOnClickListener(v -> view.switchView.toggle());
            }
            return view;
        }

        private void addDefaultParts(PreferenceView view) {
            // 16dp padding in pixels, e.g. 48px at density 3.
            int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
            view.setOrientation(HORIZONTAL);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setPadding(pad, pad, pad, pad);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(VERTICAL);
            TextView titleView = new TextView(context);
            titleView.setId(android.R.id.title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            titleView.setTextColor(Color.DKGRAY);
            texts.addView(titleView);
            TextView summaryView = new TextView(context);
            summaryView.setId(android.R.id.summary);
            summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            summaryView.setTextColor(Color.GRAY);
            texts.addView(summaryView);
            // Width 0 with weight 1 gives the text column all the width left over after the value
            // and the switch.
            view.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            TextView valueView = new TextView(context);
            valueView.setId(android.R.id.text1);
            valueView.setTextColor(Color.DKGRAY);
            valueView.setGravity(Gravity.END);
            view.addView(valueView);

            // Always added; build hides it unless a switch was requested.
            Switch switchView = new Switch(context);
            switchView.setId(android.R.id.toggle);
            view.addView(switchView);
        }
    }
}
