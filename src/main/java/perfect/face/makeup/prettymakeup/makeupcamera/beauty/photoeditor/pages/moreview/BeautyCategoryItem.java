package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One beauty tip category: its cover with its name over it. The id tells which category the view
 * shows now, so a cover that arrives late is only set on the view it was asked for.
 */
public class BeautyCategoryItem extends FrameLayout {

    private final ImageView thumbnail;
    private final TextView name;
    /**
     * -1 means no category. A cover that arrives for another id can be dropped by comparing ids.
     */
    private long categoryItemId = -1L;

    public BeautyCategoryItem(Context context) {
        super(context);
        thumbnail = new ImageView(context);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // With adjustViewBounds and a wrap_content height, the cover's height follows the
        // picture's aspect ratio.
        thumbnail.setAdjustViewBounds(true);
        addView(thumbnail, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        name = new TextView(context);
        name.setTextColor(Color.WHITE);
        // Added after the cover, so the name is drawn over the cover's top-left corner.
        addView(name, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP));
    }

    public long getCategoryItemId() {
        return categoryItemId;
    }

    public void setCategoryItemId(long categoryItemId) {
        this.categoryItemId = categoryItemId;
    }

    /** Empties the view for another category. */
    public void reset() {
        categoryItemId = -1L;
        thumbnail.setImageDrawable(null);
        name.setText("");
    }

    public void setCategoryName(String categoryName) {
        name.setText(categoryName);
    }

    public void setThumbnail(int resId) {
        thumbnail.setImageResource(resId);
    }

    public void setThumbnail(Bitmap bitmap) {
        thumbnail.setImageBitmap(bitmap);
    }

    /** The shadow of the name: its colour, offset (dx, dy) and blur radius. */
    public void setNameShadow(int color, float dx, float dy, float radius) {
        // setShadowLayer takes the radius first, so the arguments are reordered here.
        name.setShadowLayer(radius, dx, dy, color);
    }
}
