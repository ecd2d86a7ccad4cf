/*
 * Shows a vertical list of albums, builds its own adapter and divider, and turns a tapped row into
 * a call on the library fragment. The fragment must be set through setLibraryViewFragment before a
 * row is tapped. reloadAlbums asks the adapter to query the albums again in the background.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.albumpage;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.LibraryViewFragment;

final public class AlbumView extends RecyclerView {

    private LibraryViewFragment libraryFragment;
    private AlbumViewAdapter adapter;

    public AlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AlbumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }


    public void initView(Context context) {
        // In the layout editor no adapter is built, which is why reloadAlbums checks for null.
        if (isInEditMode()) return;
        LinearLayoutManager mLayoutManager_grid = new LinearLayoutManager(context);
        mLayoutManager_grid.setOrientation(LinearLayoutManager.VERTICAL);
        setLayoutManager(mLayoutManager_grid);
        addItemDecoration(new AlbumViewAdapter.AlbumDividerDecoration(
                R.dimen.t1dp));
        adapter = new AlbumViewAdapter(context);
        // Stable ids come from each album's id, and the sample album uses -1.
        adapter.setHasStableIds(true);
        setAdapter(adapter);
        adapter.setOnItemClickListener(new AlbumViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                AlbumItem item = adapter.getAlbum(position);
                // The sample album has no real id, so it opens through its own fragment call
                // rather than openAlbum.
                if (item.isSample()) {
                    libraryFragment.openSampleAlbum();
                } else {
                    long albumId = item.getId();
                    libraryFragment.openAlbum(albumId, true);
                }
            }
        });
    }


    public void setLibraryViewFragment(LibraryViewFragment frag) {
        libraryFragment = frag;
    }

    public void reloadAlbums() {
        if (adapter != null) {
            adapter.loadAlbums();
        }
    }
}
