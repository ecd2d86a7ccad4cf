/*
 * Shows a debug dialog listing each work item PfWorkManager reports, with its action, enabled
 * flag, last success time and next wakeup time. showTestDialog creates the dialog. Its onCreate
 * finds the RecyclerView and calls loadWorkInfo. loadWorkInfo wires the close button and
 * subscribes to the work info list on the main thread. Each WorkInfo is wrapped in a WorkInfoItem,
 * and the adapter is built and attached only when the list arrives. Errors from the list go to
 * RxUtils.ON_ERROR.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.heartbeat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pf.common.rx.RxUtils;
import com.pf.heartbeat.PfWorkManager;
import com.pf.heartbeat.WorkInfo;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import ui.dialogs.BaseDialog;

public final class WorkManagerTestHelper {
    public static void showTestDialog(Activity activity) {
        new WorkManagerTestDialog(activity).show();
    }

    public static class WorkManagerTestDialog extends BaseDialog {

        private RecyclerView recyclerView;
        private FlexibleAdapter<AbstractFlexibleItem> adapter;

        /**
         * New items are appended on each emission; the list is never cleared.
         */
        protected List<AbstractFlexibleItem> items = new ArrayList<>();

        public WorkManagerTestDialog(Activity activity) {
            super(activity, R.layout.dialog_test_pf_work_manager);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // This must run after super.onCreate so the layout exists. It must also run before
            // loadWorkInfo, whose callback uses recyclerView.
            recyclerView = (RecyclerView) getRootView().findViewById(R.id.work_info_recyclerview);

            loadWorkInfo();
        }


        /**
         * The Disposable returned by subscribe is not kept, which is why CheckResult is
         * suppressed.
         */
        @SuppressLint("CheckResult")
        private void loadWorkInfo() {
            findViewById(R.id.close_pf_work_testing).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            PfWorkManager.getInstance()
                    .getWorkInfoList()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<List<WorkInfo>>() {
                        @Override
                        public void accept(List<WorkInfo> workInfos) throws Exception {
                            for (WorkInfo workInfo: workInfos) {
                                items.add(new WorkInfoItem(workInfo));
                            }


                            // Until this runs, the RecyclerView has no adapter, so the dialog
                            // shows an empty list.
                            adapter = new FlexibleAdapter<>(items);
                            // The adapter expands items at startup, plays only entry animations at
                            // 200 ms steps, and has no animation limit.
                            adapter.addListener(this)
                                    .setAnimationOnScrolling(true)
                                    .expandItemsAtStartUp()
                                    .setAutoCollapseOnExpand(false)
                                    .setAutoScrollOnExpand(true)
                                    .setAnimateToLimit(Integer.MAX_VALUE)
                                    .setNotifyMoveOfFilteredItems(true)
                                    .setAnimationEntryStep(true)
                                    .setOnlyEntryAnimation(true)
                                    .setAnimationDuration(200L);

                            // The layout manager is created from the host activity's context.
                            recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(getHostActivity()));
                            recyclerView.setAdapter(adapter);
                        }
                    }, RxUtils.ON_ERROR);
        }


    }

    private static class WorkInfoItem extends AbstractFlexibleItem<WorkInfoViewHolder> {

        private final WorkInfo workInfo;

        WorkInfoItem(WorkInfo workInfo) {
            this.workInfo = workInfo;
        }

        public WorkInfo getWorkInfo() {
            return workInfo;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.view_item_work_status;
        }

        @Override
        public WorkInfoViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            return new WorkInfoViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, WorkInfoViewHolder holder, int position, List<Object> payloads) {
            WorkInfo item = getWorkInfo();
            // Example text: "Action: X", "isEnable: true", "LastSuccessTime: 0" and
            // "NextWakeupTime: 0", each on its own line. The times are printed as raw values from
            // WorkInfo.
            String statusText = "Action: " + item.getAction() + "\n" +
                    "isEnable: " + item.isEnabled() + "\n" +
                    "LastSuccessTime: " + item.getLastSuccessTime() + "\n" +
                    "NextWakeupTime: " + item.getNextWakeupTime();
            holder.statusText.setText(statusText);
        }

        @Override
        public boolean equals(Object o) {
            // Identity equality means two items wrapping the same WorkInfo are still treated as
            // different.
            return this == o;
        }
    }

    private static class WorkInfoViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {

        private final TextView statusText;

        WorkInfoViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // The layout view_item_work_status must contain a TextView with id text.
            statusText = view.findViewById(R.id.text);
        }
    }

}
