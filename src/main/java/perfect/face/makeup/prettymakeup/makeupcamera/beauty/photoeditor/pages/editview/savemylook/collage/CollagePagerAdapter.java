package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.editview.savemylook.collage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.collageBasicView.CollageTemplateSource;

/**
 * The pages of the save-my-look result dialog: one collage template per page, showing the
 * template's picture. Templates can be added in front of or behind the pages already there; a
 * template already shown is not added twice.
 */
public class CollagePagerAdapter extends PagerAdapter {

    public enum AddDirection {
        Front,
        Back
    }

    /** Told after each batch of templates was added. */
    public interface OnTemplatesAddedListener {
        void onTemplatesAdded(AddDirection direction);
    }

    private final Activity activity;
    private final List<CollageTemplateSource.CollageTemplate> templates = new ArrayList<>();
    private final SparseArray<View> pages = new SparseArray<>();
    private OnTemplatesAddedListener listener;

    public CollagePagerAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setOnTemplatesAddedListener(OnTemplatesAddedListener listener) {
        this.listener = listener;
    }

    public void addTemplates(AddDirection direction, @Nullable Collection<? extends CollageTemplateSource.CollageTemplate> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        final List<CollageTemplateSource.CollageTemplate> added = new ArrayList<>();
        for (CollageTemplateSource.CollageTemplate item : items) {
            if (item != null && !contains(item) && !added.contains(item)) {
                added.add(item);
            }
        }
        if (added.isEmpty()) {
            return;
        }
        if (direction == AddDirection.Front) {
            templates.addAll(0, added);
        } else {
            templates.addAll(added);
        }
        pages.clear();
        notifyDataSetChanged();
        if (listener != null) {
            listener.onTemplatesAdded(direction);
        }
    }

    private boolean contains(CollageTemplateSource.CollageTemplate item) {
        for (CollageTemplateSource.CollageTemplate t : templates) {
            if (t.id.equals(item.id)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public CollageTemplateSource.CollageTemplate getTemplate(int position) {
        return position >= 0 && position < templates.size() ? templates.get(position) : null;
    }

    /** The page as it is drawn, or null when the page is not laid out. */
    @Nullable
    public Bitmap getBitmap(int position) {
        final View page = pages.get(position);
        if (page == null || page.getWidth() <= 0 || page.getHeight() <= 0) {
            return null;
        }
        final Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(bitmap));
        return bitmap;
    }

    public void release() {
        pages.clear();
        templates.clear();
        listener = null;
    }

    @Override
    public int getCount() {
        return templates.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final ImageView page = new ImageView(activity);
        page.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final CollageTemplateSource.CollageTemplate template = templates.get(position);
        if (template.downloadUri != null) {
            Glide.with(activity).load(template.downloadUri.toString()).into(page);
        }
        container.addView(page);
        pages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
        if (pages.get(position) == object) {
            pages.remove(position);
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
