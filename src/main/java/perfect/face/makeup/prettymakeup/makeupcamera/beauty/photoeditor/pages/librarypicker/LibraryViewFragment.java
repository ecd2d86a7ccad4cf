/*
 * Switches the picker's body between the list of albums and the photos of one album, and asks the
 * hosting picker activity to open a single photo. Which page is shown, and for which album, is
 * kept in one Status object, saved with the instance state and read back when the view is rebuilt.
 * openAlbum, openZoomView and showAlbums each update that Status before the views change, and
 * handleBack walks back to the albums.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DatabaseManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.AlbumRecord;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.CursorUtil;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.PhotoRecord;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.albumpage.AlbumView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.libraryviewfragment.Status;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.photopage.PhotoView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LibraryPickerActivity;

/**
 * The body of the photo picker: the list of albums, or the photos of one album.
 */
public class LibraryViewFragment extends Fragment {

    /** The page shown. */
    public enum ViewType {
        ALBUM_VIEW,
        PHOTO_VIEW,
        ZOOM_VIEW
    }

    /**
     * The bundle key under which the Status is saved and restored.
     */
    private static final String KEY_STATUS = "LibraryViewFragment_STATUS";
    /** The name of the bundled sample album. */
    private static final String SAMPLE_ALBUM_NAME = "Face Makeup  Sample";
    /**
     * The photo page's thumbnail size is the fragment's width divided by this.
     */
    private static final int COLUMNS = 3;

    /**
     * A fresh Status starts on the albums; onCreateView swaps in the saved one, if there is one.
     */
    private Status status = new Status();
    private AlbumView albumView;
    private PhotoView photoView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_library_view, container, false);
        albumView = root.findViewById(R.id.libraryAlbumView);
        photoView = root.findViewById(R.id.libraryPhotoView);
        albumView.setLibraryViewFragment(this);
        // The instanceof check also rejects a missing entry, so a bundle without a saved Status
        // keeps the fresh one.
        if (savedInstanceState != null && savedInstanceState.getSerializable(KEY_STATUS) instanceof Status) {
            status = (Status) savedInstanceState.getSerializable(KEY_STATUS);
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only a photo page with a known album is reopened, without animation; a saved zoom page
        // or a missing album id falls back to the albums.
        if (status.getViewType() == ViewType.PHOTO_VIEW && status.getAlbumId() != null) {
            openAlbum(status.getAlbumId(), false);
        } else {
            showAlbums();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_STATUS, status);
    }

    @Override
    public void onDestroyView() {
        // The photo view is null when the view was never created.
        if (photoView != null) {
            photoView.recycle();
        }
        super.onDestroyView();
    }

    public ViewType getViewType() {
        return status.getViewType();
    }

    /** Shows the photos of the album. */
    public void openAlbum(long albumId, boolean animate) {
        status.setAlbumId(albumId);
        status.setViewType(ViewType.PHOTO_VIEW);
        // The album id is also handed to the shared StatusManager as its old image id.
        StatusManager.getCurrent().setImageIdOld(albumId);
        albumView.setVisibility(View.GONE);
        photoView.setVisibility(View.VISIBLE);
        photoView.reset();
        // Before layout the width is 0, so the album is loaded with a size of 0; a width of 1080
        // gives 1080 / 3 = 360.
        int width = getView() != null ? getView().getWidth() : 0;
        photoView.loadAlbum(albumId, width > 0 ? width / COLUMNS : 0);
        if (animate) {
            photoView.setAlpha(0f);
            photoView.animate().alpha(1f).start();
        }
    }

    /** Shows the photos of the bundled sample album, if it is there. */
    public void openSampleAlbum() {
        for (AlbumRecord album : DatabaseManager.getDataAccessor().getAlbums(false)) {
            // The first album whose name matches, ignoring case, is opened; without a match
            // nothing changes.
            if (album.getName().equalsIgnoreCase(SAMPLE_ALBUM_NAME)) {
                openAlbum(album.getId(), true);
                return;
            }
        }
    }

    /** Opens one photo of the album by itself. */
    public void openZoomView(long albumId, long imageId, boolean animate) {
        PhotoRecord photo = DatabaseManager.getProjectTable().getPhotoRecord(imageId);
        Activity activity = getActivity();
        // Without a record for the image, or outside the picker activity, the status is left as it
        // was.
        if (photo == null || !(activity instanceof LibraryPickerActivity)) {
            return;
        }
        // Views stay as they are; only the status moves to the zoom page before the activity opens
        // the photo.
        status.setAlbumId(albumId);
        status.setViewType(ViewType.ZOOM_VIEW);
        ((LibraryPickerActivity) activity).openPhoto(photo.getId());
    }

    /** Back from the photos to the albums; false when the albums are shown already. */
    public boolean handleBack() {
        // From the photo or the zoom page, back always lands on the albums.
        if (status.getViewType() == ViewType.ALBUM_VIEW) {
            return false;
        }
        showAlbums();
        return true;
    }

    private void showAlbums() {
        status.setViewType(ViewType.ALBUM_VIEW);
        // Clearing the album id keeps a later restore from reopening it; the albums are reloaded
        // on every return.
        status.setAlbumId(null);
        photoView.setVisibility(View.GONE);
        albumView.setVisibility(View.VISIBLE);
        albumView.reloadAlbums();
    }
}
