/*
 * One square grid cell of the photo picker. It inflates its layout into itself, holds the
 * PhotoItem it shows, and exposes a select icon and a zoom button whose visibility the owner
 * switches. Tapping the zoom button looks up the item's album in the image table and asks the
 * LibraryViewFragment in the hosting LibraryPickerActivity to open its zoom view. Selection is
 * shown only through the select icon's selected state and opacity.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.photopage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DatabaseManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.ItemView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.LibraryViewFragment;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.MediaItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LibraryPickerActivity;

@SuppressLint("ViewConstructor")
public class PhotoItemView extends ItemView {
    public MediaItem itemInfo;
    /**
     * Kept because the zoom handler casts it to LibraryPickerActivity, so this view must be
     * created with that activity as its context.
     */
    private final Context context2;
    protected PhotoItem item;
    protected final View rootView;
    protected View selectIcon;
    protected View zoomButton;
    /**
     * The album is looked up by media id in the image table rather than read from the item, and
     * the click does nothing when no album is found. The fragment lookup expects
     * fragment_library_view to be present in the activity.
     */
    View.OnClickListener zoomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LibraryPickerActivity libraryPickerActivity = (LibraryPickerActivity) PhotoItemView.this.context2;
            Long albumId = DatabaseManager.getImageTable().getAlbumId(PhotoItemView.this.item.getMediaId());
            if (albumId == null) {
                return;
            }
            LibraryViewFragment libraryViewFragment = (LibraryViewFragment) libraryPickerActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
            libraryViewFragment.openZoomView(albumId.longValue(), PhotoItemView.this.item.getId(), true);
        }
    };

    public PhotoItemView(Context context, PhotoItem item) {
        super(context);
        this.item = item;
        this.context2 = context;
        // Inflating with this view as root attaches the layout's views to it and returns this
        // view, so rootView is this view and the lookups below search its children.
        this.rootView = ((LayoutInflater) this.context2.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_item_photo, this);
        this.imageView0 = (ImageView) this.rootView.findViewById(R.id.photoItemImage);
        // Layouts without a zoom button or select icon are tolerated, because every later use of
        // these two views is null-checked.
        this.zoomButton = this.rootView.findViewById(R.id.photoItemZoomBtn);
        View view = this.zoomButton;
        if (view != null) {
            view.setOnClickListener(this.zoomClickListener);
        }
        this.selectIcon = this.rootView.findViewById(R.id.photoItemSelectIcon);
    }

    // Square cell: height follows the measured width
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        // MeasureSpec.EXACTLY, so both sides are forced to the column width, e.g.
        // 360 wide gives 360 by 360.
        int squareSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
        super.onMeasure(squareSpec, squareSpec);
    }

    @Override
    public PhotoItem getItem() {
        return this.item;
    }

    public void setItem(PhotoItem item) {
        // Resets the image via showDefaultPhoto first, then replaces the item; the zoom handler
        // reads this field on each click, so it always acts on the latest item.
        showDefaultPhoto();
        this.item = item;
    }

    public void setSelectIconVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden icon takes no layout space.
        int visibility = visible ? View.VISIBLE : View.GONE;
        View view = this.selectIcon;
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public void setZoomButtonVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        View view = this.zoomButton;
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        View view = this.selectIcon;
        if (view != null) {
            view.setSelected(selected);
            this.selectIcon.setAlpha(selected ? 1.0f : 0.5f);
        }
    }
}
