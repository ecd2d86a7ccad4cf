/*
 * Builds a list of pattern items for one beauty mode and renders each one as a PatternItemView,
 * with its image loaded through an ImageLoader2 tied to the activity. The constructor gathers ids
 * with collectIds, then loadItems turns each known pattern into a PatternInfo, and getView draws
 * the items by position. Subclasses may override loadItems, which runs inside this constructor
 * before their own fields are set.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ImageLoader2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.photozoompage.imageloader.BitmapCache;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;

public class BeautyModeItemAdapter extends SelectionAdapter {
    protected List<PatternItemView.PatternInfo> items;

    protected BeautyMode mode;

    protected ImageLoader2 controller;

    public BeautyModeItemAdapter(Context context, BeautyMode mode) {
        super(context);
        this.mode = mode;
        items = new ArrayList<>();
        // The context must be a FragmentActivity, because it is cast to Activity here and to
        // FragmentActivity below.
        controller = ImageLoader2.forActivity((Activity) context);

        // The image cache keeps bitmaps in memory only, with a memory ratio of 0.15.
        BitmapCache.Builder b = new BitmapCache.Builder(context, null);
        b.diskCacheEnabled = false;
        b.setMemoryCacheRatio(0.15f);
        controller.addImageCache(((FragmentActivity) context).getSupportFragmentManager(), b);

        loadItems();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    /**
     * Orders the ids as built-in patterns first, then downloaded ones in the reverse of the order
     * PanelDataCenter returns them. The camera's current pattern for this mode goes last, but only
     * if it is in neither group and PanelDataCenter knows it.
     */
    public static List<String> collectIds(BeautyMode mode) {
        List<String> panelIds = new ArrayList<>();
        panelIds.addAll(PanelDataCenter.getPatternIds(mode, YMKPrimitiveData.SourceType.DEFAULT));
        List<String> downloadedPanels = PanelDataCenter.getPatternIds(mode, YMKPrimitiveData.SourceType.DOWNLOAD);
        Collections.reverse(downloadedPanels);
        panelIds.addAll(downloadedPanels);


        String panelId = MakeupCameraManager.getInstance().getPatternId(mode);
        if (!panelIds.contains(panelId)) {
            // For selected panel not belong above categories
            if (PanelDataCenter.hasPattern(panelId)) {
                panelIds.add(panelId);
            }
        }

        return panelIds;
    }

    /**
     * Skips ids that have no pattern in PanelDataCenter, so item positions can differ from
     * positions in collectIds.
     */
    protected void loadItems() {
        List<String> panelIds = collectIds(this.mode);
        for (int i = 0; i < panelIds.size(); ++i) {
            YMKPrimitiveData.Pattern panelData = PanelDataCenter.getPattern(panelIds.get(i));
            if (panelData != null) {
                items.add(new PatternItemView.PatternInfo(panelData));
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public PatternItemView.PatternInfo getItemAt(int position) {
        // Invalid positions give null
        return (position >= 0 && position < items.size()) ? items.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PatternItemView itemView;
        if (convertView != null) {
            itemView = (PatternItemView) convertView;
        } else {
            itemView = new PatternItemView(context);
        }

        itemView.setTag(position);
        String fileName = getItemAt(position).label;
        itemView.loadImage(controller, fileName);
        itemView.setNewIconVisible(getItemAt(position).isNew);

        return itemView;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Writes selected into the item's in-memory isNew flag; only downloaded items also persist it
     * through PanelDataCenter, which looks the pattern up by the item's path.
     */
    public void setItemSelected(int position, boolean selected) {
        PatternItemView.PatternInfo item = getItemAt(position);
        item.isNew = selected;
        if (item.sourceType != YMKPrimitiveData.SourceType.DOWNLOAD) {
            return;
        }

        YMKPrimitiveData.Pattern panelData = PanelDataCenter.getPattern(item.path);
        if (panelData != null) {
            PanelDataCenter.setPatternNew(panelData.getId(), selected);
        }
    }
}
