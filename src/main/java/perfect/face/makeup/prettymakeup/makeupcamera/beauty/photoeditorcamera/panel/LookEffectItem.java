/*
 * Models the entries of the live camera's look list: each item holds a guid, optional store
 * metadata and flags for checked, downloaded and favorite, and binds itself into a
 * CameraLookViewHolder through the FlexibleAdapter. The downloaded flag is read from
 * PanelDataCenter when the item is built and can be changed later with setDownloaded; the
 * built-in, favorite, long-press and restore answers are derived from that flag, the guid and the
 * metadata. Binding reads the owning LookEffectAdapter's editing, loading and selection state, so
 * the adapter handed in must be one. Four item kinds change a few of these answers.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pf.common.utility.AssetUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.MakeupImageLoader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.unit.DefaultPlaceholder;

/**
 * A look of the live camera's look panel (the non-paging panel, {@link LookEffectPanel}): the
 * empty look first, then shop, downloaded and default looks, each bound into a
 * {@link CameraLookViewHolder}.
 */
public interface LookEffectItem {
    /**
     * Guid of the empty look: EmptyLookItem uses it, and isLongPressable refuses it.
     */
    String DEFAULT_GUID = "default_original_looks";

    String getGuid();

    /** The name the look is shown under; its guid when it has no other. */
    default String getName() {
        return getGuid();
    }

    void loadThumbnail(ImageView thumbnail);

    boolean isFavorite();

    void setFavorite(boolean favorite);

    enum InPlaceDownloadState {
        UNKNOWN, LOCKED, CAN_DOWNLOAD, DOWNLOADING, DOWNLOAD_COMPLETED
    }

    /** What the consultation panel asks of the item under a long press. */
    interface LookItemData {
        String getGuid();

        boolean isSelectable();
    }

    /**
     * Equality and hash use the guid alone, so items of different kinds with one guid count as the
     * same item.
     */
    abstract class LookItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<CameraLookViewHolder>
            implements LookEffectItem, LookItemData {
        private final String guid;
        private final MakeupItemMetadata metadata;
        private boolean checked;
        private boolean downloaded;
        private boolean favorite;

        LookItem(String guid, MakeupItemMetadata metadata) {
            // A null guid becomes the empty string, so equals, hashCode and the emptiness checks
            // below never meet null.
            this.guid = guid != null ? guid : "";
            this.metadata = metadata;
            // A look counts as downloaded once the data center holds it.
            this.downloaded = PanelDataCenter.hasLook(this.guid);
        }

        @Override
        public String getGuid() {
            return guid;
        }

        public MakeupItemMetadata getMetadata() {
            return metadata;
        }

        /** The look data of the data center, or the default look when it holds none. */
        public YMKPrimitiveData.Look getCurrentLook() {
            // Every derived look answer (its guid, built-in check, thumbnail path) goes through
            // this lookup by the item's guid.
            return PanelDataCenter.getLook(guid);
        }

        /** The guid of the look now applied for this item. */
        public String getLookId() {
            return getCurrentLook().getGuid();
        }

        @Override
        public String getName() {
            return getDisplayName();
        }

        public String getDisplayName() {
            // A missing or EMPTY metadata, or one whose localized and plain names are both empty,
            // falls back to the data center's name for the guid.
            if (metadata != null && metadata != MakeupItemMetadata.EMPTY) {
                if (!TextUtils.isEmpty(metadata.getLocalizedName())) {
                    return metadata.getLocalizedName();
                }
                if (!TextUtils.isEmpty(metadata.getName())) {
                    return metadata.getName();
                }
            }
            return PanelDataCenter.getLookName(guid);
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public boolean isDownloaded() {
            return downloaded;
        }

        public void setDownloaded(boolean downloaded) {
            this.downloaded = downloaded;
        }

        /** Whether a deleted look can come back as a downloadable item, from its metadata. */
        public boolean isRestorable() {
            // For example, a MetadataLookItem that is not yet downloaded is restorable, while a
            // guid-only item has null metadata and never is.
            return !downloaded && metadata != null && metadata != MakeupItemMetadata.EMPTY;
        }

        public boolean isShopLook() {
            return false;
        }

        public boolean isBuiltIn() {
            // The data center is asked only about downloaded looks; others are never built-in.
            return downloaded && PanelDataCenter.isBuiltIn(getCurrentLook());
        }

        /** Only looks held locally can be kept as favorites. */
        public boolean isFavoriteSupported() {
            return downloaded && !TextUtils.isEmpty(guid);
        }

        public boolean isLongPressable() {
            // Needs a local look with a non-empty guid other than the empty look's; EmptyLookItem
            // is downloaded but fails the last check.
            return downloaded && !TextUtils.isEmpty(guid) && !DEFAULT_GUID.equals(guid);
        }

        public boolean isNew() {
            return false;
        }

        @Override
        public boolean isFavorite() {
            return favorite;
        }

        @Override
        public void setFavorite(boolean favorite) {
            this.favorite = favorite;
        }

        @Override
        public void loadThumbnail(ImageView thumbnail) {
            // Metadata items show their store image; the rest use the look's own thumbnail path,
            // or the natural default picture when that path is empty.
            if (metadata != null && metadata != MakeupItemMetadata.EMPTY) {
                MakeupImageLoader.loadMakeupImage(metadata, thumbnail, PanelDataCenter.ImageType.INPLACE, R.drawable.store_natural_default);
                return;
            }
            final String path = getCurrentLook().getThumbnailPath();
            if (TextUtils.isEmpty(path)) {
                thumbnail.setImageResource(R.drawable.store_natural_default);
                return;
            }
            // Asset paths load through an asset URI and other paths as files, with the default
            // picture as Glide's placeholder while loading.
            final com.bumptech.glide.RequestManager glide = Glide.with(thumbnail.getContext());
            (AssetUtils.isAssetPath(path) ? glide.load(Uri.parse(AssetUtils.toAssetUri(path))) : glide.load(new File(path)))
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default)).into(thumbnail);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LookItem && guid.equals(((LookItem) o).guid);
        }

        @Override
        public int hashCode() {
            return guid.hashCode();
        }

        @Override
        public int getLayoutRes() {
            // The layout is picked on each call from the consultation mode setting, so a change of
            // mode shows on items created afterwards.
            return QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ? R.layout.view_item_look_consultation
                    : R.layout.view_item_look;
        }

        @Override
        public CameraLookViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter) {
            return new CameraLookViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter,
                CameraLookViewHolder holder, int position, List<Object> payloads) {
            // The cast through Object gets past the generic types; the adapter must really be a
            // LookEffectAdapter, or this throws ClassCastException.
            final LookEffectAdapter<?> lookAdapter = (LookEffectAdapter<?>) (Object) adapter;
            // The listener keeps the position of this bind and reports it until the holder is
            // bound again.
            holder.itemView.setOnTouchListener((v, event) -> lookAdapter.touchListener.onTouch(v, event, position));
            holder.setName(getDisplayName());
            holder.bindPhoto(this);
            holder.setNewIconVisible(isNew());
            holder.setFavoriteVisible(isFavorite());
            // Position 0, the empty look's slot, never shows a delete icon, even while editing.
            holder.setDeleteIconVisible(lookAdapter.isEditing() && lookAdapter.canDelete() && position > 0);
            final boolean loading = lookAdapter.loadingIds.contains(guid);
            // Downloaded wins; otherwise the item shows DOWNLOADING while the adapter's loading
            // set holds its guid, else CAN_DOWNLOAD. LOCKED and UNKNOWN are never set here.
            holder.setDownloadState(downloaded ? InPlaceDownloadState.DOWNLOAD_COMPLETED
                    : loading ? InPlaceDownloadState.DOWNLOADING : InPlaceDownloadState.CAN_DOWNLOAD);
            // A progress payload is the downloaded fraction, 0 to 1.
            if (loading && payloads != null && !payloads.isEmpty() && payloads.get(0) instanceof Double) {
                // The fraction is scaled and truncated: a payload of 0.375 shows 37.
                holder.setDownloadProgress((int) ((Double) payloads.get(0) * 100));
            }
            // Only the selected position marks the holder's check here.
            if (lookAdapter.getSelectedPosition() == position) {
                holder.setGridCheckSelected();
            }
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + " guid=" + guid;
        }
    }

    /** A look the data center holds, from its guid. */
    final class LookEffectItemBuilder extends LookItem {
        public LookEffectItemBuilder(String guid) {
            super(guid, null);
        }
    }

    /** A look known from its store metadata (a promotion, or a deleted look that can be got again). */
    final class MetadataLookItem extends LookItem {
        public MetadataLookItem(MakeupItemMetadata metadata) {
            super(metadata.getGuid(), metadata);
        }

        @Override
        public boolean isNew() {
            // The new icon shows until the item is marked downloaded and bound again.
            return !isDownloaded();
        }
    }

    /** A look of the cloud shop. */
    final class ShopLookItem extends LookItem {
        public ShopLookItem(MakeupItemMetadata metadata) {
            super(metadata.getGuid(), metadata);
        }

        @Override
        public boolean isShopLook() {
            return true;
        }
    }

    /** The first item: no look applied. */
    final class EmptyLookItem extends LookItem {
        public EmptyLookItem() {
            super(DEFAULT_GUID, null);
            // The empty look counts as downloaded whatever the data center holds, so its state
            // shows DOWNLOAD_COMPLETED and its name and thumbnail come from the overrides below.
            setDownloaded(true);
        }

        @Override
        public String getDisplayName() {
            // No name is shown under the empty look, whatever the data center holds for its guid.
            return "";
        }

        @Override
        public boolean isRestorable() {
            // Nothing can bring the empty look back, as it is never deleted.
            return false;
        }

        @Override
        public boolean isFavoriteSupported() {
            // Downloaded and with a guid, it would pass the base check, so it is excluded from
            // favorites explicitly.
            return false;
        }

        @Override
        public void loadThumbnail(ImageView thumbnail) {
            // The empty look shows the shared placeholder image instead of any look thumbnail.
            thumbnail.setImageResource(DefaultPlaceholder.getDrawableRes());
        }
    }
}
