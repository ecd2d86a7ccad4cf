package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/**
 * One film of the beauty tips: its thumbnail with a "new" badge, and its description. The film id
 * tells a recycled view which film it shows (-1: none).
 */
public class FilmItemView extends LinearLayout {
    private final ImageView thumbnailView;
    private final View newBadge;
    private final TextView descriptionView;
    /**
     * -1 means no film. reset does not clear the id; callers set it themselves.
     */
    private long filmId = -1L;

    public FilmItemView(final Context context) {
        super(context);
        setOrientation(VERTICAL);
        final FrameLayout thumbnailFrame = new FrameLayout(context);
        thumbnailView = new ImageView(context);
        thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnailFrame.addView(thumbnailView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        final TextView badge = new TextView(context);
        badge.setText(R.string.one_on_one_consultation_tile_default_new);
        newBadge = badge;
        // Hidden until setNewFlag(true).
        newBadge.setVisibility(GONE);
        // Added after the thumbnail, so the badge is drawn over its top-left corner.
        thumbnailFrame.addView(newBadge, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(thumbnailFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        descriptionView = new TextView(context);
        addView(descriptionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** The picture shown until a film's thumbnail has loaded. */
    public static int getDefaultThumbnail() {
        return R.drawable.sample_thumbnail;
    }

    public long getFilmId() {
        return filmId;
    }

    public void setFilmId(final long filmId) {
        this.filmId = filmId;
    }

    public ImageView getThumbnailView() {
        return thumbnailView;
    }

    public void setDescription(final String description) {
        descriptionView.setText(description);
    }

    public void setNewFlag(final boolean isNew) {
        setNewBadgeVisible(isNew);
    }

    public void setNewBadgeVisible(final boolean visible) {
        newBadge.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Clears what the view showed of its previous film. */
    public void reset() {
        descriptionView.setText("");
        newBadge.setVisibility(GONE);
        // Leaves the thumbnail empty, not the placeholder. Call showPlaceholder afterwards if the
        // default picture should show.
        thumbnailView.setImageDrawable(null);
    }

    /** Same as {@link #reset}. */
    public void resetState() {
        reset();
    }

    /** Shows the default picture while the thumbnail loads. */
    public void showPlaceholder() {
        thumbnailView.setImageResource(getDefaultThumbnail());
    }
}
