/*
 * Builds a message dialog from settings gathered by a builder. The builder's setters only store
 * values; create hands the builder to the private constructor, which inflates the given layout or
 * builds a default one in code. It then looks up each part by framework id, shows or hides it from
 * the stored values, and wires each button through bindButton. The input and check box it finds
 * are kept, so the InputListener and CheckedClickListener subclasses can read them when a button
 * is clicked. show can keep the activity's system UI flags while the window appears.
 */
package ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * The app's message dialog: an optional title, a message, up to three buttons, and optionally a
 * check box, a text input or a single-choice list. Made by {@link Builder}.
 * <p>
 * A layout given to the builder (setLayout, setContentLayout) supplies the parts through the
 * framework ids: title, message, edit, checkbox, list, and button1 (positive), button2 (negative),
 * button3 (neutral). A part the layout lacks is not shown. Without a layout the dialog builds the
 * same parts itself. Every button dismisses the dialog after its listener ran.
 */
public class AlertDialog extends BaseDialog {

    /** Button style: the emphasised action. */
    public static final int STYLE_DEFAULT = 0;
    /** Button style: the secondary action, drawn muted. */
    public static final int STYLE_SECONDARY = 1;

    /**
     * Null when the content has no view with the edit id; getInputText then returns an empty
     * string.
     */
    private final EditText input;
    /**
     * Null when the content has no check box; isChecked then returns false.
     */
    private final CheckBox checkBox;
    /**
     * Fixed at construction and read only by show to choose the immersive path.
     */
    private final boolean immersive;

    private AlertDialog(final Builder b) {
        super(b.activity, 0);
        immersive = b.immersive;
        // setCanceledOnTouchOutside below is this class's override, so the default content's
        // backdrop handler sees the same setting the builder gave.
        setCancelable(b.cancelable);
        setCanceledOnTouchOutside(b.canceledOnTouchOutside);
        if (b.dismissListener != null) {
            setOnDismissListener(b.dismissListener);
        }

        // A layout id of 0 means no layout was given, so the parts are built in code; an inflated
        // layout may lack any part, and each lookup below handles null by skipping that part.
        View content = b.layoutId != 0
                ? LayoutInflater.from(getContext()).inflate(b.layoutId, null)
                : buildDefaultContent();

        TextView title = content.findViewById(android.R.id.title);
        if (title != null) {
            // The title shows only if no title-hiding setter was called and it has text; the text
            // is set even when hidden. For example, setTitle("Hi") followed by setDefaultStyle
            // still leaves the title gone.
            boolean show = b.titleVisible && !TextUtils.isEmpty(b.title);
            title.setVisibility(show ? View.VISIBLE : View.GONE);
            title.setText(b.title);
            // Null keeps the colour from the layout or the default content.
            if (b.titleColor != null) {
                title.setTextColor(b.titleColor);
            }
        }
        TextView message = content.findViewById(android.R.id.message);
        if (message != null) {
            // An empty or null message hides the view.
            message.setVisibility(TextUtils.isEmpty(b.message) ? View.GONE : View.VISIBLE);
            message.setText(b.message);
            // The warning style paints the message red, overriding any colour from the layout.
            if (b.warning) {
                message.setTextColor(Color.RED);
            }
        }

        input = content.findViewById(android.R.id.edit);
        if (input != null) {
            // Hidden unless withEditText or enableInput was called, though its other settings are
            // still applied.
            input.setVisibility(b.withInput ? View.VISIBLE : View.GONE);
            input.setSingleLine(b.singleLine);
            if (b.keyListener != null) {
                input.setKeyListener(b.keyListener);
            }
            // Explicit filters replace the length limit entirely; the limit is used only when no
            // filters were set and it is above 0, so a limit of 20 lets at most 20 characters in.
            if (b.filters != null) {
                input.setFilters(b.filters);
            } else if (b.inputMaxLength > 0) {
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(b.inputMaxLength)});
            }
            input.setHint(b.hint);
            input.setText(b.inputText);
            // Places the cursor after the preset text; skipped when none was set.
            if (b.inputText != null) {
                input.setSelection(input.getText().length());
            }
        }
        checkBox = content.findViewById(android.R.id.checkbox);
        if (checkBox != null) {
            // Shown only after setStyleCheckBox or one of its aliases.
            checkBox.setVisibility(b.withCheckBox ? View.VISIBLE : View.GONE);
            checkBox.setText(b.checkBoxText);
        }

        ListView list = content.findViewById(android.R.id.list);
        if (list != null) {
            // Without items the list stays hidden; with them, rows use the single-choice layout so
            // the checked row shows its mark.
            if (b.items == null) {
                list.setVisibility(View.GONE);
            } else {
                list.setVisibility(View.VISIBLE);
                list.setAdapter(new ArrayAdapter<>(getContext(),
                        android.R.layout.simple_list_item_single_choice, b.items));
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // The builder's default of -1 leaves no row checked.
                if (b.checkedItem >= 0) {
                    list.setItemChecked(b.checkedItem, true);
                }
                // Copied to a local so the lambda captures only the listener, not the builder.
                final DialogInterface.OnClickListener itemListener = b.itemListener;
                // A row click reports the position with this dialog as the DialogInterface and,
                // unlike the buttons, does not dismiss.
                list.setOnItemClickListener((parent, view, position, id) -> {
                    if (itemListener != null) {
                        itemListener.onClick(this, position);
                    }
                });
            }
        }

        // Positive, negative and neutral map to button1, button2 and button3; the neutral button
        // always gets the secondary style.
        bindButton(content.findViewById(android.R.id.button1), b.positiveText, b.positiveListener,
                DialogInterface.BUTTON_POSITIVE, b.positiveStyle);
        bindButton(content.findViewById(android.R.id.button2), b.negativeText, b.negativeListener,
                DialogInterface.BUTTON_NEGATIVE, b.negativeStyle);
        bindButton(content.findViewById(android.R.id.button3), b.neutralText, b.neutralListener,
                DialogInterface.BUTTON_NEUTRAL, STYLE_SECONDARY);

        // Set after every part is bound, so the dialog shows the fully configured tree.
        setContentView(content);
    }

    /**
     * A missing view or one that is not a TextView is ignored; a null text hides the button;
     * otherwise text, weight, colour and click handler are set.
     */
    private void bindButton(View view, CharSequence text, final DialogInterface.OnClickListener listener,
                            final int which, int style) {
        if (!(view instanceof TextView)) {
            return;
        }
        TextView button = (TextView) view;
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setText(text);
        // STYLE_DEFAULT is bold and any other value normal weight; only STYLE_SECONDARY also turns
        // grey, so an unknown style keeps the layout's colour.
        button.setTypeface(null, style == STYLE_DEFAULT ? Typeface.BOLD : Typeface.NORMAL);
        if (style == STYLE_SECONDARY) {
            button.setTextColor(Color.GRAY);
        }
        // The listener runs first with the button's which constant, then the dialog is dismissed
        // whether or not a listener was given.
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(this, which);
            }
            dismiss();
        });
    }

    /**
     * Dimmed full-screen frame holding a white card: title, message, input, check box, list and a
     * row of buttons at the end (neutral, negative, positive).
     */
    private View buildDefaultContent() {
        android.content.Context context = getContext();
        // 24dp pads three sides of the card and sets its side margins below; the bottom gets 8dp.
        int pad = dp(24);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.WHITE);
        card.setPadding(pad, pad, pad, dp(8));

        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.BLACK);
        title.setPadding(0, 0, 0, dp(12));
        card.addView(title);

        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        message.setTextColor(Color.DKGRAY);
        card.addView(message);

        EditText edit = new EditText(context);
        edit.setId(android.R.id.edit);
        card.addView(edit);

        CheckBox check = new CheckBox(context);
        check.setId(android.R.id.checkbox);
        card.addView(check);

        ListView list = new ListView(context);
        list.setId(android.R.id.list);
        // Height 0 with weight 1 lets the list take whatever height the card has left.
        card.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, dp(16), 0, 0);
        // Added in this order inside an end-aligned row, so the positive button comes last in
        // layout order.
        for (int id : new int[]{android.R.id.button3, android.R.id.button2, android.R.id.button1}) {
            TextView button = new TextView(context);
            button.setId(id);
            button.setAllCaps(true);
            button.setTextColor(Color.rgb(0xE9, 0x4E, 0x77));
            button.setPadding(dp(12), dp(12), dp(12), dp(12));
            buttons.addView(button);
        }
        card.addView(buttons);

        FrameLayout root = new FrameLayout(context);
        // Dims whatever lies behind the full-size frame that holds the card.
        root.setBackgroundColor(0x99000000);
        // The card is 320dp wide, capped at the screen width less 24dp on each side; at density 2
        // on a 720px screen, 640 against 720 - 96 = 624 gives 624px.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                Math.min(dp(320), context.getResources().getDisplayMetrics().widthPixels - pad * 2),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(card, lp);
        // A tap on the dimmed area cancels only when cancelling on touch outside was turned on.
        root.setOnClickListener(v -> {
            if (isCancelableOnTouchOutside) {
                cancel();
            }
        });
        // The clickable card takes its own taps, so a tap inside it never reaches the backdrop's
        // cancel handler.
        card.setClickable(true);
        return root;
    }

    /**
     * Mirrors each value passed to setCanceledOnTouchOutside for the backdrop handler; false until
     * set.
     */
    private boolean isCancelableOnTouchOutside;

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        isCancelableOnTouchOutside = cancel;
        super.setCanceledOnTouchOutside(cancel);
    }

    private int dp(int value) {
        // Converts dp to whole pixels by display density; 24dp at density 2.75 gives 66px.
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * An immersive dialog keeps the activity's system UI flags: the window is shown unfocusable,
     * takes the flags, and only then may take focus, so the bars do not come back.
     */
    @Override
    public void show() {
        // Falls back to a plain show when not immersive, or when the window or activity is
        // missing.
        if (!immersive || getWindow() == null || getActivity() == null) {
            super.show();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        // The activity's flags are copied while the window still cannot take focus, before the
        // flag is cleared.
        getWindow().getDecorView().setSystemUiVisibility(
                getActivity().getWindow().getDecorView().getSystemUiVisibility());
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    String getInputText() {
        return input != null ? input.getText().toString() : "";
    }

    boolean isChecked() {
        return checkBox != null && checkBox.isChecked();
    }

    /**
     * Button listener that gets the text of the dialog's input field.
     */
    public abstract static class InputListener implements DialogInterface.OnClickListener {

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // The cast requires this listener to be attached to an AlertDialog; with any other
            // dialog it throws ClassCastException. The text is read at click time, before
            // bindButton dismisses the dialog.
            onInput(dialog, which, ((AlertDialog) dialog).getInputText());
        }

        public abstract void onInput(DialogInterface dialog, int which, String input);
    }

    /**
     * Adds nothing; it serves as the parameter type of setPositiveInputButton.
     */
    public abstract static class InputCallback extends InputListener {
    }

    /**
     * Button listener that gets whether the dialog's check box is ticked.
     */
    public abstract static class CheckedClickListener implements DialogInterface.OnClickListener {

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // Same cast rule as InputListener; the tick is read before the dialog is dismissed,
            // and is false when the content has no check box.
            onClick(dialog, which, ((AlertDialog) dialog).isChecked());
        }

        public abstract void onClick(DialogInterface dialog, int which, boolean checked);
    }

    /**
     * Adds nothing; it serves as the parameter type of setCheckboxPositiveButton.
     */
    public abstract static class CheckboxListener extends CheckedClickListener {
    }

    /**
     * Adds nothing; it serves as the parameter type of setPositiveCheckableButton.
     */
    public abstract static class OnCheckableClickListener extends CheckedClickListener {
    }

    /**
     * Same as {@link Builder}.
     */
    public static class AlertDialogBuilder extends Builder {

        public AlertDialogBuilder(Activity activity) {
            super(activity);
        }
    }

    /**
     * Every setter returns this for chaining; each create reads the current values into a new
     * dialog, so one builder can make several dialogs.
     */
    public static class Builder {

        private final Activity activity;
        /**
         * 0 means no layout; the dialog then builds its own content.
         */
        private int layoutId;
        private CharSequence title;
        private boolean titleVisible = true;
        /**
         * Null keeps the layout's title colour; setTitleColor boxes the int into it.
         */
        private Integer titleColor;
        private CharSequence message;
        private boolean warning;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private CharSequence neutralText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener neutralListener;
        private int positiveStyle = STYLE_DEFAULT;
        /**
         * The negative button defaults to the muted style, the positive one to the emphasised
         * style.
         */
        private int negativeStyle = STYLE_SECONDARY;
        private boolean cancelable = true;
        /**
         * Off by default, unlike cancelable, which starts true.
         */
        private boolean canceledOnTouchOutside;
        private DialogInterface.OnDismissListener dismissListener;
        private boolean immersive;
        private boolean withCheckBox;
        private CharSequence checkBoxText;
        private boolean withInput;
        private boolean singleLine;
        private CharSequence inputText;
        private CharSequence hint;
        private int inputMaxLength;
        private KeyListener keyListener;
        private InputFilter[] filters;
        /**
         * Null hides the list; a non-null list goes to the adapter as given.
         */
        private List<? extends CharSequence> items;
        /**
         * -1 means no row is preselected.
         */
        private int checkedItem = -1;
        private DialogInterface.OnClickListener itemListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        private String text(int resId) {
            // Resolves the string resource through the activity when the setter is called, not
            // when the dialog is built.
            return activity.getString(resId);
        }

        /**
         * The default look: a message with buttons and no title.
         */
        public Builder setDefaultStyle() {
            titleVisible = false;
            return this;
        }

        /** {@link #setDefaultStyle()}, the name the camera panels call. */
        public Builder d() {
            return setDefaultStyle();
        }

        /** {@link #setMessage(int)}. */
        public Builder g(int resId) {
            return setMessage(resId);
        }

        /** {@link #setPositiveButton(int, DialogInterface.OnClickListener)}. */
        public Builder c(int resId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(resId, listener);
        }

        /** {@link #show()}. */
        public AlertDialog h() {
            return show();
        }

        /**
         * This and each method after it down to setup only call setDefaultStyle, whose one effect
         * is hiding the title.
         */
        public Builder withDefaults() {
            return setDefaultStyle();
        }

        public Builder withDefaultStyle() {
            return setDefaultStyle();
        }

        public Builder defaultStyle() {
            return setDefaultStyle();
        }

        public Builder applyDefaultStyle() {
            return setDefaultStyle();
        }

        public Builder applyDefaults() {
            return setDefaultStyle();
        }

        public Builder applyAlertStyle() {
            return setDefaultStyle();
        }

        public Builder useDefaultStyle() {
            return setDefaultStyle();
        }

        public Builder setStyleDefault() {
            return setDefaultStyle();
        }

        public Builder setDefaultTheme() {
            return setDefaultStyle();
        }

        public Builder setup() {
            return setDefaultStyle();
        }

        /**
         * A message with a positive and a negative button, no title.
         */
        public Builder useTwoButtons() {
            return setDefaultStyle();
        }

        /**
         * Same effect as setDefaultStyle; the five methods after it delegate here.
         */
        public Builder noTitle() {
            titleVisible = false;
            return this;
        }

        public Builder setNoTitle() {
            return noTitle();
        }

        public Builder withoutTitle() {
            return noTitle();
        }

        public Builder hideTitle() {
            return noTitle();
        }

        public Builder removeTitle() {
            return noTitle();
        }

        public Builder messageOnly() {
            return noTitle();
        }

        /**
         * Undoes any of the title-hiding setters, including warningStyle and setStyleCheckBox, if
         * called after them.
         */
        public Builder showTitle() {
            titleVisible = true;
            return this;
        }

        /**
         * The message is drawn as a warning.
         */
        public Builder warningStyle() {
            // Also hides the title, as setDefaultStyle does.
            titleVisible = false;
            warning = true;
            return this;
        }

        public Builder setLayout(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder setContentLayout(int layoutId) {
            return setLayout(layoutId);
        }

        public Builder setTitle(int resId) {
            // The string is looked up now, so the resource must exist at this call.
            return setTitle(text(resId));
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitleText(CharSequence title) {
            return setTitle(title);
        }

        public Builder setTitleColor(int color) {
            titleColor = color;
            return this;
        }

        public Builder setMessage(int resId) {
            return setMessage(text(resId));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder message(int resId) {
            return setMessage(resId);
        }

        public Builder setMessageResource(int resId) {
            return setMessage(resId);
        }

        public Builder setMessageText(CharSequence message) {
            return setMessage(message);
        }

        public Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(text(resId), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder positiveButton(int resId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(resId, listener);
        }

        /**
         * This and the next two overloads accept only the matching listener subclass and store it
         * as the positive listener.
         */
        public Builder setPositiveInputButton(int resId, InputCallback listener) {
            return setPositiveButton(resId, listener);
        }

        public Builder setCheckboxPositiveButton(int resId, CheckboxListener listener) {
            return setPositiveButton(resId, listener);
        }

        public Builder setPositiveCheckableButton(int resId, OnCheckableClickListener listener) {
            return setPositiveButton(resId, listener);
        }

        public Builder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(text(resId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder negativeButton(int resId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(resId, listener);
        }

        public Builder setNeutralButton(int resId, DialogInterface.OnClickListener listener) {
            return setNeutralButton(text(resId), listener);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            neutralText = text;
            neutralListener = listener;
            return this;
        }

        public Builder setPositiveButtonStyle(int style) {
            positiveStyle = style;
            return this;
        }

        public Builder setNegativeButtonStyle(int style) {
            negativeStyle = style;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Same as setCancelable(true), which is already the default.
         */
        public Builder setCancelable() {
            return setCancelable(true);
        }

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            canceledOnTouchOutside = cancel;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dismissListener = listener;
            return this;
        }

        /**
         * An immersive dialog leaves the activity's hidden system bars hidden.
         */
        public Builder setImmersive(boolean immersive) {
            // Read by the dialog's show to keep the activity's system UI flags.
            this.immersive = immersive;
            return this;
        }

        public Builder setStyleCheckBox() {
            // Hides the title as well as showing the check box; call showTitle afterwards to keep
            // a title.
            titleVisible = false;
            withCheckBox = true;
            return this;
        }

        public Builder enableCheckbox() {
            return setStyleCheckBox();
        }

        public Builder withCheckbox() {
            return setStyleCheckBox();
        }

        public Builder setCheckBoxText(int resId) {
            checkBoxText = text(resId);
            return this;
        }

        public Builder setCheckboxText(int resId) {
            return setCheckBoxText(resId);
        }

        public Builder withEditText() {
            withInput = true;
            return this;
        }

        public Builder enableInput() {
            return withEditText();
        }

        public Builder singleLineInput() {
            return setSingleLine(true);
        }

        public Builder setSingleLine(boolean singleLine) {
            this.singleLine = singleLine;
            return this;
        }

        public Builder setInputText(CharSequence text) {
            inputText = text;
            return this;
        }

        /**
         * 0 or a negative value means no limit; ignored once setFilters has given filters.
         */
        public Builder setInputMaxLength(int maxLength) {
            inputMaxLength = maxLength;
            return this;
        }

        public Builder setHint(CharSequence hint) {
            this.hint = hint;
            return this;
        }

        public Builder setKeyListener(KeyListener keyListener) {
            this.keyListener = keyListener;
            return this;
        }

        /**
         * Non-null filters replace the max-length limit.
         */
        public Builder setFilters(InputFilter[] filters) {
            this.filters = filters;
            return this;
        }

        /**
         * A single-choice list; a click on a row calls the listener with the row's index and
         * leaves the dialog open.
         */
        public Builder setSingleChoiceItems(List<? extends CharSequence> items, int checkedItem,
                                                       DialogInterface.OnClickListener listener) {
            this.items = items;
            this.checkedItem = checkedItem;
            this.itemListener = listener;
            return this;
        }

        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem,
                                                       DialogInterface.OnClickListener listener) {
            // Arrays.asList wraps the array as a fixed-size list backed by it.
            return setSingleChoiceItems(Arrays.asList(items), checkedItem, listener);
        }

        public Builder setChoiceItems(List<? extends CharSequence> items, int checkedItem,
                                                 DialogInterface.OnClickListener listener) {
            return setSingleChoiceItems(items, checkedItem, listener);
        }

        public AlertDialog create() {
            // Each call builds a new dialog from the builder's current values without showing it.
            return new AlertDialog(this);
        }

        public AlertDialog build() {
            return create();
        }

        public AlertDialog show() {
            // Creates and shows in one step; the dialog is returned so the caller can dismiss it
            // later.
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
