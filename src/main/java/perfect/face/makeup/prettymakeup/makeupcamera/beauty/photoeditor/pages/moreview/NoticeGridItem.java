/*
 * Defines a RelativeLayout for one notice grid cell: it inflates its layout into itself and has
 * setters for the new icon, the up and down arrows, and the date, version and feature text. Both
 * constructors call initViews, which must finish before any setter runs, because the setters use
 * the child views it finds. showArrowUp and showArrowDown each leave exactly one arrow visible.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Objects;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

public class NoticeGridItem extends RelativeLayout {

    private View      newIconView;
    private ImageView arrowUp;
    private ImageView arrowDown;
    private TextView  dateView;
    private TextView  versionView;
    private TextView  featureView;

    /**
     * Kept so initViews can get the layout inflater service from it.
     */
    protected final Context context;

    public NoticeGridItem(final Context context) {
        super(context);

        this.context = context;
        this.initViews();
    }

    public NoticeGridItem(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        this.initViews();
    }

    /**
     * Protected so a subclass can override it; an override must still fill every field the setters
     * use.
     */
    protected void initViews() {
        final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // requireNonNull throws if no inflater service is returned. Inflating with this view as
        // the root attaches the layout's children to this view.
        final View           thisView = Objects.requireNonNull(inflater).inflate(R.layout.notice_grid_item, this);

        this.newIconView = thisView.findViewById(R.id.NoticeItemNewIcon);
        this.arrowUp = thisView.findViewById(R.id.NoticeItemArrowUp);
        this.arrowDown = thisView.findViewById(R.id.NoticeItemArrowDown);
        this.dateView = thisView.findViewById(R.id.NoticeItemDate);
        this.versionView = thisView.findViewById(R.id.NoticeItemVersion);
        this.featureView = thisView.findViewById(R.id.NoticeItemFeature);
    }

    public void showArrowUp() {
        this.arrowUp.setVisibility(View.VISIBLE);
        this.arrowDown.setVisibility(View.GONE);
    }

    public void showArrowDown() {
        this.arrowUp.setVisibility(View.GONE);
        this.arrowDown.setVisibility(View.VISIBLE);
    }

    /**
     * Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE.
     */
    public void setNewIconVisibility(final int visibility) {
        this.newIconView.setVisibility(visibility);
    }

    public void setDate(final String date) {
        this.dateView.setText(date);
    }

    public void setVersion(final String version) {
        this.versionView.setText(version);
    }

    public void setFeature(final String feature) {
        this.featureView.setText(feature);
    }
}
