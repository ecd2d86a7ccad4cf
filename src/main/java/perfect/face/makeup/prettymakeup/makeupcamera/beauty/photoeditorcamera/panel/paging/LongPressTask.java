/*
 * Runs once TouchHandler's long-press delay has passed. It decides whether the pressed look may
 * get a favorite menu and asks CameraCtrl to show it, in a mode chosen from the look's type,
 * purchase state or an asynchronous state check. The CameraCallback it hands over calls back into
 * addToFavorite or removeFromFavorite. These log an event, update PanelDataCenter and apply the
 * result to the item, adapter and panel on the main thread. Position, last event and panel are
 * read from the shared TouchHandler whenever each step runs, so later touches can change what a
 * pending callback sees. Every subscription is registered with the panel through addDisposable.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.paging;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter.LookType;
import android.app.Activity;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.pf.common.rx.RxUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTaskUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;

class LongPressTask implements Runnable {
    final TouchHandler handler;

    LongPressTask(final TouchHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        if (!this.canApplyLook()) {
            return;
        }
        final LookEffectItem.LookItem lookItem = this.handler.panel.lookAdapter.getLookItem(this.handler.position);
        // The position and the activity and fragment validity are checked again because this runs
        // delayed, after the view may have moved on or been torn down.
        if (this.handler.position != -1 && lookItem != null && PromisedTaskUtils.isActivityValid(this.handler.panel.getActivity()) && PromisedTaskUtils.isFragmentValid(this.handler.panel)) {
            final Activity activity = this.handler.panel.getActivity();
            // Cancel the pending touch sequence before the menu is shown, then start a new one
            activity.dispatchTouchEvent(MotionEvent.obtain(this.handler.lastEvent.getDownTime(), this.handler.lastEvent.getEventTime(), MotionEvent.ACTION_CANCEL, this.handler.lastEvent.getX(), this.handler.lastEvent.getY(), this.handler.lastEvent.getMetaState()));
            // Items needing a state check get their mode only when PanelDataCenter answers: 64
            // when true, 96 otherwise. That menu therefore appears after the ACTION_DOWN below has
            // already been dispatched.
            if (lookItem.needsStateCheck()) {
                this.handler.panel.addDisposable(PanelDataCenter.checkLookState(lookItem).observeOn(AndroidSchedulers.mainThread()).subscribe(aBoolean -> this.showFavoriteMenu(aBoolean ? 64 : 96, lookItem), RxUtils.ERROR_CONSUMER));
            } else if (IAPInfo.getInstance().isPurchased() && lookItem.type == LookType.MAKEUP_COLLECTION) {
                this.showFavoriteMenu(64, lookItem);
            } else if (!lookItem.isRestricted() && (lookItem.type != LookType.PREMIUM || IAPInfo.getInstance().isPurchased()) && (lookItem.type != LookType.MAKEUP_COLLECTION || IAPInfo.getInstance().isPurchased())) {
                this.showFavoriteMenu(32, lookItem);
            }
            // ACTION_DOWN is dispatched after the menu call with the same times and
            // coordinates.
            activity.dispatchTouchEvent(MotionEvent.obtain(this.handler.lastEvent.getDownTime(), this.handler.lastEvent.getEventTime(), MotionEvent.ACTION_DOWN, this.handler.lastEvent.getX(), this.handler.lastEvent.getY(), this.handler.lastEvent.getMetaState()));
        }
    }

    /**
     * Rejects position -1 (no touch yet) and 0. A null item fails the second clause, so it returns
     * false. An unpurchased premium look fails the first clause. A purchased makeup collection
     * passes even without long-press support. Any other look passes only when supportsLongPress is
     * true.
     */
    private boolean canApplyLook() {
        if (this.handler.position == -1 || this.handler.position == 0) {
            return false;
        }
        final LookEffectItem.LookItem lookItem = this.handler.panel.lookAdapter.getLookItem(this.handler.position);
        return (lookItem == null || lookItem.type != LookType.PREMIUM || IAPInfo.getInstance().isPurchased()) && ((lookItem != null && lookItem.type == LookType.MAKEUP_COLLECTION && IAPInfo.getInstance().isPurchased()) || (lookItem != null && (lookItem.supportsLongPress())));
    }

    private void showFavoriteMenu(final int menuMode, final LookEffectItem lookItem) {
        // Nothing is shown unless the controller is a CameraCtrl. The same isFavorite snapshot
        // goes to both the menu and the callback, so they agree on which action applies.
        if (this.handler.panel.cameraController instanceof CameraCtrl) {
            final boolean isFavorite = lookItem.isFavorite();
            ((CameraCtrl) this.handler.panel.cameraController).showFavoriteMenu(isFavorite, menuMode, new CameraCallback(this, isFavorite, lookItem), () -> this.showRewardAd());
        }
    }

    private void showRewardAd() {
        // The reward ad is shown only when ads are enabled and the permission check passes.
        if (this.handler.panel.adEnabled && PermissionChecker.of(this.handler.panel.getActivity()).pass()) {
            this.handler.panel.adHelper.show(this.handler.panel.getActivity(), 2000, false);
        }
    }

    void addToFavorite(final LookEffectItem lookItem) {
        // The event is sent before the guid check, so it is logged even when an empty guid means
        // nothing else changes.
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.LONG_PRESS_TO_FAVORITE, this.handler.panel.cameraController.getEventMode(), this.handler.panel.cameraController.getEventSource()).send();
        final String guid = lookItem.getGuid();
        if (!TextUtils.isEmpty(guid)) {
            // On success, the item is marked favorite, the panel is told favorites exist, the
            // adapter refreshes, listeners are notified and both preference flags are set. On
            // error it is only logged, and the item stays unchanged.
            this.handler.panel.addDisposable(PanelDataCenter.addFavoriteLook(guid).observeOn(AndroidSchedulers.mainThread()).subscribe(favoriteLookInfo -> {
                Log.b("LookEffectPanel", "addToFavorite succeed favoriteLookInfo: " + favoriteLookInfo.getLookGuid());
                lookItem.setFavorite(true);
                this.updateFavoriteState(true);
                LookPanelState.notifyFavoriteChanged(this.handler.panel, lookItem);
                this.saveFavoritePrefs();
            }, throwable -> Log.e("LookEffectPanel", "addToFavorite error: ", throwable)));
        }
    }

    private void saveFavoritePrefs() {
        PreferenceHelper.setFavoriteUpdated(true);
        PreferenceHelper.setFavoriteTabUpdated(true);
    }

    void removeFromFavorite(final LookEffectItem lookItem) {
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.REMOVE_FROM_FAVORITE, this.handler.panel.cameraController.getEventMode(), this.handler.panel.cameraController.getEventSource()).send();
        final String guid = lookItem.getGuid();
        if (!TextUtils.isEmpty(guid)) {
            // A null element in the pair counts as false. If nothing was removed, only the log
            // line runs.
            this.handler.panel.addDisposable(PanelDataCenter.removeFavoriteLook(guid).observeOn(AndroidSchedulers.mainThread()).subscribe(pair -> {
                final boolean removed = pair.first != null && pair.first;
                final boolean isLastFavorite = pair.second != null && pair.second;
                Log.b("LookEffectPanel", "removeFromFavorite succeed: " + removed);
                if (removed) {
                    lookItem.setFavorite(false);
                    // In the favorite category the row itself is handled by onFavoriteRemoved.
                    // Elsewhere, removing the last favorite clears the panel's has-favorites
                    // state, and any other removal just refreshes the adapter.
                    if (this.handler.panel.isFavoriteCategory()) {
                        this.onFavoriteRemoved(this.handler.position);
                    } else if (isLastFavorite) {
                        this.updateFavoriteState(false);
                    } else {
                        this.handler.panel.lookAdapter.refresh();
                    }
                    LookPanelState.notifyFavoriteChanged(this.handler.panel, lookItem);
                }
            }, throwable -> Log.e("LookEffectPanel", "removeFromFavorite error: ", throwable)));
        }
    }

    private void updateFavoriteState(final boolean hasFavorites) {
        this.handler.panel.setHasFavorites(hasFavorites);
        this.handler.panel.lookAdapter.refresh();
    }

    /**
     * The selected position is read before anything changes. If it equals the removed position,
     * for example both are 3, the panel falls back to applying position 0. Errors are only logged,
     * and the finally block still refreshes a visible panel.
     */
    private void onFavoriteRemoved(final int position) {
        final int selectedPosition = this.handler.panel.lookAdapter.getSelectedPosition();
        Log.b("LookEffectPanel", "Favorite remove position:" + position + ", selected position:" + selectedPosition);
        try {
            this.handler.panel.lookAdapter.hideItemNewMark(position);
            this.refreshCameraState();
            if (selectedPosition == position) {
                LookPanelState.applyPosition(this.handler.panel, 0, false, true);
            }
        } catch (Throwable t) {
            Log.d("LookEffectPanel", "onFavoriteRemoved error: ", t);
        } finally {
            if (this.handler.panel.lookAdapter.isVisible()) {
                this.handler.panel.refreshPanel();
            }
        }
    }

    private void refreshCameraState() {
        // Turns off both the effect and the look-applied state on the camera controller, for any
        // removal in the favorite category.
        this.handler.panel.cameraController.setEffectEnabled(false);
        this.handler.panel.cameraController.setLookApplied(false);
    }
}
