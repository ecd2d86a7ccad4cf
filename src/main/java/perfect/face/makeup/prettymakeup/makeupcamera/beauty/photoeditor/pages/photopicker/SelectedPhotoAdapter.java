/*
 * Holds the photos chosen in the picker's multi-select mode. addItem appends a selection unless
 * one with the same image path is already present, and each row loads its thumbnail from that
 * path. A row's delete button calls the adapter's trigger listener. That listener adjusts the
 * adapter's selected position for the removal and then removes the row.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.photopicker;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pf.common.glide.module.ImageLoader;
import com.pf.common.text.StringNormalizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.photopicker.PhotoPickerDialog.PhotoSelection;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.ListAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter.BaseViewHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter.TriggerListener;

final class SelectedPhotoAdapter extends ListAdapter<PhotoSelection, SelectedPhotoAdapter.SelectedPhotoHolder> {
    private final TriggerListener triggerListener;

    SelectedPhotoAdapter(Activity activity) {
        // One view type only, built by createHolder.
        super(activity, Collections.singletonList((BaseRecyclerAdapter.ViewTypeFactory<SelectedPhotoHolder>) SelectedPhotoAdapter::createHolder));
        triggerListener = this::handleTrigger;
    }

    private static SelectedPhotoHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
        View root = inflater.inflate(R.layout.item_color_picker_photo_view, parent, false);
        return new SelectedPhotoHolder(root);
    }

    // Removes the item and shifts the selection so it stays on the same entry
    private boolean handleTrigger(BaseViewHolder holder) {
        final int position = holder.getAdapterPosition();
        final int selectedPosition = getSelectedPosition();

        // With nothing selected, the selection is reset instead of shifted.
        if (selectedPosition == -1) {
            resetSelection();
        } else {
            int newPosition = selectedPosition;
            // Removing at or before the selected index moves it back by one, clamped to 0. For
            // example, selected 3 with 1 removed gives 2, and selected 0 with 0 removed gives -1,
            // then 0. Removing after the selected index leaves it unchanged.
            if (position >= 0 && selectedPosition >= position) {
                --newPosition;
            }
            setSelectedPosition(newPosition < 0 ? 0 : newPosition);
        }

        removeItem(position);
        return true;
    }

    @Override
    public void onBindViewHolder(SelectedPhotoHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        PhotoSelection item = getItemAt(position);
        holder.bindItem(getActivity(), item);
        // Set on each bind so every holder, including recycled ones, forwards delete taps to
        // handleTrigger.
        holder.setTriggerListener(triggerListener);
    }

    void addItem(PhotoSelection photo) {
        // Paths are compared with StringNormalizer.isSame. A match makes the call a no-op with no
        // refresh.
        for (PhotoSelection i : items) {
            if (StringNormalizer.isSame(i.metadata.getPath(), photo.metadata.getPath())) {
                return;
            }
        }

        // The new item goes onto a copy that then replaces items, rather than into the current
        // list.
        final List<PhotoSelection> newList = new ArrayList<>(items);
        newList.add(photo);
        items = newList;

        notifyDataSetChanged();
    }

    static final class SelectedPhotoHolder extends BaseViewHolder {
        private final ImageView thumbnail;
        private final View deleteButton;

        /**
         * Starts as EMPTY so a delete tap before the first bind still has a listener to call.
         */
        private TriggerListener triggerListener = TriggerListener.EMPTY;

        SelectedPhotoHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);

            deleteButton = findView(R.id.deletionButton);
            deleteButton.setOnClickListener(wrapClick(this::onDeleteClicked));
        }

        private void onDeleteClicked(View v) {
            triggerListener.onTrigger(this);
        }

        void bindItem(Activity activity, PhotoSelection selection) {
            ImageLoader.with(activity).load(selection.metadata.getPath()).into(thumbnail);
        }

        void setTriggerListener(TriggerListener listener) {
            triggerListener = BaseRecyclerAdapter.orNone(listener);
        }
    }
}
