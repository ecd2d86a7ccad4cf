/*
 * A three-column RecyclerView grid of an album's photos, fed by PhotoAdapter, that turns taps,
 * long presses and drags into opening, zooming or multi-selecting photos. Depending on the zoom
 * flag, the Mode and the "target" intent extra, a tap opens the zoom view, hands the photo off,
 * opens its project, or toggles its selection. A long press starts a drag selection: it records
 * the start, end and selected positions and chooses SELECT or DESELECT from the pressed item's
 * state. The touch listener then applies that mode to each cell the finger crosses until the
 * gesture ends. Selection lives in the adapter as image ids, and the toggle listener is told after
 * each change.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.photopage;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.adapter.ac;
import com.pf.common.utility.PermissionChecker;

import java.io.File;
import java.net.URI;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DatabaseManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.CursorUtil;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.PhotoRecord;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.LibraryViewFragment;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.IntentExtras;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LibraryPickerActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad.AdController;

public final class PhotoView extends RecyclerView {
    private PhotoAdapter adapter;
    private boolean gotoZoomView;
    private boolean zoomEnabled;
    private Mode mode;
    private OnToggleItemSelectionListener toggleListener;
    private OnEnableGestureSelectionListener gestureListener;
    /**
     * Adapter position where the long press began; the drag loop measures distances from it to
     * decide which cells revert.
     */
    private int startPosition;
    /**
     * Last adapter position the drag reached; each move processes the range between it and the new
     * position, then updates it.
     */
    private int endPosition;
    /**
     * NONE outside a drag selection; while it is SELECT or DESELECT, the touch listener consumes
     * move events.
     */
    private GestureSelectMode gestureSelectMode;
    /**
     * Position of the last tapped or long-pressed photo, reported by getSelectedItemPosition.
     */
    private int selectedPosition;

    public interface OnToggleItemSelectionListener {
        void onSelectionToggled();
    }

    public interface OnEnableGestureSelectionListener {
        void onGestureSelectionEnabled();
    }

    public enum GestureSelectMode {
        NONE,
        SELECT,
        DESELECT
    }

    /**
     * In NORMAL a tap opens or zooms a photo; in SELECT a tap toggles its selection, and the
     * adapter learns of the mode through setMode.
     */
    public enum Mode {
        NORMAL,
        SELECT
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Mode and gesture state are set before the edit-mode check so the layout preview has valid
     * values. The layout manager, adapter and listeners are built only at run time, and then the
     * context must be a LibraryPickerActivity.
     */
    public void init(Context context) {
        this.mode = Mode.NORMAL;
        this.gestureSelectMode = GestureSelectMode.NONE;
        if (isInEditMode()) {
            return;
        }
        final LibraryPickerActivity activity = (LibraryPickerActivity) context;
        GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Ad tiles span all three columns and photos take one, so an ad always fills a
                // whole row on its own.
                boolean isTileAD = PhotoView.this.adapter.isAdPosition(position);
                if (isTileAD) {
                    return 3;
                }
                return 1;
            }
        });
        // Vertical scrolling grid.
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        setLayoutManager(layoutManager);
        addItemDecoration(new ac.d(R.dimen.t4dp));
        this.adapter = new PhotoAdapter(activity, this, AdController.isAdEnabled());
        // Stable ids let RecyclerView keep item identities across the notifyDataSetChanged calls
        // made by refresh.
        this.adapter.setHasStableIds(true);
        setAdapter(this.adapter);
        this.adapter.setOnPhotoClickListener(new PhotoAdapter.OnPhotoClickListener() {
            @Override
            public void onPhotoClick(int position) {
                // A tap does nothing unless the permission check's pass() returns true.
                if (!PermissionChecker.a(activity).pass()) {
                    return;
                }
                RecyclerView.ViewHolder rawViewHolder = PhotoView.this.findViewHolderForAdapterPosition(position);
                // The holder is null when the position is not laid out, and view type 0 cells are
                // not PhotoViewHolders, so both would break the cast below.
                if (rawViewHolder == null || rawViewHolder.getItemViewType() == 0) {
                    return;
                }
                PhotoView.this.selectedPosition = position;
                PhotoAdapter.PhotoViewHolder holder = (PhotoAdapter.PhotoViewHolder) rawViewHolder;
                PhotoItemView photoItemView = holder.getPhotoItemView();
                long imageId = photoItemView.getItem().getId();
                // With zoom disabled in NORMAL mode, a tap opens the zoom view, passing
                // StatusManager's getImageIdOld value as the first argument. In every other case
                // the image must first pass the project table's validity check.
                if (!PhotoView.this.zoomEnabled && PhotoView.this.mode == Mode.NORMAL) {
                    LibraryViewFragment libraryViewFragment = (LibraryViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
                    libraryViewFragment.openZoomView(StatusManager.getCurrent().getImageIdOld(), imageId, true);
                } else if (!DatabaseManager.getProjectTable().isValidImage(activity, imageId)) {
                    return;
                } else {
                    // Saves the first visible grid position into the current status through
                    // setFaceIndex before opening or toggling anything.
                    StatusManager.getCurrent().setFaceIndex(PhotoView.this.getFirstVisiblePosition());
                    if (PhotoView.this.mode != Mode.SELECT) {
                        String target = IntentExtras.getIntentStringOrDefault(activity, "target", null);
                        String targetBCPost = activity.getString(R.string.target_BCPost);
                        // When the activity was started with a "target" extra matching
                        // target_BCPost (ignoring case), the photo's file is handed off and the
                        // picker finishes. Otherwise the id of the image's PhotoRecord is opened,
                        // and a missing record aborts the tap.
                        if (targetBCPost.equalsIgnoreCase(target)) {
                            PhotoView.openInEditor(activity, imageId);
                        } else {
                            PhotoRecord photoRecord = DatabaseManager.getProjectTable().getPhotoRecord(imageId);
                            if (photoRecord == null) {
                                return;
                            }
                            long currentProjectId = photoRecord.getId();
                            activity.openPhoto(currentProjectId);
                        }
                    } else {
                        // In SELECT mode the tap flips the image id in the adapter's selection,
                        // mirrors that on the cell's icon and notifies the toggle listener.
                        boolean isSelected = PhotoView.this.adapter.getSelectedIds().contains(Long.valueOf(imageId));
                        if (isSelected) {
                            PhotoView.this.adapter.removeSelectedId(imageId);
                            isSelected = false;
                        } else {
                            PhotoView.this.adapter.addSelectedId(imageId);
                            isSelected = true;
                        }
                        photoItemView.setSelected(isSelected);
                        if (PhotoView.this.toggleListener != null) {
                            PhotoView.this.toggleListener.onSelectionToggled();
                        }
                    }
                }
            }
        });
        this.adapter.setOnPhotoLongClickListener(new PhotoAdapter.OnPhotoLongClickListener() {
            @Override
            public void onPhotoLongClick(int position) {
                boolean isSelected;
                RecyclerView.ViewHolder rawViewHolder = PhotoView.this.findViewHolderForAdapterPosition(position);
                if (rawViewHolder == null || rawViewHolder.getItemViewType() == 0) {
                    return;
                }
                // All three positions start at the pressed cell, so the first drag move covers
                // only this cell and the one under the finger.
                PhotoView.this.selectedPosition = PhotoView.this.startPosition = PhotoView.this.endPosition = position;
                if (PhotoView.this.gestureListener != null) {
                    PhotoView.this.gestureListener.onGestureSelectionEnabled();
                }
                PhotoAdapter.PhotoViewHolder holder = (PhotoAdapter.PhotoViewHolder) rawViewHolder;
                PhotoItemView photoItemView = holder.getPhotoItemView();
                long imageId = photoItemView.getItem().getId();
                // The pressed item's current state sets the drag direction: if it is already
                // selected the drag deselects, otherwise it selects, and the pressed item is
                // flipped at once.
                PhotoView.this.gestureSelectMode = PhotoView.this.adapter.getSelectedIds().contains(Long.valueOf(imageId)) ? GestureSelectMode.DESELECT : GestureSelectMode.SELECT;
                if (PhotoView.this.gestureSelectMode == GestureSelectMode.SELECT) {
                    PhotoView.this.adapter.addSelectedId(imageId);
                    isSelected = true;
                } else {
                    PhotoView.this.adapter.removeSelectedId(imageId);
                    isSelected = false;
                }
                photoItemView.setSelected(isSelected);
                if (PhotoView.this.toggleListener != null) {
                    PhotoView.this.toggleListener.onSelectionToggled();
                }
            }
        });
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View topItem;
                int topItemPosition;
                CardView cardView;
                // Outside a drag selection, returning false leaves scrolling and clicks to
                // RecyclerView.
                if (PhotoView.this.gestureSelectMode == GestureSelectMode.NONE) {
                    return false;
                }
                int action = event.getActionMasked();
                // Lifting or cancelling the finger ends the drag, and returning false lets
                // RecyclerView handle the event as well.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    PhotoView.this.gestureSelectMode = GestureSelectMode.NONE;
                    return false;
                }
                int x = (int) event.getX();
                int y = (int) event.getY();
                topItem = PhotoView.this.findChildViewUnder((float) x, (float) y);
                topItemPosition = PhotoView.this.getChildAdapterPosition(topItem);
                List<Long> selectedImages = PhotoView.this.adapter.getSelectedIds();
                // The range runs between the previous end and the new position, whichever way the
                // finger moved.
                int minPosition = Math.min(topItemPosition, PhotoView.this.endPosition);
                int maxPosition = Math.max(topItemPosition, PhotoView.this.endPosition);
                int firstVisiblePosition = PhotoView.this.getFirstVisiblePosition();
                // Skips work while the finger stays over the last processed cell or over a gap
                // with no item (position -1); returning true still consumes the event, so the grid
                // does not scroll mid-drag.
                if (topItemPosition == PhotoView.this.endPosition || topItemPosition == -1) {
                    return true;
                }
                // Example: start 2, previous end 8, finger now at 5. Cells 6 to 8 are farther from
                // 2 than 5 is but within the old reach, so in a SELECT drag they flip to DESELECT
                // and are unselected, while cell 5 keeps SELECT.
                for (int i = minPosition; i <= maxPosition; i++) {
                    GestureSelectMode tmpMode = PhotoView.this.gestureSelectMode;
                    // Items the drag has moved back over return to the opposite state
                    if (Math.abs(i - PhotoView.this.startPosition) > Math.abs(topItemPosition - PhotoView.this.startPosition) && Math.abs(i - PhotoView.this.startPosition) <= Math.abs(PhotoView.this.endPosition - PhotoView.this.startPosition)) {
                        tmpMode = tmpMode == GestureSelectMode.SELECT ? GestureSelectMode.DESELECT : GestureSelectMode.SELECT;
                    }
                    // Children are indexed from the first visible position, so i minus
                    // firstVisiblePosition finds the on-screen cell. Only cells that are a
                    // CardView wrapping a PhotoItemView are touched, and only when their selection
                    // differs from the target mode.
                    if ((PhotoView.this.getChildAt(i - firstVisiblePosition) instanceof CardView) && (cardView = (CardView) PhotoView.this.getChildAt(i - firstVisiblePosition)) != null && (topItem = cardView.getChildAt(0)) != null && (topItem instanceof PhotoItemView)) {
                        PhotoItemView photoItemView = (PhotoItemView) topItem;
                        long imageId = photoItemView.getItem().getId();
                        boolean isSelected = selectedImages.contains(Long.valueOf(imageId));
                        if (tmpMode == GestureSelectMode.SELECT && !isSelected) {
                            PhotoView.this.adapter.addSelectedId(imageId);
                            photoItemView.setSelected(true);
                        } else if (tmpMode == GestureSelectMode.DESELECT && isSelected) {
                            PhotoView.this.adapter.removeSelectedId(imageId);
                            photoItemView.setSelected(false);
                        }
                    }
                }
                // Store the new end so that the next move processes only the cells between here
                // and the finger's next position.
                PhotoView.this.endPosition = topItemPosition;
                if (PhotoView.this.toggleListener != null) {
                    PhotoView.this.toggleListener.onSelectionToggled();
                }
                return true;
            }
        });
    }

    public int getFirstVisiblePosition() {
        // Relies on the GridLayoutManager set in init and returns the adapter position of the
        // topmost visible cell.
        return ((GridLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
    }

    public int getSelectedItemPosition() {
        // Returns -1 when nothing is selected; otherwise returns the last tapped or long-pressed
        // position, which may itself have been deselected.
        if (this.adapter.getSelectedIds().size() == 0) {
            return -1;
        }
        return this.selectedPosition;
    }

    private static void openInEditor(Activity activity, long id) {
        // Converts the project table's file path for the id into a file URI string for the
        // hand-off, then closes the picker activity.
        String editPath = DatabaseManager.getProjectTable().getFilePath(id);
        File editFile = new File(editPath);
        URI uri = editFile.toURI();
        Intents.b(activity, uri.toString());
        activity.finish();
    }

    public void loadAlbum(long albumId, int photoSize) {
        this.adapter.resetPhotoList(albumId, 0);
    }

    public void refresh() {
        this.adapter.notifyDataSetChanged();
    }

    public void recycle() {
        this.adapter.destroy();
    }

    public void setEnableTileAD(boolean enable) {
        this.adapter.setAdAllowed(enable);
    }

    public void reset() {
        this.adapter.clear();
    }

    public void setMode(Mode mode) {
        // Keeps the tap handler's mode and the adapter's select flag in step, so modes should be
        // switched only through this method.
        this.mode = mode;
        this.adapter.setSelectMode(mode == Mode.SELECT);
    }

    public void setOnToggleItemSelectionListener(OnToggleItemSelectionListener listener) {
        this.toggleListener = listener;
    }

    public void setOnEnableGestureSelectionListener(OnEnableGestureSelectionListener listener) {
        this.gestureListener = listener;
    }

    public void setIsGotoZoomView(boolean gotoZoomView) {
        this.gotoZoomView = gotoZoomView;
    }

    public void setIsZoomEnabled(boolean zoomEnabled) {
        // The tap handler reads the zoom flag, and it is also forwarded to the adapter.
        this.zoomEnabled = zoomEnabled;
        this.adapter.setZoomEnabled(zoomEnabled);
    }
}
