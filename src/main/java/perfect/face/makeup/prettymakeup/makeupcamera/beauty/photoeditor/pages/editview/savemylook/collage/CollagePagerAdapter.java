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
import com.pf.common.utility.Log;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.collageBasicView.CollageTemplateSource;

/**
 * The pages of the save-my-look result dialog: one collage template per page, showing the
 * template's picture. Templates can be added in front of or behind the pages already there; a
 * template already shown is not added twice.
 */
public class CollagePagerAdapter extends PagerAdapter {

    /**
     * Front puts the batch before all current templates, keeping the batch's own order; Back
     * appends it after them.
     */
    public enum AddDirection {
        Front,
        Back
    }

    /** Told after each batch of templates was added. */
    public interface OnTemplatesAddedListener {
        void onTemplatesAdded(AddDirection direction);
    }

    /** Told once the collages asked for by {@link #addCollages} are made (none, when they could not be). */
    public interface OnCollageLoadedListener {
        void onCollageLoaded();
    }

    /** Told once the collages asked for by {@link #addCollages} are made (none, when they could not be). */
    public interface OnFinishListener {
        void onFinish();
    }

    /**
     * A collage made for a page: its template, the file of its picture (the edited photo, with the
     * photo before editing beside it for a two-photo template) and its source, the template's name.
     */
    public static final class Collage {
        public final CollageTemplateSource.CollageTemplate template;
        @Nullable
        public final String path;
        public final String source;

        Collage(CollageTemplateSource.CollageTemplate template, @Nullable String path) {
            this.template = template;
            this.path = path;
            this.source = template.name;
        }
    }

    /** The status image ids of the photo before and after editing. */
    private static final long BEFORE_IMAGE_ID = -10L, AFTER_IMAGE_ID = -11L;
    /** The height each photo is drawn at in a collage. */
    private static final int COLLAGE_PHOTO_HEIGHT = 1280;

    private final Activity activity;
    private final List<CollageTemplateSource.CollageTemplate> templates = new ArrayList<>();
    private final SparseArray<View> pages = new SparseArray<>();
    private final Map<String, Collage> collages = new HashMap<>();
    private final CompositeDisposable collageTasks = new CompositeDisposable();
    private OnTemplatesAddedListener listener;
    private OnCollageLoadedListener collageLoadedListener;
    private OnFinishListener finishListener;

    public CollagePagerAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setOnTemplatesAddedListener(OnTemplatesAddedListener listener) {
        this.listener = listener;
    }

    public void addTemplates(AddDirection direction, @Nullable Collection<? extends CollageTemplateSource.CollageTemplate> items) {
        // A null or empty batch changes nothing and the listener is not told.
        if (items == null || items.isEmpty()) {
            return;
        }
        final List<CollageTemplateSource.CollageTemplate> added = new ArrayList<>();
        for (CollageTemplateSource.CollageTemplate item : items) {
            // Nulls are skipped. Templates already shown are matched by id, but repeats within the
            // batch are matched with equals.
            if (item != null && !contains(item) && !added.contains(item)) {
                added.add(item);
            }
        }
        // When every template was already there, the pages are left as they are and the listener
        // is not told.
        if (added.isEmpty()) {
            return;
        }
        if (direction == AddDirection.Front) {
            templates.addAll(0, added);
        } else {
            templates.addAll(added);
        }
        // Positions shift when templates go in front, so the position-keyed page record would be
        // stale.
        pages.clear();
        notifyDataSetChanged();
        if (listener != null) {
            listener.onTemplatesAdded(direction);
        }
    }

    public void setOnCollageLoadedListener(OnCollageLoadedListener listener) {
        this.collageLoadedListener = listener;
    }

    public void setOnFinishListener(OnFinishListener listener) {
        this.finishListener = listener;
    }

    /** {@link #addCollages(AddDirection, List, boolean)} for a photo that is not a quick launch one. */
    public void addCollages(AddDirection direction, @Nullable List<? extends CollageTemplateSource.CollageTemplate> items) {
        addCollages(direction, items, false);
    }

    /**
     * Makes a collage of the current photos for each template (off the main thread), then adds the
     * templates as pages and tells the listeners. A quick launch photo has no photo before editing
     * of its own, so its collages show the edited photo only.
     */
    public void addCollages(final AddDirection direction, @Nullable List<? extends CollageTemplateSource.CollageTemplate> items,
                            final boolean quickLaunch) {
        // The list is copied so the background work never sees later changes the caller makes to
        // it.
        final List<CollageTemplateSource.CollageTemplate> requested = items == null
                ? new ArrayList<CollageTemplateSource.CollageTemplate>() : new ArrayList<CollageTemplateSource.CollageTemplate>(items);
        // The task is kept so release() can stop it before its result reaches a released adapter.
        collageTasks.add(Single.fromCallable(() -> makeCollages(requested, quickLaunch))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(made -> onCollagesMade(direction, made), error -> {
                    Log.e("CollagePagerAdapter", "cannot make the collages", error);
                    // On failure the listeners are still told, with no templates added.
                    onCollagesMade(direction, Collections.<Collage>emptyList());
                }));
    }

    private void onCollagesMade(AddDirection direction, List<Collage> made) {
        final List<CollageTemplateSource.CollageTemplate> madeTemplates = new ArrayList<>();
        for (Collage collage : made) {
            // Collages are keyed by template id. A later collage for the same id replaces the
            // entry, even though its template is not added again.
            collages.put(collage.template.id, collage);
            madeTemplates.add(collage.template);
        }
        addTemplates(direction, madeTemplates);
        // Both listeners run after every request, even when nothing was made or added.
        if (collageLoadedListener != null) {
            collageLoadedListener.onCollageLoaded();
        }
        if (finishListener != null) {
            finishListener.onFinish();
        }
    }

    private List<Collage> makeCollages(List<CollageTemplateSource.CollageTemplate> items, boolean quickLaunch) throws Exception {
        // Quick launch photos never fetch the before document, so their collages always have one
        // photo.
        final EditDocument before = quickLaunch ? null : ViewEngine.getInstance().getCachedDocument(BEFORE_IMAGE_ID);
        final EditDocument after = ViewEngine.getInstance().getCachedDocument(AFTER_IMAGE_ID);
        // Both documents are released on every path, including the throws below.
        try {
            if (after == null || after.getBitmap() == null) {
                throw new IllegalStateException("no edited photo to make collages of");
            }
            final File folder = new File(activity.getCacheDir(), "collage");
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new java.io.IOException("cannot create " + folder);
            }
            // Each kind of picture is drawn at most once and reused for every template in the
            // batch.
            Bitmap onePhoto = null, twoPhotos = null;
            final List<Collage> made = new ArrayList<>();
            for (CollageTemplateSource.CollageTemplate template : items) {
                // A two-photo template falls back to the edited photo alone when there is no
                // before photo.
                final boolean withBefore = template.photoCount >= 2 && before != null && before.getBitmap() != null;
                if (withBefore && twoPhotos == null) {
                    twoPhotos = drawSideBySide(before.getBitmap(), after.getBitmap());
                } else if (!withBefore && onePhoto == null) {
                    onePhoto = drawSideBySide(after.getBitmap());
                }
                // The file is named by template id, so a second request for the same template
                // overwrites it.
                final File file = new File(folder, template.id + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // A failed write throws, which drops the whole batch, including collages
                    // already written.
                    if (!(withBefore ? twoPhotos : onePhoto).compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                        throw new java.io.IOException("cannot write " + file);
                    }
                }
                made.add(new Collage(template, file.getPath()));
            }
            return made;
        } finally {
            if (before != null) {
                before.release();
            }
            if (after != null) {
                after.release();
            }
        }
    }

    /** The photos in a row, each drawn at the same height. */
    private static Bitmap drawSideBySide(Bitmap... photos) {
        int width = 0;
        for (Bitmap photo : photos) {
            // Each photo's width is scaled to the 1280 height. For example, 1920 x 1080 gives 1920
            // * 1280 / 1080 = 2275.6, rounded to 2276. A result of at least 1 keeps a very thin
            // photo visible.
            width += Math.max(1, Math.round((float) photo.getWidth() * COLLAGE_PHOTO_HEIGHT / photo.getHeight()));
        }
        final Bitmap result = Bitmap.createBitmap(width, COLLAGE_PHOTO_HEIGHT, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        // Transparent parts of a photo come out white, since the picture is saved as JPEG.
        canvas.drawColor(android.graphics.Color.WHITE);
        final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG);
        int left = 0;
        for (Bitmap photo : photos) {
            // This must compute exactly what the first loop did, or the rectangles would not fill
            // the bitmap's width.
            final int w = Math.max(1, Math.round((float) photo.getWidth() * COLLAGE_PHOTO_HEIGHT / photo.getHeight()));
            canvas.drawBitmap(photo, null, new android.graphics.Rect(left, 0, left + w, COLLAGE_PHOTO_HEIGHT), paint);
            left += w;
        }
        return result;
    }

    /** The collage of the page, or null for a position without a page. */
    @Nullable
    public Collage getCollage(int position) {
        final CollageTemplateSource.CollageTemplate template = getTemplate(position);
        if (template == null) {
            return null;
        }
        final Collage collage = collages.get(template.id);
        // A template without a made collage still gets one, with a null path and its name as
        // source.
        return collage != null ? collage : new Collage(template, null);
    }

    /** The file of the page's collage picture, or null when the page has none. */
    @Nullable
    public String getCollagePath(int position) {
        final Collage collage = getCollage(position);
        return collage != null ? collage.path : null;
    }

    /** {@link #getCollagePath(int)}. */
    @Nullable
    public String getImagePath(int position) {
        return getCollagePath(position);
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
        // An out-of-range position gives null rather than throwing.
        return position >= 0 && position < templates.size() ? templates.get(position) : null;
    }

    /** The page as it is drawn, or null when the page is not laid out. */
    @Nullable
    public Bitmap getBitmap(int position) {
        // Only pages the pager currently holds are recorded. The bitmap is new on each call and
        // belongs to the caller.
        final View page = pages.get(position);
        if (page == null || page.getWidth() <= 0 || page.getHeight() <= 0) {
            return null;
        }
        final Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(bitmap));
        return bitmap;
    }

    public void release() {
        // clear() disposes pending tasks but keeps the container usable for later requests.
        collageTasks.clear();
        pages.clear();
        templates.clear();
        collages.clear();
        listener = null;
        collageLoadedListener = null;
        finishListener = null;
    }

    @Override
    public int getCount() {
        return templates.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Every page is recreated on each change, which is needed because adding in front moves
        // every template to a new position.
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final ImageView page = new ImageView(activity);
        page.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final CollageTemplateSource.CollageTemplate template = templates.get(position);
        final Collage collage = collages.get(template.id);
        // The made collage comes first, then the template's download picture. Without either, the
        // page stays empty.
        if (collage != null && collage.path != null) {
            Glide.with(activity).load(new File(collage.path)).into(page);
        } else if (template.downloadUri != null) {
            Glide.with(activity).load(template.downloadUri.toString()).into(page);
        }
        container.addView(page);
        pages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
        // After pages.clear() a new page may already hold this position, so only the page being
        // destroyed is removed.
        if (pages.get(position) == object) {
            pages.remove(position);
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
