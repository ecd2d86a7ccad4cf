/*
 * Shows a full-screen dialog with a hint label, one text field and two labelled buttons, all set
 * through setters before the dialog is shown. onActivityCreated reads the stored fields and wires
 * the views. Each click passes the field's current text to the optional listener and dismisses
 * when there is no listener or the listener returns true. onStart stretches the window over the
 * screen and asks for the soft keyboard. onPause and onResume carry the typed text through
 * initialText, so it survives a pause.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs;

import static com.pf.common.check.NullChecks.nonNull;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pf.common.utility.PromisedTaskUtils;
import com.pf.common.utility.WindowUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseDialogFragment;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

public class HintInputTextDialog extends BaseDialogFragment {
    /**
     * Read once in onActivityCreated, so setHintResId must be called before the view is set up.
     */
    private int hintResId;
    private EditText inputEditText;
    /**
     * Zero or a negative value leaves the field unlimited; for example 20 installs
     * LengthFilter(20), which cuts typed or pasted text to 20 characters.
     */
    private int maxLength = 0;
    /**
     * Holds the text to put back in onResume; onPause refreshes it from the field, and
     * setInitialText turns null into an empty string.
     */
    private String initialText;

    private int button1TextResId;
    private int button2TextResId;

    /**
     * Optional; while it is null, every button or root click simply dismisses.
     */
    private InputActionListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		Window window = nonNull(dialog.getWindow());
		// Window features must be requested before content is added, so this is done right after
		// the dialog is created.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		return dialog;
	}

	@Override
	protected void applyWindowStyle() {
        // The style follows the host window: a full-screen host gets the full-screen dialog style.
        // Nothing is set while PromisedTaskUtils reports the activity as not alive.
        if (PromisedTaskUtils.isAlive(getActivity()))
            setStyle(STYLE_NO_FRAME, WindowUtils.isFullScreen(getActivity().getWindow()) ? R.style.FullScreenHintInputTextDialog : R.style.NonFullScreenWindow);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.hint_input_text_dialog, container);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        Window window = nonNull(getDialog().getWindow());
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View root = nonNull(getView());

        TextView tv = (TextView)root.findViewById(R.id.hintTextView);
        tv.setText(hintResId);

        inputEditText = (EditText)root.findViewById(R.id.inputEditText);
        if (maxLength>0)
            inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

        TextView button;

        button = (TextView)root.findViewById(R.id.dialogButtonText1);
        button.setText(button1TextResId);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A listener returning false keeps the dialog open, for example to reject the
                // entered text.
                if (listener==null || listener.onButton1Click(v, inputEditText.getText().toString()))
                    dismiss();
            }
        });

        button = (TextView)root.findViewById(R.id.dialogButtonText2);
        button.setText(button2TextResId);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener==null || listener.onButton2Click(v, inputEditText.getText().toString()))
                    dismiss();
            }
        });

        // The body consumes every touch, so taps inside it do not reach the root's click listener
        // and dismiss the dialog.
        root.findViewById(R.id.dialogBody).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // prevent bubbling
                return true;
            }
        });

        // The root fills the window (see onStart), so a tap outside the body lands here and is
        // reported through onRootClick.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener==null || listener.onRootClick(v, inputEditText.getText().toString()))
                    dismiss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();
        if(window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // MATCH_PARENT in both directions lets the root catch taps anywhere outside the body.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
            // ALWAYS_VISIBLE raises the keyboard when the window gets focus; ADJUST_NOTHING stops
            // the layout from resizing or panning for it.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        inputEditText.setText(initialText);
        // Selecting everything lets the first keystroke replace the restored text.
        inputEditText.selectAll();
    }

    @Override
    public void onPause()
    {
        // Saved before the pause so the next onResume restores what the user typed rather than the
        // original text.
        initialText = inputEditText.getText().toString();
        super.onPause();
    }

    public void setHintResId(int resId) {
        hintResId = resId;
    }

    public void setInitialText(String initialText){
        if(initialText == null) {
            initialText = "";
        }
        this.initialText = initialText;
    }

    public void setMaxLength(int length) {
        maxLength = length;
    }

    public void setButton1TextResId(int resId) {
        button1TextResId = resId;
    }

    public void setButton2TextResId(int resId) {
        button2TextResId = resId;
    }

    public void setListener(InputActionListener l) {
        listener = l;
    }

    /**
     * Each callback gets the clicked view and current text and returns true to dismiss the dialog.
     */
    public interface InputActionListener {
        boolean onButton1Click(View view, String text);
        boolean onButton2Click(View view, String text);
        boolean onRootClick(View view, String text);
    }

}
