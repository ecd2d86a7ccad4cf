/*
 * Abstract frame-layout cell for the library picker that exposes its media item and its image
 * view, and can reset that image to a placeholder drawable shared by all cells.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

public abstract class ItemView extends FrameLayout
{
    /**
     * Static, so every cell shares them; each run of the single-argument constructor reloads both
     * from resources, while the three-argument constructor leaves them as they are.
     */
    protected static Drawable defaultDrawable;
    protected static Drawable badDrawable;
    protected final Context context;
    protected ImageView imageView0;

    public ItemView(Context context)
    {
        super(context);
        this.context = context;
        defaultDrawable = this.getResources().getDrawable(R.drawable.photo_default);
        badDrawable = this.getResources().getDrawable(R.drawable.photo_bad);
    }

    public ItemView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public abstract BaseMediaItem getItem();

    public void showDefaultPhoto()
    {
        // Nothing here assigns imageView0, so a subclass must set it before this is called.
        imageView0.setImageDrawable(defaultDrawable);
    }

    public ImageView getImageView()
    {
        return imageView0;
    }
}
