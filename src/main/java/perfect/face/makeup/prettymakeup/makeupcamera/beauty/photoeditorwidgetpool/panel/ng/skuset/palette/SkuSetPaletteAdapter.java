package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.skuset.palette;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Observable;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.skuset.SkuSetSupportedPattern;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuSetUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPatternStore;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.skuset.adapter.MultiColorAdapter;

/**
 * The SKU-set palette of the live hair panels: a "none" row, then one row per SKU set (as the
 * {@link MultiColorAdapter}); it also draws the colours of a set as colour balls.
 */
public class SkuSetPaletteAdapter extends MultiColorAdapter {
    /** The size in pixels of a colour ball bitmap. */
    private static final int BALL_SIZE = 48;

    public SkuSetPaletteAdapter(final Activity activity, final ViewTypes.NoneViewType noneType, final ViewTypes.ColorViewType colorType) {
        // Only the layout ids pass to the base adapter. Each outer view type is rebuilt as the
        // matching edit type of MultiColorAdapter.
        super(activity, new MultiColorAdapter.ViewTypes.NoneEditType(noneType.layoutId),
                new MultiColorAdapter.ViewTypes.ColorEditType(colorType.layoutId));
    }

    /** Replaces the rows with "none" followed by the given SKU sets when the returned task runs. */
    public Completable loadItems(final List<SkuSetUnit.SkuSetData> skuSets) {
        // Nothing changes until the returned Completable is subscribed.
        return setSkuSets(skuSets);
    }

    /**
     * The colours of the set at the position as ball bitmaps: those of the pattern picked for the
     * set, else of its first pattern; empty for no set (an invalid position or the "none" row).
     */
    public Observable<List<Bitmap>> getColorsObservable(final int position) {
        // This guards getItem against a position outside the rows. An empty Observable completes
        // without emitting, so the subscriber gets no list at all, not an empty one.
        if (position < 0 || position >= getItemCount()) {
            return Observable.empty();
        }
        final SkuSetUnit.SkuSetData data = getItem(position).getSkuSetData();
        // This is an identity check. The "none" row holds the EMPTY constant itself.
        if (data == SkuSetUnit.SkuSetData.EMPTY) {
            return Observable.empty();
        }
        // fromCallable defers the pattern lookup and the bitmap drawing until subscription, on
        // whatever scheduler the subscriber picks.
        return Observable.fromCallable(() -> toBalls(findPattern(data)));
    }

    /**
     * A pattern picked for the set (stored under the set's guid) wins over the set's own first
     * pattern. The result is null when neither exists, and toBalls turns that into an empty list.
     */
    private static SkuSetSupportedPattern findPattern(final SkuSetUnit.SkuSetData data) {
        final SkuSetSupportedPattern picked = ColorPatternStore.getInstance().get(data.getSkuSet().getGuid());
        if (picked != null) {
            return picked;
        }
        final Collection<SkuSetSupportedPattern> patterns = data.getPatterns();
        return patterns == null || patterns.isEmpty() ? null : patterns.iterator().next();
    }

    private static List<Bitmap> toBalls(final SkuSetSupportedPattern pattern) {
        final List<Bitmap> balls = new ArrayList<>();
        if (pattern == null) {
            return balls;
        }
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (final YMKPrimitiveData.Color color : SkuSetUnit.getPaletteColors(pattern)) {
            final Bitmap ball = Bitmap.createBitmap(BALL_SIZE, BALL_SIZE, Bitmap.Config.ARGB_8888);
            // The OR forces full alpha, so a colour stored without alpha still draws. For example,
            // 0x00FF0000 becomes opaque red 0xFFFF0000 instead of invisible.
            paint.setColor(color.getColorInt() | 0xFF000000);
            // The radius is half the size. A 48 px bitmap gets a circle of radius 24 centred at
            // (24, 24), touching all four edges, and its corners stay transparent.
            new Canvas(ball).drawCircle(BALL_SIZE / 2f, BALL_SIZE / 2f, BALL_SIZE / 2f, paint);
            balls.add(ball);
        }
        return balls;
    }

    /** The two row kinds, each with its layout. */
    public static final class ViewTypes {
        private ViewTypes() {
        }

        public static final class NoneViewType {
            final int layoutId;

            public NoneViewType(final int layoutId) {
                this.layoutId = layoutId;
            }
        }

        public static final class ColorViewType {
            final int layoutId;

            public ColorViewType(final int layoutId) {
                this.layoutId = layoutId;
            }
        }
    }
}
