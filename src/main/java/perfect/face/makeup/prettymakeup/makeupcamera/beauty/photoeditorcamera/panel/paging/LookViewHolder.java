/*
 * Shows one look row of the paging look panel and changes only what its views display. The
 * constructor looks up each view by id once; a layout may lack any of them, so every setter checks
 * for null or goes through show, which skips missing views. The divider flag from setDivider is
 * read again by applyNormalMode and showHowToText, so neither brings back a divider's name.
 * setDownloadState maps a download state onto the download icon and the progress container, and
 * setBadge chooses the badge image from the type of its argument.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.paging;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

/**
 * View holder of one look of the paging look panel: thumbnail, name, new and favorite marks,
 * badge, download state and progress, and the consultation how-to layer. Views a layout lacks
 * are skipped.
 */
public class LookViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
    private final ImageView thumbnail;
    private final TextView name;
    private final View newIcon;
    private final View favoriteIcon;
    private final ImageView badge;
    private final View downloadIcon;
    private final View progressContainer;
    private final ProgressBar progress;
    private final View howToLayer;
    private final View content;
    private LookEffectItem item;
    /**
     * Also stored as the row view's tag by setItemKey, so code that holds only the view can read
     * the key back.
     */
    private Long itemKey;
    private boolean firstItem;
    /**
     * Set only through setDivider; later name updates check it so a divider row keeps its name
     * hidden.
     */
    private boolean divider;

    public LookViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        super(view, adapter);
        thumbnail = (ImageView) view.findViewById(R.id.effectGridPhoto);
        name = (TextView) view.findViewById(R.id.effectThumbName);
        newIcon = view.findViewById(R.id.effectNewIcon);
        favoriteIcon = view.findViewById(R.id.lookFavoriteIcon);
        badge = (ImageView) view.findViewById(R.id.lookHotSaleIcon);
        downloadIcon = view.findViewById(R.id.effectDownloadIcon);
        progressContainer = view.findViewById(R.id.downloadItemProgressContainer);
        progress = (ProgressBar) view.findViewById(R.id.downloadItemProgress);
        howToLayer = view.findViewById(R.id.makeupHowToLayer);
        content = view.findViewById(R.id.effectItem);
        final View shopButton = view.findViewById(R.id.shopButton);
        // The listener is wired only when the adapter is a LookEffectAdapter; with any other
        // adapter this code leaves the shop button without a click listener.
        if (shopButton != null && adapter instanceof LookEffectAdapter) {
            // A premium look's shop button offers the purchase: the panel's store.
            shopButton.setOnClickListener(((LookEffectAdapter) adapter).getPanelState().createMoreClickListener());
        }
    }

    private static void show(View view, boolean visible) {
        if (view != null) {
            // GONE rather than INVISIBLE, so hidden marks take no room in the row.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Smaller items: the name is hidden. */
    void applyCompactMode() {
        show(name, false);
    }

    void applyNormalMode() {
        // Brings the name back after compact mode, except on a divider.
        show(name, !divider);
    }

    void setItemKey(Long key) {
        itemKey = key;
        itemView.setTag(key);
    }

    Long getItemKey() {
        return itemKey;
    }

    void setFirstItem(boolean first) {
        firstItem = first;
    }

    boolean isFirstItem() {
        return firstItem;
    }

    /** Binds the item and loads its thumbnail. */
    void setItem(LookEffectItem item) {
        this.item = item;
        if (thumbnail != null) {
            // The item is dereferenced here, so it must be non-null whenever the layout has a
            // thumbnail view.
            item.loadThumbnail(thumbnail);
        }
    }

    LookEffectItem getItem() {
        return item;
    }

    void setName(CharSequence text) {
        if (name != null) {
            name.setText(text);
        }
    }

    void setNew(boolean isNew) {
        show(newIcon, isNew);
    }

    void setDownloadState(LookEffectItem.InPlaceDownloadState state) {
        switch (state) {
            case DOWNLOADING:
                showDownloading();
                break;
            case CAN_DOWNLOAD:
                showCanDownload();
                break;
            // The locked state reuses the download icon with the lock picture and hides any
            // progress.
            case LOCKED:
                show(progressContainer, false);
                if (downloadIcon != null) {
                    downloadIcon.setBackgroundResource(R.drawable.lock_icon);
                }
                show(downloadIcon, true);
                break;
            // Every other state, such as a finished download, hides both the icon and the
            // progress.
            default:
                setDownloadCompleted();
                break;
        }
    }

    void setDownloadCompleted() {
        show(downloadIcon, false);
        show(progressContainer, false);
    }

    void showCanDownload() {
        show(progressContainer, false);
        if (downloadIcon != null) {
            downloadIcon.setBackgroundResource(R.drawable.btn_icon_inplace_download);
        }
        show(downloadIcon, true);
    }

    void showDownloading() {
        show(downloadIcon, false);
        show(progressContainer, true);
    }

    void resetProgress() {
        setProgress(0);
    }

    /** Progress in percent; values outside 0 to 100 are dropped. */
    void setProgress(int percent) {
        // For example, 150 or -1 is ignored and the bar keeps its previous value.
        if (progress != null && percent >= 0 && percent <= 100) {
            progress.setProgress(percent);
        }
    }

    void showFavorite(boolean favorite) {
        show(favoriteIcon, favorite);
    }

    /** The badge image of a shop look; null leaves the built-in hot sale image. */
    void setBadge(Object badgeImage) {
        if (badge == null) {
            return;
        }
        // A Uri or an Integer resource id sets the image; null or any other type falls back to the
        // hot sale picture.
        if (badgeImage instanceof android.net.Uri) {
            badge.setImageURI((android.net.Uri) badgeImage);
        } else if (badgeImage instanceof Integer) {
            badge.setImageResource((Integer) badgeImage);
        } else {
            badge.setImageResource(R.drawable.icon_hotsale);
        }
    }

    void clearBadge() {
        if (badge != null) {
            // Only the image is removed; the badge's visibility stays as it was.
            badge.setImageDrawable(null);
        }
    }

    void setBadgeVisible(boolean visible) {
        show(badge, visible);
    }

    /** Shows the consultation how-to of the look: layer, icon, text and border. */
    void showHowTo(ConsultationModeUnit.LookBannerInfo howTo) {
        // A null how-to hides the layer, shows the name again unless the row is a divider, and
        // clears the border.
        final boolean visible = howTo != null;
        showHowToIcon(visible);
        showHowToText(visible);
        showHowToBorder(visible);
    }

    void showHowToIcon(boolean visible) {
        show(howToLayer, visible);
    }

    void showHowToText(boolean visible) {
        show(name, !visible && !divider);
    }

    void showHowToBorder(boolean visible) {
        // The border is drawn through the row's selected state, so any other use of setSelected on
        // this view would change it.
        itemView.setSelected(visible);
    }

    /** A divider row shows nothing of a look. */
    void setDivider(boolean divider) {
        this.divider = divider;
        // The content and the name are hidden or shown together.
        show(content, !divider);
        show(name, !divider);
    }

    void setContentVisibility(int visibility) {
        if (content != null) {
            content.setVisibility(visibility);
        }
    }
}
