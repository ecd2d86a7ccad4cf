/*
 * Handles a long press on a look in the look panel. The touch listener posts it after a delay;
 * when it runs, it checks the pressed position and item, then asks the camera host to show a look
 * action menu whose flags depend on favorite support and favorite state. Menu choices return
 * through LookCameraCallback into addToFavorite and removeFromFavorite. Those send an analytics
 * event, update the favorite store asynchronously, and then update the item, adapter, panel
 * visibility and preferences on the main thread. All state is read through the shared
 * LookTouchListener, whose lastEvent and lookPosition must be set before run is called.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;

import com.pf.common.rx.RxUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTaskUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.favorite.FavoriteLookInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;

class LongPressRunnable implements Runnable {
    final LookTouchListener touchListener;

    LongPressRunnable(final LookTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void run() {
        if (!this.isPressValid()) {
            return;
        }

        final LookEffectItem.LookItem look = this.touchListener.panel.lookAdapter.getLook(this.touchListener.lookPosition);
        // The look is fetched again here, and both the activity and the panel fragment must still
        // be alive, because the runnable fires 250 ms after the press and the screen may be gone
        // by then.
        if (this.touchListener.lookPosition == -1 || look == null || !PromisedTaskUtils.isActivityAlive(this.touchListener.panel.getActivity()) || !PromisedTaskUtils.isFragmentAlive(this.touchListener.panel)) {
            return;
        }

        final Activity activity = this.touchListener.panel.getActivity();
        // Send an up event for the pending press, then a down event after the action is started
        activity.dispatchTouchEvent(MotionEvent.obtain(this.touchListener.lastEvent.getDownTime(), this.touchListener.lastEvent.getEventTime(), MotionEvent.ACTION_UP, this.touchListener.lastEvent.getX(), this.touchListener.lastEvent.getY(), this.touchListener.lastEvent.getMetaState()));

        // For looks that support favorites, the menu opens from the subscription callback once the
        // stored state arrives, not within this call; the subscription is registered with the
        // panel through addDisposable.
        if (look.isFavoriteSupported()) {
            this.touchListener.panel.addDisposable(PanelDataCenter.queryFavoriteState(look).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(final Boolean favorite) throws Exception {
                    LongPressRunnable.this.applyFavoriteState(look, favorite);
                }
            }, RxUtils.ERROR_CONSUMER));
        } else if (!look.isBuiltIn()) {
            // Non-built-in looks without favorite support still get the menu, with the edit action only;
            // built-in ones get none.
            this.runCameraAction(CameraCtrl.LOOK_ACTION_EDIT, look);
        }

        // Both synthetic events reuse the stored event's down time, event time, coordinates and
        // meta state rather than the current time.
        activity.dispatchTouchEvent(MotionEvent.obtain(this.touchListener.lastEvent.getDownTime(), this.touchListener.lastEvent.getEventTime(), MotionEvent.ACTION_DOWN, this.touchListener.lastEvent.getX(), this.touchListener.lastEvent.getY(), this.touchListener.lastEvent.getMetaState()));
    }

    /**
     * The queried favorite state only picks the flag; runCameraAction still takes the toggle
     * direction from item.isFavorite().
     */
    private void applyFavoriteState(final LookEffectItem.LookItem look, final Boolean favorite) throws Exception {
        // The flag passed to the menu depends on whether the look is currently a favorite: a
        // favorite gets the favorite action alone, any other look the edit action too.
        this.runCameraAction(favorite ? CameraCtrl.LOOK_ACTION_FAVORITE : CameraCtrl.LOOK_ACTION_FAVORITE | CameraCtrl.LOOK_ACTION_EDIT, look);
    }

    /**
     * Rejects -1, which is the listener's initial position, and position 0, before the adapter is
     * asked; then it requires a look that reports isLongPressable. For example, position 3 with a
     * long-pressable look passes, while position 0 fails at once.
     */
    private boolean isPressValid() {
        final boolean validPosition = this.touchListener.lookPosition != -1 && this.touchListener.lookPosition != 0;
        if (!validPosition) {
            return false;
        }

        final LookEffectItem.LookItem look = this.touchListener.panel.lookAdapter.getLook(this.touchListener.lookPosition);
        return look != null && look.isLongPressable();
    }

    /**
     * The menu opens only when the camera host is a CameraCtrl; otherwise the long press does
     * nothing. The favorite flag is read from the item now and fixed in LookCameraCallback, so a
     * later toggle adds or removes according to the state when the menu opened.
     */
    private void runCameraAction(final int flag, final LookEffectItem item) {
        if (this.touchListener.panel.cameraHost instanceof CameraCtrl) {
            final boolean isFavorite = item.isFavorite();
            ((CameraCtrl) this.touchListener.panel.cameraHost).showLookActions(isFavorite, flag, new LookCameraCallback(this, isFavorite, item), new Runnable() {
                @Override
                public void run() {
                    LongPressRunnable.this.showHint();
                }
            });
        }
    }

    /**
     * The hint is shown only when hints are enabled and the activity passes the permission check.
     */
    private void showHint() {
        if (this.touchListener.panel.hintEnabled && PermissionChecker.of(this.touchListener.panel.getActivity()).pass()) {
            this.touchListener.panel.hintDisplay.show(this.touchListener.panel.getActivity(), 2000, false);
        }
    }

    /**
     * The analytics event is recorded before the guid check, so a look with an empty or null guid
     * still counts as an attempt but is never written to favorites.
     */
    void addToFavorite(final LookEffectItem item) {
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.LONG_PRESS_TO_FAVORITE, this.touchListener.panel.cameraHost.getEventMode(), this.touchListener.panel.cameraHost.getEventSource()).send();
        final String skuId = item.getGuid();
        if (TextUtils.isEmpty(skuId)) {
            return;
        }

        this.touchListener.panel.addDisposable(PanelDataCenter.addFavoriteLook(skuId).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<FavoriteLookInfo>() {
            @Override
            public void accept(final FavoriteLookInfo favoriteLookInfo) throws Exception {
                LongPressRunnable.this.onAddedToFavorite(item, favoriteLookInfo);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(final Throwable throwable) throws Exception {
                logAddError(throwable);
            }
        }));
    }

    /**
     * The item is flagged first so that onFavoriteChanged sees the new state; then the panel is
     * shown with its selection reset, and the favorite badge preferences are set.
     */
    private void onAddedToFavorite(final LookEffectItem item, final FavoriteLookInfo favoriteLookInfo) throws Exception {
        Log.b("LookEffectPanel", "addToFavorite succeed favoriteLookInfo: " + favoriteLookInfo.getId());
        item.setFavorite(true);
        setPanelVisibleAndRefresh(true);
        this.touchListener.panel.onFavoriteChanged(item);
        this.markFavoriteShown();
    }

    private static void logAddError(final Throwable throwable) throws Exception {
        Log.e("LookEffectPanel", "addToFavorite error: ", throwable);
    }

    private void markFavoriteShown() {
        PreferenceHelper.setFavoriteAdded(true);
        PreferenceHelper.setShowFavoriteBadge(true);
    }

    /**
     * Works like addToFavorite: the event is sent first, an empty guid stops the change, and the
     * store's Pair result is handled on the main thread.
     */
    void removeFromFavorite(final LookEffectItem item) {
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.REMOVE_FROM_FAVORITE, this.touchListener.panel.cameraHost.getEventMode(), this.touchListener.panel.cameraHost.getEventSource()).send();

        final String skuId = item.getGuid();
        if (TextUtils.isEmpty(skuId)) {
            return;
        }

        this.touchListener.panel.addDisposable(PanelDataCenter.removeFavoriteLook(skuId).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Pair<Boolean, Boolean>>() {
            @Override
            public void accept(final Pair<Boolean, Boolean> result) throws Exception {
                onRemoveFavoriteResult(item, result);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(final Throwable throwable) throws Exception {
                logRemoveError(throwable);
            }
        }));
    }

    /**
     * Treats the Pair's first value as success and its second as the last-favorite flag, counting
     * null as false. After a success, if a look is selected, the entry at the listener's current
     * lookPosition is removed. Otherwise the panel is hidden when no favorites remain, or only its
     * selection is reset. A failure changes nothing.
     */
    private void onRemoveFavoriteResult(final LookEffectItem item, final Pair<Boolean, Boolean> result) throws Exception {
        final boolean succeed = result.first != null && result.first;
        final boolean isLastFavorite = result.second != null && result.second;
        Log.b("LookEffectPanel", "removeFromFavorite succeed: " + succeed);
        if (succeed) {
            item.setFavorite(false);
            if (this.touchListener.panel.hasSelectedLook()) {
                onFavoriteRemoved(this.touchListener.lookPosition);
            } else if (isLastFavorite) {
                setPanelVisibleAndRefresh(false);
            } else {
                this.touchListener.panel.lookAdapter.resetSelection();
            }
            this.touchListener.panel.onFavoriteChanged(item);
        }
    }

    private static void logRemoveError(final Throwable throwable) throws Exception {
        Log.e("LookEffectPanel", "removeFromFavorite error: ", throwable);
    }

    /**
     * Both the add and remove paths use this, so a visibility change always comes with a selection
     * reset.
     */
    private void setPanelVisibleAndRefresh(final boolean visible) {
        this.touchListener.panel.setPanelVisible(visible);
        this.touchListener.panel.lookAdapter.resetSelection();
    }

    /**
     * The selected position is read before removeLookAt, so the comparison uses indices from
     * before the removal. For example, selected 3 and removed 3 clears the effects and applies
     * look 0, while selected 5 and removed 3 leaves the effects alone. Errors are only logged, and
     * the finally block still runs.
     */
    private void onFavoriteRemoved(final int position) {
        // Get the currently selected look
        final int selectedPosition = this.touchListener.panel.lookAdapter.getSelectedPosition();
        Log.b("LookEffectPanel", "Favorite remove position:" + position + ", selected position:" + selectedPosition);
        try {
            this.touchListener.panel.lookAdapter.removeLookAt(position);
            // When the removed look was selected, look and makeup effects are cleared so the camera
            // does not keep showing it, and the look at position 0 is the fallback
            if (selectedPosition == position) {
                this.refreshCameraState();
                this.touchListener.panel.applyLook(0, false, true);
            }
        } catch (Throwable throwable) {
            Log.d("LookEffectPanel", "onFavoriteRemoved error: ", throwable);
        } finally {
            // If it is in edit mode, hide the panel after removing the look.
            if (this.touchListener.panel.lookAdapter.isEditing()) {
                this.touchListener.panel.hidePanel();
            }
        }

    }

    private void refreshCameraState() {
        this.touchListener.panel.cameraHost.setLookEffect(false);
        this.touchListener.panel.cameraHost.setMakeupEffect(false);
    }
}
