/*
 * Keeps one process-wide list of photo items and shows it as a thumbnail strip inside the editor,
 * where each thumbnail switches which image is being edited. setupPhotoChooser binds a
 * PhotoAdapter built from the shared list and wires the add button, which prepends picked photos
 * and rebinds a fresh adapter. Tapping a thumbnail runs applyOnNewPhoto, which changes the current
 * image id in StatusManager and then runs LoadTask: permission check, face detection, hair
 * detection, then style application. A present Optional from that chain marks failure and triggers
 * a rollback to the previously selected image. A long press enters a deletion mode guarded by a
 * barrier, and deleting an item removes it from both the shared list and the adapter.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker;

import android.Manifest.permission;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.AppContext;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.ThreadUtils;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.glide.module.GlideApp;
import com.pf.common.lang.StringNormalizer;
import com.pf.common.rx.RxFutures;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.ymk.engine.FaceData;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.PhotoRecord;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.SavedLook;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.HairDyeCache;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.BeautifierEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.photopicker.PhotoPickerDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.face.FaceDataUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.ListAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

import ui.BarrierView;

public final class PhotoChooser
{
    /**
     * Shared by every adapter this class builds and by the public setters, so adapters are
     * snapshots of it taken in collectPhotos; deletions must update both this list and the adapter
     * at the same index.
     */
    private static final List<PhotoItem> photos = Collections.synchronizedList(new ArrayList<PhotoItem>());

    /**
     * Clearing and refilling inside one synchronized block keeps collectPhotos, which locks the
     * same list, from ever seeing it half rebuilt.
     */
    public static void setPhotos(List<PhotoItem> items)
    {
        synchronized (photos)
        {
            photos.clear();
            photos.addAll(items);
        }
    }

    /**
     * Inserts in the given order at the front, so existing photos [C] plus items [A, B] become [A,
     * B, C]; each add is individually locked by the synchronized wrapper.
     */
    private static void prependPhotos(Iterable<PhotoItem> items)
    {
        int index = 0;

        for (PhotoItem item : items)
        {
            // index advances with each insert so the new items keep their picking order instead of
            // being reversed.
            photos.add(index, item);
            ++index;
        }
    }

    public static void clearPhotos()
    {
        photos.clear();
    }

    /**
     * Wires the strip only when the PermissionChecker for the activity passes; otherwise it
     * returns before the container is made visible or any listener is attached.
     */
    static void setupPhotoChooser(
            Activity activity,
            View rootView)
    {
        if (!PermissionChecker.of(activity).pass())
        {
            return;
        }

        // The container is looked up from rootView, so both the recycler view and the add button
        // must sit inside photoChooserContainer.
        View container = rootView.findViewById(R.id.photoChooserContainer);
        container.setVisibility(View.VISIBLE);

        setupRecyclerView(activity, container);
        setupAddButton(activity, container);
    }

    /**
     * The spacing decoration is added only here, once per setup; bindAdapter may run again later
     * and deliberately only swaps the adapter.
     */
    private static void setupRecyclerView(
            Activity activity,
            View container)
    {
        RecyclerView recyclerView = findPhotoRecyclerView(container);
        recyclerView.addItemDecoration(new ItemSpacingDecoration());

        // The image currently being edited decides which thumbnail starts out selected.
        long imageId = StatusManager.getCurrent().getImageId();
        bindAdapter(activity, recyclerView, imageId);
    }

    private static RecyclerView findPhotoRecyclerView(View container)
    {
        return (RecyclerView)container.findViewById(R.id.photoRecyclerView);
    }

    /**
     * Builds a new adapter from a snapshot of the shared list and selects the item whose record id
     * equals selectId, or nothing when none matches. Listeners that apply a photo or delete one
     * are attached only when the activity is an EditViewActivity; other activities get a
     * display-only strip apart from the thumbnail trigger.
     */
    private static void bindAdapter(Activity activity, RecyclerView recyclerView, long selectId)
    {
        PhotoAdapter adapter = new PhotoAdapter(activity);

        // first holds the snapshot of items and second holds the matching index, or -1 when no
        // record has selectId.
        Pair<List<PhotoItem>, Integer> photoSelection = collectPhotos(selectId);
        adapter.replaceItems(photoSelection.first);
        adapter.setSelectedPosition(photoSelection.second);

        // Thumbnail taps are routed through the view-type trigger for THUMBNAIL, separate from the
        // per-holder triggers used in deletion mode.
        adapter.setTriggerListener(
                PhotoAdapter.ViewType.THUMBNAIL.ordinal(),
                holder -> onThumbnailClicked(adapter, activity, holder));

        if (activity instanceof EditViewActivity)
        {
            EditViewActivity editViewActivity = (EditViewActivity)activity;
            EditViewCallback editViewCallback = new EditViewCallback(editViewActivity, recyclerView);

            // Runs after an item has been deleted; only when the deleted item was the selected one
            // does it apply the photo that now sits at the adjusted selected position.
            SelectionCallback onSelection = new SelectionCallback(adapter, editViewCallback) {
                @Override
                void onSelectionChanged(boolean currentSelected)
                {
                    if (currentSelected)
                    {
                        if (adapter.hasSelection())
                        {
                            PhotoItem item = adapter.getSelectedItem();
                            final String cachedPath = item.savedLook.getPath();
                            // A photo is applied only if its saved look file still exists on disk,
                            // mirroring the check done for thumbnail taps.
                            if (new File(cachedPath).exists())
                            {
                                applyOnNewPhoto(activity, adapter, item.record.getId());
                            }
                        }
                    }
                }
            };

            setupAdapterListeners(adapter, editViewCallback, onSelection);
        }

        // Setting the adapter after all triggers are installed means no holder is bound without
        // its listeners.
        recyclerView.setAdapter(adapter);

        // Brings the selected thumbnail into view; second may be -1 when nothing is selected.
        RecyclerViewHelper.scrollToPosition(recyclerView, photoSelection.second);
    }

    /**
     * Always returns true, so the tap counts as handled even when it is ignored.
     */
    private static boolean onThumbnailClicked(
            final PhotoAdapter adapter,
            final Activity activity,
            final BaseRecyclerAdapter.BaseViewHolder holder)
    {
        final int position = holder.getAdapterPosition();
        // A negative position means the holder is no longer bound to an item, and tapping the
        // already selected item would only reload the same image, so both cases do nothing.
        if (position < 0 || position == adapter.getSelectedPosition())
        {
            return true;
        }

        PhotoItem item = adapter.getItem(position);
        final String cachedPath = item.savedLook.getPath();
        // Items whose saved look file is gone are skipped without changing the selection.
        if (!new File(cachedPath).exists())
        {
            return true;
        }

        // The selection moves before the load starts; applyOnNewPhoto moves it back if the load
        // reports failure.
        adapter.setSelectedPosition(position);
        applyOnNewPhoto(activity, adapter, item.record.getId());
        return true;
    }

    /**
     * Copies the shared list under its lock and finds the selected index. The loop does not stop
     * at a match, so if two records share imageId the later index wins; for ids [5, 7, 9] and
     * imageId 7 the result is those three items with index 1.
     */
    private static Pair<List<PhotoItem>, Integer> collectPhotos(long imageId)
    {
        List<PhotoItem> items = new ArrayList<>();
        int selectedPosition = -1;
        int index = 0;

        synchronized (photos)
        {
            for (PhotoItem item : photos)
            {
                items.add(item);
                if (item.record.getId() == imageId)
                {
                    selectedPosition = index;
                }

                ++index;
            }
        }

        return Pair.create(items, selectedPosition);
    }

    /**
     * Connects the adapter's deletion mode to the activity. A long press shows a barrier through
     * the callback, a tap on a thumbnail in deletion mode hides it, and a delete-button tap goes
     * to onSelection.
     */
    private static void setupAdapterListeners(
            PhotoAdapter adapter,
            SkuUnit.DeleteCallback callback,
            BaseRecyclerAdapter.TriggerListener onSelection)
    {
        adapter.setDeleteTrigger(new BaseRecyclerAdapter.TriggerListener()
        {
            // Keeps one listener instance per trigger, so every barrier shown by this adapter
            // reports to the same handler.
            private final BarrierView.OnBarrierTouchListener barrierListener = this::onBarrierTouch;

            // focus is true when the touch lands on the recycler view itself, as computed by
            // EditViewCallback.isOnView.
            private boolean onBarrierTouch(View v, MotionEvent event, boolean focus)
            {
                // Touches on the strip return false so they are not treated as a dismissal; for
                // example, a tap on a delete button can still reach the list.
                if (focus)
                {
                    return false;
                }

                // A touch outside the strip hides the barrier and leaves deletion mode, which also
                // hides the delete buttons through the adapter rebind.
                callback.onFinish();
                adapter.exitSelection();

                return true;
            }

            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder)
            {
                // Fired by the adapter's long-click listener just after deletion mode has been
                // entered.
                callback.onFocusChanged(barrierListener);
                return true;
            }
        });
        // By the time this runs, normalClickListener has already left deletion mode, so only the
        // barrier still needs hiding.
        adapter.setNormalTrigger(holder -> {
            callback.onFinish();
            return true;
        });
        adapter.setSelectionTrigger(onSelection);
    }

    /**
     * Switches the editor to imageId and, if the load reports failure, reselects and reapplies the
     * image that was current before. Results follow LoadTask's convention: an absent Optional
     * means success and a present one means failure.
     */
    private static void applyOnNewPhoto(final Activity activity, final PhotoAdapter adapter, long imageId)
    {
        // This must be read before applyToEditCenter runs, because that call overwrites the
        // current image id in StatusManager.
        final long nonPassedImageId = StatusManager.getCurrent().getImageId();
        final Single<Optional<DataEditCenter>> task = applyToEditCenter(activity, imageId);

        task.subscribe(new Consumer<Optional<DataEditCenter>>()
        {
            @Override
            public void accept(Optional<DataEditCenter> result) throws Exception
            {
                // A present Optional means the load failed, so the code tries to roll back to the
                // earlier image.
                if (result.isPresent())
                {
                    Log.e("PhotoChooser", "#applyOnNewPhoto() failed.");

                    // This also moves the adapter's selection back to the earlier image, or clears
                    // it when that image is no longer in the list.
                    PhotoItem lastItem = findPhotoIndex(nonPassedImageId);
                    if (lastItem != null)
                    {
                        final String cachedPath = lastItem.savedLook.getPath();
                        if (new File(cachedPath).exists())
                        {
                            // The rollback goes through the same applyToEditCenter path, so it can
                            // also fail; that failure is only logged and does not retry.
                            applyOnPreviousPhoto(nonPassedImageId);
                        }
                    }
                    else
                    {
                        Log.e("PhotoChooser", "There's no lastItem to apply effect on previous photo.");
                    }
                }
                else
                {
                    Log.b("PhotoChooser", "#applyOnNewPhoto() success.");
                }
            }

            // Despite the name, this returns the item rather than an index. It has a side effect:
            // it sets the adapter selection to the first item with imageId, or to -1 when none
            // matches.
            private PhotoItem findPhotoIndex(long imageId)
            {
                int position = -1;

                int size = adapter.getItemCount();
                for (int i = 0; i < size; ++i)
                {
                    if (adapter.getItem(i).record.getId() == imageId)
                    {
                        position = i;
                        break;
                    }
                }

                // A position of -1 leaves hasSelection false, so null is returned.
                adapter.setSelectedPosition(position);

                return adapter.hasSelection() ? adapter.getSelectedItem() : null;
            }

            // Reloads the earlier image once; its result is only logged.
            private void applyOnPreviousPhoto(long imageId)
            {
                final Single<Optional<DataEditCenter>> task = applyToEditCenter(activity, imageId);

                task.subscribe(
                        new Consumer<Optional<DataEditCenter>>()
                        {
                            @Override
                            public void accept(Optional<DataEditCenter> result) throws Exception
                            {
                                if (result.isPresent())
                                {
                                    Log.e("PhotoChooser", "#applyOnPreviousPhoto() failed.");
                                }
                                else
                                {
                                    Log.b("PhotoChooser", "#applyOnPreviousPhoto() success.");
                                }
                            }
                        },
                        new Consumer<Throwable>()
                        {
                            @Override
                            public void accept(Throwable error) throws Exception
                            {
                                Log.e("PhotoChooser", "There's a bug. Should not apply effect failed with exception. #applyOnPreviousPhoto() failed.");
                                ExceptionUtils.propagate(error);
                            }
                        }
                );
            }
        }, new Consumer<Throwable>()
        {
            // Errors are not expected here, because LoadTask turns every error it reaches into a
            // present Optional; anything else is rethrown through ExceptionUtils.
            @Override
            public void accept(Throwable error) throws Exception
            {
                Log.e("PhotoChooser", "Shouldn't get exception!!!", error);
                throw ExceptionUtils.propagate(error);
            }
        });
    }

    /**
     * Prepares the editor state for imageId and returns LoadTask's chain. Checks that fail before
     * any state change return an absent Optional immediately, without touching the current image.
     */
    private static Single<Optional<DataEditCenter>> applyToEditCenter(
            Activity activity, long imageId)
    {
        // Only an EditViewActivity can host the load, since LoadTask needs its session, style and
        // state methods.
        if (!(activity instanceof EditViewActivity))
        {
            Log.e("PhotoChooser", "activity is NOT EditViewActivity.");
            return Single.just(Optional.<DataEditCenter>absent());
        }

        // Both the session state and its DataEditCenter must exist, because the DataEditCenter is
        // what LoadTask applies the style from.
        SessionState sessionState = StatusManager.getCurrent().getCurrentStatus().getSessionState();
        if (sessionState == null)
        {
            Log.e("PhotoChooser", "sessionState is null.");
            return Single.just(Optional.<DataEditCenter>absent());
        }
        DataEditCenter makeupState = sessionState.getDataEdit();
        if (makeupState == null)
        {
            Log.e("PhotoChooser", "makeupState is null.");
            return Single.just(Optional.<DataEditCenter>absent());
        }

        // From here on the current image id has changed, even if the permission check below fails
        // and no load runs.
        StatusManager.getCurrent().setImageId(imageId, (UUID)null);
        BeautifierEditCenter.getInstance().reset();
        BeautifierManager.getInstance().onImageChanged(imageId);

        EditViewActivity editActivity = (EditViewActivity)activity;

        // Should NOT load photo without permission.
        if (ActivityCompat.checkSelfPermission(activity, permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The user sees a toast, and the empty result avoids starting a load that cannot read
            // the file.
            Log.e("PhotoChooser", "No READ_EXTERNAL_STORAGE permission.");
            new ToastUtils.ToastBuilder().withDefaults().text(AppContext.get().getResources().getText(R.string.permission_storage_fail)).show();

            return Single.just(Optional.<DataEditCenter>absent());
        }

        // Editing is reset and the session's edit holder is refreshed with the current makeup
        // state before loading, so the new image starts from that state.
        editActivity.resetEditing();
        StatusManager.getCurrent().getCurrentStatus().getSessionState().getCurrentState().getEditHolder().update(makeupState);
        return
                new LoadTask(editActivity, makeupState).load(imageId);
    }

    /**
     * Wires the add button. The picker listener may be wrapped by the activity's click throttle,
     * and the PermissionChecker guard is the outermost wrapper, so it sees each click before the
     * throttle does.
     */
    private static void setupAddButton(Activity activity, View container)
    {
        View addButton = container.findViewById(R.id.addPhotoButton);

        // The throttle stays null when the activity does not provide one, and then the listener is
        // used unwrapped.
        ClickThrottle throttle = null;
        if (activity instanceof ClickThrottle.Provider)
        {
            throttle = ((ClickThrottle.Provider)activity).getClickThrottle();
        }

        RecyclerView recyclerView = findPhotoRecyclerView(container);

        View.OnClickListener onClickListener = new AddPhotoClickListener(activity, recyclerView);
        if (throttle != null)
        {
            onClickListener = throttle.wrap(onClickListener);
        }

        View.OnClickListener permissionListener = PermissionChecker.guard(
                PermissionChecker.of(activity),
                onClickListener);

        addButton.setOnClickListener(permissionListener);
    }

    /**
     * Opens a photo picker and merges the picked photos into the shared list ahead of the existing
     * ones.
     */
    private static final class AddPhotoClickListener implements View.OnClickListener
    {
        private final Activity activity;
        private final RecyclerView recyclerView;

        private AddPhotoClickListener(Activity activity, RecyclerView recyclerView)
        {
            this.activity = activity;
            this.recyclerView = recyclerView;
        }

        @Override
        public void onClick(View view)
        {
            PhotoPickerDialog dialog = new PhotoPickerDialog(activity, true);
            // The callback receives the picker's selections; photos already present are filtered
            // out in toNewPhotoItems.
            dialog.setCallback(selections -> onPhotosPicked(selections));
            dialog.show();
        }

        /**
         * After prepending, it builds a new adapter so the snapshot includes the new items, and
         * keeps the old selection by record id instead of by position, since every old position
         * has shifted.
         */
        private void onPhotosPicked(List<PhotoPickerDialog.PhotoSelection> selections)
        {
            Log.b("AddPhotoClickListener", "pickPhoto success.");

            Iterable<PhotoItem> items = toNewPhotoItems(selections);
            prependPhotos(items);

            // The current adapter is read before bindAdapter replaces it; the new adapter starts
            // with default, non-selecting state.
            PhotoAdapter adapter = (PhotoAdapter)recyclerView.getAdapter();
            // With no selection, -1L is passed, and the new adapter starts with nothing selected
            // unless some record has id -1.
            long imageId = adapter.hasSelection() ?
                    adapter.getSelectedItem().record.getId() :
                    -1L;
            bindAdapter(activity, recyclerView, imageId);
        }

        /**
         * A selection is new only when its metadata path matches no saved look path already in the
         * shared list; paths are compared with StringNormalizer.isEqual.
         */
        private static List<PhotoItem> toNewPhotoItems(
                Iterable<PhotoPickerDialog.PhotoSelection> selections)
        {
            List<PhotoItem> items = new ArrayList<>();

            for (PhotoPickerDialog.PhotoSelection selection : selections)
            {
                boolean isNew = true;
                for (PhotoItem item : photos)
                {
                    if (StringNormalizer.isEqual(selection.metadata.getPath(), item.savedLook.getPath()))
                    {
                        isNew = false;
                        break;
                    }
                }

                if (isNew)
                {
                    // Picked photos are created unlocked, so they can be deleted in deletion mode.
                    items.add(new PhotoItem(selection.photo, selection.metadata, false));
                }
            }
            return items;
        }
    }

    /**
     * Thumbnail adapter with a normal mode and a deletion mode. In normal mode a long press can
     * enter deletion mode; in deletion mode unlocked items show a delete button and a tap exits
     * the mode.
     */
    private static final class PhotoAdapter extends ListAdapter<PhotoItem, PhotoAdapter.ThumbnailHolder>
    {
        /**
         * Given to holders only during deletion mode: a tap leaves the mode first, then lets the
         * outer normal trigger hide the barrier.
         */
        private final BaseRecyclerAdapter.TriggerListener normalClickListener = new BaseRecyclerAdapter.TriggerListener()
        {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder)
            {
                setSelecting(false);
                normalTrigger.onTrigger(holder);
                return true;
            }
        };
        /**
         * Given to holders only in normal mode. It enters deletion mode only when
         * canEnterSelection allows it and returns false otherwise, so the long press stays
         * unhandled.
         */
        private final BaseRecyclerAdapter.TriggerListener longClickListener = new BaseRecyclerAdapter.TriggerListener()
        {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder)
            {
                if (canEnterSelection())
                {
                    setSelecting(true);
                    deleteTrigger.onTrigger(holder);
                    return true;
                }

                return false;
            }
        };

        /**
         * The three outer triggers default to NONE and are set through their setters, which map
         * null to NONE as well.
         */
        private BaseRecyclerAdapter.TriggerListener normalTrigger = BaseRecyclerAdapter.TriggerListener.NONE;
        private BaseRecyclerAdapter.TriggerListener deleteTrigger = BaseRecyclerAdapter.TriggerListener.NONE;
        private BaseRecyclerAdapter.TriggerListener selectionTrigger = BaseRecyclerAdapter.TriggerListener.NONE;

        /**
         * True while deletion mode is on; every change rebinds all holders through setSelecting.
         */
        private boolean selecting;

        PhotoAdapter(Activity activity)
        {
            // Uses one view type, THUMBNAIL.
            super(activity, Arrays.asList(ViewType.values()));
        }

        @Override
        public void onBindViewHolder(ThumbnailHolder holder, int position)
        {
            super.onBindViewHolder(holder, position);

            PhotoItem item = getItem(position);
            holder.loadThumbnail(getActivity(), item);

            // Bound on every bind, because a recycled holder may still carry triggers from the
            // other mode.
            bindSelectionState(item, holder, position);
        }

        void setNormalTrigger(BaseRecyclerAdapter.TriggerListener normalTrigger)
        {
            this.normalTrigger = BaseRecyclerAdapter.orNone(normalTrigger);
        }

        void setDeleteTrigger(BaseRecyclerAdapter.TriggerListener deleteTrigger)
        {
            this.deleteTrigger = BaseRecyclerAdapter.orNone(deleteTrigger);
        }

        boolean isSelecting()
        {
            return selecting;
        }

        /**
         * Returns early on no change, so repeated calls do not trigger needless full rebinds.
         */
        private void setSelecting(boolean selecting)
        {
            if (this.selecting == selecting)
            {
                return;
            }

            this.selecting = selecting;
            // A full rebind is required because every visible holder's triggers and delete-button
            // visibility depend on this flag.
            notifyDataSetChanged();
        }

        final void exitSelection()
        {
            setSelecting(false);
        }

        void setSelectionTrigger(BaseRecyclerAdapter.TriggerListener selectionTrigger)
        {
            this.selectionTrigger = BaseRecyclerAdapter.orNone(selectionTrigger);
        }

        /**
         * Assigns holder triggers for the current mode. In deletion mode only unlocked items get
         * the selection trigger, so locked items show no delete button.
         */
        private void bindSelectionState(PhotoItem item, ThumbnailHolder holder, int position)
        {
            if (isSelecting())
            {
                // Long press does nothing while already in deletion mode; the holder's normal
                // trigger also receives long presses, so a long press then exits the mode like a
                // tap.
                holder.selectingTrigger = BaseRecyclerAdapter.TriggerListener.NONE;

                holder.normalTrigger = normalClickListener;
                holder.setTrigger(isDeletable(item) ? selectionTrigger : BaseRecyclerAdapter.TriggerListener.NONE);
            }
            else
            {
                // In normal mode taps fall through to the holder's base handling, where the
                // thumbnail trigger lives, and the delete button stays hidden.
                holder.selectingTrigger = longClickListener;

                holder.normalTrigger = BaseRecyclerAdapter.TriggerListener.NONE;
                holder.setTrigger(BaseRecyclerAdapter.TriggerListener.NONE);
            }
        }

        /**
         * For example, items [locked, unlocked] allow entry, a single unlocked item does not, and
         * [locked, locked] does not.
         */
        boolean canEnterSelection()
        {
            // At least 2 items.
            if (items.size() <= 1)
            {
                return false;
            }

            // At least one unlocked item is needed, otherwise there would be nothing for the
            // delete buttons to act on.
            for (PhotoItem item : items)
            {
                if (isDeletable(item))
                {
                    return true;
                }
            }

            return false;
        }

        private static boolean isDeletable(PhotoItem item)
        {
            return !item.locked;
        }

        /**
         * Holds one thumbnail and its delete button; the three trigger fields are set by
         * bindSelectionState on every bind.
         */
        static final class ThumbnailHolder extends BaseRecyclerAdapter.BaseViewHolder
        {
            private final ImageView thumbnail;
            private final View deleteButton;

            /**
             * Called by the delete button; setTrigger keeps it non-null and ties the button's
             * visibility to it.
             */
            private BaseRecyclerAdapter.TriggerListener actionTrigger = BaseRecyclerAdapter.TriggerListener.NONE;
            private BaseRecyclerAdapter.TriggerListener selectingTrigger = BaseRecyclerAdapter.TriggerListener.NONE;
            private BaseRecyclerAdapter.TriggerListener normalTrigger = BaseRecyclerAdapter.TriggerListener.NONE;

            ThumbnailHolder(View view)
            {
                super(view);
                thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
                deleteButton = findView(R.id.deletionButton);

                // The delete button calls the holder's action trigger, which in deletion mode is
                // the SelectionCallback.
                deleteButton.setOnClickListener(wrapClickListener(this::onDeleteClicked));
            }

            private void onDeleteClicked(View v)
            {
                actionTrigger.onTrigger(this);
            }

            void loadThumbnail(Activity activity, PhotoItem item)
            {
                // The thumbnail comes from the saved look's file path and is loaded through Glide,
                // tied to the activity.
                GlideApp
                        .with(activity)
                        .load(item.savedLook.getPath())
                        .into(thumbnail);
            }

            void setTrigger(BaseRecyclerAdapter.TriggerListener trigger)
            {
                actionTrigger = BaseRecyclerAdapter.orNone(trigger);
                // INVISIBLE rather than GONE, so the thumbnail layout keeps the same size in both
                // modes.
                deleteButton.setVisibility(BaseRecyclerAdapter.isNone(actionTrigger) ? View.INVISIBLE : View.VISIBLE);
            }

            /**
             * A tap goes to normalTrigger first and falls back to the base click handling only
             * when triggerAny returns false.
             */
            @Override
            protected boolean onClicked()
            {
                return BaseRecyclerAdapter.triggerAny(this, normalTrigger)
                        || super.onClicked();
            }

            /**
             * A long press tries the long-press trigger, then the normal trigger, then the base
             * handling.
             */
            @Override
            protected boolean onLongClicked()
            {
                return BaseRecyclerAdapter.triggerAny(
                        this,
                        selectingTrigger,
                        normalTrigger)
                        || super.onLongClicked();
            }
        }

        /**
         * The single view type; its createViewHolder inflates the thumbnail layout.
         */
        enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<ThumbnailHolder>
        {
            THUMBNAIL
                    {
                        @Override
                        public ThumbnailHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            return createThumbnail(inflater, parent);
                        }

                        public ThumbnailHolder createThumbnail(LayoutInflater inflater, ViewGroup parent)
                        {
                            // Inflates with the parent's context and attachToRoot false, so the
                            // recycler view attaches the view itself.
                            final View view = LayoutInflater
                                    .from(parent.getContext())
                                    .inflate(R.layout.item_color_picker_photo_view, parent, false);
                            return new ThumbnailHolder(view);
                        }
                    };
        }
    }

    /**
     * Connects deletion mode to the EditViewActivity barrier; view is the recycler view, so
     * touches on the strip count as focused.
     */
    private static final class EditViewCallback implements SkuUnit.DeleteCallback
    {
        private final EditViewActivity activity;
        private final View view;

        /**
         * Whether the touch falls inside the target view, in screen coordinates.
         */
        private static boolean isOnView(View target, android.view.MotionEvent event)
        {
            // Holds the view's screen x and y, matching getRawX and getRawY. For example, a view
            // at (100, 200) sized 50 by 40 contains raw x 149 but not 150, because the right and
            // bottom edges are excluded.
            final int[] location = new int[2];
            target.getLocationOnScreen(location);
            final float x = event.getRawX();
            final float y = event.getRawY();
            return x >= location[0] && x < location[0] + target.getWidth()
                    && y >= location[1] && y < location[1] + target.getHeight();
        }

        EditViewCallback(EditViewActivity activity, View view)
        {
            this.activity = activity;
            this.view = view;
        }

        @Override
        public boolean canProceed()
        {
            return activity.canEdit();
        }

        /**
         * Shows a barrier around the strip and adapts its two-argument touch callback to the
         * three-argument listener by adding whether the touch hit the strip.
         */
        @Override
        public void onFocusChanged(BarrierView.OnBarrierTouchListener barrierTouchListener)
        {
            activity.showBarrier(view, (v, event) -> barrierTouchListener.onBarrierTouch(v, event, isOnView(view, event)));
        }

        @Override
        public void onFinish()
        {
            activity.hideBarrier();
        }
    }

    /**
     * Handles delete-button taps. It fixes the adapter's selected position, removes the item from
     * the shared list and the adapter, and then lets the subclass react.
     */
    private abstract static class SelectionCallback implements BaseRecyclerAdapter.TriggerListener
    {
        private final PhotoAdapter adapter;
        private final SkuUnit.DeleteCallback deleteCallback;

        SelectionCallback(PhotoAdapter adapter, SkuUnit.DeleteCallback deleteCallback)
        {
            this.adapter = adapter;
            this.deleteCallback = deleteCallback;
        }

        @Override
        public final boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder)
        {
            // A negative position means the holder has already been unbound, so the tap is ignored
            // but still reported as handled.
            final int deletePosition = holder.getAdapterPosition();
            if (deletePosition < 0)
            {
                return true;
            }

            handleTrigger(deletePosition);
            return true;
        }

        /**
         * Once the removal leaves nothing deletable, or only one item, deletion mode and the
         * barrier are both closed.
         */
        private void handleTrigger(int deletePosition)
        {
            updateSelection(deletePosition);

            // Should finish deletion mode when no deletable item in the adapter.
            if (adapter.isSelecting() && !adapter.canEnterSelection())
            {
                deleteCallback.onFinish();
                adapter.exitSelection();
            }
        }

        /**
         * Adjusts the selection before removal. With selected 3 and deleted 1 the selection
         * becomes 2; with selected 1 and deleted 3 it stays 1; with selected 0 and deleted 0 it
         * becomes -1 and is clamped to 0, the item that moves into slot 0.
         */
        private void updateSelection(int deletePosition)
        {
            int selectedPosition = adapter.getSelectedPosition();
            // Computed before any change, because it decides whether the subclass must apply a new
            // photo.
            boolean currentSelected = (selectedPosition == deletePosition);

            // Update position before modify.
            if (selectedPosition == -1)
            {
                // With no selection there is nothing to shift.
                adapter.clearSelection();
            }
            else
            {
                // The selection moves down when the deleted item is at or before it, since every
                // later item's index drops by one.
                if (deletePosition >= 0 && selectedPosition >= deletePosition)
                {
                    --selectedPosition;
                }
                // Clamp selection position.
                adapter.setSelectedPosition(selectedPosition < 0 ? 0 : selectedPosition);
            }

            removeFromList(deletePosition, currentSelected);
        }

        /**
         * The shared list and the adapter are removed at the same index, which relies on the
         * adapter's items being in the same order as the shared list.
         */
        private void removeFromList(int deletePosition, boolean currentSelected)
        {
            photos.remove(deletePosition);
            adapter.removeItem(deletePosition);

            // Called after removal, so getSelectedItem already reflects the shortened list.
            onSelectionChanged(currentSelected);
        }

        abstract void onSelectionChanged(boolean currentSelected);
    }

    /**
     * Runs the asynchronous load for one image against a given DataEditCenter. The result is
     * absent when the style is applied and contains the DataEditCenter when any step fails.
     */
    private static final class LoadTask
    {
        private final EditViewActivity activity;
        private final DataEditCenter dataEditCenter;

        LoadTask(EditViewActivity activity, DataEditCenter dataEditCenter)
        {
            this.activity = StringNormalizer.requireNonNull(activity);
            this.dataEditCenter = StringNormalizer.requireNonNull(dataEditCenter);
        }

        /**
         * Chain order: permission check posted through the activity, then open a session and
         * detect faces, then commit the first face and detect hair, then switch to the main thread
         * and apply the style. onErrorReturn turns any error reaching it, including permission,
         * cancellation, invalid face and hair failures, into a present Optional.
         */
        Single<Optional<DataEditCenter>> load(long imageId)
        {
            // Holds the session opened in startFaceDetect so doFinally can close it; it stays null
            // if the chain fails before a session opens.
            final AtomicReference<Session> session = new AtomicReference<>();
            // doFinally sits after observeOn, so it closes the session once the steps above it
            // finish, fail or are disposed, whatever the hair result.
            return
                    Single.create(this::checkPermissionAsync)
                            .flatMap((Function<Boolean, SingleSource<List<FaceData>>>)hasPermission
                                    -> startFaceDetect(session, hasPermission))
                            .flatMap((Function<List<FaceData>, SingleSource<Boolean>>)faceList
                                    -> applyFaces(faceList))
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally(() -> closeSession(session))
                            .flatMap((Function<Boolean, SingleSource<? extends BeautifierTaskInfo>>)hairDetectSuccess
                                    -> afterHairDetect(hairDetectSuccess))
                            .map((Function<BeautifierTaskInfo, Optional<DataEditCenter>>)style
                                    -> Optional.<DataEditCenter>absent())
                            .onErrorReturn(this::onDetectError);
        }

        /**
         * Runs the check through activity.post rather than on the subscribing thread; the emitter
         * fires from that posted runnable.
         */
        private void checkPermissionAsync(SingleEmitter<Boolean> emitter) throws Exception
        {
            activity.post(() -> checkPermission(emitter));
        }

        private void checkPermission(SingleEmitter<Boolean> emitter)
        {
            // Should NOT load photo without permission.
            if (ActivityCompat.checkSelfPermission(activity, permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                Log.e("PhotoChooser", "No READ_EXTERNAL_STORAGE permission.");
                new ToastUtils.ToastBuilder().withDefaults().text(AppContext.get().getResources().getText(R.string.permission_storage_fail)).show();

                // tryOnError does not throw if the chain has already been disposed.
                emitter.tryOnError(new SecurityException("No READ_EXTERNAL_STORAGE permission."));
            }
            else
            {
                emitter.onSuccess(true);
            }
        }

        /**
         * Permission failure arrives as an error, not as false, so a false value here is treated
         * as impossible.
         */
        private SingleSource<List<FaceData>> startFaceDetect(
                final AtomicReference<Session> session, Boolean hasPermission) throws Exception
        {
            ThreadUtils.checkThread();

            if (!hasPermission)
            {
                throw new AssertionError("Shouldn't get false.");
            }

            // The session is stored before detection starts so it will be closed even when
            // detection fails.
            session.set(activity.openSession(0L, 0));
            return Single.create(this::detectFaces);
        }

        /**
         * Adapts the face detection callback to a Single: a face list means success, and onError
         * becomes a CancellationException that ends in onErrorReturn.
         */
        private void detectFaces(final SingleEmitter<List<FaceData>> emitter) throws Exception
        {
            StatusManager.getCurrent().detectFaces(new VenusHelper.FaceDetectCallback()
            {
                @Override
                public void onComplete(List<FaceData> faceList)
                {
                    Log.b("PhotoChooser", "detectFaceAndUpdateFaceInfo::faceList size=" + faceList.size());
                    emitter.onSuccess(faceList);
                }

                @Override
                public void onError()
                {
                    Log.e("PhotoChooser", "detectFaceAndUpdateFaceInfo::onCancel");

                    emitter.tryOnError(new CancellationException("detectFaceAndUpdateFaceInfo::onCancel"));
                }
            });
        }

        /**
         * Only the first detected face is committed, even when several were found. The hair
         * detection Single it returns decides whether the style step runs.
         */
        private SingleSource<Boolean> applyFaces(List<FaceData> faceList) throws Exception
        {
            ThreadUtils.checkThread();

            if (hasInvalidFaces(faceList))
            {
                Log.e("PhotoChooser", "Invalid face list or state.");
                throw new IllegalStateException("Invalid face list or state.");
            }

            commitFace(faceList.get(0));

            return VenusHelper.getInstance().detectHair(PermissionChecker.of(activity), true);
        }

        /**
         * Closes the session only if one was opened.
         */
        private static void closeSession(AtomicReference<Session> session) throws Exception
        {
            Session local = session.get();
            if (local != null)
            {
                local.close();
            }
        }

        /**
         * A false hair result is turned into an error, so the style is not applied and the load
         * reports failure.
         */
        private SingleSource<? extends BeautifierTaskInfo> afterHairDetect(Boolean hairDetectSuccess) throws Exception
        {
            if (!hairDetectSuccess)
            {
                throw new RuntimeException("Hair detect failed.");
            }

            // Converts the style future into a Single delivered on the main thread.
            return RxFutures.toSingle(applyStyle(), CallingThread.MAIN);
        }

        /**
         * Returns the DataEditCenter as a present value, which callers of load read as failure.
         */
        private Optional<DataEditCenter> onDetectError(Throwable error) throws Exception
        {
            Log.e("PhotoChooser", "Detect face or hair failed.", error);

            return Optional.of(dataEditCenter);
        }

        /**
         * Makes faceObj the only current face and clears caches and per-face styling state.
         * updateFeatures and applyFeatures run last so they work from the reset state and the new
         * face attributes.
         */
        private static void commitFace(FaceData faceObj)
        {
            StatusManager.getCurrent().setCurrentFace(faceObj);
            StatusManager.getCurrent().setDetectedFaces(Collections.singletonList(faceObj));
            BeautifierEditCenter.getInstance().setModified(false);
            BeautifierEditCenter.getInstance().setFaceInfo(
                    faceObj.getRect(), faceObj.getAlignment(),
                    faceObj.getWidth(), faceObj.getHeight(),
                    false,
                    BeautifierTaskInfo.builder().withFace().build());
            VenusHelper.getInstance().clearFaceCache();
            VenusHelper.getInstance().resetDetectState();
            Stylist.getInstance().setPrimaryColor(faceObj.getAttributes().getPrimaryColor().getValue());
            Stylist.getInstance().setSecondaryColor(faceObj.getAttributes().getSecondaryColor().getValue());
            Stylist.getInstance().setFaceType(faceObj.getAttributes().getFaceType(), false);
            Stylist.getInstance().setSkinInfo(faceObj.getAttributes().getSkinType(), faceObj.getAttributes().getSkinTone());
            Stylist.getInstance().clearLayers();
            Stylist.getInstance().resetEyes();
            Stylist.getInstance().resetMouth();
            Stylist.getInstance().resetFace();
            Stylist.resetGlobals();
            Stylist.getInstance().refreshCache();
            HairDyeCache.resetStorage();
            FaceDataUnit.FeaturePointCache.refresh();
            FaceDataUnit.clearCache();

            Stylist.getInstance().updateFeatures();
            Stylist.getInstance().applyFeatures();
        }

        /**
         * Applies the style with face and history requested and forced. On success it clears the
         * processing flag and saves a global image state, when taskInfo reports history, as its
         * builder requested.
         */
        private ListenableFuture<BeautifierTaskInfo> applyStyle()
        {
            final BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().withStyle().withFace().withHistory().build();
            Stylist.StylistTask styleTask = new Stylist.StylistTask.StylistTaskBuilder(dataEditCenter, taskInfo)
                    .setForced(true)
                    .build();
            final ListenableFuture<BeautifierTaskInfo> job = activity.applyStyle(styleTask);

            // Both callbacks are wrapped by a PermissionChecker guard for the activity.
            FutureCallback<BeautifierTaskInfo> callback = PermissionChecker.guardCallback(PermissionChecker.of(activity), new CallbackAdapter<BeautifierTaskInfo>()
            {
                @Override
                public void onSuccess(BeautifierTaskInfo result)
                {
                    Log.b("PhotoChooser", "applyStyle success.");

                    activity.setProcessing(false);

                    if (taskInfo.hasHistory())
                    {
                        ListenableFuture<ImageStateInfo> saveGlobalTask = activity.
                                saveImageState(false, ImageStateInfo.builder().setType(ImageStateInfo.Type.GLOBAL));
                        CallbackBinder.bindOn(
                                saveGlobalTask,
                                PermissionChecker.guardCallback(
                                        PermissionChecker.of(activity),
                                        new CallbackAdapter<ImageStateInfo>()
                                        {
                                            @Override
                                            public void onSuccess(ImageStateInfo result)
                                            {
                                                Log.b("SaveGlobalHistory", "save global history success");
                                            }

                                            @Override
                                            public void onFailure(Throwable t)
                                            {
                                                Log.e("SaveGlobalHistory", "save global history failed", t);
                                            }
                                        }),
                                CallingThread.MAIN);
                    }

                    // Set only after a successful style application.
                    KernelFacade.statusManager.setLegacyFlag(true);
                }

                @Override
                public void onFailure(Throwable t)
                {
                    Log.e("PhotoChooser", "applyStyle failed.", t);
                }
            });

            // Returns the style future with the callback bound to it; load turns it into a Single.
            return CallbackBinder.bind(job, callback);
        }

        /**
         * Rejects the list when it is empty or when no source buffer exists for the current image
         * at scale 1.0, showing a no-face toast in both cases, and also when the PermissionChecker
         * for the activity fails.
         */
        private boolean hasInvalidFaces(Collection<FaceData> faceList)
        {
            if (faceList.isEmpty())
            {
                Log.e("PhotoChooser", "faceList is empty");
                showNoFaceWarning();
                return true;
            }

            if (ViewEngine.getInstance().getSourceBuffer(
                    KernelFacade.statusManager.getImageId(),
                    1.0,
                    null) == null)
            {
                Log.e("PhotoChooser", "srcBuffer is null");
                showNoFaceWarning();
                return true;
            }

            if (!PermissionChecker.of(activity).pass())
            {
                Log.e("PhotoChooser", "Activity is dead.");
                return true;
            }

            return false;
        }

        private static void showNoFaceWarning()
        {
            new ToastUtils.ToastBuilder().withDefaults().text(AppContext.get().getResources().getText(R.string.no_face_warning_picker)).show();
        }
    }

    /**
     * One entry in the strip: the photo record plus its saved look, whose path is used for both
     * the thumbnail and the existence checks. Locked items can never be deleted.
     */
    public static final class PhotoItem implements ListAdapter.ListItem
    {
        final PhotoRecord record;
        final SavedLook savedLook;
        final boolean locked;

        public PhotoItem(PhotoRecord record, SavedLook savedLook, boolean locked)
        {
            this.record = record;
            this.savedLook = savedLook;
            this.locked = locked;
        }

        public PhotoRecord getRecord()
        {
            return this.record;
        }

        /** The path of the photo's image file (null when it has no saved image). */
        public String getImagePath()
        {
            return this.savedLook != null ? this.savedLook.getPath() : null;
        }
    }

    /**
     * Puts a gap before every thumbnail except the first.
     */
    public static final class ItemSpacingDecoration extends RecyclerView.ItemDecoration
    {
        private final int spacing = ResourceUtils.getDimensionPixelSize(R.dimen.t2dp);

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            // Position 0, and -1 for a view with no adapter position, get no offset; every later
            // item gets spacing on its left.
            if (parent.getChildAdapterPosition(view) > 0)
            {
                outRect.set(spacing, 0, 0, 0);
            }
            else
            {
                outRect.set(0, 0, 0, 0);
            }
        }
    }
}
