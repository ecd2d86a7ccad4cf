/*
 * Backs a palette list whose first row is a fixed "none" entry and whose other rows each show one
 * palette's colors, loaded lazily. The parent constructor fills panelData and the color lists,
 * calling the addPanelData override along the way. getView maps a list position to panelData at
 * position minus one through getPanelAt. It keeps each row's view in viewCache by palette id, so a
 * later call for the same palette reuses that view and the colors already stored on it. Color
 * queries run on a background scheduler and deliver on the main thread, and dispose cancels any
 * that are still pending.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;

/**
 * Adapter for the hair dye panel.
 */
public class AsyncColorPanelAdapter extends BeautyToolPanelItemAdapter {

    private final Context context3;
    private final int itemCount;

    /**
     * Holds every pending color load started by getView so that dispose can cancel them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private Map<String, LiveHairPaletteItemView> viewCache = new HashMap<>();

    @SuppressLint("CheckResult")
    /*package*/ AsyncColorPanelAdapter(Context context3, BeautyMode beautyMode, int itemCount) {
        super(context3, beautyMode, itemCount);
        this.context3 = context3;
        this.itemCount = itemCount;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final YMKPrimitiveData.Palette panelData = getPanelAt(position);
        final String panelId = panelData.getId();

        final LiveHairPaletteItemView itemView = getColorView(panelId);

        // Position 0 is the "none" row and gets a fixed texture instead of colors.
        if (position == 0) {
            itemView.findViewById(R.id.nullItemBackground).setBackgroundResource(R.drawable.texture_contact_none);
            itemView.findViewById(R.id.whiteBorder).setVisibility(View.GONE);
        } else {
            // fromCallable has no subscribeOn, so getMakeupColors runs right here on the calling
            // thread; only an empty result falls through to the background query in
            // loadColorsAsync.
            disposables.add(Single.fromCallable((Callable<List>) itemView::getMakeupColors)
                            .flatMap(colors -> {
                                itemView.cancelLoading();
                                return (!CollectionUtils.isEmpty((Collection) colors)) ? Single.just(colors) : loadColorsAsync(position);
                            })
                            .subscribe(
                                    colors -> {
                                        final List<YMKPrimitiveData.Color> colorsForView = new ArrayList<>();
                                        if (!CollectionUtils.isEmpty((Collection) colors)) {
                                            colorsForView.addAll(colors);
                                        }

                                        itemView.setMakeupColors(colorsForView);

                                        // Exactly two colors are drawn directly by
                                        // prepareDrawable; any other count, such as zero or three,
                                        // falls back to the texture for this row's first color
                                        // from getColorItem.
                                        if (CollectionUtils.isEmpty((Collection) colorsForView) || colorsForView.size() != 2) {
                                            itemView.loadTexture(context3, getColorItem(position));
                                        } else {
                                            itemView.prepareDrawable(colorsForView);
                                        }
                                    },
                                    error -> itemView.loadTexture(context3, getColorItem(position))
                            )
            );
        }


        viewCache.put(panelId, itemView);
        return itemView;
    }

    @Override
    protected void addPanelData(final List<YMKPrimitiveData.Palette> panelDataListToBeFilled, final BeautyMode beautyMode) {
        final String mainSkuId = MakeupCameraManager.getInstance().getPaletteId(beautyMode);
        if (panelIds.contains(mainSkuId)) {
            return;
        }

        if (!PanelDataCenter.hasPalette(mainSkuId)) {
            return;
        }

        final YMKPrimitiveData.Palette mainPalette = PanelDataCenter.getPalette(mainSkuId);
        final List<YMKPrimitiveData.Color> colorsOfMainSku = PanelDataCenter.getColors(mainPalette);
        if (CollectionUtils.isEmpty((Collection) colorsOfMainSku) || colorsOfMainSku.size() != itemCount) {
            return;
        }

        for (YMKPrimitiveData.Palette palette : panelDataListToBeFilled) {
            if (SkuController.isSameColors(PanelDataCenter.getColors(palette), palette.getColorCount(),
                    colorsOfMainSku, mainPalette.getColorCount())) {
                return;
            }
        }

        panelDataListToBeFilled.add(mainPalette);
    }

    /**
     * Queries on the background scheduler and hands the result to the main thread, where getView's
     * subscriber updates the view.
     */
    private Single<List<YMKPrimitiveData.Color>> loadColorsAsync(int position) {
        return PanelDataCenter.queryColors(getPanelAt(position)).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Shifts by one for the "none" row: position 3 reads panelData[2], while position 0, a
     * negative or too large position, or an empty list gives Palette.NONE.
     */
    private YMKPrimitiveData.Palette getPanelAt(int position) {
        return (CollectionUtils.isEmpty((Collection) panelData) || position <= 0 || position > panelData.size()) ? YMKPrimitiveData.Palette.NONE : this.panelData.get(position - 1);
    }

    /**
     * An empty id cannot be cached, so such calls get a fresh view; other ids reuse the cached
     * view when one exists.
     */
    private LiveHairPaletteItemView getColorView(String id) {
        if (TextUtils.isEmpty(id)) {
            return new LiveHairPaletteItemView(context, R.layout.hair_dye_color_select_items);
        } else {
            LiveHairPaletteItemView colorView = viewCache.get(id);
            if (colorView == null) {
                colorView = new LiveHairPaletteItemView(context, R.layout.hair_dye_color_select_items);
            }

            return colorView;
        }
    }

    /*package*/int getPageSize() {
        return itemCount;
    }

    /*package*/ void dispose() {
        // Cancels pending color loads; RxJava's CompositeDisposable also disposes any load added
        // after this as soon as it is added.
        disposables.dispose();
    }

    @SuppressWarnings("unused")
    /*package*/ YMKPrimitiveData.Palette getSelectedPanel() {
        return getPanelAt(getSelectedPosition());
    }

    /*package*/ List<YMKPrimitiveData.Color> getColorsOf(YMKPrimitiveData.Palette panelData) {
        // Blocks the calling thread until the query finishes; returns a new list, empty when the
        // query gives null or no colors.
        final List<YMKPrimitiveData.Color> colors = new ArrayList<>();

        final List<YMKPrimitiveData.Color> c = PanelDataCenter.queryColors(panelData).blockingGet();
        if (!CollectionUtils.isEmpty((Collection) c)) {
            colors.addAll(c);
        }

        return colors;
    }


    @SuppressWarnings("unused")
    int findPositionOf(String skuId) {
        // Returns a list position, not a panelData index. Ids match ignoring case, so with ids [a,
        // b], "B" gives 2. An empty id or an empty list gives 0, and an unmatched id gives -1.
        if (TextUtils.isEmpty(skuId) || CollectionUtils.isEmpty((Collection) panelData)) {
            return 0; // For the none pattern.
        }

        for (int i = 0; i < panelData.size(); ++i) {
            if (panelData.get(i).getId().equalsIgnoreCase(skuId)) {
                return i + 1;
            }
        }

        return -1;
    }
}
