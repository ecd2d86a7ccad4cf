package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.os.AsyncTask;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Uninterruptibles;

import io.reactivex.b_2;
import io.reactivex.d_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.AlbumRecord;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ImageTable;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.SavedLook;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ProjectTable;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.PhotoRecord;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DatabaseManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.MediaUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.PhotoChooser;

/**
 * Rx source that makes sure the sample photos are present, loads them into PhotoChooser, and
 * stores the first image path in result.
 */
final class LibraryPickerActivity$3 implements d_2 {
    final AtomicReference result;

    LibraryPickerActivity$3(AtomicReference result) {
        this.result = result;
    }

    @Override
    public void a(final b_2 emitter) throws Exception {
        if (MediaUtils.needsSampleDownload()) {
            // Blocks until MediaUtils is ready and ignores interrupts, so a downloadSamples call
            // is never made too early.
            Uninterruptibles.getUninterruptibly(MediaUtils.getReadyFuture());
            MediaUtils.downloadSamples(new LibraryPickerActivity$3$1(this, emitter));
        } else {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> this.loadAndComplete(emitter));
        }
    }

    private void loadAndComplete(final b_2 emitter) {
        this.loadSamples();
        emitter.a();
    }

    final void loadSamples() {
        final Optional<AlbumRecord> album = findSampleAlbum();
        if (album.isPresent()) {
            final List<PhotoChooser.PhotoItem> photos = this.getPhotoItems(album.get().getId());
            PhotoChooser.setSamplePhotos(photos);
            // result gets the preferred sample's path when there is one, or null for an empty
            // album. If no album is found, result is left unchanged.
            result.set((!photos.isEmpty()) ? photos.get(0).getImagePath() : null);
        }
    }

    private Optional<AlbumRecord> findSampleAlbum() {
        for (final AlbumRecord albumRecord : DatabaseManager.getAlbumTable().getAlbums(false)) {
            // The album is matched by name without regard to case. The name contains two spaces
            // and must match exactly.
            if (albumRecord.getName().equalsIgnoreCase("Face Makeup  Sample")) {
                return Optional.of(albumRecord);
            }
        }
        return Optional.absent();
    }

    /**
     * Image ids whose project or image record is missing are skipped. If more than one path
     * matches the preferred name, only the last match is kept.
     */
    private List<PhotoChooser.PhotoItem> getPhotoItems(final long albumId) {
        final long[] imageIds = DatabaseManager.getAlbumTable().getImageIds(albumId);
        final ProjectTable projectTable = DatabaseManager.getProjectTable();
        final ImageTable imageTable = DatabaseManager.getImageTable();
        final List<PhotoChooser.PhotoItem> items = new ArrayList<>();
        PhotoChooser.PhotoItem preferredItem = null;
        for (final long id : imageIds) {
            final PhotoRecord photo = projectTable.getPhoto(id);
            if (photo != null) {
                final SavedLook look = imageTable.getImage(photo.getFileId());
                if (look != null) {
                    // The preferred sample is moved to the front of the list
                    if (look.getFilePath().contains(MediaUtils.getPreferredSampleName())) {
                        preferredItem = new PhotoChooser.PhotoItem(photo, look, true);
                    }
                    else {
                        items.add(new PhotoChooser.PhotoItem(photo, look, true));
                    }
                }
            }
        }
        if (preferredItem != null) {
            items.add(0, preferredItem);
        }
        return items;
    }
}
