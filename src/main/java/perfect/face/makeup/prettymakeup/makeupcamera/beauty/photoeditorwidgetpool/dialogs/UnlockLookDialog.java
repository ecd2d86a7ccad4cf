/*
 * Dialog that shows a series name and a horizontal strip of look thumbnails taken from the current
 * makeup item metadata held by Globals. onCreateView reads the image URIs and names.
 * onActivityCreated adds a DownloadGridView to the scroll view, starts the downloads, fills the
 * series label and makes the OK button dismiss. Glide downloads each image to a file, and each
 * file is added to the grid as its download finishes, with the name found by matching the file
 * name back to a URI. setSeries must be called before onActivityCreated to appear in the label.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.net.URI;
import java.util.List;

import com.pf.common.utility.PromisedTaskUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseDialogFragment;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview.DownloadGridItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview.DownloadGridView;

public class UnlockLookDialog extends BaseDialogFragment {
    private String series;
    private View rootView;
    private MakeupItemMetadata metadata;
    private List<URI> uris;
    private List<String> names;
    private TextView seriesText;
    private View okButton;
    private HorizontalScrollView scrollView;
    DownloadGridView gridView;

    public UnlockLookDialog setSeries(String series){
        this.series = series;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.congratulation_unlock_look_dialog, container);
        scrollView = (HorizontalScrollView) rootView.findViewById(R.id.LockLooksScrollView);
        // Metadata is read when the view is created. names is indexed with the same index as uris,
        // so the two lists are read as parallel.
        metadata = Globals.getInstance().getCurrentMakeupItemMetadata();
        uris = metadata.getImageUris();
        names = metadata.getNames();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        gridView = new DownloadGridView(getActivity(), DownloadGridItem.LayoutType.LOOK);
        // WRAP_CONTENT width lets the grid grow wider than the scroll view, so added items scroll
        // horizontally.
        scrollView.addView(gridView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        loadImages();

        seriesText = (TextView)rootView.findViewById(R.id.series_for_unlock);
        seriesText.setText(series);

        okButton = rootView.findViewById(R.id.OKBtn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                dismiss();
            }
        });
    }

    public void loadImages() {
        // Requests start only while PromisedTaskUtils reports the activity alive; otherwise no
        // thumbnails are added.
        if(PromisedTaskUtils.isAlive(getActivity())) {
            for (int i=0; i<uris.size(); i++) {
                final int position = i;
                // downloadOnly yields the cached File rather than a decoded image, so its path can
                // be passed to the grid.
                Glide.with(getActivity()).downloadOnly().load(uris.get(i).toString())
                        .into( new SimpleTarget<File>() {
                            @Override
                            public void onResourceReady(File resource, Transition<? super File> glideAnimation) {
                                // The cached file path does not carry the list position, so the
                                // position captured when the request was made is used.
                                final String path = resource.getPath();
                                int index = position;
                                // The name keeps its leading slash; for example, a path ending in
                                // cache/abc.jpg gives "/abc.jpg", and the first URI whose string
                                // contains it sets the index.
                                String fileName = path.substring(path.lastIndexOf("/"));
                                for(int j=0; j<uris.size(); j++) {
                                    if(uris.get(j).toString().contains(fileName)) {
                                        // If no URI contains the name, index stays at the
                                        // requested position.
                                        index = j;
                                        break;
                                    }
                                }

                                // Items are added in the order downloads finish, which need not
                                // match the order of uris.
                                if(scrollView != null) {
                                    // Each item gets the same fixed size, the downloaded file path
                                    // and the name at the matched index.
                                    gridView.addItem(330, 400, path, names.get(index), true);
                                }
                            }
                        });
            }
        }
    }
}
