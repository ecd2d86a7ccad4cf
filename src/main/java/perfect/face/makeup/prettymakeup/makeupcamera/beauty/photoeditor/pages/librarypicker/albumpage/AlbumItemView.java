/*
 * Shows one album as a row: an image plus the album's name and photo count, inflated from a layout
 * into this view. The adapter creates it with no album and then calls setAlbum on each bind, which
 * resets the picture and rewrites both texts. loadTask holds the thumbnail job that the adapter
 * starts and cancels for this row.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.albumpage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.ItemView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.MediaItem;

@SuppressLint("ViewConstructor")
public class AlbumItemView extends ItemView {

    protected TextView nameText;
    protected TextView countText;
    protected MediaItem loadTask;
    protected AlbumItem album;

    public AlbumItemView(Context context, AlbumItem album) {
        super(context);
        this.album = album;
        // The child views are looked up only when an inflater service is available.
        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater == null) {
            return;
        }
        View layout = layoutInflater.inflate(
                R.layout.view_item_album,
                this);
        this.imageView0 = (ImageView) layout.findViewById(R.id.albumItemImage);
        this.nameText = (TextView) layout.findViewById(R.id.albumDisplayName);
        this.countText = (TextView) layout.findViewById(R.id.albumDisplayPhotoCount);
    }

    public void setAlbum(AlbumItem album) {
        // showDefaultPhoto runs before the album is swapped, so a recycled row is reset before its
        // new texts are written.
        showDefaultPhoto();
        this.album = album;
        updateTexts();
    }

    private void updateTexts() {
        String albumName = album.getName();
        int albumCount = album.getPhotoCount();

        // Counts above 65536 are shown as "65536+"
        StringBuilder builder = new StringBuilder();
        // For example, 70000 gives "65536+", while exactly 65536 is not above the limit and prints
        // as "65536".
        if (albumCount > 0x10000) {
            builder.append(0x10000);
            builder.append("+");
        } else {
            builder.append(albumCount);
        }
        final String albumSize = builder.toString();
        this.nameText.setText(albumName);
        this.countText.setText(albumSize);
    }

    @Override
    public AlbumItem getItem() {
        return album;
    }
}
