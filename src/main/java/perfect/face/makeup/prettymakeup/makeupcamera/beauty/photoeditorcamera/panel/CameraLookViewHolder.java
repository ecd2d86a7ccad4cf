/*
 * Binds one look thumbnail in a flexible-adapter list: it shows the thumbnail photo and name,
 * toggles the new, delete, hot sale, favorite and selection badges, and drives an in-place
 * download indicator. The download indicator is set by small state objects whose constructors set
 * the download icon, info container and progress container, so assigning the state field also
 * redraws those views. Progress updates are accepted only while the current state is the
 * downloading one. The how-to layer, shopping cart button and free sample button are kept mutually
 * exclusive: showing one hides the other two.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pf.common.AppContext;
import com.pf.common.utility.PermissionChecker;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.unit.DefaultPlaceholder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationLookHowToUnit;

public final class CameraLookViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
    private final String logTag = "CameraLookItemViewHolder";
    public View deleteIcon;
    private ImageView hotSaleIcon;
    private ImageView favoriteIcon;
    private ImageView gridPhoto;
    private ImageView gridCheck;
    private View newIcon;
    private View howToLayer;
    private View downloadIcon;
    private View effectItemView;
    private View effectNoneView;
    private View downloadProgressContainer;
    private ProgressBar downloadProgress;
    private View downloadInfoContainer;
    private TextView thumbName;
    private View shoppingCartButton;
    private View freeSampleButton;
    /**
     * Current download state. Creating the state object is what updates the download views, and
     * setDownloadProgress reads this field to decide whether to accept progress.
     */
    private CameraLookViewHolder.DownloadViewState state;

    /**
     * Looks up each child view once. The grid photo starts center-cropped with the default
     * placeholder drawable, so a row shows something before bindPhoto loads its thumbnail.
     */
    public CameraLookViewHolder(View itemView, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        super(itemView, adapter);
        this.effectItemView = itemView.findViewById(R.id.effectItem);
        this.effectNoneView = itemView.findViewById(R.id.effectNone);
        this.gridPhoto = (ImageView)itemView.findViewById(R.id.effectGridPhoto);
        this.gridPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.gridPhoto.setImageResource(DefaultPlaceholder.getDrawableRes());
        this.newIcon = itemView.findViewById(R.id.effectNewIcon);
        this.thumbName = (TextView)itemView.findViewById(R.id.effectThumbName);
        this.deleteIcon = itemView.findViewById(R.id.effectDeleteIcon);
        this.downloadIcon = itemView.findViewById(R.id.effectDownloadIcon);
        this.downloadProgressContainer = itemView.findViewById(R.id.downloadItemProgressContainer);
        this.downloadProgress = (ProgressBar)itemView.findViewById(R.id.downloadItemProgress);
        this.downloadInfoContainer = itemView.findViewById(R.id.downloadItemInfoContainer);
        this.hotSaleIcon = (ImageView)itemView.findViewById(R.id.lookHotSaleIcon);
        this.favoriteIcon = (ImageView)itemView.findViewById(R.id.lookFavoriteIcon);
        this.howToLayer = itemView.findViewById(R.id.makeupHowToLayer);
        this.shoppingCartButton = itemView.findViewById(R.id.item_shopping_cart_button);
        this.freeSampleButton = itemView.findViewById(R.id.item_free_sample_button);
        this.gridCheck = (ImageView)itemView.findViewById(R.id.effectGridCheck);
    }

    /**
     * Sets the same views as CanDownloadState but leaves the state field alone, so isDownloading
     * still reports the earlier state.
     */
    public void showDownloadButton() {
        this.downloadProgressContainer.setVisibility(View.GONE);
        this.downloadIcon.setBackgroundResource(R.drawable.btn_icon_inplace_download);
        this.downloadIcon.setVisibility(View.VISIBLE);
        this.downloadInfoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the same views as DownloadingState without changing state; the initial
     * setDownloadProgress(0) only reaches the bar if the state is already a DownloadingState.
     */
    public void showDownloading() {
        this.setDownloadProgress(0);
        this.downloadIcon.setVisibility(View.INVISIBLE);
        this.downloadInfoContainer.setVisibility(View.INVISIBLE);
        this.downloadProgressContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the completed layout and also blanks and hides the hot sale badge, which
     * DownloadCompletedState does not touch.
     */
    public void showDownloadComplete() {
        this.downloadIcon.setVisibility(View.INVISIBLE);
        this.downloadInfoContainer.setVisibility(View.VISIBLE);
        this.downloadProgressContainer.setVisibility(View.GONE);
        this.clearHotSaleIcon();
        this.setHotSaleVisible(false);
    }

    /**
     * Swaps the item view and the none view; INVISIBLE rather than GONE keeps both in the layout,
     * so the cell size does not change.
     */
    public void setDisabledOverlay(boolean disabled) {
        this.effectItemView.setVisibility(disabled?View.INVISIBLE:View.VISIBLE);
        this.effectNoneView.setVisibility(disabled?View.VISIBLE:View.INVISIBLE);
    }

    public void setName(CharSequence name) {
        this.thumbName.setText(name);
    }

    /**
     * The item itself loads the thumbnail; nothing happens if the layout has no grid photo view.
     */
    public void bindPhoto(LookEffectItem itemData) {
        if(this.gridPhoto != null) {
            itemData.loadThumbnail(this.gridPhoto);
        }

    }

    /**
     * The tag goes on the grid photo view, not on the item view, so code that reads it must look
     * there.
     */
    public void setTag(Object tag) {
        this.gridPhoto.setTag(tag);
    }

    public void setNewIconVisible(boolean visible) {
        int visibility = visible?View.VISIBLE:View.GONE;
        this.newIcon.setVisibility(visibility);
    }

    public void setDeleteIconVisible(boolean visible) {
        int visibility = visible?View.VISIBLE:View.GONE;
        this.deleteIcon.setVisibility(visibility);
    }

    /**
     * Ignored unless the state is a DownloadingState, so set the state first through
     * setStateDownloading or setDownloadState(DOWNLOADING). Values outside 0 to 100, such as -1 or
     * 101, are dropped without touching the bar. A valid value also re-shows the progress
     * container if it was hidden.
     */
    public void setDownloadProgress(int progress) {
        if(!this.isDownloading()) {
            return;
        }

        if(progress >= 0 && progress <= 100) {
            if(this.downloadProgressContainer.getVisibility() != View.VISIBLE) {
                this.downloadProgressContainer.setVisibility(View.VISIBLE);
            }

            this.downloadProgress.setProgress(progress);
        }

    }

    public void setStateDownloading() {
        this.state = new CameraLookViewHolder.DownloadingState();
    }

    public boolean isDownloading() {
        return this.state instanceof CameraLookViewHolder.DownloadingState;
    }

    /**
     * A null state throws NullPointerException in the switch. Each listed case replaces the state
     * object, and that object's constructor redraws the download views.
     */
    public void setDownloadState(LookEffectItem.InPlaceDownloadState downloadState) {
        switch(downloadState) {
            case LOCKED:
                this.state = new CameraLookViewHolder.LockedState();
                break;
            case CAN_DOWNLOAD:
                this.state = new CameraLookViewHolder.CanDownloadState();
                break;
            case DOWNLOADING:
                this.state = new CameraLookViewHolder.DownloadingState();
                break;
            case DOWNLOAD_COMPLETED:
                this.state = new CameraLookViewHolder.DownloadCompletedState();
        }

    }

    public void clearHotSaleIcon() {
        if(this.hotSaleIcon != null) {
            // Replaces the badge image with the transparent color resource, so a recycled row does
            // not keep an earlier badge.
            this.hotSaleIcon.setImageResource(R.color.transparent);
        }

    }

    public void setHotSaleVisible(boolean visible) {
        if(this.hotSaleIcon == null) {
            return;
        }

        this.hotSaleIcon.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
    }

    public void loadHotSaleIcon(Uri imgUri) {
        if(this.hotSaleIcon == null) {
            return;
        }

        // Loads nothing unless the permission check for the hosting activity passes. A null Uri
        // falls back to the bundled hot sale drawable, which is passed to Glide as a boxed
        // resource id.
        if(PermissionChecker.check(AppContext.getActivity(this.getContentView().getContext())).pass()) {
            if(imgUri == null) {
                Glide.with(this.getContentView()).load(Integer.valueOf(R.drawable.icon_hotsale)).into(this.hotSaleIcon);
            } else {
                Glide.with(this.getContentView()).load(imgUri).into(this.hotSaleIcon);
            }
        }

    }

    void setFavoriteVisible(boolean visible) {
        if(this.favoriteIcon != null) {
            this.favoriteIcon.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
        }

    }

    /**
     * Only shows the chosen button; each setter called here hides the other two, so one call
     * switches them. A type with no case here changes nothing.
     */
    public void showButton(ConsultationLookHowToUnit.LookButtonType type) {
        switch (type) {
            case HOW_TO:
                this.setHowToVisible(true);
                break;
            case FREE_GIFT:
                this.setFreeSampleVisible(true);
                break;
            case SHOPPING_CART:
                this.setShoppingCartVisible(true);
        }

    }

    /**
     * Showing the how-to layer hides the name and both buttons; hiding it restores the name.
     * Hiding never calls the other setters, which is why these setters can call each other without
     * looping.
     */
    public void setHowToVisible(boolean visible) {
        if(this.howToLayer == null) {
            return;
        }

        if(visible) {
            this.howToLayer.setVisibility(View.VISIBLE);
            this.thumbName.setVisibility(View.GONE);
            this.setShoppingCartVisible(false);
            this.setFreeSampleVisible(false);
        } else {
            this.howToLayer.setVisibility(View.GONE);
            this.thumbName.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Showing the cart calls setHowToVisible(false) and setFreeSampleVisible(false). Both only
     * hide and return.
     */
    public void setShoppingCartVisible(boolean visible) {
        if(visible) {
            this.shoppingCartButton.setVisibility(View.VISIBLE);
            this.setHowToVisible(false);
            this.setFreeSampleVisible(false);
        } else {
            this.shoppingCartButton.setVisibility(View.GONE);
        }

    }

    public void setFreeSampleVisible(boolean visible) {
        if(visible) {
            this.freeSampleButton.setVisibility(View.VISIBLE);
            this.setHowToVisible(false);
            this.setShoppingCartVisible(false);
        } else {
            this.freeSampleButton.setVisibility(View.GONE);
        }

    }

    /**
     * In consultation mode the check image is left unchanged.
     */
    public void setGridCheckVideoSelected() {
        if(QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            return;
        }
        this.gridCheck.setImageResource(R.drawable.image_selector_camera_thumbnail_selected_video);
    }

    public void setGridCheckSelected() {
        if(QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            return;
        }
        this.gridCheck.setImageResource(R.drawable.image_selector_camera_thumbnail_selected);
    }

    /**
     * Marker type only; the implementations hold no data and do their work in their constructors.
     */
    interface DownloadViewState {
    }

    /**
     * Inner, non-static classes, so their constructors can reach the holder's views.
     */
    class DownloadCompletedState implements CameraLookViewHolder.DownloadViewState {
        DownloadCompletedState() {
            CameraLookViewHolder.this.downloadIcon.setVisibility(View.INVISIBLE);
            CameraLookViewHolder.this.downloadInfoContainer.setVisibility(View.VISIBLE);
            CameraLookViewHolder.this.downloadProgressContainer.setVisibility(View.GONE);
        }
    }

    class DownloadingState implements CameraLookViewHolder.DownloadViewState {
        DownloadingState() {
            // Runs before the new object is assigned to state, so the reset to 0 applies only when
            // the previous state was already downloading.
            CameraLookViewHolder.this.setDownloadProgress(0);
            CameraLookViewHolder.this.downloadIcon.setVisibility(View.INVISIBLE);
            CameraLookViewHolder.this.downloadInfoContainer.setVisibility(View.INVISIBLE);
            CameraLookViewHolder.this.downloadProgressContainer.setVisibility(View.VISIBLE);
        }
    }

    class LockedState implements CameraLookViewHolder.DownloadViewState {
        LockedState() {
            // Locked and can-download use the same icon view; only the background differs,
            // lock_icon here and btn_icon_inplace_download there.
            CameraLookViewHolder.this.downloadIcon.setBackgroundResource(R.drawable.lock_icon);
            CameraLookViewHolder.this.downloadIcon.setVisibility(View.VISIBLE);
            CameraLookViewHolder.this.downloadInfoContainer.setVisibility(View.VISIBLE);
            CameraLookViewHolder.this.downloadProgressContainer.setVisibility(View.GONE);
        }
    }

    class CanDownloadState implements CameraLookViewHolder.DownloadViewState {
        CanDownloadState() {
            CameraLookViewHolder.this.downloadProgressContainer.setVisibility(View.GONE);
            CameraLookViewHolder.this.downloadIcon.setBackgroundResource(R.drawable.btn_icon_inplace_download);
            CameraLookViewHolder.this.downloadIcon.setVisibility(View.VISIBLE);
            CameraLookViewHolder.this.downloadInfoContainer.setVisibility(View.VISIBLE);
        }
    }
}
