/*
 * A RelativeLayout that inflates view_item_share into itself when it is built, so ShareAdapter can
 * find the icon, label and divider children by id.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.shareview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import java.util.Objects;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

public class ShareItemView extends RelativeLayout
{
    protected final Context context;

    public ShareItemView(final Context context)
    {
        super(context);
        this.context = context;
        inflateView();
    }

    public ShareItemView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        inflateView();
    }

    /**
     * Both constructors call this after storing context, because the inflater is looked up through
     * that field.
     */
    protected void inflateView()
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Fails at once with NullPointerException if the inflater service is missing, rather than
        // on the next line.
        Objects.requireNonNull(inflater);
        inflater.inflate(R.layout.view_item_share, this);
    }
}
