/*
 * Shows a picker dialog that first lists albums and, once an album is tapped, a three-column grid
 * of that album's photos. In single-select mode a photo tap hands one PhotoSelection to the
 * callback and closes the dialog. In multi-select mode taps collect photos in the selected strip,
 * and the accept button delivers them all in strip order. switchViewType is the one place that
 * swaps the two lists, retitles the header and starts or cancels the photo load. Its return value
 * tells the back handling whether there was a level to step out of.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.photopicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.AppContext;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.AlbumRecord;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.PhotoRecord;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.SavedLook;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.albumpage.AlbumViewAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SessionFactory;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.OverlayController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.ListAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.PhotoChooser;
import ui.dialogs.BaseDialog;

public final class PhotoPickerDialog extends BaseDialog {

    /**
     * Which list is showing. The field is null until onCreate's first switch, so that first switch
     * to ALBUM is never skipped as a repeat.
     */
    private enum ViewType {
        ALBUM,
        PHOTO
    }

    private View backButton;
    private TextView titleView;
    private View acceptButton;
    private RecyclerView albumRecyclerView;
    private AlbumViewAdapter albumAdapter;
    private RecyclerView photoRecyclerView;
    private PhotoViewAdapter photoAdapter;
    private RecyclerView selectedPhotoRecyclerView;
    private SelectedPhotoAdapter selectedAdapter;
    private TextView selectedTextView;

    /**
     * Starts as EMPTY, and setCallback maps null back to EMPTY, so onComplete can be called
     * without a null check.
     */
    private PickerCallback callback = PickerCallback.EMPTY;

    private ViewType viewType;
    /**
     * Set by an album tap just before switching to PHOTO. The PHOTO branch of switchViewType reads
     * its id and name.
     */
    private AlbumRecord selectedAlbum;
    /**
     * Starts as an already finished empty future so the ALBUM branch can call cancel on it before
     * any album has been opened. Cancelling a completed future has no effect.
     */
    private ListenableFuture<List<PhotoPickerItem>> photoListFuture = Futures.immediateFuture(Collections.emptyList());

    /**
     * Fixed at construction. onCreate hides the accept button and the selected strip when it is
     * false, and onPhotoClicked picks its branch from it.
     */
    private final boolean multiSelect;

    public PhotoPickerDialog(Activity activity, boolean multiSelect) {
        super(activity, R.layout.dialog_photo_picker);
        this.multiSelect = multiSelect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        backButton = findViewById(R.id.backButton);
        titleView = (TextView) findViewById(R.id.titleTextView);
        acceptButton = findViewById(R.id.acceptButton);
        albumRecyclerView = (RecyclerView) findViewById(R.id.albumRecyclerView);
        photoRecyclerView = (RecyclerView) findViewById(R.id.photoRecyclerView);
        selectedTextView = (TextView) findViewById(R.id.selectedTextView);
        selectedPhotoRecyclerView = (RecyclerView) findViewById(R.id.selectedPhotoRecyclerView);
        if (!multiSelect) {
            acceptButton.setVisibility(View.GONE);
            selectedTextView.setVisibility(View.GONE);
            selectedPhotoRecyclerView.setVisibility(View.GONE);
        }

        setupClickListeners();
        setupAlbumList();
        setupPhotoList();
        setupSelectedList();

        switchViewType(ViewType.ALBUM);
    }

    @Override
    public void onBackPressed() {
        // callOnClick returns true when the back button has a click listener, which
        // setupClickListeners installs, so the hardware back key runs the same step-out-or-dismiss
        // logic as the on-screen button.
        if (!backButton.callOnClick()) {
            super.onBackPressed();
        }
    }

    private void setupClickListeners() {
        backButton.setOnClickListener(this::onBackClicked);
        acceptButton.setOnClickListener(this::onAcceptClicked);
    }

    private void onBackClicked(View v) {
        // From the photo grid this switches to albums and keeps the dialog open. When albums are
        // already showing, switchViewType returns false and the dialog closes.
        if (switchViewType(ViewType.ALBUM)) {
            return;
        }
        dismiss();
    }

    private void onAcceptClicked(View v) {
        final List<PhotoSelection> selection = new ArrayList<>();
        // Copies the strip in display order. With nothing selected, the callback still receives an
        // empty list.
        for (int i = 0, count = selectedAdapter.getItemCount(); i < count; ++i) {
            selection.add(selectedAdapter.getItemAt(i));
        }
        callback.onComplete(selection);
        dismiss();
    }

    private void setupAlbumList() {
        albumRecyclerView.addItemDecoration(new AlbumViewAdapter.AlbumDividerDecoration(R.dimen.t1dp));
        albumAdapter = new AlbumViewAdapter(getHostActivity(), false);
        albumAdapter.setHasStableIds(true);
        albumRecyclerView.setAdapter(albumAdapter);

        albumAdapter.setOnItemClickListener(this::onAlbumClicked);
    }

    private void onAlbumClicked(int position) {
        selectedAlbum = albumAdapter.getAlbum(position).getAlbumRecord();
        switchViewType(ViewType.PHOTO);
    }

    private void setupPhotoList() {
        ((GridLayoutManager) photoRecyclerView.getLayoutManager()).setSpanCount(3);
        photoRecyclerView.addItemDecoration(new PhotoViewAdapter.SpacingDecoration(R.dimen.t4dp));
        photoAdapter = new PhotoViewAdapter(getHostActivity());
        photoAdapter.setHasStableIds(true);
        photoRecyclerView.setAdapter(photoAdapter);

        photoAdapter.setItemClickListener(this::onPhotoClicked);
    }

    private void onPhotoClicked(int position) {
        if (multiSelect) {
            final PhotoPickerItem photo = photoAdapter.getPhoto(position);
            // Repeated taps on the same photo are ignored by SelectedPhotoAdapter.addItem, which
            // compares image paths.
            selectedAdapter.addItem(new PhotoSelection(photo.photoRecord, photo.savedLook));
        }
        else {
            final PhotoPickerItem photo = photoAdapter.getPhoto(position);
            callback.onComplete(Collections.singletonList(new PhotoSelection(photo.photoRecord, photo.savedLook)));
            dismiss();
        }
    }

    private void setupSelectedList() {
        selectedPhotoRecyclerView.addItemDecoration(new PhotoChooser.ItemSpacingDecoration());
        selectedAdapter = new SelectedPhotoAdapter(getHostActivity());
        selectedPhotoRecyclerView.setAdapter(selectedAdapter);

        // Only onChanged is overridden, so the count text updates on full data-set changes such as
        // the one addItem sends. Until the first change, the view keeps the text from the layout.
        selectedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onChanged() {
                selectedTextView.setText("Selected (" + selectedAdapter.getItemCount() + ")");
            }
        });
    }

    private boolean switchViewType(ViewType type) {
        // Re-selecting the current view does nothing and reports false, which onBackClicked uses
        // to decide whether to dismiss.
        if (viewType == type) {
            return false;
        }
        
        viewType = type;
        switch (type) {
            case PHOTO:
                backButton.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                photoRecyclerView.setVisibility(View.VISIBLE);
                albumRecyclerView.setVisibility(View.INVISIBLE);

                setTitle(selectedAlbum);
                // Clears the grid first so the previous album's photos do not show while the new
                // list loads. loadPhotos must run after the field is reassigned, because it binds
                // to the new future.
                photoAdapter.clearPhotos();
                photoListFuture = photoAdapter.loadPhotoList(selectedAlbum.getId());
                loadPhotos();
                break;

            case ALBUM:
                backButton.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                albumRecyclerView.setVisibility(View.VISIBLE);
                photoRecyclerView.setVisibility(View.INVISIBLE);

                // A null record makes setTitle fall back to the default title string.
                setTitle((AlbumRecord) null);
                albumAdapter.loadAlbums();
                photoAdapter.clearPhotos();
                // Stops an unfinished photo load when leaving the grid. The failure callback in
                // loadPhotos checks for this cancellation and skips logging it.
                photoListFuture.cancel(true);
                break;
        }
        return true;
    }

    private void loadPhotos() {
        Activity activity = getHostActivity();
        // Only hosts that implement SessionFactory get the overlay session. Otherwise the load
        // still runs, but no session is opened or closed around it.
        if (activity instanceof SessionFactory) {
            final Session session = ((SessionFactory) activity).openEmptySession();
            if (session instanceof OverlayController) {
                ((OverlayController) session).setViews(Collections.singleton(backButton));
                ((OverlayController) session).setDialog(this);
                ((OverlayController) session).setVisible(true);
                ((OverlayController) session).setWindowCallback(this::onBackKey);
            }
            // The session stays open until the photo list has finished loading
            CallbackBinder.bind(photoListFuture, new CallbackAdapter<List<PhotoPickerItem>>() {
                @Override
                public void onFailure(Throwable t) {
                    if (!photoListFuture.isCancelled()) {
                        Log.e("PhotoPickerDialog", "loadPhotoListFuture failed", t);
                    }
                }

                @Override
                public void onFinally() {
                    // Closes the session opened above once the bound photo-list future finishes.
                    session.close();
                }
            });
        }
    }

    /**
     * Runs the normal back logic and then returns true to report the key as handled.
     */
    private boolean onBackKey() {
        onBackPressed();
        return true;
    }

    private void setTitle(AlbumRecord albumRecord) {
        String title = "";
        // A null record, an id of -1 or an empty name all lead to the default title. For example,
        // the ALBUM view passes null and shows the LibraryView_Makeup_title string.
        if (albumRecord != null && albumRecord.getId() != -1) {
            title = albumRecord.getName();
        }

        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        } else {
            titleView.setText(AppContext.getContext().getString(R.string.LibraryView_Makeup_title));
        }
    }

    public void setCallback(PickerCallback callback) {
        this.callback = callback == null ? PickerCallback.EMPTY : callback;
    }

    @FunctionalInterface
    public interface PickerCallback {
        /**
         * No-op implementation used whenever no callback is set.
         */
        PickerCallback EMPTY = PickerCallback::discard;
        void onComplete(List<PhotoSelection> selection);
        static void discard(List<PhotoSelection> selection) {}
    }

    /**
     * One chosen photo: its project record plus the saved image metadata whose path the selected
     * strip loads and compares. Implementing ListItem lets SelectedPhotoAdapter hold it.
     */
    public static final class PhotoSelection implements ListAdapter.ListItem {
        public final PhotoRecord photo;
        public final SavedLook metadata;

        public PhotoSelection(PhotoRecord photo, SavedLook metadata) {
            this.photo = photo;
            this.metadata = metadata;
        }
    }

}
