package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseDialogFragment;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.shareview.ShareAdapter;

/**
 * Lists the apps that can take the saved photo (arguments BUNDLE_KEY_TITLE, BUNDLE_KEY_MESSAGE,
 * BUNDLE_KEY_URI) and sends it to the one tapped.
 */
public class ShareDialog extends BaseDialogFragment {
    /**
     * Config.Title.DEFAULT is a marker, not display text: passing it, or no title at all, shows
     * the localized default title.
     */
    public static final class Config {
        public static final class Title {
            /** The default title: "Share to". */
            public static final String DEFAULT = "DEFAULT";
        }
    }

    /** The share targets: the providers' own ones first, then the apps that take an image. */
    private ShareAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final String title = args.getString("BUNDLE_KEY_TITLE");
        final TextView titleView = new TextView(inflater.getContext());
        titleView.setText(title == null || Config.Title.DEFAULT.equals(title) ? getString(R.string.share_list_title_U) : title);
        root.addView(titleView);
        final String message = args.getString("BUNDLE_KEY_MESSAGE");
        // With no message key, no message view is added at all, not even an empty one.
        if (message != null) {
            final TextView messageView = new TextView(inflater.getContext());
            messageView.setText(message);
            root.addView(messageView);
        }
        final ListView targets = new ListView(inflater.getContext());
        targets.setId(android.R.id.list);
        adapter = new ShareAdapter(getActivity(), "image/*");
        targets.setAdapter(adapter);
        targets.setOnItemClickListener((parent, view, position, id) -> {
            // The URI is read on every tap and cast to Uri, so the argument must be a Uri or
            // absent.
            final Parcelable uri = args.getParcelable("BUNDLE_KEY_URI");
            adapter.shareItem(position, Collections.singletonList((Uri) uri));
            // dismissAllowingStateLoss lets the tap close the dialog even after the fragment state
            // has been saved.
            dismissAllowingStateLoss();
        });
        root.addView(targets);
        return root;
    }

    /** Lists the share targets again (e.g. after new share templates arrived). */
    public void refresh() {
        // The adapter is null until onCreateView runs, so an early refresh does nothing.
        if (adapter != null) {
            adapter.reload();
        }
    }
}
