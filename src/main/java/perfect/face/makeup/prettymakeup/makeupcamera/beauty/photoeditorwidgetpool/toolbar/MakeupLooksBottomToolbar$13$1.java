/*
 * Long-press handler for a looks list item, posted by the touch listener after its delay. It
 * checks that the pressed look can be used, then shows EditViewActivity's look action menu with
 * flags chosen from the item's editability, ownership and purchase state. An up event is
 * dispatched before the menu and a down event after it. Favourite add and remove go through
 * PanelDataCenter as Rx streams observed on the main thread, and each subscription is passed to
 * access$3400 on the toolbar. Their results update the adapter, the favourite tab and the red-dot
 * preferences.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import android.app.Activity;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKSavingPageEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.lookspanel.LookItemView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.lookspanel.LooksImageAdapter;

class MakeupLooksBottomToolbar$13$1 implements Runnable
{
    final MakeupLooksBottomToolbar$13 this$1;
    
    MakeupLooksBottomToolbar$13$1(final MakeupLooksBottomToolbar$13 this$1) {
        this.this$1 = this$1;
    }
    
    /**
     * Position -1, the listener's initial value, and position 0 are rejected. A look that needs a
     * download must already be downloaded, and a paid item needs a subscription. Subscribers'
     * subscription-only items are accepted at once. Otherwise a look that needs an update must
     * also be downloaded.
     */
    private boolean canApplyLook() {
        if (this.this$1.position == -1 || this.this$1.position == 0) {
            return false;
        }
        final YMKPrimitiveData.LookInfo look = this.this$1.toolbar.getLooksAdapter().getLook(this.this$1.position);
        if (look.isDownloadRequired() && !look.isDownloaded()) {
            return false;
        }
        final LooksImageAdapter.LookItemInfo itemInfo = this.this$1.toolbar.getLooksAdapter().getItemInfo(this.this$1.position);
        if (itemInfo != null && itemInfo.isPaid() && !IAPInfo.getInstance().isSubscribed()) {
            return false;
        }
        // This is reached only for unpaid items or paid items with a subscriber, so the early true
        // skips the update check just for subscribers on subscription-only items. A null itemInfo
        // falls through to that check.
        if (itemInfo != null && itemInfo.isSubscriptionOnly() && IAPInfo.getInstance().isSubscribed()) {
            return true;
        }
        boolean b = true;
        if (look.isUpdateRequired() && !look.isDownloaded()) {
            b = false;
        }
        return b;
    }
    
    /**
     * Nothing happens unless the host is an EditViewActivity. The favourite state is read once and
     * handed to the listener, so the menu toggles from the state at the time it opened.
     */
    private void applyLookWithEffect(final int flags) {
        if (this.this$1.toolbar.getActivity() instanceof EditViewActivity) {
            final boolean isFavorite = this.this$1.toolbar.getLooksAdapter().isFavorite(this.this$1.position);
            ((EditViewActivity) this.this$1.toolbar.getActivity()).showLookActionMenu(isFavorite, flags, new MakeupLooksBottomToolbar$13$1$1(this, isFavorite));
        }
    }
    
    final void addToFavorite() {
        // The saving-page event is sent even when the GUID turns out to be empty and nothing is
        // added.
        new YMKSavingPageEvent(YMKSavingPageEvent.Operation.LONG_PRESS_TO_FAVORITE).send();
        final String guid = this.this$1.toolbar.getLooksAdapter().getLook(this.this$1.position).getGuid();
        if (!TextUtils.isEmpty(guid)) {
            // On success, the adapter records the GUID returned by PanelDataCenter, and the
            // favourite tab is shown and refreshed. access$3000 receives the GUID with MY_LOOK or
            // PF_LOOK depending on whether the pressed item is the user's own look, and the red
            // dots are updated. Errors are only logged.
            MakeupLooksBottomToolbar.access$3400(this.this$1.toolbar, PanelDataCenter.addFavoriteLook(guid).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(favoriteLookInfo -> {
                Log.debug("MakeupLooksBottomToolbar", "addToFavorite succeed favoriteLookInfo: " + favoriteLookInfo.getLookGuid());
                this.this$1.toolbar.getLooksAdapter().addFavorite(favoriteLookInfo.getLookGuid());
                this.this$1.toolbar.updateFavoriteState();
                this.refreshFavoriteTab(true);
                MakeupLooksBottomToolbar.access$3000(guid, this.this$1.toolbar.getLooksAdapter().isMyLook(this.this$1.position) ? YMKApplyBaseEvent.FavoriteUse.MY_LOOK : YMKApplyBaseEvent.FavoriteUse.PF_LOOK);
                this.updateRedDotPreference(guid);
            }, t -> Log.e("MakeupLooksBottomToolbar", "addToFavorite error: ", t)));
        }
    }
    
    /**
     * The favourite red dot is set immediately. The live-look red dot is set only after isLiveLook
     * reports true and is left alone on false or on error.
     */
    private void updateRedDotPreference(final String guid) {
        PreferenceHelper.setShowFavoriteRedDot(true);
        MakeupLooksBottomToolbar.access$3400(this.this$1.toolbar, PanelDataCenter.isLiveLook(guid).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(isLiveLook -> {
            Log.debug("MakeupLooksBottomToolbar", "updateRedDotPreference isLiveLookSingle succeed isLiveLook: " + isLiveLook);
            if (isLiveLook) {
                PreferenceHelper.setShowLiveLookRedDot(true);
            }
        }, t -> Log.e("MakeupLooksBottomToolbar", "updateRedDotPreference isLiveLookSingle error: ", t)));
    }
    
    final void removeFromFavorite() {
        new YMKSavingPageEvent(YMKSavingPageEvent.Operation.REMOVE_FROM_FAVORITE).send();
        final String guid = this.this$1.toolbar.getLooksAdapter().getLook(this.this$1.position).getGuid();
        if (!TextUtils.isEmpty(guid)) {
            MakeupLooksBottomToolbar.access$3400(this.this$1.toolbar, PanelDataCenter.removeFavoriteLook(guid).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(pair -> {
                // Both halves of the pair are read null-safely, so null counts as false. For
                // example, (true, null) removes the favourite without treating it as the last one.
                final boolean removed = pair.first != null && pair.first;
                final boolean isLastFavorite = pair.second != null && pair.second;
                Log.debug("MakeupLooksBottomToolbar", "removeFromFavorite succeed: " + removed);
                // The UI changes only when a removal is reported. isMyLook is read before the
                // adapter drops the favourite, so it reflects the adapter state before removal.
                if (removed) {
                    final boolean isMyLook = this.this$1.toolbar.getLooksAdapter().isMyLook(this.this$1.position);
                    this.this$1.toolbar.getLooksAdapter().removeFavorite(guid);
                    // In user mode the list is reloaded and the selection shifted. Otherwise
                    // removing the last favourite hides the tab, and any other removal just
                    // refreshes the views.
                    if (this.isUserMode()) {
                        this.removeFavoriteAt(this.this$1.position, isMyLook);
                    }
                    else if (isLastFavorite) {
                        this.refreshFavoriteTab(false);
                    }
                    else {
                        this.this$1.toolbar.getLooksAdapter().refresh();
                        this.this$1.toolbar.refreshViews(true);
                        MakeupLooksBottomToolbar.access$4800(this.this$1.toolbar, true);
                    }
                    MakeupLooksBottomToolbar.access$3000(guid, YMKApplyBaseEvent.FavoriteUse.NO);
                }
            }, t -> Log.e("MakeupLooksBottomToolbar", "removeFromFavorite error: ", t)));
        }
    }
    
    private boolean isUserMode() {
        return this.this$1.toolbar.getMode() == LooksImageAdapter.Mode.USER;
    }
    
    /**
     * The selected position is captured before the reload so the success handler can shift it
     * against the removed position. Loading runs on the io scheduler, and results arrive on the
     * main thread.
     */
    private void removeFavoriteAt(final int position, final boolean isMyLook) {
        final int selectedPosition = this.this$1.toolbar.getLooksAdapter().getSelectedPosition();
        Log.debug("MakeupLooksBottomToolbar", "Favorite remove position:" + position + ", selected position:" + selectedPosition);
        MakeupLooksBottomToolbar.access$3400(this.this$1.toolbar, this.this$1.toolbar.getLooksAdapter().loadLooks(false).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new MakeupLooksBottomToolbar$13$1$2(this, position, selectedPosition, isMyLook), new MakeupLooksBottomToolbar$13$1$3(this, position)));
    }
    
    /**
     * Shared tail of favourite changes: true after adding a favourite, false after the last one is
     * removed, followed by the same adapter, view and access$4800 refresh.
     */
    private void refreshFavoriteTab(final boolean showFavoriteTab) {
        this.this$1.toolbar.showFavoriteTab(showFavoriteTab);
        this.this$1.toolbar.getLooksAdapter().refresh();
        this.this$1.toolbar.refreshViews(true);
        MakeupLooksBottomToolbar.access$4800(this.this$1.toolbar, true);
    }
    
    @Override
    public void run() {
        if (!this.canApplyLook()) {
            return;
        }
        final LookItemView itemView = LooksImageAdapter.findItemView(this.this$1.toolbar.looksList, this.this$1.position);
        final Activity activity = this.this$1.toolbar.getActivity();
        // The pressed item view must still be found, and both the activity and the fragment must
        // be alive, before any event is dispatched or a menu is shown.
        if (itemView == null || !PromisedTaskUtils.isActivityAlive(activity) || !PromisedTaskUtils.isFragmentAlive(this.this$1.toolbar)) {
            return;
        }
        // Lift the finger before the menu shows, then press again afterwards
        activity.dispatchTouchEvent(MotionEvent.obtain(this.this$1.lastEvent.getDownTime(), this.this$1.lastEvent.getEventTime(), 1, this.this$1.lastEvent.getX(), this.this$1.lastEvent.getY(), this.this$1.lastEvent.getMetaState()));
        final LooksImageAdapter.LookItemInfo itemInfo = this.this$1.toolbar.getLooksAdapter().getItemInfo(this.this$1.position);
        final boolean editable = this.this$1.toolbar.getLooksAdapter().isEditable(this.this$1.position);
        // Editable items get 64 when they are the user's own look and 96 otherwise. Subscribers on
        // subscription-only items get 64. An item that is not loading gets 32 when it is free, or
        // for any subscriber. If none of these match, no menu is shown.
        int flags;
        if (editable) {
            if (this.this$1.toolbar.getLooksAdapter().isMyLook(this.this$1.position)) {
                flags = 64;
            }
            else {
                flags = 96;
            }
            this.applyLookWithEffect(flags);
        }
        else if (IAPInfo.getInstance().isSubscribed() && itemInfo != null && itemInfo.isSubscriptionOnly()) {
            this.applyLookWithEffect(64);
        }
        else if (!itemView.isLoading() && itemInfo != null && (!itemInfo.isPaid() && !itemInfo.isSubscriptionOnly() || IAPInfo.getInstance().isSubscribed())) {
            this.applyLookWithEffect(32);
        }
        // This down event is sent on every path that passed the checks above, including when no
        // flag case matched and no menu appeared.
        activity.dispatchTouchEvent(MotionEvent.obtain(this.this$1.lastEvent.getDownTime(), this.this$1.lastEvent.getEventTime(), 0, this.this$1.lastEvent.getX(), this.this$1.lastEvent.getY(), this.this$1.lastEvent.getMetaState()));
    }
}
