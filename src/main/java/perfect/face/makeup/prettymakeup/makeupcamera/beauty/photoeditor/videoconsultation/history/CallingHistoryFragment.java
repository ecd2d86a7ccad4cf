/*
 * Shows the call history between the signed-in user and one counterpart, either a beauty advisor
 * (BAInfo) or a customer (CustomerInfo), passed in as URL-encoded JSON arguments. The counterpart
 * sits in a scrollable header item, an optional saved-look section sits at index 0 of the items,
 * and dated history headers with product sub-items follow it. Loading is paged by nextCursor
 * through the endless-scroll callback, and two volatile flags stop overlapping refreshes. Each
 * history page is shown at once with placeholder products, then rebuilt after a second product
 * query. Guest mode replays one passed-in call read-only and blocks every click action.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.history;

import android.animation.Animator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.model.MeTabItem;
import com.cyberlink.beautycircle.model.network.NetworkStore;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.utility.doserver.CallUrlHelper;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall.CallHistory;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall.CallHistoryResponse;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser.BAInfo;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser.CustomerInfo;
import com.cyberlink.beautycircle.view.widgetpool.common.EndlessProgressItem;
import com.cyberlink.you.activity.ChatDialogActivity;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.perfectcorp.model.network.account.UserInfo;
import com.perfectcorp.model.network.store.AddProductResponse;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.AppContext;
import com.pf.common.base.StringNormalizer;
import com.pf.common.guava.CallbackAdapter;
import com.pf.common.guava.CallbackBinder;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.PromisedTask.TaskError;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.UrlBuilder;
import com.pf.common.utility.ViewGroupHelper;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity.Support;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DeepLinkRouter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKOneToOneCallingEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKOneToOneConsultationEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKOneToOneContinueWithoutAccountEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKOneToOneHistory;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.CallingHistoryActivity;

import ui.PfImageView;
import ui.dialogs.AlertDialog;

/**
 * Fragment that is also its adapter's endless-scroll and item-click listener, so paging and
 * product taps come back here.
 */
public class CallingHistoryFragment extends Fragment
        implements FlexibleAdapter.EndlessScrollListener, FlexibleAdapter.OnItemClickListener {
    // SimpleDateFormat is not thread-safe, so each thread gets its own instance
    private final static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createDateFormat();
        }

        protected SimpleDateFormat createDateFormat() {
            // The pattern gives day, abbreviated month, four-digit year and a 12-hour clock with
            // AM/PM marker. Locale.US keeps the month names and the marker in English on every
            // device locale.
            return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US);
        }
    };


    /**
     * Host-activity helper. It is reused from a BaseFragmentActivity or otherwise built fresh, and
     * addAllToCart uses it to open a session.
     */
    private Support support;
    /**
     * At most one of baInfo and customerInfo is set from the arguments, because BAInfo is checked
     * first in an else-if. A non-null baInfo means the counterpart is an advisor, and many
     * branches below key on that.
     */
    private BAInfo baInfo;
    private CustomerInfo customerInfo;
    /**
     * Raw "BackActivity" argument, kept so every analytics event built in fillParams and
     * fillResultParams can carry it.
     */
    private String backActivity;
    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private FlexibleAdapter<AbstractFlexibleItem> adapter;
    /**
     * Current header item for the counterpart. It is replaced or mutated in place by
     * refreshTargetInfo and refreshTargetUser.
     */
    private AbstractFlexibleItem baInfoItem;
    /**
     * Guards showErrorDialog and showBaOfflineDialog so at most one of them is on screen. The
     * dismiss listeners clear it.
     */
    private volatile boolean dialogShowing;
    /**
     * Set while the counterpart lookup runs. Every exit of those network callbacks, including
     * errors and cancellation, clears it in a finally block so refresh is not blocked forever.
     */
    private volatile boolean targetRefreshing;
    private volatile boolean historyRefreshing;
    /**
     * Single call passed in for guest viewing. loadCallHistory sets it to null the first time it
     * runs with a signed-in account, which ends guest mode for the rest of this fragment's life.
     */
    private CallHistory guestCallHistory;
    /**
     * Saved-look section object. It is created lazily on the first initSavedLookHeader and is also
     * stored as an element of items.
     */
    private SavedLooksCallbacks savedLooksCallbacks;
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Backing list handed to the adapter. refresh replaces it with a new list, and later
     * updateDataSet calls push whichever list is current.
     */
    private List<AbstractFlexibleItem> items = new ArrayList<>();
    // -1: load from the beginning, -2: no more history to load
    private volatile long nextCursor = -1;
    /**
     * Defaults to an immutable empty list, so the saved-look helper never receives null even
     * without a "GuestSavedLook" argument.
     */
    private List<String> guestSavedLooks = Collections.emptyList();

    /**
     * True while either the counterpart lookup or the history load is in flight. refresh refuses
     * to start a new round while this holds.
     */
    private boolean isRefreshing() {
        return targetRefreshing || historyRefreshing;
    }

    private void setTargetRefreshing(boolean refresh) {
        targetRefreshing = refresh;
    }

    private void setHistoryRefreshing(boolean refresh) {
        historyRefreshing = refresh;
    }

    /**
     * Reads the arguments, then builds the adapter. onCreateView runs before this callback, so
     * rootView already exists when setupAdapter looks up the RecyclerView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // checkNotNull fails fast if the fragment is somehow detached here, instead of letting a
        // null activity reach the Support constructor.
        final Activity activity = StringNormalizer.checkNotNull(getActivity());
        if (activity instanceof BaseFragmentActivity)
            support = ((BaseFragmentActivity) activity).getSupport();
        else
            support = new Support(activity);
        try {
            Bundle args = getArguments();
            if (args != null) {
                // Arguments are URL-encoded JSON strings. They are decoded with UTF-8 and then
                // parsed by Gson into the typed object.
                if (!TextUtils.isEmpty(args.getString("BAInfo"))) {
                    String jsonArgStr = URLDecoder.decode(args.getString("BAInfo"), "UTF-8");
                    baInfo = new Gson().fromJson(jsonArgStr, new TypeToken<BAInfo>() {}.getType());
                } else if (!TextUtils.isEmpty(args.getString("CustomerInfo"))) {
                    String jsonArgStr = URLDecoder.decode(args.getString("CustomerInfo"), "UTF-8");
                    customerInfo = new Gson().fromJson(jsonArgStr, new TypeToken<CustomerInfo>() {}.getType());
                }
                // The back-activity value is pushed into the analytics class once here, and also
                // kept in the field for the per-event params.
                if (!TextUtils.isEmpty(args.getString("BackActivity"))) {
                    backActivity = args.getString("BackActivity");
                    YMKOneToOneHistory.setBackActivity(backActivity);
                }
                if (!TextUtils.isEmpty(args.getString("GuestCallHistory"))) {
                    // This inner try means a malformed guest history is only logged and leaves
                    // guestCallHistory null. A bad BAInfo or CustomerInfo instead reaches the
                    // outer catch.
                    try {
                        String jsonArgStr = URLDecoder.decode(args.getString("GuestCallHistory"), "UTF-8");
                        guestCallHistory = new Gson().fromJson(jsonArgStr, new TypeToken<CallHistory>() {}.getType());
                    } catch (Throwable e) {
                        Log.e(CallingHistoryFragment.class.getSimpleName(), "" + e);
                    }
                }
                final List<String> guestSavedLooks = args.getStringArrayList("GuestSavedLook");
                if (!CollectionUtils.isEmpty(guestSavedLooks)) {
                    try {
                        // Wrapped as unmodifiable so the saved-look helper cannot change the list
                        // it receives from the arguments.
                        this.guestSavedLooks = Collections.unmodifiableList(guestSavedLooks);
                    } catch (Throwable e) {
                        Log.e(CallingHistoryFragment.class.getSimpleName(), "" + e);
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure to decode the counterpart arguments leaves the screen: goBack runs, and
            // the return skips setupAdapter, so no list is ever built.
            Log.d(CallingHistoryFragment.class.getSimpleName(), "" + e);
            goBack();
            return;
        }
        setupAdapter();
    }


    /**
     * Every resume logs a SHOW event and reloads saved looks. The first resume creates the
     * saved-look helper, and later resumes only reload it.
     */
    @Override
    public void onResume() {
        super.onResume();
        logOperation(YMKOneToOneHistory.Operation.SHOW, null);
        initSavedLookHeader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bc_fragment_flexible_recycler_view, container, false);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.bc_flexible_swipe_refresh_layout);
        if (swipeRefresh != null) {
            // The background color is read through the application context, so it does not depend
            // on the fragment being attached.
            swipeRefresh.setBackgroundColor(AppContext.get().getResources().getColor(R.color.livecore_background_black_alpha_75));
            swipeRefresh.setColorSchemeResources(R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style);
            // The swipe gesture starts enabled. loadCallHistory turns it off in guest mode and
            // back on for a signed-in user.
            swipeRefresh.setEnabled(true);
            swipeRefresh.setOnRefreshListener(refreshListener);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes every Rx subscription collected in disposables: saved-look loads and the
        // called-advisor lookup. This stops their callbacks after the fragment is gone.
        disposables.dispose();
    }

    /**
     * Non-cancelable prompt shown before a guest leaves. Only "continue" runs onContinue;
     * "register" just logs and dismisses, so the user stays on this screen.
     */
    private static void showPromoteRegisterDialog(final Activity activity, final Runnable onContinue) {
        if (!PromisedTaskUtils.isActivityValid(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.promote_register_title)
                .setMessage(R.string.promote_register_message)
                .setPositiveButtonStyle(AlertDialog.STYLE_DEFAULT)
                .setPositiveButton(R.string.dialog_continue, (di, which) -> onContinueClicked(onContinue, di, which))
                .setNegativeButtonStyle(AlertDialog.STYLE_SECONDARY)
                .setNegativeButton(R.string.dialog_register, (di, which) -> onRegisterClicked(di, which))
                .setCancelable(false)
                .show();

        // The SHOW event is sent after show() is called and only for a valid activity, because the
        // early return above skips it too.
        new YMKOneToOneContinueWithoutAccountEvent.Builder(YMKOneToOneContinueWithoutAccountEvent.Operation.SHOW).send();
    }

    private static void onContinueClicked(Runnable onContinue, DialogInterface di, int which) {
        new YMKOneToOneContinueWithoutAccountEvent.Builder(YMKOneToOneContinueWithoutAccountEvent.Operation.CONTINUE).send();
        di.dismiss();
        // The dialog is dismissed before the continuation runs, since the continuation may finish
        // the activity.
        onContinue.run();
    }

    private static void onRegisterClicked(DialogInterface di, int which) {
        new YMKOneToOneContinueWithoutAccountEvent.Builder(YMKOneToOneContinueWithoutAccountEvent.Operation.REGISTER).send();
        di.dismiss();
    }

    /**
     * Leaves the screen. For a guest the navigation runs only after the register prompt's continue
     * button; otherwise it runs at once.
     */
    public void goBack() {
        final Runnable goBack = new Runnable() {
            @Override
            public void run() {
                // The runnable may run later from a dialog click, so the activity is re-checked at
                // that time rather than when goBack was called.
                if (!PromisedTaskUtils.isActivityValid(getActivity())) {
                    return;
                }
                Intent intent = null;
                if (getActivity().getIntent() != null) {
                    intent = getActivity().getIntent();
                    // The checks run in priority order. A finish-only flag ends at once; an
                    // explicit back-target class is started before finishing; an entry from
                    // consultation sends its event and finishes. Only when none apply does the
                    // deep-link or launcher fallback below run.
                    if (intent.getBooleanExtra(AppContext.get().getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                        getActivity().finish();
                        return;
                    }
                    if (ActivityHelper.hasBackTarget(getActivity())) {
                        Intent targetIntent = new Intent(Globals.getInstance().getApplicationContext(),
                                (Class<?>) intent.getSerializableExtra(AppContext.get().getResources().getString(R.string.BACK_TARGET_CLASS)));
                        startActivity(targetIntent);
                        getActivity().finish();
                        return;
                    } else if (ActivityHelper.isFromConsultation(getActivity())) {
                        YMKOneToOneConsultationEvent.send(YMKOneToOneConsultationEvent.Source.ONE_ON_ONE_HISTORY.getValue(), null);
                        getActivity().finish();
                        return;
                    }
                }
                // A pending deep link takes precedence. Otherwise the launcher is opened only when
                // this activity is the task root, so that finishing does not leave the task empty.
                if (DeepLinkRouter.hasPendingDeepLink(getActivity())) {
                    startActivity(DeepLinkRouter.buildIntent(getActivity()));
                } else if (getActivity().isTaskRoot()) {
                    ActivityHelper.openLauncher(getActivity());
                }

                getActivity().finish();
            }
        };
        if (isGuestMode()) {
            showPromoteRegisterDialog(getActivity(), goBack);
        } else {
            goBack.run();
        }
    }

    /**
     * Configures the adapter, RecyclerView and decoration, then adds the counterpart header. With
     * loading-more at startup and nextCursor still -1, the first onLoadMore call goes to
     * refresh(false), which starts the initial history load.
     */
    private void setupAdapter() {
        adapter = new FlexibleAdapter<>(items);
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

        recyclerView = (RecyclerView) rootView.findViewById(R.id.bc_flexible_recyclerview);
        recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(StringNormalizer.checkNotNull(getActivity())));
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Divider and 1-pixel offset are applied only to the product item layout. A throwaway
        // HistoryProductItem with null fields is built just to read that layout resource id.
        recyclerView.addItemDecoration(new eu.davidea.flexibleadapter.common.FlexibleItemDecoration(getActivity())
                .addItemViewType(new HistoryProductItem(null, null).getLayoutRes())
                .withOffset(1)
                .withDivider(R.drawable.divider_history_product_item, new Integer[]{new HistoryProductItem(null, null).getLayoutRes()}));

        adapter.setLoadingMoreAtStartUp(true)
                .setEndlessScrollListener(this, new EndlessProgressItem())
                .setTopEndless(false);

        if (baInfo != null) {
            // The advisor header starts with the online flag from the arguments. refreshTargetInfo
            // later overwrites it with a live value.
            baInfoItem = new BaInfoItem(baInfo.getUser().getId(), true, baInfo.getUser().getAvatarUrl(), baInfo.getUser().getDisplayName(), baInfo.isOnline());
        } else if (customerInfo != null) {
            // A customer header is never marked as an advisor and never online, and a missing
            // avatar becomes an empty string so bind falls back to the default image.
            baInfoItem = new BaInfoItem(customerInfo.getUser().getId(), false, !TextUtils.isEmpty(customerInfo.getUser().getAvatarUrl()) ? customerInfo.getUser().getAvatarUrl() : "", customerInfo.getUser().getDisplayName(), false);
        }
        adapter.addScrollableHeaderWithDelay(baInfoItem, 0L, true);
    }

    private final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> refreshFromStart();

    private void refreshFromStart() {
        refresh(false);
    }

    /**
     * Starts a fresh round: new item list, cursor back to -1, saved looks either reloaded
     * (fromCache) or re-added, then counterpart and history requests in parallel. If a round is
     * already running, the spinner is only stopped so the swipe gesture does not hang.
     */
    public void refresh(final boolean fromCache) {
        if (!isRefreshing()) {
            // The list is replaced, not cleared, so the adapter keeps its old list until the next
            // updateDataSet supplies this one.
            items = new ArrayList<>();
            nextCursor = -1;
            if (fromCache) {
                initSavedLookHeader();
            } else {
                addLookSection();
            }
            refreshTargetInfo(false);
            loadCallHistory(false);
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Only advisor histories have a saved-look section. The helper gets the advisor's saved looks
     * plus any guest saved looks passed as arguments.
     */
    private void initSavedLookHeader() {
        if (baInfo == null || !PromisedTaskUtils.isActivityValid(getActivity())) {
            return;
        }
        final Single<CallingHistorySavedLooksAdapter> savedLooksRequest;
        if (savedLooksCallbacks == null) {
            savedLooksCallbacks = new SavedLooksCallbacks(getActivity(), baInfo.getSavedLooks(), guestSavedLooks);
            // The count listener lets the helper show or hide the section on its own whenever its
            // look count changes. A count of 0 hides it.
            savedLooksCallbacks.setOnSavedLookCountListener(count -> onSavedLookCount(count));
            savedLooksRequest = savedLooksCallbacks.init();
        } else {
            savedLooksRequest = savedLooksCallbacks.reload();
        }

        // Both init and reload deliver the saved-look adapter to the shared consumer, which
        // decides visibility from its item count. The subscription is tracked so onDestroy can
        // dispose it.
        final Disposable disposable = savedLooksRequest
                .subscribe(savedLooksConsumer, error -> onInitSavedLookError(error));

        disposables.add(disposable);
    }

    private void onSavedLookCount(int count) {
        final boolean visible = count > 0;
        setSavedLookSectionVisible(visible);
    }

    private final Consumer<CallingHistorySavedLooksAdapter> savedLooksConsumer = (CallingHistorySavedLooksAdapter adapter) -> onSavedLooksLoaded(adapter);

    private static void onInitSavedLookError(Throwable error) throws Exception {
        Log.e(CallingHistoryFragment.class.getSimpleName(), "[initSavedLookHeaderItem] failed", error);
    }

    /**
     * Depends on initSavedLookHeader having created the helper; before that, and always for
     * customer histories, it only logs and returns.
     */
    private void addLookSection() {
        if (savedLooksCallbacks == null) {
            Log.e(CallingHistoryFragment.class.getSimpleName(), "savedLookHeaderItem is null");
            return;
        }

        final Disposable disposable = savedLooksCallbacks.addLookSection()
                .subscribe(savedLooksConsumer, error -> onAddLookSectionError(error));
        disposables.add(disposable);
    }

    private static void onAddLookSectionError(Throwable error) throws Exception {
        Log.e(CallingHistoryFragment.class.getSimpleName(), "[addLookSection] failed", error);
    }

    /**
     * The section is shown only if the loaded adapter holds at least one item.
     */
    private void onSavedLooksLoaded(CallingHistorySavedLooksAdapter adapter) throws Exception {
        final boolean visible = adapter.getItemCount() != 0;
        setSavedLookSectionVisible(visible);
    }

    /**
     * Removing first and then inserting at index 0 keeps exactly one copy of the section and
     * always places it above the history headers. The adapter is then given the full list.
     */
    private void setSavedLookSectionVisible(boolean visible) {
        items.remove(savedLooksCallbacks);
        if (visible) {
            savedLooksCallbacks.c(true);
            items.add(0, savedLooksCallbacks);
        }
        adapter.updateDataSet(items, false);
    }

    /**
     * False only when neither argument was parsed. Then the counterpart refresh and the history
     * load are both skipped.
     */
    private boolean hasTarget() {
        return baInfo != null || customerInfo != null;
    }

    /**
     * For an advisor it first checks the advisor status. A result with a payload updates the
     * header's online state, and an empty payload falls back to a plain user-info lookup. A
     * customer goes straight to the user-info lookup.
     */
    private void refreshTargetInfo(final boolean skipCache) {
        if (!hasTarget()) {
            return;
        }
        setTargetRefreshing(true);
        if (baInfo != null) {
            DoNetworkBA.isBA(baInfo.getUser().getId(), skipCache)
                    .done(new PromisedTask.TaskCallback() {
                        @Override
                        protected void onDone(Object result) {
                            handleResult((DoNetworkBA.Result) result);
                        }

                        protected void handleResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                            // A null response is sent through the same onError path as a network
                            // failure, so the connection dialog appears and the refreshing flag is
                            // cleared.
                            if (result == null) {
                                onError(new TaskError(new IOException("Query result is empty!")).setErrorCode(-2147483645));
                                return;
                            }

                            if (result.getResult() != null) {
                                updateHeaderItem(result);
                            } else {
                                // The refreshing flag stays set here, because refreshTargetUser
                                // takes over and clears it on each of its own exits.
                                refreshTargetUser(baInfo.getUser().getId());
                            }
                        }

                        @Override
                        protected void onError(TaskError err) {
                            try {
                                Log.print(CallingHistoryFragment.class.getSimpleName(), "refreshTargetInfo isBA onError: " + err);
                                showErrorDialog(R.string.check_connection_prompt, false);
                            } finally {
                                setTargetRefreshing(false);
                            }
                        }

                        @Override
                        protected void onCancelled() {
                            try {
                                super.onCancelled();
                            } finally {
                                setTargetRefreshing(false);
                            }
                        }

                        // Handles three header states: the first header is already a BaInfoItem,
                        // which is mutated in place and redrawn at position 0; some other header
                        // is present, which is removed and replaced; or there is no header, and
                        // one is added.
                        private void updateHeaderItem(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                            try {
                                if (!CollectionUtils.isEmpty(adapter.getScrollableHeaders())) {
                                    if (adapter.getScrollableHeaders().get(0) instanceof BaInfoItem) {
                                        baInfoItem = adapter.getScrollableHeaders().get(0);
                                        ((BaInfoItem) baInfoItem).isBa = true;
                                        ((BaInfoItem) baInfoItem).online = result.getResult().isOnline();
                                        adapter.notifyItemChanged(0);
                                    } else {
                                        adapter.removeAllScrollableHeaders();
                                        baInfoItem = new BaInfoItem(baInfo.getUser().getId(), true, baInfo.getUser().getAvatarUrl(), baInfo.getUser().getDisplayName(), result.getResult().isOnline());
                                        adapter.addScrollableHeaderWithDelay(baInfoItem, 0L, true);
                                    }
                                } else {
                                    baInfoItem = new BaInfoItem(baInfo.getUser().getId(), true, baInfo.getUser().getAvatarUrl(), baInfo.getUser().getDisplayName(), result.getResult().isOnline());
                                    adapter.addScrollableHeaderWithDelay(baInfoItem, 0L, true);
                                }
                            } finally {
                                setTargetRefreshing(false);
                            }
                        }
                    });
        } else if (customerInfo != null) {
            refreshTargetUser(customerInfo.getUserId());
        }
    }

    /**
     * Needs a signed-in account, because the user-info request is authorized with the viewer's id
     * and token. Without one it only logs and clears the refreshing flag.
     */
    private void refreshTargetUser(long userId) {
        final UserInfo accountInfo = AccountManager.getAccountInfo();
        if (accountInfo == null) {
            Log.d(CallingHistoryFragment.class.getSimpleName(), "getAccountInfo is null", new IllegalArgumentException());
            setTargetRefreshing(false);
            return;
        }

        NetworkUser.userInfo(userId, Long.valueOf(accountInfo.id), AccountManager.getAccountToken())
                .done(new PromisedTask.TaskCallback() {
                    @Override
                    protected void onDone(Object result) {
                        handleUserInfo((UserInfo) result);
                    }

                    protected void handleUserInfo(UserInfo userInfo) {
                        // A null user info is turned into an error, which shows the connection
                        // dialog because its error code is neither 400 nor 426.
                        if (userInfo == null) {
                            onError(new TaskError(new IOException("Target userInfo is null!")).setErrorCode(-2147483645));
                            return;
                        }

                        // Same three header cases as updateHeaderItem, but online is forced to
                        // false. The advisor flag comes only from whether baInfo is set, and a
                        // null avatar URL becomes an empty string.
                        try {
                            if (!CollectionUtils.isEmpty(adapter.getScrollableHeaders())) {
                                if (adapter.getScrollableHeaders().get(0) instanceof BaInfoItem) {
                                    baInfoItem = adapter.getScrollableHeaders().get(0);
                                    ((BaInfoItem) baInfoItem).isBa = baInfo != null ? true : false;
                                    ((BaInfoItem) baInfoItem).online = false;
                                    ((BaInfoItem) baInfoItem).displayName = userInfo.displayName;
                                    ((BaInfoItem) baInfoItem).avatarUrl = userInfo.avatarUrl != null ? userInfo.avatarUrl.toString() : "";
                                    adapter.notifyItemChanged(0);
                                } else {
                                    adapter.removeAllScrollableHeaders();
                                    baInfoItem = new BaInfoItem(userId, false, userInfo.avatarUrl != null ? userInfo.avatarUrl.toString() : "", userInfo.displayName, false);
                                    adapter.addScrollableHeaderWithDelay(baInfoItem, 0L, true);
                                }
                            } else {
                                baInfoItem = new BaInfoItem(userId, false, userInfo.avatarUrl != null ? userInfo.avatarUrl.toString() : "", userInfo.displayName, false);
                                adapter.addScrollableHeaderWithDelay(baInfoItem, 0L, true);
                            }
                        } finally {
                            setTargetRefreshing(false);
                        }
                    }

                    @Override
                    protected void onError(TaskError error) {
                        try {
                            super.onError(error);
                            Log.print(CallingHistoryFragment.class.getSimpleName(), "refreshTargetInfo NetworkUser.userInfo onError: " + error);
                            // HTTP-style codes 400 and 426 are reported as the user not existing.
                            // Every other error, and a null error, shows the connection prompt.
                            if (error != null && (error.errorCode == 400 || error.errorCode == 426)) {
                                showErrorDialog(R.string.bc_user_user_does_not_exist, false);
                            } else {
                                showErrorDialog(R.string.check_connection_prompt, false);
                            }
                        } finally {
                            setTargetRefreshing(false);
                        }
                    }

                    @Override
                    protected void onCancelled() {
                        try {
                            super.onCancelled();
                        } finally {
                            setTargetRefreshing(false);
                        }
                    }
                });
    }

    // A guest views the history of a single call without being signed in
    private boolean isGuestMode() {
        return guestCallHistory != null && AccountManager.getAccountInfo() == null;
    }

    /**
     * In guest mode the passed-in call is fed through the normal history callback as an
     * already-completed future. Pull-to-refresh and layout are frozen, and the refreshing flag is
     * never set. Otherwise one page is requested from nextCursor.
     */
    private void loadCallHistory(boolean loadMore) {
        if (!hasTarget()) {
            return;
        }
        if (isGuestMode()) {
            swipeRefresh.setEnabled(false);
            recyclerView.setLayoutFrozen(true);
            CallbackBinder.addCallback(Futures.immediateFuture(CallHistoryResponse.of(guestCallHistory)), callHistoryCallback);
            return;
        }

        // Once a signed-in user loads history, the guest call is dropped, so isGuestMode stays
        // false from here on.
        guestCallHistory = null;
        swipeRefresh.setEnabled(true);
        recyclerView.setLayoutFrozen(false);
        setHistoryRefreshing(true);
        final UserInfo accountInfo = AccountManager.getAccountInfo();
        if (accountInfo == null) {
            Log.d(CallingHistoryFragment.class.getSimpleName(), "getAccountInfo is null", new IllegalArgumentException());
            setHistoryRefreshing(false);
            return;
        }
        // The viewer's role is the opposite of the counterpart's. With baInfo the viewer queries
        // as USER against the advisor id; otherwise as BA against the customer id, or -1 if no
        // customer is set.
        long userId = accountInfo.id;
        DoNetworkManager.UserRole role = baInfo != null ? DoNetworkManager.UserRole.USER
                : DoNetworkManager.UserRole.BA;
        long targetId;
        if (baInfo != null) {
            targetId = baInfo.getUser().getId();
        } else {
            targetId = customerInfo != null ? customerInfo.getUserId() : -1L;
        }
        // A cursor of -1 means first page and is sent as null. Any other cursor is sent as its
        // value; -2 never gets here because onLoadMore stops first.
        CallbackBinder.addCallback(VideoConsultationUtility.queryCallHistory(userId, role, targetId, nextCursor == -1L ? null : Long.valueOf(nextCursor), loadMore), callHistoryCallback);
    }

    /**
     * Shared callback for every history page, guest or signed-in. It appends headers, resolves
     * product details in a second query, and closes the load-more progress in onComplete.
     */
    private final FutureCallback<CallHistoryResponse> callHistoryCallback = new CallbackAdapter() {
        @Override
        public void onSuccess(Object result) {
            handleHistoryResponse((CallHistoryResponse) result);
        }

        // Two passes per page. First every call gets a dated header with placeholder product
        // items, which bind shows as spinners, and the list is drawn. Then product details are
        // fetched for all collected ids, and those headers are rebuilt with resolved items.
        public void handleHistoryResponse(CallHistoryResponse historyResponse) {
            List<String> productIds = new ArrayList<>();
            List<HistoryHeaderItem> headers = new ArrayList<>();
            try {
                // With no next cursor the value becomes -2, so the next onLoadMore closes paging
                // instead of requesting more.
                nextCursor = historyResponse.getNext() != null ? historyResponse.getNext() : -2;
                for (CallHistory item : historyResponse.getResults()) {
                    HistoryHeaderItem historyHeaderItem = new HistoryHeaderItem(StringNormalizer.checkNotNull(dateFormat.get()).format(new Date(item.getTime())));
                    historyHeaderItem.setTitle(baInfo != null ? AppContext.get().getString(R.string.no_product_try_on) : AppContext.get().getString(R.string.history_no_item_for_ba));
                    if (item.getProducts() != null && !CollectionUtils.isEmpty(item.getProducts().getIds())) {
                        for (String pid : item.getProducts().getIds()) {
                            historyHeaderItem.addSubItem(new HistoryProductItem(pid, null));
                        }
                        // Ids of every call on this page are gathered into one list, so the
                        // details query runs once per page rather than once per call.
                        productIds.addAll(item.getProducts().getIds());
                    }
                    items.add(historyHeaderItem);
                    headers.add(historyHeaderItem);
                }
                adapter.updateDataSet(items, false);
            } finally {
                // Runs in finally, so the details query still starts for ids collected before any
                // exception in the loop. With no product ids the history flag is cleared here
                // instead.
                if (!CollectionUtils.isEmpty(productIds)) {
                    CallbackBinder.addCallback(VideoConsultationUtility.queryProductsByLook(productIds),
                            new CallbackAdapter() {
                                @Override
                                public void onSuccess(Object result) {
                                    quries((List<QueryProductByLookResponse>) result);
                                }

                                public void quries(List<QueryProductByLookResponse> products) {
                                    // Only this page's placeholder headers are removed, by
                                    // instance, so headers from earlier pages and the saved-look
                                    // section stay. The rebuilt headers are appended at the end of
                                    // the list.
                                    items.removeAll(headers);
                                    for (CallHistory item : historyResponse.getResults()) {
                                        HistoryHeaderItem historyHeaderItem = new HistoryHeaderItem(StringNormalizer.checkNotNull(dateFormat.get()).format(new Date(item.getTime())));
                                        historyHeaderItem.setTitle(baInfo != null ? AppContext.get().getString(R.string.no_product_try_on) : AppContext.get().getString(R.string.history_no_item_for_ba));

                                        if (!CollectionUtils.isEmpty(products) && item.getProducts() != null && !CollectionUtils.isEmpty(item.getProducts().getIds())) {
                                            for (String pid : item.getProducts().getIds()) {
                                                // Products missing from the details response are
                                                // dropped. For example, a call with ids A and B
                                                // where only A comes back gets a single sub-item for
                                                // A.
                                                if (VideoConsultationUtility.findProduct(products, pid) != null) {
                                                    historyHeaderItem.addSubItem(new HistoryProductItem(pid, VideoConsultationUtility.findProduct(products, pid)));
                                                }
                                            }
                                        }

                                        items.add(historyHeaderItem);
                                    }
                                }

                                @Override
                                public void onFailure(Throwable err) {
                                    super.onFailure(err);
                                    // On failure, headers are rebuilt without sub-items. A call
                                    // that had products gets the "unable to load" title, and a
                                    // call without products keeps the no-product title.
                                    items.removeAll(headers);
                                    for (CallHistory item : historyResponse.getResults()) {
                                        HistoryHeaderItem historyHeaderItem = new HistoryHeaderItem(StringNormalizer.checkNotNull(dateFormat.get()).format(new Date(item.getTime())));
                                        if (item.getProducts() == null || CollectionUtils.isEmpty(item.getProducts().getIds())) {
                                            historyHeaderItem.setTitle(baInfo != null ? AppContext.get().getString(R.string.no_product_try_on) : AppContext.get().getString(R.string.history_no_item_for_ba));
                                        } else {
                                            historyHeaderItem.setTitle(AppContext.get().getString(R.string.unable_to_load_please_try_again));
                                        }

                                        items.add(historyHeaderItem);
                                    }
                                }

                                @Override
                                public void onComplete() {
                                    // Redraws after either the success or the failure rebuild, and
                                    // only then clears the history flag, so a new refresh cannot
                                    // interleave with the rebuild.
                                    adapter.updateDataSet(items, false);
                                    setHistoryRefreshing(false);
                                }
                            });
                } else {
                    setHistoryRefreshing(false);
                }
            }
        }


        @Override
        public void onFailure(Throwable err) {
            // A failed page shows the connection dialog. The finally block clears the flag even if
            // showing the dialog throws.
            try {
                super.onFailure(err);
                showErrorDialog(R.string.check_connection_prompt, false);
            } finally {
                setHistoryRefreshing(false);
            }
        }

        @Override
        public void onComplete() {
            // Stops the pull-to-refresh spinner and ends the adapter's load-more state with no new
            // items; the items were already pushed through updateDataSet.
            swipeRefresh.setRefreshing(false);
            adapter.onLoadMoreComplete((List) null);
        }
    };

    @Override
    public void onLoadMore(int currentPage, int realCount) {
        if (nextCursor == -2L) {
            adapter.onLoadMoreComplete((List) null);
        } else if (nextCursor == -1L) {
            refresh(false);
        } else {
            loadCallHistory(true);
        }
    }

    @Override
    public void noMoreLoad(int size) {

    }

    @Override
    public boolean onItemClick(View view, int position) {
        // Guests get the click consumed with no action. For a product row, the click runs the same
        // handler as the row's try-look button, with a null view.
        if (isGuestMode()) {
            return true;
        }
        AbstractFlexibleItem item = adapter.getItem(position);
        if (item != null && item instanceof HistoryProductItem) {
            HistoryProductItem productItem = (HistoryProductItem) item;
            productItem.tryItListener.onClick(null);
            return true;
        }
        return false;
    }

    /**
     * The backToPrevious flag decides whether dismissing the dialog also leaves the screen; every
     * call in this class passes false.
     */
    private final void showErrorDialog(int msgId, final boolean backToPrevious) {
        if (!PromisedTaskUtils.isActivityValid(getActivity())) {
            return;
        }
        if (!dialogShowing) {
            dialogShowing = true;
            AlertDialog dlg = new AlertDialog.Builder(getActivity())
                    .noTitle().setPositiveButton(R.string.dialog_Ok, ((dialog, which) -> dismissErrorDialog(dialog, which))).setMessage(msgId).create();

            dlg.setOnDismissListener(d -> onErrorDialogDismissed(backToPrevious, d));
            dlg.show();
        }
    }

    private static void dismissErrorDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onErrorDialogDismissed(boolean backToPrevious, DialogInterface d) {
        dialogShowing = false;
        if (backToPrevious) {
            goBack();
        }
    }

    /**
     * Formats the advisor's name into the offline message and colors it pink. The span starts at
     * the first "%" in the unformatted string and spans the name's length. For example, with "%s
     * is offline" and the name "Amy" it colors characters 0 to 3.
     */
    private final void showBaOfflineDialog(String baName) {
        if (!PromisedTaskUtils.isActivityValid(getActivity())) {
            return;
        }
        if (!dialogShowing) {
            dialogShowing = true;
            Spannable spannableStr = new SpannableString(String.format(AppContext.get().getResources().getString(R.string.ba_is_not_online), baName));
            int startPos = AppContext.get().getResources().getString(R.string.ba_is_not_online).indexOf("%");
            spannableStr.setSpan(new ForegroundColorSpan(AppContext.get().getResources().getColor(R.color.call_panel_text_color_pink)), startPos, startPos + baName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            AlertDialog dlg = new AlertDialog.Builder(getActivity())
                    .noTitle().setMessageText(spannableStr).setPositiveButton(R.string.dialog_Ok, ((dialog, which) -> dismissBaOfflineDialog(dialog, which)))
                    .create();

            dlg.setOnDismissListener(d -> onBaOfflineDismissed(d));
            dlg.show();
        }
    }

    private static void dismissBaOfflineDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Closing the offline notice re-queries the counterpart, so the header's online status is
     * refreshed before another call attempt.
     */
    private void onBaOfflineDismissed(DialogInterface d) {
        refreshTargetInfo(false);
        dialogShowing = false;
    }

    public void openCart() {
        logOperation(YMKOneToOneHistory.Operation.CART, null);
    }

    /**
     * Sends a history analytics event. With baInfo the viewer is a customer and params come from
     * baInfo. Otherwise, for a signed-in user, an advisor check on the viewer runs first, and the
     * event is sent only if it returns a result. Any exception is logged and swallowed.
     */
    private void logOperation(final YMKOneToOneHistory.Operation operation, String itemId) {
        try {
            if (baInfo != null) {
                new YMKOneToOneHistory.Builder()
                        .withParams(params -> fillParams(itemId, params))
                        .send(operation);
            } else if (AccountManager.getAccountInfo() != null) {
                CallbackBinder.addCallback(VideoConsultationUtility.queryIsBA(AccountManager.getAccountInfo().id, true),
                        new CallbackAdapter() {
                            @Override
                            public void onSuccess(Object result) {
                                handleResult((DoNetworkBA.Result<DoNetworkBA.IsBAResult>) result);
                            }

                            public void handleResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                                if (result.getResult() != null) {
                                    new YMKOneToOneHistory.Builder()
                                            .withParams(params -> fillResultParams(result, itemId, params))
                                            .send(operation);
                                }
                            }

                            private void fillResultParams(DoNetworkBA.Result result, String itemId, YMKOneToOneHistory.Builder params) throws Exception {
                                // In this branch the viewer is the advisor. The viewer's id is the
                                // advisor id, the customer id comes from the advisor-check result,
                                // and the user id comes from customerInfo.
                                params.baId = String.valueOf(AccountManager.getAccountInfo().id);
                                params.customerId = String.valueOf(((DoNetworkBA.IsBAResult) result.getResult()).getCustomer().getId());
                                params.userId = String.valueOf(customerInfo.getUserId());
                                params.backActivity = backActivity;
                                params.isBa = true;
                                if (!TextUtils.isEmpty(itemId)) {
                                    params.itemId = itemId;
                                }
                            }
                        });
            }
        } catch (Throwable e) {
            Log.print(CallingHistoryFragment.class.getSimpleName(), "", e);
        }
    }

    /**
     * The advisor and customer ids come from baInfo. The user id is added only when someone is
     * signed in, and the item id only when it is non-empty.
     */
    private void fillParams(String itemId, YMKOneToOneHistory.Builder params) throws Exception {
        params.baId = String.valueOf(baInfo.getUser().getId());
        params.customerId = String.valueOf(baInfo.getCustomer().getId());
        if (AccountManager.getAccountInfo() != null) {
            params.userId = String.valueOf(AccountManager.getAccountInfo().id);
        }
        params.backActivity = backActivity;
        params.isBa = false;
        if (!TextUtils.isEmpty(itemId)) {
            params.itemId = itemId;
        }
    }

    /**
     * Product row under a history header. A null look means its details are still loading, and the
     * row shows a spinner until it is rebuilt with a resolved look.
     */
    public class HistoryProductItem extends AbstractFlexibleItem {
        private final String itemId;
        private QueryProductByLookResponse look;


        HistoryProductItem(String itemId, QueryProductByLookResponse look) {
            this.itemId = itemId;
            if (look != null) {
                this.look = look;
            }
        }

        @Override
        public boolean equals(Object o) {
            // Identity equality means two rows for the same product id stay distinct, and removal
            // from lists only matches the exact instance.
            return this == o;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return newViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List list) {
            bind(adapter, (ProductViewHolder) holder, position, list);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.history_product_item;
        }

        public ProductViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
            return new ProductViewHolder(view, adapter);
        }

        /**
         * True when the fragment was opened with BAInfo. That case alone shows try-look and cart
         * controls.
         */
        private boolean isBaView() {
            return CallingHistoryFragment.this.baInfo != null;
        }

        /**
         * Fills the row from the resolved look. It sets brand or product title, the price and
         * strikethrough, and controls that depend on whether the look guid is set and on isBaView.
         */
        public void bind(FlexibleAdapter adapter, ProductViewHolder holder, int position, List payloads) {
            if (look == null) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.viewGroup.setVisibility(View.GONE);
                return;
            } else {
                holder.progressBar.setVisibility(View.GONE);
            }

            Glide.with(holder.itemView)
                    .load(look.imageUrl)
                    .into(holder.thumb);

            if (!TextUtils.isEmpty(look.brandName)) {
                holder.titleText.setText(look.brandName);
                holder.descriptionText.setText(look.productName);
                holder.descriptionText.setVisibility(View.VISIBLE);
            } else {
                holder.titleText.setText(look.productName);
                holder.descriptionText.setVisibility(View.GONE);
            }

            holder.priceText.setText(look.formattedSellingPrice);
            // The strikethrough is hidden when the original price is not above the selling price,
            // or the original is 0. If instead the selling price is 0, the original price is shown
            // as the price. For example, original "20" and selling "15" shows 15 with 20 struck
            // through; "10" and "10" hides the strikethrough.
            if ((look.originalPrice != null && look.sellingPrice != null
                    && Float.valueOf(look.originalPrice) <= Float.valueOf(look.sellingPrice))
                    || (look.originalPrice != null && Float.valueOf(look.originalPrice).equals(Float.valueOf("0")))) {
                holder.strikethroughText.setVisibility(View.GONE);
            } else if (look.sellingPrice != null && Float.valueOf(look.sellingPrice).equals(Float.valueOf("0"))) {
                holder.strikethroughText.setVisibility(View.GONE);
                holder.priceText.setText(look.formattedOriginalPrice);
            } else {
                holder.strikethroughText.setVisibility(View.VISIBLE);
                holder.strikethroughText.setText(look.formattedOriginalPrice);
            }
            holder.viewGroup.setVisibility(View.VISIBLE);
            // A single product shows its cart button and price. A look keeps the generic look
            // title in place of the brand or product title set above.
            if (TextUtils.isEmpty(look.lookGuid)) {
                holder.addToCartButton.setVisibility(View.VISIBLE);
                holder.priceContainer.setVisibility(View.VISIBLE);
            } else {
                holder.titleText.setText(R.string.item_look_title);
            }

            if (isBaView()) {
                // Try-look is offered only when there is a look guid, or a sku guid together with
                // its sku type. The sku type is needed to build the deep-link path in
                // tryItListener.
                if ((TextUtils.isEmpty(look.skuGuid) && TextUtils.isEmpty(look.lookGuid))
                        || (!TextUtils.isEmpty(look.skuGuid) && TextUtils.isEmpty(look.skuType))) {
                    holder.tryLookView.setVisibility(View.GONE);
                } else {
                    holder.tryLookView.setVisibility(View.VISIBLE);
                    holder.tryLookView.setOnClickListener(tryItListener);
                }

                // A look counts as sold out when none of its referenced products passes the
                // availability filter. A single product uses only its own sold-out flag.
                if (look.isSoldOut || allSoldOut()) {
                    holder.addToCartText.setText(R.string.ycs_sold_out);
                    holder.addToCartText.setBackgroundResource(R.drawable.background_btn_disable);
                    holder.addToCartButton.setOnClickListener(null);
                } else {
                    final boolean isLook = !TextUtils.isEmpty(look.lookGuid);
                    holder.addToCartText.setText(isLook ? R.string.shop_add_all_to_cart : R.string.livecore_shopping_list_add_to_cart);
                    holder.addToCartText.setBackgroundResource(R.drawable.livecore_squircle_btn_light_pink_background_selector);
                    holder.addToCartButton.setOnClickListener(isLook ? addAllToCartListener : addToCartListener);
                }
            } else {
                holder.cartContainer.setVisibility(View.GONE);
            }
        }

        /**
         * Applies only to looks. For example, a look whose two products are both sold out yields
         * an empty filtered list, so this returns true.
         */
        private boolean allSoldOut() {
            return !TextUtils.isEmpty(look.lookGuid) && CollectionUtils.isEmpty(availableProducts(look.productRefs));
        }

        /**
         * Keeps only products that are not sold out, buyable and allowed in the cart. A null input
         * gives an empty list rather than null.
         */
        private List<QueryProductBySkuResponse> availableProducts(Iterable<QueryProductBySkuResponse> products) {
            if (products == null) {
                return Collections.emptyList();
            }

            List<QueryProductBySkuResponse> availableProducts = new ArrayList<>();
            for (QueryProductBySkuResponse product : products) {
                if (!product.isSoldOut && product.isBuyable && product.isAbleToAddToCart) {
                    availableProducts.add(product);
                }
            }
            return availableProducts;
        }

        class ProductViewHolder extends FlexibleViewHolder {
            private final View root;
            private final ImageView thumb;
            private final View detailContainer;
            private final TextView titleText;
            private final TextView descriptionText;
            private final View priceContainer;
            private final TextView priceText;
            private final TextView strikethroughText;
            private final View cartContainer;
            private final View tryLookView;
            private final View addToCartButton;
            private final TextView addToCartText;
            private final View progressBar;
            private final ViewGroupHelper viewGroup;

            ProductViewHolder(View view, FlexibleAdapter adapter) {
                super(view, adapter);
                root = view;
                thumb = (ImageView) view.findViewById(R.id.shopping_thumb);
                detailContainer = view.findViewById(R.id.detail_container);
                titleText = (TextView) view.findViewById(R.id.shopping_title);
                descriptionText = (TextView) view.findViewById(R.id.shopping_description);
                priceContainer = view.findViewById(R.id.shopping_price_container);
                priceText = (TextView) view.findViewById(R.id.shopping_price);
                strikethroughText = (TextView) view.findViewById(R.id.shopping_price_strikethrough);
                cartContainer = view.findViewById(R.id.shopping_cart_container);
                tryLookView = view.findViewById(R.id.shopping_try_look);
                addToCartButton = view.findViewById(R.id.add_to_cart_btn);
                addToCartText = (TextView) view.findViewById(R.id.add_to_cart_text);
                progressBar = view.findViewById(R.id.shopping_progress_bar);
                // Groups the four content views so bind can hide or show them together while the
                // spinner is shown.
                viewGroup = ViewGroupHelper.of(thumb, priceContainer, detailContainer, cartContainer);
            }

            @Override
            public void scrollAnimators(List<Animator> animators, int position, boolean isScrollingUp) {
                // Rows slide in from the left, using 0.1 as the animator's relative offset.
                eu.davidea.flexibleadapter.helpers.AnimatorHelper.slideInFromLeftAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.1f);
            }
        }

        /**
         * Opens the makeup camera through a deep link. A look uses its guid; otherwise a sku uses
         * its type as the path segment plus its sku guids. Both carry the source type and a
         * from-history flag, and any error is logged instead of thrown.
         */
        private final View.OnClickListener tryItListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The permission check and the guest check both run before any logging, so neither
                // a denied permission nor a guest sends a TRY_IT event.
                if (!PermissionChecker.of(getActivity()).pass()) {
                    return;
                }
                if (isGuestMode()) {
                    return;
                }

                try {
                    logOperation(YMKOneToOneHistory.Operation.TRY_IT, itemId);
                    YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.ONE_TO_ONE_HISTORY);

                    if (!TextUtils.isEmpty(look.lookGuid)) {
                        UrlBuilder urlBuilder = new UrlBuilder("ymk://action/shopmakeupcam/look?");
                        urlBuilder.addParameter("Guid", look.lookGuid);
                        urlBuilder.addParameter("SourceType", look.sourceType);
                        urlBuilder.addParameter("FROM_ONE_ON_ONE_HISTORY", true);
                        Intents.openUri(getActivity(), Uri.parse(urlBuilder.build()));
                    } else if (!TextUtils.isEmpty(look.skuGuid)) {
                        UrlBuilder urlBuilder = new UrlBuilder("ymk://action/shopmakeupcam/" + look.skuType + "?");
                        urlBuilder.addParameter("SkuGuid", look.skuGuid);
                        urlBuilder.addParameter("SkuItemGuid", look.skuItemGuid);
                        urlBuilder.addParameter("SourceType", look.sourceType);
                        urlBuilder.addParameter("FROM_ONE_ON_ONE_HISTORY", true);
                        Intents.openUri(getActivity(), Uri.parse(urlBuilder.build()));
                    }
                } catch (Throwable e) {
                    Log.d(HistoryProductItem.class.getSimpleName(), "", e);
                }
            }
        };

        /**
         * Adds one product to the cart through the host's cart widget. The host must be a
         * CallingHistoryActivity, because of the unchecked cast below.
         */
        private final View.OnClickListener addToCartListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!PromisedTaskUtils.isActivityValid(getActivity())) {
                    return;
                }

                if (isGuestMode()) {
                    return;
                }

                final ShoppingCartWidget shoppingCartWidget =
                        ((CallingHistoryActivity) getActivity()).getShoppingCartWidget();
                if (shoppingCartWidget != null) {
                    logOperation(YMKOneToOneHistory.Operation.ADD_TO_CART, itemId);
                    shoppingCartWidget.addToCart(itemId);
                } else {
                    Log.e(HistoryProductItem.class.getSimpleName(), "onAddToCartButtonClickListener shoppingCartWidget is null");
                }
            }
        };

        /**
         * Adds every available product of a look to the cart. The network work runs on an IO
         * thread, and the result is delivered on the main thread.
         */
        private final View.OnClickListener addAllToCartListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!PromisedTaskUtils.isActivityValid(getActivity())) {
                    return;
                }
                if (isGuestMode()) {
                    return;
                }

                final ShoppingCartWidget shoppingCartWidget = ((CallingHistoryActivity) getActivity()).getShoppingCartWidget();
                if (shoppingCartWidget != null) {
                    addAllToCart(look.productRefs, shoppingCartWidget);
                } else {
                    Log.e(HistoryProductItem.class.getSimpleName(), "onAddAllToCartClickListener shoppingCartWidget is null");
                }
            }

            // A look with no product references is only logged. The filtering for availability
            // happens later inside the Rx chain.
            private void addAllToCart(final Collection<QueryProductBySkuResponse> products, final ShoppingCartWidget shoppingCartWidget) {
                if (CollectionUtils.isEmpty(products)) {
                    Log.e(HistoryProductItem.class.getSimpleName(), "addAllToCart no available products");
                    return;
                }

                // Opens a session from the host helper. doFinally closes it on both success and
                // error.
                final Session session = support.openSession(0L, 0);
                // The first product creates or reuses the cart; the rest are added to that cart in parallel
                Single.<List<QueryProductBySkuResponse>>fromCallable(() -> (List<QueryProductBySkuResponse>) getAvailable(products))
                        .flatMap(new Function<List<QueryProductBySkuResponse>, SingleSource<Pair<String, Integer>>>() {
                            @Override
                            public SingleSource<Pair<String, Integer>> apply(List<QueryProductBySkuResponse> products) throws Exception {
                                if (!CollectionUtils.isEmpty(products)) {
                                    return addFirstProduct(products);
                                }
                                return Single.error(new RuntimeException("There is no available products!"));
                            }

                            private SingleSource<Pair<String, Integer>> addFirstProduct(List<QueryProductBySkuResponse> products) {
                                final Long cartId = shoppingCartWidget.getCartId();

                                // Removing the first element leaves the remaining products in the
                                // same list for the parallel requests that follow. The list is a
                                // fresh ArrayList from availableProducts, because the empty case
                                // was rejected above.
                                final QueryProductBySkuResponse firstProduct = products.remove(0);
                                final String firstProductId = firstProduct.productId;
                                if (firstProductId == null) {
                                    return Single.error(new RuntimeException("firstProduct.productId is null"));
                                }

                                // The first product goes to the widget's current cart id. The cart
                                // id in its response is then used for all later additions.
                                return Single.fromFuture(NetworkStore.INSTANCE.addProduct(firstProductId, cartId)).
                                        flatMap((Function<AddProductResponse, SingleSource<? extends Pair<String, Integer>>>) addProductResponse -> combineResults(products, addProductResponse));
                            }

                            private SingleSource combineResults(List remainingProducts, AddProductResponse addProductResponse) throws Exception {
                                if (addProductResponse.cartId == null) {
                                    return Single.error(new RuntimeException("addProductResponse.cartId is null"));
                                }

                                // The cart id arrives as a string and is parsed to a long. A
                                // non-numeric value throws inside the Rx function and ends in
                                // onAddAllError.
                                final long cartId = Long.valueOf(addProductResponse.cartId);
                                if (CollectionUtils.isEmpty(remainingProducts)) {
                                    // With only one available product, its response's cart id and
                                    // total are the final result. Otherwise the remaining
                                    // additions run together and Single.zip merges their totals.
                                    return Single.just(Pair.create(addProductResponse.cartId, addProductResponse.totalQuantity));
                                } else {
                                    return Single.zip(addRequests(remainingProducts, cartId),
                                            sumQuantities(addProductResponse.cartId, addProductResponse.totalQuantity));
                                }
                            }

                            private Function<Object[], Pair<String, Integer>> sumQuantities(final String cartId, int quantity) {
                                return os -> mergeQuantities(quantity, cartId, os);
                            }

                            // Keeps the largest cart total reported by any of the responses
                            private Pair mergeQuantities(int totalQuantity, String cartId, Object[] quantity) throws Exception {
                                // Worked example: the first response reports total 1, and the
                                // zipped responses report 2 and 3, so the pair carries 3. Null
                                // responses are skipped.
                                for (Object q : quantity) {
                                    AddProductResponse response = (AddProductResponse) q;
                                    if (response != null && totalQuantity < response.totalQuantity) {
                                        totalQuantity = response.totalQuantity;
                                    }
                                }
                                return Pair.create(cartId, totalQuantity);
                            }

                            private Iterable<SingleSource<AddProductResponse>> addRequests(Iterable<QueryProductBySkuResponse> products, long cartId) {
                                Collection<SingleSource<AddProductResponse>> addRequests = new ArrayList<>();
                                for (final QueryProductBySkuResponse product : products) {
                                    // Products without an id are skipped, so the zip may have
                                    // fewer sources than products.
                                    if (product.productId == null) {
                                        continue;
                                    }
                                    addRequests.add(Single.fromFuture(NetworkStore.INSTANCE.addProduct(product.productId, Long.valueOf(cartId))));
                                }
                                return addRequests;
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(session::close)
                        .subscribe(pair -> onAddAllComplete(shoppingCartWidget, pair),
                                error -> onAddAllError(error));
            }

            private List getAvailable(Collection<QueryProductBySkuResponse> products) throws Exception {
                return availableProducts(products);
            }

            // A null total is treated as 0. The toast and the cart-widget update run only when the
            // permission check passes.
            private void onAddAllComplete(final ShoppingCartWidget shoppingCartWidget, Pair pair) throws Exception {
                final int count = pair.second != null ? (int) pair.second : 0;
                Log.print(HistoryProductItem.class.getSimpleName(), "addAllToCart complete with total: " + count);
                if (PermissionChecker.of(getActivity()).pass()) {
                    ToastUtils.show(getActivity(), R.layout.add_to_cart);
                    shoppingCartWidget.updateCart((String) pair.first, count);
                }
            }

            private void onAddAllError(Throwable error) throws Exception {
                Log.e(HistoryProductItem.class.getSimpleName(), "addAllToCart error: ", error);
            }
        };
    }

    /**
     * Counterpart header. Its fields are mutable so the refresh callbacks can change online state,
     * name and avatar and then redraw position 0.
     */
    private class BaInfoItem extends AbstractFlexibleItem {
        private final long userId;
        private String avatarUrl;
        private String displayName;
        private boolean online;
        private boolean isBa;

        BaInfoItem(long userId, boolean isBa, String avatarUrl, String displayName, boolean online) {
            this.userId = userId;
            this.avatarUrl = avatarUrl;
            this.displayName = displayName;
            this.online = online;
            this.isBa = isBa;
        }

        @Override
        public boolean equals(Object o) {
            return this == o;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return newViewHolder(view, adapter);
        }

        public BaInfoViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
            return new BaInfoViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
            bind(adapter, (BaInfoViewHolder) holder, position, payloads);
        }

        public void bind(FlexibleAdapter adapter, BaInfoViewHolder holder, int position, List payloads) {
            // Nothing is bound while the fragment is not visible, so a bind during that time
            // leaves the holder's previous content.
            if (!CallingHistoryFragment.this.isVisible()) {
                return;
            }

            if (!TextUtils.isEmpty(avatarUrl)) {
                holder.avatar.setImageURI(Uri.parse(avatarUrl));
            } else {
                holder.avatar.setImageResource(R.drawable.bc_avatar_mugshot);
            }
            holder.avatar.setOnClickListener(view -> onAvatarClick(view));
            holder.nameText.setText(!TextUtils.isEmpty(displayName) ? displayName : "");
            // Online status and the call button exist only for an advisor. The call group is
            // enabled only while online, and the dot is tinted to match the status.
            holder.onlineStatus.setVisibility(isBa ? View.VISIBLE : View.GONE);
            if (isBa) {
                holder.infoText.setText(R.string.history_have_a_look);
                holder.onlineStatus.setText(online ? R.string.bc_online : R.string.bc_offline);
                holder.onlineStatus.setTextColor(AppContext.get().getResources().getColor(online ? R.color.receive_call_btn_background : R.color.call_btn_disable_background));
                Drawable drawable = ResourcesCompat.getDrawable(AppContext.get().getResources(), R.drawable.dot_online_status, null);
                if (drawable != null) {
                    drawable.setColorFilter(AppContext.get().getResources().getColor(!online ? R.color.call_btn_disable_background : R.color.receive_call_btn_background), PorterDuff.Mode.SRC_ATOP);
                }
                holder.onlineStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                holder.callButton.setOnClickListener(view -> onCallClick(view));

                holder.callButtonGroup.setVisibility(View.VISIBLE);
                holder.callButtonGroup.setEnabled(online);
            } else {
                // A customer header uses the display name inside the info text instead of showing
                // an online status.
                holder.infoText.setText(String.format(AppContext.get().getString(R.string.history_have_a_look_for_ba), displayName));
                holder.callButtonGroup.setVisibility(View.GONE);
            }
            holder.messageButton.setOnClickListener(view -> onMessageClick(view));
        }

        private void onAvatarClick(View view) {
            if (isGuestMode()) {
                return;
            }

            // A user id of -1 shows the user-not-found dialog instead of opening a profile.
            if (userId != -1) {
                Intents.startUserProfile(getActivity(), userId, MeTabItem.MeListMode.Unknown);
                logOperation(YMKOneToOneHistory.Operation.BA_PROFILE, null);
            } else {
                showErrorDialog(R.string.bc_user_user_does_not_exist, false);
            }
        }

        /**
         * Calls the advisor only when online and the id is valid. A failed call-URL request or an
         * offline advisor shows the offline notice. The CALL event is logged for every non-guest
         * click, whatever the outcome.
         */
        private void onCallClick(View view) {
            if (isGuestMode()) {
                return;
            }

            if (online && userId != -1) {
                {
                    CallbackBinder.addCallback(CallUrlHelper.getCallUrl(baInfo, YMKOneToOneCallingEvent.PreviousPage.HISTORY.name),
                            new CallbackAdapter() {
                                @Override
                                public void onSuccess(Object result) {
                                    onCallUrlReady((UrlBuilder) result);
                                }

                                public void onCallUrlReady(final UrlBuilder urlBuilder) {
                                    if (!PermissionChecker.of(getActivity()).pass()) {
                                        return;
                                    }

                                    // Builds the return intent for when the call ends: this
                                    // history screen with CLEAR_TOP, carrying the same encoded
                                    // counterpart JSON and any back-target class, so the history
                                    // can be rebuilt afterwards.
                                    Intent intent = new Intent(AppContext.get(), CallingHistoryActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    try {
                                        if (customerInfo != null) {
                                            intent.putExtra("CustomerInfo", URLEncoder.encode(new Gson().toJson(customerInfo), "UTF-8"));
                                        }
                                        if (baInfo != null) {
                                            intent.putExtra("BAInfo", URLEncoder.encode(new Gson().toJson(baInfo), "UTF-8"));
                                        }
                                    } catch (UnsupportedEncodingException e) {
                                        Log.print(CallingHistoryFragment.class.getSimpleName(), "", e);
                                    }

                                    if (PromisedTaskUtils.isActivityValid(getActivity())) {
                                        if (ActivityHelper.hasBackTarget(getActivity())) {
                                            intent.putExtra(AppContext.get().getResources().getString(R.string.BACK_TARGET_CLASS), getActivity().getIntent().getSerializableExtra(AppContext.get().getResources().getString(R.string.BACK_TARGET_CLASS)));
                                        }
                                    }

                                    // The per-minute fee is read from the call URL's parameters
                                    // and passed into the call.
                                    final String fee = urlBuilder.getParameter("FeePerMin");
                                    // A customer id of -1 in baInfo means the ids are resolved
                                    // from the viewer's called-advisor list instead. The first
                                    // entry of that list supplies the advisor and customer ids for
                                    // the call.
                                    if (baInfo.getCustomer().getId() == -1) {
                                        if (AccountManager.getUserId() == null) {
                                            return;
                                        }
                                        disposables.add(
                                                DoNetworkUser.listCalledBA(AccountManager.getUserId(), 1, null, false)
                                                        .g()
                                                        .map(result -> extractFirstBa(result))
                                                        .subscribe(new Consumer<BAInfo>() {
                                                            @Override
                                                            public void accept(BAInfo ba) throws Exception {
                                                                handleBaInfo(ba);
                                                            }

                                                            public void handleBaInfo(BAInfo ba) throws Exception {
                                                                ActivityHelper.startCall(getActivity(), String.valueOf(ba.getUser().getId()), ba.getUser().getDisplayName(),
                                                                        String.valueOf(ba.getCustomer().getId()), ba.getUser().getAvatarUrl(), String.valueOf(online), fee,
                                                                        YMKOneToOneCallingEvent.PreviousPage.HISTORY.name, intent);
                                                            }
                                                        }, error -> onListCalledBaError(error))
                                        );
                                    } else {
                                        final String customerId = String.valueOf(baInfo.getCustomer().getId());
                                        ActivityHelper.startCall(getActivity(), String.valueOf(baInfo.getUser().getId()), baInfo.getUser().getDisplayName(),
                                                customerId, baInfo.getUser().getAvatarUrl(), String.valueOf(online), fee,
                                                YMKOneToOneCallingEvent.PreviousPage.HISTORY.name, intent);
                                    }

                                }

                                // An empty or null list is turned into an exception, which the
                                // subscription sends to onListCalledBaError, so no call starts.
                                private BAInfo extractFirstBa(DoNetworkUser.Result result) throws Exception {
                                    if (result == null || CollectionUtils.isEmpty(result.getResults())) {
                                        throw new IllegalArgumentException("The listCalledBA result is null or empty");
                                    }
                                    return ((List<BAInfo>) result.getResults()).get(0);
                                }

                                private void onListCalledBaError(Throwable e) throws Exception {
                                    Log.e(CallingHistoryFragment.class.getSimpleName(), "Something wrong when listCalledBA at meeting finish", e);
                                }

                                @Override
                                public void onFailure(Throwable error) {
                                    super.onFailure(error);
                                    showBaOfflineDialog(baInfo.getUser().getDisplayName());
                                }
                            });
                }
            } else {
                showBaOfflineDialog(baInfo.getUser().getDisplayName());
            }
            logOperation(YMKOneToOneHistory.Operation.CALL, null);
        }

        /**
         * Opens a chat with the counterpart, passing the user id as an extra. A user id of -1
         * shows the user-not-found dialog instead.
         */
        private void onMessageClick(View view) {
            if (isGuestMode()) {
                return;
            }

            if (userId != -1) {
                Intent intent = new Intent(getActivity(), ChatDialogActivity.class);
                intent.putExtra("userId", userId);
                startActivity(intent);
                logOperation(YMKOneToOneHistory.Operation.MESSAGE, null);
            } else {
                showErrorDialog(R.string.bc_user_user_does_not_exist, false);
            }
        }

        @Override
        public int getLayoutRes() {
            return R.layout.history_ba_info_item;
        }
    }

    /**
     * Holds the header views. callButtonGroup joins the call button and its label so visibility
     * and enabled state change together.
     */
    private static class BaInfoViewHolder extends FlexibleViewHolder {
        final PfImageView avatar;
        final TextView nameText;
        final TextView infoText;
        final TextView onlineStatus;
        final View messageButton;
        final View callButton;
        final View callButtonText;
        ViewGroupHelper callButtonGroup;

        BaInfoViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            avatar = (PfImageView) view.findViewById(R.id.ba_avatar);
            nameText = (TextView) view.findViewById(R.id.ba_name_text);
            infoText = (TextView) view.findViewById(R.id.ba_info_text);
            onlineStatus = (TextView) view.findViewById(R.id.ba_online_status);
            messageButton = view.findViewById(R.id.ba_message_button);
            callButton = view.findViewById(R.id.ba_calling_button);
            callButtonText = view.findViewById(R.id.ba_calling_button_text);
            callButtonGroup = ViewGroupHelper.of(callButton, callButtonText);
        }
    }
}
