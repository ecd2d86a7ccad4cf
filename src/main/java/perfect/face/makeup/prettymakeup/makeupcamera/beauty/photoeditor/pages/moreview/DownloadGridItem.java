package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One item of a {@link DownloadGridView}: a downloaded picture (a look, a frame...) with its name
 * under it.
 */
public class DownloadGridItem extends LinearLayout {

    /** What the items show; it decides how the picture is fitted. */
    public enum LayoutType {
        LOOK(ImageView.ScaleType.CENTER_CROP),
        FRAME(ImageView.ScaleType.FIT_CENTER);

        final ImageView.ScaleType scaleType;

        LayoutType(ImageView.ScaleType scaleType) {
            this.scaleType = scaleType;
        }
    }

    private final ImageView image;
    private final TextView name;

    public DownloadGridItem(Context context, LayoutType type, int width, int height) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        image = new ImageView(context);
        image.setScaleType(type.scaleType);
        // Width and height are in pixels and fix the picture box. The name gets the same width, so
        // it centres under the picture.
        addView(image, new LayoutParams(width, height));
        name = new TextView(context);
        name.setGravity(Gravity.CENTER);
        addView(name, new LayoutParams(width, LayoutParams.WRAP_CONTENT));
    }

    /** Shows the picture of the file, or nothing when it cannot be read. */
    public void setImagePath(String path) {
        // Decodes the whole file at full size on the calling thread. A null result leaves the
        // picture empty.
        final Bitmap bitmap = BitmapFactory.decodeFile(path);
        image.setImageBitmap(bitmap);
    }

    public void setName(String text) {
        name.setText(text);
    }

    public void setNameVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the item also loses the name's height.
        name.setVisibility(visible ? VISIBLE : GONE);
    }
}
