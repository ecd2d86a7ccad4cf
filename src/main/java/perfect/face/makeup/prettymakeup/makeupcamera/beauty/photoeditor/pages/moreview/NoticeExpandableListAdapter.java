/*
 * Shows server notices as an expandable list in which each notice is a group row with one detail
 * child. The constructor starts the first load, which fetches the category list and then the first
 * notice page. Later pages are requested from getGroupView when the last row is drawn. Every page
 * goes through onLoaded, which appends ids to groupIds and records each notice in groupsById, or
 * through onError, which empties the list and shows the error view. Positions given to the list
 * map to ids through groupIds, and ids map to notices through groupsById.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.NoticeItemClicks;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.NoticeItemUrlClicks;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.notice.NoticeGroup;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.NoticeListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.state.NewBadgeState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ActionUrlHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi.FetchAllTask;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi.FetchDatedTask;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationLogger;

public class NoticeExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * Notice ids in load order; a list position is an index into this list, and its size drives
     * both the group count and the next page offset.
     */
    private final List<Long> groupIds;
    private final View.OnClickListener itemClickListener;
    private final BaseFragmentActivity activity;

    private final NetworkManager networkManager;

    /**
     * Lookup from notice id to its data; clear() leaves these entries in place.
     */
    private final Map<Long, NoticeGroup> groupsById;

    /**
     * Starts true and turns false after a page arrives with no groups, which stops further page
     * requests.
     */
    private boolean hasMore;
    private long lastTimestamp;

    /**
     * Group count at the moment the last page request was made, so that redrawing the last row
     * does not request the same offset twice.
     */
    private int requestedCount;

    public NoticeExpandableListAdapter(BaseFragmentActivity fragmentActivity, View.OnClickListener onClickListener) {
        groupIds = new ArrayList<>();
        networkManager = NetworkManager.getInstance();
        groupsById = new HashMap<Long, NoticeGroup>();
        hasMore = true;
        activity = fragmentActivity;
        itemClickListener = onClickListener;
        // Loading starts from the constructor, so the activity and its waiting and error views
        // must already be usable here.
        subscribeNotices();
    }

    /**
     * The category response is not used; it only has to succeed before the first notice page is
     * requested.
     */
    private void subscribeNotices() {
        showWaiting();

        activity.addDisposable(
                new FetchAllTask()
                        .fetch()
                        .flatMap(new Function<CategoryListResponse, SingleSource<NoticeListResponse>>() {
                            @Override
                            public SingleSource<NoticeListResponse> apply(CategoryListResponse categoryResponse) throws Exception {
                                return fetchPage();
                            }
                        })
                        .compose(RxHangUpSingle.create(PermissionChecker.of(activity)))
                        .doFinally(new Action() {
                            @Override
                            public void run() throws Exception {
                                hideWaiting();
                            }
                        })
                        .subscribe(onLoaded, onError));
    }


    /**
     * Offsets are one-based. An empty list requests offset 1, and after 20 groups have loaded the
     * next request uses offset 21.
     */
    private Single<NoticeListResponse> fetchPage() {
        int offset = groupIds.size() + 1;

        return new FetchDatedTask(new Date(0), offset)
                .fetch();
    }

    @Override
    public int getGroupCount() {
        return groupIds.size();
    }

    /**
     * Returns null when the id at this position has no entry in groupsById; an out-of-range
     * position fails in getGroupId instead.
     */
    @Override
    public Object getGroup(int groupPosition) {
        long groupId = getGroupId(groupPosition);

        if (groupsById.containsKey(groupId)) {
            return groupsById.get(groupId);
        }
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupIds.get(groupPosition);
    }

    /**
     * Each notice has exactly one child, the detail row, and that child is backed by the same
     * NoticeGroup as its group.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // All children share id 0, which matches hasStableIds returning false.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        NoticeGroup noticeGroup = (NoticeGroup) getGroup(groupPosition);
        Long groupId = getGroupId(groupPosition);

        NoticeGridItem noticeGridItem;
        // A recycled view is assumed to be a NoticeGridItem, since this adapter only creates that
        // type for groups.
        if (convertView != null) {
            noticeGridItem = (NoticeGridItem) convertView;
        } else {
            noticeGridItem = new NoticeGridItem(activity);
        }

        // The position tag is reset on every bind so that a recycled view reports its current row.
        noticeGridItem.setTag(groupPosition);

        long lastClickTime = networkManager.getNewBadgeState().getLastClickTime(NewBadgeState.BadgeViewType.NoticeView);

        // Notices newer than the last seen one show the "new" icon
        noticeGridItem.setNewIconVisibility(groupId > lastClickTime ? View.VISIBLE : View.INVISIBLE);

        if (noticeGroup != null) {
            noticeGridItem.setFeature(noticeGroup.getFeature());
            noticeGridItem.setDate(noticeGroup.getDate().toString());
        }

        // Request the next page once the last group is shown, at most once per list size
        if (hasMore && groupPosition >= getGroupCount() - 1 && requestedCount != getGroupCount()) {
            requestedCount = getGroupCount();

            activity.addDisposable(fetchPage().compose(RxHangUpSingle.create(PermissionChecker.of(activity)))
                        .doFinally(new Action() {

                            @Override
                            public void run() throws Exception {
                                hideWaiting();
                            }
                        })
                        .subscribe(onLoaded, onError));

        }

        if (isExpanded) {
            noticeGridItem.showArrowUp();
        } else {
            noticeGridItem.showArrowDown();
        }

        return noticeGridItem;
    }

    /**
     * The action click listener is attached only when a view is created. It relies on the tag set
     * on each bind to find the group at click time.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        NoticeGroup group = (NoticeGroup) getChild(groupPosition, childPosition);

        NoticeGridItemChild noticeGridItemChild;
        if (convertView != null) {
            noticeGridItemChild = (NoticeGridItemChild) convertView;
        } else {
            noticeGridItemChild = new NoticeGridItemChild(activity);
            noticeGridItemChild.setActionOnclickListener(actionClickListener);
        }
        noticeGridItemChild.setTag(groupPosition);
        noticeGridItemChild.setFeatureDescription(group.getFeatureDescription());
        noticeGridItemChild.setActionName(group.getActionName());
        noticeGridItemChild.setActionEnabled(true);
        return noticeGridItemChild;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Sends a notice click event with the notice's id when a group is opened; ids with no stored
     * notice send nothing.
     */
    @Override
    public void onGroupExpanded(int groupPosition) {
        long groupId = getGroupId(groupPosition);
        NoticeGroup group = groupsById.get(groupId);

        if (null != group) {
            long id = group.getId();
            NoticeItemClicks amplitudeLog = new NoticeItemClicks(id);
            amplitudeLog.send();
        }
    }

    /**
     * Appends groups in response order. If an id arrives again, it is added to groupIds a second
     * time while groupsById keeps one entry, so both rows show the latest data.
     */
    private final Consumer<NoticeListResponse> onLoaded = new Consumer<NoticeListResponse>() {
        @Override
        public void accept(NoticeListResponse apiResponse) throws Exception {
            Collection<NoticeGroup> collection = apiResponse.getGroups();

            for (NoticeGroup noticeGroup : collection) {
                long id = noticeGroup.getId();
                groupIds.add(id);
                groupsById.put(noticeGroup.getId(), noticeGroup);
            }

            // An empty page is the only end-of-data signal; a short page that is not empty still
            // allows another request.
            hasMore = collection.size() > 0;

            if (lastTimestamp != apiResponse.getTimestamp()) {
                lastTimestamp = apiResponse.getTimestamp();
            }

            notifyDataSetChanged();
        }
    };

    /**
     * The message is built from the throwable's cause, not from the throwable itself.
     */
    private final Consumer<Throwable> onError = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) throws Exception {
            String errorInfo = YMKNetworkAPI.getErrorMessage(throwable.getCause());
            showError(errorInfo);
        }
    };

    private void showWaiting() {
        MoreViewHelper.showWaitingCursor(Globals.ActivityType.Notice, R.id.noticeWaitingCursorContainer);
    }

    private void hideWaiting() {
        // Keeps the waiting area untouched while an error is shown, so a finishing request cannot
        // remove the error view.
        if (!Boolean.valueOf(MoreViewHelper.isErrorVisible(Globals.ActivityType.Notice))) {
            MoreViewHelper.hideWaitingCursor(Globals.ActivityType.Notice);
        }
    }

    /**
     * Empties the list before the error view appears. The itemClickListener passed in the
     * constructor goes to the error view.
     */
    private void showError(String errorInfo) {
        clear();
        MoreViewHelper.showError(Globals.ActivityType.Notice, itemClickListener, errorInfo);
    }

    /**
     * Only the id list is emptied, which also resets the next page offset to 1. hasMore and
     * requestedCount keep their values.
     */
    public void clear() {
        groupIds.clear();
        notifyDataSetChanged();
    }

    private final View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag holds the group position set in getChildView, so the click resolves to the
            // group bound at that moment.
            Integer adapterPos = (Integer) view.getTag();
            NoticeGroup group = (NoticeGroup) getGroup(adapterPos);
            String actionUrl = group.getActionUrl();
            // The URL click event is sent before the launch attempt, so it is recorded even when
            // launching fails.
            NoticeItemUrlClicks amplitudeLog = new NoticeItemUrlClicks(group.getId());
            amplitudeLog.send();
            // The action URL is started from the activity registered for the Notice type in
            // Globals, not from the adapter's own activity field.
            try {
                ActionUrlHelper.startActivityByActionUrl(
                        actionUrl,
                        Globals.getInstance().getActivity(Globals.ActivityType.Notice),
                        new Intent());
            } catch (Throwable t) {
                Log.e("NoticeItemAdapter", "ActionUrlHelper.startActivityByActionUrl failed", t);
                ConsultationLogger.logDebugWithError("NoticeItemAdapter", "ActionUrlHelper.startActivityByActionUrl failed", t);
                ActionUrlHelper.showMessageDialog(activity, R.string.Message_Dialog_unsupported_deeplink, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        }
    };
}
