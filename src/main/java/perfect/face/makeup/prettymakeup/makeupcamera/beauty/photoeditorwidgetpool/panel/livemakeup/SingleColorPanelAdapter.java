/*
 * Palette adapter without the leading "none" row, so a list position equals the index into
 * colorItems and panelIds. Each row is a fresh view that shows one color.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

public class SingleColorPanelAdapter extends BeautyToolPanelItemAdapter {
    @Override
    public Object getItem(int position) {
        return getColorItem(position);
    }

    public SingleColorPanelAdapter(Context context, BeautyMode beautyMode) {
        super(context, beautyMode);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call builds a new view.
        LiveHairPaletteItemView itemView = new LiveHairPaletteItemView(context);
        YMKPrimitiveData.Color color = getColorItem(position);
        itemView.setColor(color);
        return itemView;
    }

    @Override
    public int getCount() {
        // Equals the palette count, so 3 palettes give 3 rows here against 4 in the parent.
        return this.colorItems != null && !this.colorItems.isEmpty() ? this.colorItems.size() : 0;
    }

    @Override
    public YMKPrimitiveData.Color getColorItem(int position) {
        // Negative positions and positions past the end give null.
        return this.colorItems != null && this.colorItems.size() > position && position >= 0 ? this.colorItems.get(position)
                : null;
    }

    @Override
    @SuppressWarnings("unused")
    /*package*/ String getPanelId(int position) {
        return (panelIds != null && position >= 0) ? panelIds.get(position) : null;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }
}
