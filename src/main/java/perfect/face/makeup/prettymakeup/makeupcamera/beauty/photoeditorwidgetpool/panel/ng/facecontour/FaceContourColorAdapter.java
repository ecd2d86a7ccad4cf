/*
 * Lists face-contour colour swatches in a recycler, one row per colour, each drawn as an
 * oval-masked button bitmap tinted with that colour. The constructor turns the normal and shine
 * drawables into oval bitmaps once. setColors wraps the given colours into ColorItem rows through
 * a single replaceItems call. onBindViewHolder hands the currently chosen bitmap and the row's
 * colour value to the row's NailColorView. setShineEnabled swaps that shared bitmap and rebinds
 * every row, so rows drawn earlier pick up the change too.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.facecontour;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.BitmapUtils;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteSource;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

import ui.NailColorView;

final class FaceContourColorAdapter
        extends PaletteSource<FaceContourColorAdapter.ColorItem, FaceContourColorAdapter.ColorViewHolder> {
    private final Bitmap shineBitmap;
    private final Bitmap normalBitmap;
    /**
     * Starts as the normal bitmap until setShineEnabled is first called, so rows bound before
     * that get the normal bitmap.
     */
    private Bitmap currentBitmap;

    /**
     * Both drawables are converted and masked here, once per adapter, so binding a row never has
     * to draw a bitmap.
     */
    public FaceContourColorAdapter(Activity activity, Drawable normal_, Drawable shine_) {
        super(activity, Arrays.asList(ViewType.values()));
        normalBitmap = circleFromDrawable(normal_);
        shineBitmap = circleFromDrawable(shine_);
        currentBitmap = normalBitmap;
    }


    /**
     * Scans rows in order and compares each row's colour value with c. When several rows share a
     * value, the earliest position wins; the result is -1 when there is no match or the list is
     * empty.
     */
    public int indexOfColor(int c) {
        for (int index = 0, end = getItemCount();
             index < end; ++index) {
            if (getItem(index).getColorId() == c) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(FaceContourColorAdapter.ColorViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        ColorItem item = getItem(position);
        holder.bindColor(currentBitmap, item.getColorId());
    }

    @Override
    public int getItemViewType(int position) {
        // Every position maps to COLOR, the only constant in ViewType.
        return ViewType.COLOR.ordinal();
    }


    public void setColors(Iterable<? extends YMKPrimitiveData.Color> colors) {
        // A fresh list is built so the whole set is swapped in one replaceItems call; an empty
        // iterable leaves the adapter with no rows.
        List<ColorItem> list = new ArrayList<>();

        for (YMKPrimitiveData.Color c : colors) {
            list.add(new ColorItem(c));
        }
        replaceItems(list);
        Log.debug("FaceContourColorAdapter", "setColors, colorSize:" + list.size());
    }

    public void setShineEnabled(boolean shine) {
        currentBitmap = shine ? shineBitmap : normalBitmap;
        // Rows already on screen keep the old bitmap until they are rebound, so the whole list is
        // refreshed.
        notifyDataSetChanged();
    }


    static class ColorItem extends perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteSource.SourceItem {
        private YMKPrimitiveData.Color color;

        public ColorItem(YMKPrimitiveData.Color color) {
            // Holds a new Color built from the argument rather than the argument object itself;
            // setColor does the same.
            this.color = new YMKPrimitiveData.Color(color);
        }

        public int getColorId() {
            return color.getColor();
        }

        public void setColor(YMKPrimitiveData.Color color) {
            this.color = new YMKPrimitiveData.Color(color);
        }

        public int getIntensity() {
            return color.getIntensity();
        }

        /**
         * The item's colours: this item holds a single colour.
         */
        public java.util.List<YMKPrimitiveData.Color> getColors() {
            return java.util.Collections.singletonList(color);
        }
    }

    static class ColorViewHolder extends perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteSource.SourceHolder {
        private final NailColorView colorView;

        public ColorViewHolder(View itemView) {
            super(itemView);
            colorView = (NailColorView) itemView.findViewById(R.id.colorView);
        }

        public void bindColor(Bitmap bitmap, int color) {
            colorView.setColor(bitmap, color);
        }
    }

    // Masks the bitmap into an oval of the same size.
    private static Bitmap circleFromBitmap(Bitmap source) {
        Bitmap target = Bitmaps.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = BitmapUtils.createPaint();
        Canvas _canvas = new Canvas();
        _canvas.setBitmap(target);
        // Only the opaque alpha of this fill matters: with SRC_IN on the next draw, source pixels
        // are kept only where the oval was painted. For example, a 100x60 source gives an ellipse
        // touching all four edges of the 100x60 result.
        int c = 0xff000000;
        paint.setColor(c);
        _canvas.drawOval(new RectF(0, 0, source.getWidth(), source.getHeight()), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        _canvas.drawBitmap(source, 0, 0, paint);
        // Detaching the bitmap leaves the temporary canvas holding no reference to the returned
        // target.
        _canvas.setBitmap(null);
        return target;
    }

    private static Bitmap circleFromDrawable(Drawable drawable) {
        Bitmap b = BitmapUtils.toBitmap(drawable);
        return circleFromBitmap(b);
    }

    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<ColorViewHolder> {
        COLOR {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // Inflates with attachToRoot false because the recycler view attaches the row
                // itself.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_color_face_contour, parent, false);
                return new ColorViewHolder(view);
            }
        },
    }
}
