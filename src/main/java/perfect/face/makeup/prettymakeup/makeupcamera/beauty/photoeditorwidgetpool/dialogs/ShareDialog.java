package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseDialogFragment;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/**
 * Lists the apps that can take the saved photo (arguments BUNDLE_KEY_TITLE, BUNDLE_KEY_MESSAGE,
 * BUNDLE_KEY_URI) and sends it to the one tapped.
 */
public class ShareDialog extends BaseDialogFragment {
    public static final class Config {
        public static final class Title {
            /** The default title: "Share to". */
            public static final String DEFAULT = "DEFAULT";
        }
    }

    private LinearLayout targets;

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
        if (message != null) {
            final TextView messageView = new TextView(inflater.getContext());
            messageView.setText(message);
            root.addView(messageView);
        }
        targets = new LinearLayout(inflater.getContext());
        targets.setOrientation(LinearLayout.VERTICAL);
        root.addView(targets);
        refresh();
        return root;
    }

    private Intent createShareIntent() {
        final Parcelable uri = getArguments() != null ? getArguments().getParcelable("BUNDLE_KEY_URI") : null;
        final Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*");
        if (uri instanceof Uri) {
            intent.putExtra(Intent.EXTRA_STREAM, (Uri) uri);
        }
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_created_by));
        return intent;
    }

    /** Lists the share targets again (e.g. after new share templates arrived). */
    public void refresh() {
        if (targets == null || getActivity() == null) {
            return;
        }
        targets.removeAllViews();
        final PackageManager packageManager = getActivity().getPackageManager();
        final Intent intent = createShareIntent();
        final List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
        for (final ResolveInfo app : apps) {
            final TextView target = new TextView(getActivity());
            target.setText(app.loadLabel(packageManager));
            target.setOnClickListener(v -> {
                startActivity(new Intent(intent).setClassName(app.activityInfo.packageName, app.activityInfo.name));
                dismissAllowingStateLoss();
            });
            targets.addView(target);
        }
    }
}
