/*
 * Supplies the color-swatch lists for consultation mode: each adapter turns color SKUs into rows,
 * marks the selected row, and gives the default "none" row a spoken description built from its
 * feature mode. Each subclass passes its own ViewType enum's values as the holder factories and
 * returns one of that enum's ordinals from getItemViewType, so the two must stay in step. Layouts
 * are picked when a holder is created, by whether ConsultationModeUnit reports accessibility on.
 * The lipstick adapter overlays a pattern texture and can tint it from a per-SKU cache. The hair
 * adapter forces its first row to the default item and loads swatch thumbnails with Glide.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.pf.common.AppContext;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorCacheEntryHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorPatternQuery;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.HairDyeCache;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ImageLoader2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.AccessibilityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.DefaultItemColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter.ViewTypeFactory;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.hairdye.HairDyePaletteAdapter;

@SuppressWarnings({"checkstyle:MultipleStringLiterals", "checkstyle:JavadocVariable", "checkstyle:MagicNumber", "checkstyle:MultipleTopLevelClasses"})
class MultiBrandPaletteAdapter extends DefaultItemColorAdapter<BaseColorAdapter.ColorItem, BaseColorAdapter.ColorViewHolder> {
  // Private, so only the nested subclasses below can build one; each supplies its own factory list
  // and a mode used only for the accessibility text.
  private MultiBrandPaletteAdapter(final Activity context, final List<? extends ViewTypeFactory<BaseColorAdapter.ColorViewHolder>> factories,
                                   final SkuBeautyMode.FeatureMode mode) {
    super(context, factories);

    _mode = mode;
  }

  private final SkuBeautyMode.FeatureMode _mode;

  @Override
  protected BaseColorAdapter.ColorItem createColorItem(final SkuController.ColorSku sku) {
    return new BaseColorAdapter.ColorItem(sku);
  }

  @Override
  public void onBindViewHolder(final BaseColorAdapter.ColorViewHolder holder, final int position) {
    super.onBindViewHolder(holder, position);

    // Recycled views keep their old selected flag, so it is reset on every bind from the adapter's
    // current selection.
    holder.itemView.setSelected(position == getSelectedPosition());

    // Only the default row gets a new description here; color rows keep whatever the base bind
    // set.
    if (isDefaultItemAt(position)) {
      final Resources resources = AppContext.getContext().getResources();
      // The text is the turn-off string, the feature's description and the button string joined
      // with no separators.
      holder.itemView.setContentDescription(resources.getString(R.string.accessibility_turn_off)
          + AccessibilityHelper.getFeatureDescription(_mode)
          + resources.getString(R.string.accessibility_button));
    }
  }

  // Uses the compact "_ex" layouts when accessibility is off.
  static class MultiBrandPaletteExAdapter extends MultiBrandPaletteAdapter {
    MultiBrandPaletteExAdapter(final Activity context, final SkuBeautyMode.FeatureMode mode) {
      super(context, Arrays.asList(ViewType.values()), mode);
    }

    @Override
    public int getItemViewType(final int position) {
      return (isDefaultItemAt(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    /** Whether the row at the position is the empty (none) entry, which shows no color. */
    boolean isEmptyItem(final int position) {
      return isDefaultItemAt(position);
    }

    enum ViewType implements ViewTypeFactory<BaseColorAdapter.ColorViewHolder> {
      NONE() {
        @Override
        public BaseColorAdapter.ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          // The accessibility check runs only when a holder is inflated, so holders made earlier
          // keep their layout until new ones are created.
          return new BaseColorAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityEnabled() ? R.layout.item_color_none_accessibility : R.layout.item_color_none_ex, parent, false));
        }
      },
      COLOR() {
        @Override
        public BaseColorAdapter.ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return new BaseColorAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityEnabled() ? R.layout.consultation_camera_item_accessibility_color : R.layout.item_color_ex, parent, false));
        }
      };
    }
  }

  // Same row logic as MultiBrandPaletteExAdapter, but with the plain consultation-camera layouts
  // when accessibility is off.
  protected static class LivePaletteAdapter extends MultiBrandPaletteAdapter {
    public LivePaletteAdapter(final Activity context,
                              final SkuBeautyMode.FeatureMode mode) {
      super(context, Arrays.asList(ViewType.values()), mode);
    }

    @Override
    public int getItemViewType(final int position) {
      return (isDefaultItemAt(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    enum ViewType implements ViewTypeFactory<BaseColorAdapter.ColorViewHolder> {
      NONE() {
        @Override
        public BaseColorAdapter.ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return new BaseColorAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityEnabled() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
        }
      },
      COLOR() {
        @Override
        public BaseColorAdapter.ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return new BaseColorAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityEnabled() ? R.layout.consultation_camera_item_accessibility_color : R.layout.consultation_camera_item_color, parent, false));
        }
      };
    }
  }

  // Fixed to the LIPSTICK mode and inherits the Ex view types, adding a pattern image, and for
  // tintable patterns a tint and gloss, on each color row.
  static class LipstickPaletteAdapter2 extends MultiBrandPaletteExAdapter {
    /**
     * Keyed by SKU id, since the bind passes getSku().getId() despite the lambda's parameter name;
     * each key is loaded once from PanelDataCenter as holographic lipstick data, then reused on
     * later binds. No size limit or expiry is set.
     */
    private final LoadingCache<String, CachedLipstickData> _set = CacheBuilder.newBuilder().build(
        CacheLoader.from((String url) -> {
          return PanelDataCenter.getCachedLipstick(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getTypeName(), url);
        }));

    /**
     * Any failure, including a loader error, becomes the EMPTY sentinel, so binding never throws
     * from the cache.
     */
    private static CachedLipstickData get(final String url, final LoadingCache<String, CachedLipstickData> set) {
      try {
        return set.get(url);
      } catch (Throwable ignore) {
        return ColorCacheEntryHolder.EMPTY;
      }
    }

    /**
     * Built from the activity and used to look up texture drawables by name.
     */
    final ImageLoader2 drawableProvider;

    LipstickPaletteAdapter2(final Activity context) {
      super(context, SkuBeautyMode.FeatureMode.LIPSTICK);

      drawableProvider = ImageLoader2.forActivity(context);
    }

    @Override
    public void onBindViewHolder(final BaseColorAdapter.ColorViewHolder holder, final int position) {
      super.onBindViewHolder(holder, position);

      // The gradient goes on first; the pattern bitmap below is set on the same holder.
      holder.bindGradient(getItem(position).getSku());

      // The pattern lookup queries the database on every bind, on whatever thread binds the row.
      final SQLiteDatabase db = AppContextHolder.getWritableDatabase();
      final String galleryId = getItem(position).getSku().getData().getPaletteId();

      final List<String> list = ColorPatternQuery.query(db, galleryId, (YMKPrimitiveData.SourceType) null);
      // Only the first pattern label counts; a null or empty result becomes "".
      final String patternLabel = !CollectionUtils.isEmpty(list) ? list.get(0) : "";

      // Example: an empty query gives label "", so style is null, the image is null, and the
      // branch below clears the bitmap.
      final String style = !TextUtils.isEmpty(patternLabel) ? YMKPrimitiveData.LipstickType.fromTypeName(patternLabel).getTextureName() : null;

      final BitmapDrawable image = !TextUtils.isEmpty(style) ? drawableProvider.getDrawable(style) : null;

      // A non-tintable pattern, or one whose texture is missing, is shown as is, or cleared when
      // no image exists.
      if (!YMKPrimitiveData.isTintablePattern(patternLabel) || image == null) {
        holder.setImageBitmap(image != null ? image.getBitmap() : null);

      } else {
        // Tint the pattern with the cached lipstick color, falling back to the default color.
        final CachedLipstickData data = get(getItem(position).getSku().getId(), _set);
        // EMPTY is checked by identity, so a lookup that fails or finds nothing falls back to the
        // default color.
        final int color = data != ColorCacheEntryHolder.EMPTY ? data.getColor() : YMKPrimitiveData.DEFAULT_COLOR;

        holder.setImageBitmapTinted(image.getBitmap(), color);

        // The gloss comes from a loader bound to the row's view rather than drawableProvider; if
        // it is missing, the gloss is cleared.
        final BitmapDrawable gloss = ImageLoader2.forView(holder.itemView).getDrawable(YMKPrimitiveData.getGlossImageKey());

        holder.setGlossBitmap(gloss != null ? gloss.getBitmap() : null);
      }
    }
  }

  // Hair-dye rows whose holders are HairColorViewHolder subclasses, so the cast in
  // onBindViewHolder holds for holders made by its own ViewType.
  static class LiveHairPaletteAdapter extends MultiBrandPaletteAdapter {
    LiveHairPaletteAdapter(final Activity context) {
      super(context, Arrays.asList(ViewType.values()), SkuBeautyMode.FeatureMode.HAIR_DYE);
    }

    @Override
    public void setItems(final Iterable<SkuController.ColorSku> list) {
      // Index 0 of the converted list is overwritten by the default item, so the list must be
      // non-empty; List.set on an empty list throws IndexOutOfBoundsException.
      final List<BaseColorAdapter.ColorItem> newList = toItems(list);
      newList.set(0, defaultItem);

      // Rows are replaced at once; the palette task below may then refresh them.
      replaceItems(newList);

      // When the hair-dye palette task emits, affected rows are notified to rebind; errors go to
      // the shared RxUtils consumer.
      HairDyePaletteAdapter.createApplyPaletteTask(list).subscribe(this::notifyItemsChanged, RxUtils.ERROR_CONSUMER);
    }

    @Override
    public int getItemViewType(int position) {
      // The default row takes this enum's NONE ordinal; other rows take the COLOR ordinal named
      // here.
      return isDefaultItemAt(position) ? ViewType.NONE.ordinal() : OneBrandPaletteAdapter.LiveHairPaletteAdapter.ViewType.COLOR.ordinal();
    }

    @Override
    public void onBindViewHolder(final BaseColorAdapter.ColorViewHolder holder, final int position) {
      // The base bind handles selection and the default row's description before the holder's own
      // bind.
      super.onBindViewHolder(holder, position);

      ((HairColorViewHolder) holder).bind(this, getItem(position));
    }

    /**
     * The constants are reached only through values() in the constructor.
     */
    @SuppressWarnings("unused")
    enum ViewType implements ViewTypeFactory<BaseColorAdapter.ColorViewHolder> {
      NONE() {
        @Override
        public HairColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
          return new HairColorViewHolder.NoneViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityEnabled() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
        }
      },
      COLOR() {
        @Override
        public HairColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
          return new HairColorViewHolder.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityEnabled() ? R.layout.consultation_camera_item_accessibility_color : R.layout.consultation_camera_hair_dye_item_color, parent, false));
        }
      };
    }

    static class HairColorViewHolder extends BaseColorAdapter.ColorViewHolder {
      public HairColorViewHolder(View itemView) {
        super(itemView);
      }

      /**
       * Does nothing by default, so default rows only get the base adapter's binding.
       */
      void bind(MultiBrandPaletteAdapter adapter, BaseColorAdapter.ColorItem item) {

      }

      private static class NoneViewHolder extends LiveHairPaletteAdapter.HairColorViewHolder {

        public NoneViewHolder(View itemView) {
          super(itemView);
        }
      }

      private static class ColorViewHolder extends HairColorViewHolder {
        final ImageView colorImage;

        public ColorViewHolder(View itemView) {
          super(itemView);
          colorImage = itemView.findViewById(R.id.colorItemColorTexture);
        }

        @Override
        void bind(MultiBrandPaletteAdapter adapter, BaseColorAdapter.ColorItem item) {
          // Clearing first stops a recycled view showing the previous thumbnail, and leaves it
          // blank when the SKU has no colors.
          colorImage.setImageBitmap(null);
          if (item.getSku().getColors().isEmpty()) {
            return;
          }
          // Only the first color is used, and it is assumed to be a YMKPrimitiveData.Color.
          YMKPrimitiveData.Color hairDye = (YMKPrimitiveData.Color) item.getSku().getColors().get(0);
          Glide.with(adapter.getActivity())
              .load(HairDyeCache.getThumbPath(hairDye.getThumbnailId(), hairDye.getThumbnailKey()))
              .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().dontTransition())
              .into(colorImage);

        }
      }
    }
  }
}
