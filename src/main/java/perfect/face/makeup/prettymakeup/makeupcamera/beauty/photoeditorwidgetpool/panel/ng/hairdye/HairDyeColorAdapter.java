/*
 * Lists hair dye colors as circular thumbnails in a recycler palette. setColors replaces the list,
 * and addColors appends unseen colors as pending ones that removePendingColors can take back out;
 * all three push the list through replaceItems. Thumbnails are made in the background by
 * VenusHelper, and when that finishes every row is rebound so its Glide load can find the
 * thumbnail for its color value. Each row also draws a shared frame bitmap behind it, swapped
 * between normal and selected by setSelected.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.hairdye;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.BitmapUtils;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteSource;

final class HairDyeColorAdapter extends PaletteSource<HairDyeColorAdapter.HairDyeColorItem,HairDyeColorAdapter.HairDyeColorViewHolder> {

    /**
     * Both frames are circle-cropped once in the constructor and reused as the background of every
     * row.
     */
    private final Bitmap normalBitmap;
    private final Bitmap selectedBitmap;
    private Bitmap currentBitmap;
    private List<HairDyeColorItem> colorList = new ArrayList<>();
    /**
     * Items added by addColors since the last removePendingColors; they are also in colorList, so
     * removePendingColors can strip exactly these out.
     */
    private Collection<HairDyeColorItem> pendingColors = new ArrayList<>();

    HairDyeColorAdapter(final Activity activity, final Drawable normalDrawable, final Drawable selectedDrawable) {
        super(activity, Arrays.asList(ViewType.values()));

        normalBitmap = circleBitmapFromDrawable(normalDrawable);
        selectedBitmap = circleBitmapFromDrawable(selectedDrawable);
        currentBitmap = normalBitmap;
    }

    /**
     * Linear scan returning the first position whose color id equals colorId, or -1 when none
     * does; a null colorId matches nothing.
     */
    int indexOfColor(final String colorId) {
        final int size = getItemCount();

        for (int i = 0; i < size; ++i) {
            if (getItem(i).getColorId().equals(colorId)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void onBindViewHolder(final HairDyeColorViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        final HairDyeColorItem item = getItem(position);
        holder.bind(this,item);
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one row type, so every position maps to COLOR.
        return ViewType.COLOR.ordinal();
    }

    public void setColors(final Iterable<YMKPrimitiveData.Color> colors) {
        List<HairDyeColorItem> result = new ArrayList<>();
        for (YMKPrimitiveData.Color color : colors) {
            final HairDyeColorItem item = new HairDyeColorItem(color);
            result.add(item);
        }
        colorList = result;

        replaceItems(result);
        Log.info("HairDyeColorAdapter", "setColors, colorSize:" + result.size());

        // Rebinds all rows once thumbnail creation completes on the main thread; errors go to the
        // shared error consumer.
        createApplyColorsTask(colors).subscribe(this::notifyItemsChanged, RxUtils.ERROR_CONSUMER);
    }

    void addColors(final Collection<YMKPrimitiveData.Color> colors) {
        if (!CollectionUtils.isEmpty(colors)) {
            final Set<String> addedIds = new HashSet<>();

            for (YMKPrimitiveData.Color color : colors) {
                // Skips colors already in the adapter and repeats within the batch: with A already
                // listed and a batch of A, B, B, only one B is added.
                if (indexOfColor(color.getId()) < 0 && addedIds.add(color.getId())) {
                    HairDyeColorItem item = new HairDyeColorItem(color);
                    pendingColors.add(item);
                    colorList.add(item);
                }
            }
            // The list is pushed even when every color in the batch was skipped.
            replaceItems(colorList);
        }
    }

    void removePendingColors() {
        if (!CollectionUtils.isEmpty(pendingColors)) {
            colorList.removeAll(pendingColors);
            pendingColors.clear();

            replaceItems(colorList);
        }
    }

    public void setSelected(final boolean selected) {
        // Rows read currentBitmap when bound, so the new frame appears with the rebind below.
        currentBitmap = selected ? selectedBitmap : normalBitmap;
        notifyItemsChanged();
    }

    /**
     * Generates thumbnails for the given colors, drops the emitted value and completes on the main
     * thread, where notifyItemsChanged is called.
     */
    private static io.reactivex.Completable createApplyColorsTask(final Iterable<YMKPrimitiveData.Color> colors) {
        return VenusHelper.getInstance()
                .createHairDyeThumbnails(colors)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .ignoreElement();
    }

    private static Bitmap circleBitmapFromDrawable(final Drawable drawable) {
        return circleCrop(BitmapUtils.toBitmap(drawable));
    }

    /**
     * Returns a new bitmap of the same size holding only the part of the source inside the
     * inscribed oval: a 100 by 100 source keeps a circle of radius 50, a 100 by 60 source an
     * ellipse, and everything outside is transparent.
     */
    private static Bitmap circleCrop(final Bitmap bitmap) {
        final Bitmap temp = Bitmaps.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Paint paint = BitmapUtils.createPaint();
        final Canvas canvas = new Canvas();

        canvas.setBitmap(temp);

        paint.setColor(Color.BLACK);
        // The black oval only supplies alpha; its colour never shows in the result.
        canvas.drawOval(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);

        // SRC_IN keeps source pixels only where the oval made the destination opaque.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);

        // Detaches the canvas from the result bitmap before it is returned.
        canvas.setBitmap(null);

        return temp;
    }

    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<HairDyeColorViewHolder> {
        COLOR {
            @Override
            public HairDyeColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup viewGroup) {
                final View view = LayoutInflater
                        .from(viewGroup.getContext())
                        .inflate(R.layout.item_color_chooser_hair_dye, viewGroup, false);

                return new HairDyeColorViewHolder(view);
            }
        },
    }

    static class HairDyeColorItem extends SourceItem {
        private YMKPrimitiveData.Color color;

        public HairDyeColorItem(YMKPrimitiveData.Color color) {
            // Keeps its own Color instance built from the given one rather than the caller's
            // object.
            this.color = new YMKPrimitiveData.Color(color);
        }

        public YMKPrimitiveData.Color getColor() {
            return color;
        }

        public String getColorId() {
            return color.getId();
        }
    }

    static class HairDyeColorViewHolder extends SourceHolder {
        private final ImageView colorTexture;

        public HairDyeColorViewHolder(View itemView) {
            super(itemView);

            colorTexture = itemView.findViewById(R.id.colorItemColorTexture);
        }

        void bind(HairDyeColorAdapter adapter, HairDyeColorItem item) {
            // Clears the recycled view first so a previous row's thumbnail isn't shown while Glide
            // loads the cached thumbnail.
            colorTexture.setImageBitmap(null);
            // The current frame (normal or selected) sits behind the thumbnail.
            itemView.setBackground(new BitmapDrawable(itemView.getResources(), adapter.currentBitmap));

            YMKPrimitiveData.Color color = item.getColor();

            Glide.with(adapter.getActivity())
                    .load(VenusHelper.getInstance().getHairDyeThumbnail(color.getColorValue()))
                    .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().dontTransition())
                    .into(colorTexture);
        }
    }
}
