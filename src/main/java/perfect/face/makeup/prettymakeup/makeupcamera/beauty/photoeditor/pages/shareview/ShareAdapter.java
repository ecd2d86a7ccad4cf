/*
 * Lists the share targets of a provider picked at construction and shares files through the target
 * the user taps. The constructor picks the provider from consultation mode or the MIME type, then
 * calls reload. That queries the targets on AsyncTask's thread pool and hands the list to a
 * callback, which stores it and refreshes the list view. getView renders each target into a
 * ShareItemView. shareItem keeps the future of the latest share so cancelLoad can cancel it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.shareview;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.FutureCallbackAdapter;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.ToastUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ShareActionProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;

public class ShareAdapter extends BaseAdapter
{
    /**
     * Made once each time the class is loaded, so it is the same for every adapter in a process
     * but differs between runs.
     */
    public static final UUID instanceId = UUID.randomUUID();

    private final Activity activity;
    private final ShareActionProvider provider;
    /**
     * Stays null until the first query succeeds; until then getCount reports 0 rows and getItemAt
     * returns null.
     */
    private List<ShareActionProvider.ShareTarget> items;
    /**
     * Holds the future returned by the latest shareItem call, not the target query; cancelLoad
     * acts on this.
     */
    private Future loadFuture;

    /**
     * Only success is handled here: the whole list is replaced, not merged, and the list view is
     * told to redraw.
     */
    private final FutureCallback<List<ShareActionProvider.ShareTarget>> loadCallback = new FutureCallbackAdapter<List<ShareActionProvider.ShareTarget>>() {
        public void storeItems(List<ShareActionProvider.ShareTarget> result)
        {
            items = result;
            notifyDataSetChanged();
        }

        @Override
        public void onSuccess(List<ShareActionProvider.ShareTarget> result)
        {
            storeItems(result);
        }
    };

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so row ids cannot tell targets apart.
        return 0;
    }

    @Override
    public Object getItem(int position)
    {
        return getItemAt(position);
    }

    public ShareAdapter(Activity activity, String mimeType)
    {
        this.activity = activity;
        provider = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ? new ShareActionProvider.ImageShareProvider(activity) : "image/*".equals(mimeType) ?
                new ShareActionProvider.IbonImageShareProvider(activity) : new ShareActionProvider.VideoShareProvider(activity);
        // Loading starts at once; the list shows no rows until the callback stores the result.
        reload();
    }

    @Override
    public int getCount()
    {
        return items != null ? items.size() : 0;
    }

    public ShareActionProvider.ShareTarget getItemAt(int position)
    {
        return items != null ? items.get(position) : null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // The list view only asks for positions below getCount, so items is non-null here.
        final ShareActionProvider.ShareTarget item = getItemAt(position);
        Drawable icon = item.getIcon();
        CharSequence label = item.getLabel();

        if (convertView == null)
        {
            convertView = new ShareItemView(activity);
        }

        final ImageView iconView = (ImageView) convertView.findViewById(R.id.shareItemIcon);
        final TextView labelView = (TextView) convertView.findViewById(R.id.shareItemLabel);
        final View divider = convertView.findViewById(R.id.shareItemDivider);

        iconView.setImageDrawable(icon);
        labelView.setText(label);

        // The divider must also be set visible in the else branch, because a recycled view may
        // come from the old last row with its divider hidden.
        if (position == getCount() - 1)
        {
            divider.setVisibility(View.GONE);
        }
        else
        {
            divider.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public void shareItem(int position, List<Uri> shareFileUri)
    {
        // Taps that come before the target list has loaded are ignored.
        if (items == null)
        {
            return;
        }

        final ShareActionProvider.ShareTarget item = items.get(position);

        // An unavailable target only shows a toast and leaves loadFuture as it was.
        if (item.isAvailable())
        {
            loadFuture = item.share(provider, shareFileUri);
        }
        else
        {
            ToastUtils.show(R.string.app_uninstall);
        }
    }

    private ListenableFuture<List<ShareActionProvider.ShareTarget>> loadItems()
    {
        // Completed by the task once the share targets have been queried
        final SettableFuture<List<ShareActionProvider.ShareTarget>> future = SettableFuture.create();

        ListenableFutureTask<List<ShareActionProvider.ShareTarget>> task = ListenableFutureTask.create(new Callable<List<ShareActionProvider.ShareTarget>>()
        {
            @Override
            public List<ShareActionProvider.ShareTarget> call() throws Exception
            {
                try
                {
                    List<ShareActionProvider.ShareTarget> shareTargets = provider.getShareTargets(1, provider.getPackageFilter());
                    // Completing the outer future here, not through the task, means only this value
                    // reaches the callback. If getShareTargets throws, the future fails with that
                    // exception.
                    future.set(shareTargets);
                    return shareTargets;
                }
                catch (Exception e)
                {
                    future.setException(e);
                    throw e;
                }
            }
        });

        // The caller gets the settable future rather than the task, so the task's own result is
        // never observed.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        return future;
    }

    public void reload()
    {
        // Each call starts a new query. If calls overlap, each result replaces items in the order
        // the queries finish.
        FutureHelper.addCallback(loadItems(), loadCallback);
    }

    public void cancelLoad(boolean mayInterruptIfRunning)
    {
        // Only the latest share is cancelled; a target query started by reload is not touched.
        if (loadFuture != null)
        {
            loadFuture.cancel(mayInterruptIfRunning);
        }
    }
}
