/*
 * A hair dye palette cell that inflates a layout and shows a tinted mask, a solid swatch, a serial
 * number, an optional gloss overlay and a texture thumbnail, with its checked state kept as the
 * view's selected state. prepareDrawable decodes a pair of texture thumbnails off the main thread.
 * It wraps a DrawableTask in a FutureTask, runs it on one static thread pool shared by every
 * instance, and sets the resulting ShadeBitmapPair as the swatch background on the main thread.
 * The live subscription is kept as a tag on colorView, so cancelLoading can dispose it, and
 * disposal interrupts the task between decodes.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.common.base.Optional;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.HairDyeCache;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.hair.drawable.ShadeBitmapPair;

import ui.TintableImageView;

public final class LiveHairPaletteItemView extends FrameLayout implements Checkable {
    /**
     * Static, so every palette item queues its decoding on the same bounded set of pool threads.
     */
    private static final io.reactivex.Scheduler executorScheduler = io.reactivex.schedulers.Schedulers.from(createExecutor());
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private TintableImageView maskView;
    private ImageView textureView;
    private TextView serialNumberView;
    private View colorView;
    private View glossMaskView;

    /**
     * Copy-on-write list, so each write copies the backing array while readers see a stable
     * snapshot.
     */
    private final List<YMKPrimitiveData.Color> makeupColors = new CopyOnWriteArrayList<>();


    public LiveHairPaletteItemView(Context context) {
        this(context, R.layout.color_select_items);
    }

    public LiveHairPaletteItemView(Context context, int layoutId) {
        super(context);

        initViews(context, layoutId);
    }

    private void initViews(Context context, int layoutId) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout as children, so itemView is this view
        // itself; any of the looked-up views may be null if the layout lacks that id, hence the
        // null checks below.
        View itemView = Objects.requireNonNull(inflater).inflate(layoutId, this);


        maskView = (TintableImageView) itemView.findViewById(R.id.colorItemMask);
        colorView =  itemView.findViewById(R.id.colorItemColor);
        serialNumberView =  (TextView) itemView.findViewById(R.id.colorItemSerialNumber);
        textureView = (ImageView) itemView.findViewById(R.id.colorItemColorTexture);
        glossMaskView = findViewById(R.id.colorGlossMask);
    }

    public void setImage(Bitmap bitmap) {
        setImage(new BitmapDrawable(Globals.getInstance().getResources(), bitmap));
    }

    /**
     * The mask is tinted again after the drawable changes so the new image takes the current tint.
     */
    private void setImage(Drawable drawable) {
        if (maskView != null) {
            maskView.setImageDrawable(drawable);
            maskView.refreshTint();
        }
    }

    /**
     * The serial number's text colour is reset even for a null colour, falling back to white.
     */
    public void setColor(YMKPrimitiveData.Color color) {
        setTextColorByShadeColor(color);

        if (colorView != null && color != null) {
            colorView.setBackgroundColor(Color.rgb(color.getRed(), color.getGreen(), color.getBlue()));
        }
    }

    /**
     * ColorStateList.valueOf applies one tint for every view state.
     */
    public final void setMaskBitmap(Bitmap image, int color) {
        if (maskView != null) {
            maskView.setImageBitmap(image);
            maskView.setColorFilter(ColorStateList.valueOf(color));
        }
    }

    public final void hideGlossMask() {
        if (glossMaskView != null) {
            glossMaskView.setVisibility(GONE);
        }
    }

    public final void showGlossMask(Bitmap bitmap) {
        if (glossMaskView != null) {
            glossMaskView.setBackground(new BitmapDrawable(glossMaskView.getContext().getResources(), bitmap));
            glossMaskView.setVisibility(VISIBLE);
        }
    }

    /**
     * The old thumbnail is cleared first, so a reused view never shows the previous colour's
     * texture while Glide loads, or when the colour is null.
     */
    public void loadTexture(Context context, YMKPrimitiveData.Color color) {
        textureView.setImageBitmap(null);

        if (colorView == null || color == null) {
            return;
        }

        // dontTransition makes the thumbnail appear at once without a cross-fade.
        Glide.with(context)
                .load(HairDyeCache.getThumbPath(color.getTextureId(), color.getTextureName()))
                .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().dontTransition())
                .into(textureView);

    }

    /**
     * Near-white shades get grey text so the number stays readable: (240,235,250) gives grey, but
     * (240,229,250) stays white because green is below 230.
     */
    private void setTextColorByShadeColor(YMKPrimitiveData.Color color) {
        if (serialNumberView != null) {
            int rgb = Color.WHITE;
            if(color != null && (color.getRed() >= 230 &&  color.getGreen() >= 230 &&  color.getBlue() >= 230)){
                rgb = Color.rgb(138, 138, 138);
            }
            serialNumberView.setTextColor(rgb);
        }
    }



    /**
     * Checked state is stored as the selected state, so selectors keyed on state_selected show the
     * check.
     */
    @Override
    public void setChecked(boolean checked) {
        setSelected(checked);
    }

    @Override
    public boolean isChecked() {
        return isSelected();
    }

    @Override
    public void toggle() {
        setSelected(!isSelected());
    }

    /**
     * The tag is null until prepareDrawable has run once, so nothing is disposed before that.
     */
    void cancelLoading() {
        Object tag = colorView.getTag(R.id.LiveHairDyeSkuSetDrawableTask);
        if(tag != null){
            ((io.reactivex.disposables.Disposable)tag).dispose();
        }
    }

    /**
     * Colours are copied only while the list is empty; later calls with a filled list are ignored,
     * but a call with an empty collection leaves room for the next one.
     */
    void setMakeupColors(Collection<YMKPrimitiveData.Color> makeupColors) {
        if (this.makeupColors.isEmpty()) {
            this.makeupColors.addAll(makeupColors);
        }
    }

    List<YMKPrimitiveData.Color> getMakeupColors() {
        return makeupColors;
    }

    void prepareDrawable(List<YMKPrimitiveData.Color> colors) {

        Callable<Optional<ShadeBitmapPair>> task = new DrawableTask(colors);
        FutureTask<Optional<ShadeBitmapPair>> futureTask = new FutureTask<>(task);
        // Decoding runs on the pool; disposing the subscription cancels (interrupts) the task.
        io.reactivex.disposables.Disposable disposable = io.reactivex.Observable.fromCallable((Callable<Optional<ShadeBitmapPair>>) () -> runAndGet(futureTask))
                .subscribeOn(executorScheduler)
                .filter((io.reactivex.functions.Predicate<Optional<ShadeBitmapPair>>) Optional::isPresent)
                .map(Optional::get)
                .doOnDispose(() -> cancelTask(futureTask))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

                .subscribe((io.reactivex.functions.Consumer<ShadeBitmapPair>)  colorView::setBackground, e -> logPrepareError(futureTask, e));
        // CompositeDisposable.delete removes the earlier subscription from the composite without
        // disposing it, so the composite and the tag both point at the newest request.
        Object previous = colorView.getTag(R.id.LiveHairDyeSkuSetDrawableTask);
        if (previous != null) {
            disposables.delete((io.reactivex.disposables.Disposable) previous);
        }
        colorView.setTag(R.id.LiveHairDyeSkuSetDrawableTask,disposable);
        disposables.add(disposable);
    }


    /**
     * FutureTask.run executes the task on the calling pool thread. A cancelled task yields absent,
     * which the filter drops, so no background is set. A failure inside the task surfaces from get
     * as an ExecutionException and reaches the error consumer.
     */
    private static Optional runAndGet(FutureTask futureTask) throws Exception {
        futureTask.run();
        if (futureTask.isCancelled()) {
            return Optional.absent();
        }
        return (Optional) futureTask.get();
    }

    /**
     * Passing true interrupts the pool thread, which checkInterrupted notices between the two
     * decodes.
     */
    private static void cancelTask(FutureTask futureTask) throws Exception {
        futureTask.cancel(true);
    }

    /**
     * Errors after cancellation come from the interruption and are expected, so only failures of
     * uncancelled tasks are logged.
     */
    private static void logPrepareError(FutureTask futureTask, Throwable e)
            throws Exception {
        if (!futureTask.isCancelled()) {
            Log.e("LiveHairPaletteAdapter", "Prepare drawable failed", e);
        }
    }

    private static Executor createExecutor() {
        // Two threads per core minus one: 4 cores give 7 threads, and a single core gives 1.
        int thread_num = Runtime.getRuntime().availableProcessors() * 2 - 1;
        // Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait in the
        // queue instead of adding threads.
        ExecutorService executorService = new ThreadPoolExecutor(
                thread_num, thread_num,
                10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory() {
            @Override
            protected String getNamePrefix() {
                return "LiveHairDyeSkuSetDrawableExecutor#";
            }
        });
        ((ThreadPoolExecutor) executorService).allowCoreThreadTimeOut(true);
        return executorService;
    }

    // Decodes the textures of the first two colors into one drawable, stopping early when interrupted.
    private static final class DrawableTask implements Callable<Optional<ShadeBitmapPair>> {

        private final List<YMKPrimitiveData.Color> colors;

        DrawableTask(List<YMKPrimitiveData.Color> colors) {
            this.colors = colors;
        }

        @Override
        public Optional<ShadeBitmapPair> call() throws Exception {
            // Checking before any work lets a task cancelled while still queued exit at once.
            checkInterrupted();
            if (CollectionUtils.isEmpty(colors)) {
                Log.d("LiveHairPaletteAdapter", "No color can be used.");
                return Optional.absent();
            }

            // The first colour's thumbnail becomes the background bitmap of the pair.
            Bitmap cacheBackgroundDrawable = BitmapFactory.decodeFile(HairDyeCache.getThumbPath(colors.get(0).getTextureId(), colors.get(0).getTextureName()));
            checkInterrupted();
            // The second colour supplies the foreground, so the list is expected to hold at least
            // two colours.
            Bitmap cacheForegroundDrawable = BitmapFactory.decodeFile(HairDyeCache.getThumbPath(colors.get(1).getTextureId(), colors.get(1).getTextureName()));
            checkInterrupted();
            return Optional.of(new ShadeBitmapPair(cacheBackgroundDrawable, cacheForegroundDrawable));
        }

        /**
         * Only reads the interrupt flag without clearing it, and turns it into an exception that
         * ends the call.
         */
        private static void checkInterrupted() throws InterruptedException {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Task might be canceled.");
            }
        }
    }
}
