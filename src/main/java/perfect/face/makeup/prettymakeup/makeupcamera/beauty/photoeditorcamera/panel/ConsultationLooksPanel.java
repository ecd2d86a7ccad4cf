/*
 * Looks panel for consultation that adds a selecting mode and blocks touches on looks while
 * consultation is locked. A long press on a selectable look enters selecting mode and shows a
 * barrier over the list. A barrier touch that does not trigger the menu leaves selecting mode, and
 * so does a long press while selecting. While consultation is enabled but not unlocked, item
 * touches are swallowed and a confirmed single tap shows a message asking the user to turn to the
 * beauty advisor.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import ui.BarrierView;

public final class ConsultationLooksPanel extends LookEffectPanel implements FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnItemLongClickListener {

    @Override
    public boolean onItemClick(View view, int position) {
        // Item clicks are handled entirely by the base panel's handleItemClick.
        return handleItemClick(view, position);
    }

    @Override
    public void onItemLongClick(int position) {
        // The data may be null; it is only checked on the path that enters selecting mode.
        LookEffectItem.LookItemData data = getLookAdapter().getItemData(position);
        if (getLookAdapter().isSelecting()) {
            // in selecting mode
            exitSelecting();
        } else {
            // not in selecting mode
            // enter selecting mode and add a touch listener
            if (data != null && data.isSelectable()) {
                // The barrier is shown before selecting mode is turned on, and it sends its
                // touches to touchCallback.
                cameraView.showBarrier(getListView(), touchCallback);
                getLookAdapter().setSelecting(true);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_camera_consultation_looks;
    }

    @Override
    protected LookEffectAdapter.TouchCallback getTouchCallback() {
        return touchListener;
    }

    private final LookEffectAdapter.TouchCallback touchListener = new LookEffectAdapter.TouchCallback() {
        GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                showMessage(R.string.ask_your_beauty_advisor_for_help);
                return true;
            }

        });

        @Override
        public boolean onTouch(View v, MotionEvent event, int position) {
            // Returning false lets the item handle touches normally when consultation is off or
            // already unlocked.
            if (!consultationState.isEnabled() || consultationState.isUnlocked()) {
                return false;
            }

            gestureDetector.onTouchEvent(event);
            return true;
        }
    };

    private final BarrierView.TouchListener touchCallback = (view, event, triggerMenu) -> handleTouch(view, event, triggerMenu);

    private boolean handleTouch(View view, MotionEvent event, boolean triggerMenu) {
        // Touches that trigger the menu are not consumed here; any other barrier touch ends
        // selecting mode and is consumed.
        if (triggerMenu) {
            return false;
        }

        exitSelecting();
        return true;
    }
}
