/*
 * Lists the camera's color effect filters as RecyclerView rows, one per thumbnail name from
 * EffectUtility. Each name is paired by index with a live preview name. Each EffectItem either
 * resolves its preview name through EffectManager or, for the ORIGINAL and NATURAL names, builds a
 * bare effect whose key is the thumbnail name. Binding loads the thumbnail through ImageLoader2
 * and sets the display name and check drawable. The static camera view decides between the
 * front-facing and the normal layouts and drawables. A main-looper handler rebuilds the list when
 * it receives message 1.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.clgpuimage.IBeautyFilter2;
import com.pf.common.utility.ResourceUtils;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ImageLoader2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.selfie.EffectManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.selfie.EffectUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCameraView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.ListAdapter;

/**
 * The adapter of the color effect filters
 */
public final class ColorEffectAdapter extends ListAdapter<ColorEffectAdapter.EffectItem, ColorEffectAdapter.EffectViewHolder> {
    /**
     * Created for the host activity and disabled right away; every filter row loads its thumbnail
     * through it.
     */
    private final ImageLoader2 filterEngine;
    /**
     * Bound to the main looper, so refreshItems runs on the main thread whichever thread sends the
     * message.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new MessageCallback());
    private final EffectManager effectManager = EffectManager.getInstance();
    /**
     * Static, so the camera view passed to the most recent constructor drives the layout and
     * drawable choice for every instance and holder.
     */
    private static LiveCameraView cameraCallback;

    /**
     * Replaced as a whole on each refresh, never edited in place.
     */
    public List<ColorEffectAdapter.EffectItem> items2;

    /**
     * Build an instance of ColorEffectAdapter
     *
     * @param root   the host activity
     * @param cameraCallback the camera view
     */
    public ColorEffectAdapter(@NonNull Activity root, LiveCameraView cameraCallback) {
        // Both view types are registered, but getItemViewType only ever returns FILTER.
        super(root, Arrays.asList(ViewType.values()));

        filterEngine = ImageLoader2.createFor(root);
        filterEngine.setEnabled(false);

        items2 = buildEffects(effectManager);
        replaceItems(items2);
        ColorEffectAdapter.cameraCallback = cameraCallback;
    }

    @NonNull
    private static List<EffectItem> buildEffects(@NonNull EffectManager effectManager) {
        List<EffectItem> items = new ArrayList<>();
        AbstractList keyList = EffectUtility.getAllThumbnails();
        AbstractList previewList = EffectUtility.getAllLivePreviews();

        for (int i = 0; i < keyList.size(); ++i) {
            // Pairs the two lists by index, so the preview list needs at least as many entries as
            // the thumbnail list. Example: thumbnails [a, b] with previews [ORIGINAL, x] give an
            // original item keyed a and an item for effect x.
            items.add(new EffectItem((String) keyList.get(i), (String) previewList.get(i), effectManager));
        }

        return items;
    }

    @Override
    public void onBindViewHolder(EffectViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.bind(getItem(position), filterEngine);
    }

    @Override
    public int getItemViewType(int position) {
        return ViewType.FILTER.ordinal();
    }


    public int indexOfEffect(String effectName) {
        int index = 0;
        for (EffectItem effectItem : items) {
            // Matches against getKey, the effect's key, not the display name. For original items
            // that key is the thumbnail name. effectName must be non-null; -1 is returned when
            // nothing matches.
            if (effectName.equals(effectItem.getKey())) {
                return index;
            } else {
                index ++;
            }
        }
        return -1;
    }

    /**
     * Builds the effect list again from the effect manager and shows it.
     */
    void refreshItems() {
        items2 = buildEffects(effectManager);
        replaceItems(items2);
    }

    private final class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // message 1 requests a refresh of the effect list
            if (msg.what == 1) {
                refreshItems();
            }
            // Returning false lets the Handler's own handleMessage run after this callback, as the
            // Handler.Callback contract says.
            return false;
        }
    }

    public static class EffectItem implements ListAdapter.ListItem {
        private final EffectManager.Effect effect;
        private final String effectName;
        private boolean original;
        /**
         * Replaced with the preview name only for original items; other items keep the initial
         * value.
         */
        private String effectKey = "ORIGINAL";

        /**
         * Build an instance of ColorEffectAdapter.EffectItem
         *
         * @param effectName  the key of ColorEffectAdapter.EffectItem
         * @param filterPreviewName the live view key of ColorEffectAdapter.EffectItem
         * @param effectManager       the effect manager
         */
        public EffectItem(@NonNull String effectName, @NonNull final String filterPreviewName, @NonNull EffectManager effectManager) {
            this.effectName = effectName;
            // The match is exact and case-sensitive, so "Natural" would instead be looked up
            // through the effect manager.
            if (filterPreviewName.equals("ORIGINAL") || filterPreviewName.equals("NATURAL")) {
                EffectManager.Effect newEffect = new EffectManager.Effect();
                // The bare effect carries only a key, so getKey keeps working for original items
                // while the rest of the effect stays empty.
                newEffect.key = effectName;
                this.effect = newEffect;
                this.effectKey = filterPreviewName;
                this.original = true;
            } else {
                this.effect = effectManager.findEffect(filterPreviewName);
            }
        }

        public String getDisplayName() {
            if (this.original) {
                // For original items effectKey holds either ORIGINAL or NATURAL, set by the
                // constructor.
                switch (this.effectKey) {
                    case "ORIGINAL":
                        return Globals.getInstance().getString(R.string.common_original);
                    case "NATURAL":
                        return Globals.getInstance().getString(R.string.common_natural);
                    default:
                        return Globals.getInstance().getString(R.string.common_original);
                }
            } else {
                return EffectManager.getEffectName(this.effect, false);
            }
        }

        public String getKey() {
            return this.effect.key;
        }

        public String getLabel() {
            if (this.original) {
                // Both the original and the natural entries report the same label.
                return "Natural";
            } else {
                return effect != null && effect.meta != null && effect.meta.name != null ? effect.meta.name : "Unknown";
            }
        }

        /**
         * Obtain the effect render mode
         *
         * @return the effect render mode, or null for the original or natural item
         */
        public IBeautyFilter2.EffectMode getEffectMode() {
            // For a non-original item the effect and its filter must be non-null, because they are
            // read without checks.
            return this.isOriginal() ? null : this.effect.filter.getEffectMode();
        }

        /**
         * Whether the item is the original or natural entry without a loaded effect
         *
         * @return the judge result
         */
        public boolean isOriginal() {
            return this.original;
        }
    }

    private enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<EffectViewHolder> {
        NONE {
            @Override
            public EffectViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_effect_none, parent, false);
                return new EffectViewHolder.NoneViewHolder(layout);
            }
        },
        FILTER {
            @Override
            public EffectViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                @LayoutRes
                int layoutId;
                // The front-facing camera gets the video grid item layout.
                if (cameraCallback.isFrontFacing()) {
                    layoutId = R.layout.camera_effect_grid_item_video;
                } else {
                    layoutId = R.layout.camera_effect_grid_item;
                }

                // Consultation mode overrides the camera choice and always uses the consultation
                // layout.
                final View layout = LayoutInflater.from(parent.getContext()).inflate(QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ? R.layout.item_color_effect_consultation : layoutId, parent, false);
                return new EffectViewHolder.FilterViewHolder(layout);
            }
        }
    }

    static abstract class EffectViewHolder extends BaseRecyclerAdapter.BaseViewHolder {

        public EffectViewHolder(@NonNull View root) {
            super(root);
        }

        abstract void bind(@NonNull EffectItem item, @NonNull ImageLoader2 engine);

        static final class FilterViewHolder extends EffectViewHolder {
            private final ImageView photoView = (ImageView) findView(R.id.effectGridPhoto);
            private final TextView nameView = (TextView) findView(R.id.effectThumbName);
            private final ImageView checkView = (ImageView) findView(R.id.effectGridCheck);

            @Override
            void bind(@NonNull EffectItem item, @NonNull ImageLoader2 engine) {
                // The thumbnail is requested by the thumbnail name, not by the effect key or the
                // preview name.
                engine.loadUrlInto(item.effectName, photoView);
                nameView.setText(item.getDisplayName());
                // Chosen on every bind, so after the camera switches, rebound rows show the
                // matching check drawable.
                checkView.setImageDrawable(
                        ResourceUtils.getDrawable(cameraCallback.isFrontFacing() ?
                                        R.drawable.image_selector_camera_thumbnail_selected_video
                                        : R.drawable.image_selector_camera_thumbnail_selected
                        )
                );
            }

            FilterViewHolder(@NonNull View root) {
                super(root);
            }
        }

        static final class NoneViewHolder extends EffectViewHolder {
            /**
             * Binds nothing; the none layout shows only static content.
             */
            @Override
            void bind(@NonNull EffectItem item, @NonNull ImageLoader2 engine) {
            }

            NoneViewHolder(@NonNull View root) {
                super(root);
            }
        }
    }
}
