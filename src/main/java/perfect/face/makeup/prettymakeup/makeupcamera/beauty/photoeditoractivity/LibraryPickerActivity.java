/*
 * Lets the user pick a photo and hands it to the editor, while the sample album is loaded into
 * PhotoChooser in the background. onCreate takes the State from the intent (or a default), clears
 * earlier image ids and adds the top bar and library fragments on a fresh start, then subscribes
 * to loadSamplePhotos on an io thread; onDestroy disposes that subscription. openPhoto looks up a
 * project's file, makes it the current image, starts the class from getResultActivityClass with
 * the same State and finishes this screen. The protected hooks let a subclass change the state,
 * the session clearing, the extras and the target screen. SampleLoader either waits for media
 * readiness and downloads samples or loads them at once; both paths run loadSamples on the
 * AsyncTask pool and then complete.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Uninterruptibles;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DatabaseManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.AlbumRecord;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ImageTable;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.PhotoRecord;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ProjectTable;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.SavedLook;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.LibraryViewFragment;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.TopBarFragment;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.MediaUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.PhotoChooser;

/**
 * The photo picker: albums and their photos (a {@link TopBarFragment} over a
 * {@link LibraryViewFragment}); a chosen photo opens in the editor.
 */
public class LibraryPickerActivity extends BaseFragmentActivity {

    /** The intent extra that holds the {@link State} the picker was opened with. */
    public static final String EXTRA_STATE = "LibraryPickerActivity_STATE";

    private static final String TAG = "activity.LibraryPickerActivity";

    /**
     * Passed unchanged to the editor in openPhoto, so the editor works in the same State.
     */
    private State state;
    /**
     * Kept so onDestroy can end the sample loading if the screen goes away first.
     */
    private Disposable sampleLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_picker);
        Serializable extra = getIntent().getSerializableExtra(EXTRA_STATE);
        // Any missing or foreign extra falls back to the subclass's default state rather than
        // failing.
        state = extra instanceof State ? (State) extra : createEditViewState();
        // On recreation the framework restores the fragments itself. Replacing them again, or
        // resetting the session, would throw away the user's place.
        if (savedInstanceState == null) {
            resetIntentSession();
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction()
                    .replace(R.id.fragment_top_bar, new TopBarFragment())
                    .replace(R.id.fragment_library_view, new LibraryViewFragment())
                    .commit();
        }
        // Runs on every onCreate, recreation included. The io scheduler takes the blocking wait in
        // SampleLoader.subscribe off the main thread.
        sampleLoading = loadSamplePhotos(new AtomicReference<String>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> Log.d(TAG, "sample photos ready"), t -> Log.e(TAG, "sample photos", t));
    }

    @Override
    protected void onDestroy() {
        // Null only if onCreate returned before the subscription was made.
        if (sampleLoading != null) {
            sampleLoading.dispose();
        }
        super.onDestroy();
    }

    /** The state the editor opened from this picker works in. */
    protected State createEditViewState() {
        return new State("editView");
    }

    public State getState() {
        return state;
    }

    /** Forgets the photos chosen before this picker opened. */
    protected void resetIntentSession() {
        // Clears both ids of the current status so no earlier pick carries over into this session.
        StatusManager.getCurrent().setImageIds(null, null);
    }

    /** Extras for the editor that opens the chosen photo. */
    protected void putIntentExtras(Intent intent) {
        // The editor becomes the only screen: the launcher and this picker are finished.
        intent.putExtra("EXTRA_FINISH_ALL_ACTIVITIES", true);
    }

    /** Forgets what an outside app asked of the picker. */
    protected void clearGlobalSession() {
        Globals.clearIntentData();
        Globals.getInstance().setOutputUri(null);
    }

    /** The editor that opens the chosen photo. */
    protected Class<?> getResultActivityClass() {
        return EditViewActivity.class;
    }

    /** Opens the photo of the project in the editor and leaves the picker. */
    public void openPhoto(long projectId) {
        // A project without a stored file path can't be opened. The method then logs and returns,
        // leaving the picker open and the session untouched.
        String path = DatabaseManager.getProjectTable().getFilePath(projectId);
        if (path == null) {
            Log.e(TAG, "openPhoto: no file for project " + projectId);
            return;
        }
        // Cleared before the editor starts, so it sees only this pick and no request from an
        // outside app.
        clearGlobalSession();
        // The editor edits the current image: the photo of the project.
        StatusManager.getCurrent().setImageId(projectId, null);
        // Subclasses choose the target through getResultActivityClass and add extras through
        // putIntentExtras, which runs last and can override earlier extras.
        Intent intent = new Intent(this, getResultActivityClass());
        intent.setData(Uri.fromFile(new File(path)));
        intent.putExtra(EXTRA_STATE, state);
        putIntentExtras(intent);
        startActivity(intent);
        // The picker finishes even if the editor can't be shown, so back from the editor never
        // returns here.
        finish();
    }

    @Override
    public void performBackPressed() {
        LibraryViewFragment library = (LibraryViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
        // The library fragment handles back first, for example to leave an open album. Only when
        // it declines does the activity's default back run.
        if (library != null && library.handleBack()) {
            return;
        }
        super.performBackPressed();
    }

    /**
     * Makes sure the sample photos are present and loaded into {@link PhotoChooser}; result gets
     * the first sample's path.
     */
    static Completable loadSamplePhotos(AtomicReference<String> result) {
        // Nothing runs until the Completable is subscribed. The caller picks the threads, and
        // result is written only if the sample album exists.
        return Completable.create(new SampleLoader(result));
    }

    /** What the editor opened from the picker works in; the name keeps states apart. */
    public static class State implements Serializable {
        /**
         * Fixed so a serialized State in an intent extra still reads back after the class changes.
         */
        private static final long serialVersionUID = 1L;

        private final String name;

        public State(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static final class SampleLoader implements CompletableOnSubscribe {
        final AtomicReference<String> result;

        SampleLoader(AtomicReference<String> result) {
            this.result = result;
        }

        @Override
        public void subscribe(final CompletableEmitter emitter) throws Exception {
            // When a download is needed, this thread blocks until the media future is ready. It
            // ignores interrupts, so the subscriber must be on a background scheduler.
            if (MediaUtils.needsSampleDownload()) {
                Uninterruptibles.getUninterruptibly(MediaUtils.getReadyFuture());
                MediaUtils.downloadSamples(new SampleDownloadCallback(this, emitter));
            } else {
                // With no download, loading still moves to the pool, so subscribe returns at once.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> this.loadAndComplete(emitter));
            }
        }

        private void loadAndComplete(final CompletableEmitter emitter) {
            // Completion follows loading, so a subscriber sees PhotoChooser already filled.
            this.loadSamples();
            emitter.onComplete();
        }

        final void loadSamples() {
            final Optional<AlbumRecord> album = findSampleAlbum();
            // Without a sample album, PhotoChooser keeps its earlier photos and result is left as
            // it was.
            if (album.isPresent()) {
                final List<PhotoChooser.PhotoItem> photos = this.getPhotoItems(album.get().getId());
                PhotoChooser.setPhotos(photos);
                // An album with no usable photos sets result to null, not an empty path.
                result.set((!photos.isEmpty()) ? photos.get(0).getImagePath() : null);
            }
        }

        private Optional<AlbumRecord> findSampleAlbum() {
            for (final AlbumRecord albumRecord : DatabaseManager.getDataAccessor().getAlbums(false)) {
                // The name is compared ignoring case only; any other difference means no album is
                // found.
                if (albumRecord.getName().equalsIgnoreCase("Face Makeup  Sample")) {
                    return Optional.of(albumRecord);
                }
            }
            return Optional.absent();
        }

        private List<PhotoChooser.PhotoItem> getPhotoItems(final long albumId) {
            final long[] imageIds = DatabaseManager.getDataAccessor().getPhotoIds(albumId);
            final ProjectTable projectTable = DatabaseManager.getProjectTable();
            final ImageTable imageTable = DatabaseManager.getImageTable();
            final List<PhotoChooser.PhotoItem> items = new ArrayList<>();
            PhotoChooser.PhotoItem preferredItem = null;
            for (final long id : imageIds) {
                final PhotoRecord photo = projectTable.getPhotoRecord(id);
                // An id with no project record, or whose image record is missing, is skipped
                // without error.
                if (photo != null) {
                    final SavedLook look = imageTable.getImage(photo.getImageId());
                    if (look != null) {
                        // The preferred sample is moved to the front of the list
                        if (look.getPath().contains(MediaUtils.getPreferredSampleName())) {
                            preferredItem = new PhotoChooser.PhotoItem(photo, look, true);
                        }
                        else {
                            items.add(new PhotoChooser.PhotoItem(photo, look, true));
                        }
                    }
                }
            }
            if (preferredItem != null) {
                // Example: ids a, b, c where only b's path matches gives a, c in the loop, then b,
                // a, c.
                items.add(0, preferredItem);
            }
            return items;
        }
    }

    /**
     * Bridges the sample download back to the SampleLoader's emitter. Only onDownloadComplete
     * loads the samples and completes it.
     */
    static final class SampleDownloadCallback implements MediaUtils.DownloadCallback {
        final SampleLoader outer;
        final CompletableEmitter emitter;

        SampleDownloadCallback(SampleLoader outer, CompletableEmitter emitter) {
            this.outer = outer;
            this.emitter = emitter;
        }

        @Override
        public void onDownloadComplete() {
            // Loading moves to the pool instead of running on the thread that delivers the
            // callback.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> this.loadAndComplete(this.emitter));
        }

        private void loadAndComplete(final CompletableEmitter emitter) {
            outer.loadSamples();
            emitter.onComplete();
        }

        @Override
        public void onDownloadFailed(final String message) {
            // Only logs the failure, without the message passed in. The emitter is neither
            // completed nor given an error.
            Log.e("activity.LibraryPickerActivity", "Sample photos download failed.");
        }

        @Override
        public void onDownloadCanceled() {
        }

        @Override
        public void onProgressUpdate(final int progress) {
        }

        @Override
        public void onItemCompleted(final int index) {
        }
    }
}
