/*
 * A SeekBar whose accessibility output is replaced by one spoken string made of its content
 * description plus its progress. Both event hooks strip the default text, description and item
 * counts, then queue an announcement when the bar gains accessibility focus or is selected. A
 * pluggable ProgressConverter decides which number is spoken and defaults to the raw progress. The
 * change listener is routed through a forwarding wrapper.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;

import com.pf.common.AppContext;
import com.pf.common.utility.Log;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.AccessibilityHelper;

// Overrides the accessibility callbacks to control what is announced for the SeekBar.
@SuppressLint("AppCompatCustomView")
public class AccessibilitySeekBar extends SeekBar {
    private static final ProgressConverter IDENTITY_CONVERTER = AccessibilitySeekBar::toIdentityProgress;

    private SeekBar.OnSeekBarChangeListener progressListener;
    private ProgressConverter converter = IDENTITY_CONVERTER;

    public AccessibilitySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccessibilitySeekBar(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
    }

    /**
     * A null converter restores the identity one, so converter is never null when an announcement
     * runs; e.g. a converter p -> p - 50 makes progress 75 speak as 25.
     */
    public void setConverter(final ProgressConverter converter) {
        this.converter = (converter == null) ? IDENTITY_CONVERTER : converter;
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        progressListener = listener;
        // The forwarder is installed even for a null listener and reads progressListener at call
        // time, so with a null listener every callback is a no-op.
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progressListener != null) {
                    progressListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (progressListener != null) {
                    progressListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (progressListener != null) {
                    progressListener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reporting the plain View class keeps accessibility services from describing the control
        // as a seek bar.
        info.setClassName(View.class.getName());
        // Do not need to apply content description.
        info.setContentDescription(null);
    }

    @Override
    public void onInitializeAccessibilityEvent(final AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // Do not need to apply content description and clear SeekBar text.
        event.setContentDescription(null);
        // The text list is cleared so nothing from the default SeekBar event is spoken; the queued
        // announcement supplies the wording instead.
        event.getText().clear();
        // Override item number to -1 for complete disable SeekBar item count announcement.
        event.setItemCount(-1);
        event.setCurrentItemIndex(-1);

        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
                // Focus queues the announcement through AppContext.post rather than speaking
                // inside this callback; e.g. description "Smoothness" at progress 40 with the
                // default converter announces "Smoothness 40".
                AppContext.post(this::announceProgressOnFocus);
        }
        Log.d("AccessibilitySeekBar", "onInitializeAccessibilityEvent " + event.getEventType());
    }

    private void announceProgressOnFocus() {
        AccessibilityHelper.announceForAccessibility(this, getContentDescription() + " " + converter.toAccessibilityProgress(getProgress()));
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);
        // Do not need to apply content description and clear SeekBar text.
        event.setContentDescription(null);
        event.getText().clear();
        // Override item number to -1 for complete disable SeekBar item count announcement.
        event.setItemCount(-1);
        event.setCurrentItemIndex(-1);

        switch (event.getEventType()) {
            // Announce the current progress when the view is selected.
            case AccessibilityEvent.TYPE_VIEW_SELECTED:
                // Same announcement as on focus, queued for a selection event.
                AppContext.post(this::announceProgressOnSelect);
        }
        Log.d("AccessibilitySeekBar", "onPopulateAccessibilityEvent " + event.getEventType());
    }

    private void announceProgressOnSelect() {
        AccessibilityHelper.announceForAccessibility(this, getContentDescription() + " " + converter.toAccessibilityProgress(getProgress()));
    }

    private static int toIdentityProgress(final int progress) {
        return progress;
    }

    @FunctionalInterface
    public interface ProgressConverter {
        int toAccessibilityProgress(int progress);
    }
}
