/*
 * Binds one look tile's views: the constructor looks up every optional view once, and each setter
 * skips a view the layout lacks, so one holder class serves all tile layouts. The loading flag
 * ties the download methods together: showProgress or setProgress set it, setProgress at 100 or
 * setDownloadState with a downloaded look clear it, and while it is set the download icon stays
 * hidden. resetViews should run before a reused holder is bound, since each setter changes only
 * what it is given.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.lookspanel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.URI;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ImageLoader2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter.ImageType;

/**
 * View holder of one look of the looks panel: its picture and name, and its download, lock, shop,
 * check and flag states. The layouts of the look kinds (look, premium look, collection, divider)
 * hold different parts of these views, so every part is optional.
 */
public class LooksViewHolder extends FlexibleViewHolder {

    private final Context context;
    private final ImageView photo;
    private final TextView name;
    private final View item;
    private final View lockedOverlay;
    private final ImageView check;
    private final View downloadIcon;
    private final View progressContainer;
    private final ProgressBar progress;
    private final View shopButton;
    private final View flagIcon;
    private final View labelIcon;
    private final View quickSelect;
    private final View background;
    private final View expandIndicator;
    private boolean locked;
    private boolean loading;
    private Uri shopUri;

    /**
     * Views a layout lacks come back from findViewById as null and stay null for the holder's
     * life.
     */
    public LooksViewHolder(Context context, View view, FlexibleAdapter adapter) {
        super(view, adapter);
        this.context = context;
        photo = view.findViewById(R.id.effectGridPhoto);
        name = view.findViewById(R.id.effectThumbName);
        item = view.findViewById(R.id.effectItem);
        lockedOverlay = view.findViewById(R.id.effectNone);
        check = view.findViewById(R.id.effectGridCheck);
        downloadIcon = view.findViewById(R.id.effectDownloadIcon);
        progressContainer = view.findViewById(R.id.downloadItemProgressContainer);
        progress = view.findViewById(R.id.downloadItemProgress);
        View shop = view.findViewById(R.id.shopButton);
        // Layouts name the shop button with either of two ids; the first one found wins.
        shopButton = shop != null ? shop : view.findViewById(R.id.item_shopping_cart_button);
        flagIcon = view.findViewById(R.id.effectNewIcon);
        labelIcon = view.findViewById(R.id.lookHotSaleIcon);
        quickSelect = view.findViewById(R.id.makeupHowToLayer);
        background = view.findViewById(R.id.backgroundPhoto);
        expandIndicator = view.findViewById(R.id.arrow_down);
        if (shopButton != null) {
            // The listener reads shopUri at click time, so setShopUri can change the target after
            // the listener is set.
            shopButton.setOnClickListener(v -> openShop());
        }
    }

    /**
     * Hides with GONE, so a hidden view takes no space; a null view is ignored.
     */
    private static void show(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Back to the plain state before a look is bound, so a reused holder keeps nothing of its last look. */
    public void resetViews() {
        // Cleared first so a later setDownloadState can show the download icon again.
        loading = false;
        show(progressContainer, false);
        show(downloadIcon, false);
        show(shopButton, false);
        show(flagIcon, false);
        show(labelIcon, false);
        setLocked(false);
        if (name != null) {
            name.setText(null);
        }
        if (photo != null) {
            photo.setImageDrawable(null);
        }
        // Restores full opacity whatever an earlier binding set.
        itemView.setAlpha(1f);
    }

    /** The first look: no makeup, the photo as it is. */
    public void showOriginal() {
        if (photo != null) {
            photo.setImageResource(R.drawable.image_selector_bottombar_main_looks_btn);
        }
        if (name != null) {
            name.setText(R.string.makeup_mode_looks);
        }
    }

    /**
     * Thumbnails use the thumbnail URI; other types prefer the in-place URL and fall back to the
     * thumbnail. An empty result loads nothing and leaves the photo as it was.
     */
    public void loadImage(MakeupItemMetadata metadata, ImageType type) {
        if (photo == null) {
            return;
        }
        String url;
        if (type == ImageType.THUMBNAIL) {
            URI uri = metadata.getThumbnailUri();
            url = uri != null ? uri.toString() : null;
        } else {
            url = metadata.getInplaceUrl();
            if (TextUtils.isEmpty(url) && metadata.getThumbnailUri() != null) {
                url = metadata.getThumbnailUri().toString();
            }
        }
        if (!TextUtils.isEmpty(url)) {
            ImageLoader2.show(photo, url);
        }
    }

    public void loadImage(ImageLoader2 imageLoader, String thumbnail) {
        if (photo != null && !TextUtils.isEmpty(thumbnail)) {
            // The caller supplies the loader here, unlike the other overload, which goes through
            // ImageLoader2.show.
            imageLoader.loadUrlInto(thumbnail, photo);
        }
    }

    /**
     * @param downloadable whether the look is downloaded before use
     * @param downloaded   whether it is on the device
     */
    public void setDownloadState(boolean downloadable, boolean downloaded) {
        // Example: a downloadable look not yet downloaded shows the icon, but not while loading is
        // set, so a running download keeps its progress in the icon's place.
        setDownloadIconVisible(downloadable && !downloaded && !loading);
        // A finished download also ends any progress display.
        if (downloaded) {
            loading = false;
            show(progressContainer, false);
        }
    }

    public void setDownloadIconVisible(boolean visible) {
        show(downloadIcon, visible);
    }

    /** The look is downloading: the progress shows instead of the download icon. */
    public void showProgress() {
        loading = true;
        show(downloadIcon, false);
        show(progressContainer, true);
        if (progress != null) {
            progress.setProgress(0);
        }
    }

    /** Download progress, 0 to 100; 100 ends the download display. */
    public void setProgress(int percent) {
        // An update without an earlier showProgress starts the display, resetting the bar to 0
        // first.
        if (!loading) {
            showProgress();
        }
        if (progress != null) {
            // Clamped: 120 shows 100 and -5 shows 0; the end test below uses the raw value, so 120
            // also ends the download display.
            progress.setProgress(Math.max(0, Math.min(100, percent)));
        }
        if (percent >= 100) {
            loading = false;
            show(progressContainer, false);
        }
    }

    /** Whether the look is downloading. */
    public boolean isLoading() {
        return loading;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        if (item != null) {
            // INVISIBLE rather than GONE keeps the tile's layout size while locked, with the
            // overlay shown in its place.
            item.setVisibility(locked ? View.INVISIBLE : View.VISIBLE);
        }
        if (lockedOverlay != null) {
            lockedOverlay.setVisibility(locked ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public boolean isUnlocked() {
        return !locked;
    }

    public void setShopUri(Uri shopUri) {
        this.shopUri = shopUri;
    }

    public void setShopVisible(boolean visible) {
        show(shopButton, visible);
    }

    private void openShop() {
        // Without a shop URI a click does nothing; otherwise an ACTION_VIEW intent opens it.
        if (shopUri != null) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, shopUri));
        }
    }

    public void setChecked(boolean checked) {
        show(check, checked);
    }

    public void setCheckAnimating(boolean animating) {
        // Not animating cancels any running fade and shows the check at full opacity; animating
        // fades it in from transparent.
        if (check != null && !animating) {
            check.animate().cancel();
            check.setAlpha(1f);
        } else if (check != null) {
            check.setAlpha(0f);
            check.animate().alpha(1f).start();
        }
    }

    public void setCheckHighlighted(boolean highlighted) {
        if (check != null) {
            check.setSelected(highlighted);
        }
    }

    /** The flag of a newly downloaded look, until the user used it. */
    public void setFlagVisible(boolean visible) {
        show(flagIcon, visible);
    }

    /** The label of the look (e.g. hot, new); none when empty. */
    public void setLabel(CharSequence label) {
        // The label reaches the icon only as its content description; a null or empty label hides
        // the icon.
        show(labelIcon, !TextUtils.isEmpty(label));
        if (labelIcon != null) {
            labelIcon.setContentDescription(label);
        }
    }

    public void setMetadataName(String metadataName) {
        // An empty name keeps what the text view already showed, e.g. the null text set by
        // resetViews.
        if (name != null && !TextUtils.isEmpty(metadataName)) {
            name.setText(metadataName);
        }
    }

    public void setQuickSelectVisible(boolean visible) {
        show(quickSelect, visible);
    }

    public void setQuickClickListener(View.OnClickListener listener) {
        if (quickSelect != null) {
            quickSelect.setOnClickListener(listener);
        }
    }

    public void setBackgroundVisible(boolean visible) {
        show(background, visible);
    }

    /**
     * Takes a View visibility constant as it is, so the indicator can be made INVISIBLE as well as
     * GONE.
     */
    public void setExpandIndicatorVisibility(int visibility) {
        if (expandIndicator != null) {
            expandIndicator.setVisibility(visibility);
        }
    }

    /** Premium looks show at full strength to subscribers. */
    public void showPremiumStyle() {
        // Full opacity plus the selected state on the name; showNormalStyle only clears the
        // selected state and leaves the alpha as it is.
        itemView.setAlpha(1f);
        if (name != null) {
            name.setSelected(true);
        }
    }

    public void showNormalStyle() {
        if (name != null) {
            name.setSelected(false);
        }
    }
}
