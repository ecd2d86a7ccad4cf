/*
 * Lists the downloadable items of one category and downloads the one tapped. The category id comes
 * from readCategoryId, or else from the CategoryType extra. The screen is built in code, and its
 * first fetch asks for the NEW order. Each fetch replaces the one before it in listing and fills
 * items, which the list rows mirror in order. Downloads record their progress per guid in states,
 * and refreshList rebuilds every row from items plus states, so each change to states is followed
 * by a refresh.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pf.common.utility.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types.CategoryType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.GetMakeupItemList;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.MakeupDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.DownloadUseUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

/**
 * The extra downloads of one category (eye lashes, face paints, hats ...): lists the category's
 * downloadable items, newest or most popular first, and downloads the one tapped. In
 * download-and-use mode the screen closes after the download so the calling panel applies the item.
 * <p>
 * Extras: KEY_EXTRA_DOWNLOAD_CATEGORY_ID (long), KEY_EXTRA_DOWNLOAD_CATEGORY_NAME (the title),
 * KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE (a {@link CategoryType}), KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN (leave
 * to the home screen), KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB (no top/new order tabs).
 */
public class ExtraDownloadActivity extends BaseFragmentActivity {
    private static final String TAG = "ExtraDownloadActivity";

    public static final String KEY_CATEGORY_ID = "KEY_EXTRA_DOWNLOAD_CATEGORY_ID";
    public static final String KEY_CATEGORY_NAME = "KEY_EXTRA_DOWNLOAD_CATEGORY_NAME";
    public static final String KEY_CATEGORY_TYPE = "KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE";
    public static final String KEY_BACK_TO_MAIN = "KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN";
    public static final String KEY_HIDE_TOP_NEW_TAB = "KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB";

    /** How many items of the category are listed at most. */
    private static final int PAGE_SIZE = 100;

    /**
     * Can stay null when there is no type extra and fromId finds none for the id. Then the title
     * falls back to "" and downloads are built without a category guid or id.
     */
    private CategoryType categoryType;
    private long categoryId;
    private boolean backToMain;
    private boolean downloadAndUse;

    /**
     * Kept in the same order as the adapter's rows, so a clicked position indexes straight into
     * this list.
     */
    private final List<MakeupItemMetadata> items = new ArrayList<>();
    /** The state shown beside each item's name, by guid: its download progress or "downloaded". */
    private final Map<String, String> states = new HashMap<>();
    private ArrayAdapter<String> adapter;
    private TextView statusText;
    /**
     * Starts out disposed so the first loadItems can call dispose on it without a null check.
     */
    private Disposable listing = Disposables.disposed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // Subclasses may override this to read the id from somewhere else; -1 means none was
        // found.
        categoryId = readCategoryId(intent);
        final Serializable type = intent.getSerializableExtra(KEY_CATEGORY_TYPE);
        // A type given in the extras wins; otherwise the type is derived from the id, which may
        // yield null.
        categoryType = type instanceof CategoryType ? (CategoryType) type : CategoryType.fromId(categoryId);
        // When only a type was given, the id comes from the type. For example, with no id extra
        // the id starts at -1 and is replaced by getCategoryId of the given type.
        if (categoryId < 0 && categoryType != null) {
            categoryId = CategoryType.getCategoryId(categoryType);
        }
        backToMain = intent.getBooleanExtra(KEY_BACK_TO_MAIN, false);
        downloadAndUse = DownloadUseUtils.isDownloadAndUse(intent);
        // If the id is still negative, nothing can be listed. The screen finishes before any view
        // exists, so statusText and adapter stay null and loadItems is never reached.
        if (categoryId < 0) {
            Log.e(TAG, "no category given");
            finish();
            return;
        }

        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final TextView title = new TextView(this);
        final String name = intent.getStringExtra(KEY_CATEGORY_NAME);
        // The title is the name extra if it is not empty, else the type's enum name, else an empty
        // string.
        title.setText(!TextUtils.isEmpty(name) ? name : categoryType != null ? categoryType.name() : "");
        root.addView(title);
        if (!intent.getBooleanExtra(KEY_HIDE_TOP_NEW_TAB, false)) {
            final LinearLayout tabs = new LinearLayout(this);
            tabs.addView(createOrderTab("Top", GetMakeupItemList.Order.TOP), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            tabs.addView(createOrderTab("New", GetMakeupItemList.Order.NEW), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            root.addView(tabs);
        }
        statusText = new TextView(this);
        root.addView(statusText);
        final ListView list = new ListView(this);
        list.setId(android.R.id.list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> download(position));
        // A height of 0 with weight 1 lets the list take all the space left below the title, the
        // tabs and the status line.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        // NEW is the first order even when the tabs are hidden and the order can't be changed.
        loadItems(GetMakeupItemList.Order.NEW);
    }

    /** The category's id from the extras, or -1. */
    protected long readCategoryId(Intent intent) {
        return intent.getLongExtra(KEY_CATEGORY_ID, -1);
    }

    private Button createOrderTab(String label, final GetMakeupItemList.Order order) {
        final Button tab = new Button(this);
        tab.setText(label);
        tab.setOnClickListener(v -> loadItems(order));
        return tab;
    }

    private void loadItems(GetMakeupItemList.Order order) {
        // Disposes the previous fetch, so a slow answer for the other order can't overwrite the
        // list just asked for.
        listing.dispose();
        statusText.setText("Loading...");
        statusText.setVisibility(View.VISIBLE);
        // Asks for offset 0 with PAGE_SIZE, so at most the first 100 items of the category are
        // shown.
        listing = new NetworkApi.FetchOrderedTask(categoryId, 0, PAGE_SIZE, order)
                .fetch()
                .map(MakeupItemListResponse::getItems)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showItems, t -> {
                    Log.e(TAG, "listing category " + categoryId + " failed", t);
                    statusText.setText("Cannot load the items. Check the network connection.");
                });
        addDisposable(listing);
    }

    private void showItems(List<MakeupItemMetadata> loaded) {
        items.clear();
        items.addAll(loaded);
        // The status line stays visible only when the list is empty. "No items" is set either way,
        // which replaces the "Loading..." text.
        statusText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        statusText.setText("No items");
        refreshList();
    }

    private void refreshList() {
        final List<String> rows = new ArrayList<>();
        for (MakeupItemMetadata item : items) {
            // An item with a state gets it as a suffix, for example "Lash A  (42%)" while
            // downloading or "Lash A  (Downloaded)" when done.
            final String state = states.get(item.getGuid());
            rows.add(state == null ? item.getLocalizedName() : item.getLocalizedName() + "  (" + state + ")");
        }
        adapter.clear();
        adapter.addAll(rows);
        adapter.notifyDataSetChanged();
    }

    /** Downloads the item; a second tap while it downloads or after it is done does nothing. */
    private void download(int position) {
        // Ignores a position that doesn't match the current items, such as a click that arrives
        // after the list changed.
        if (position < 0 || position >= items.size()) {
            return;
        }
        final MakeupItemMetadata item = items.get(position);
        // An entry exists from the first tap ("0%") until a failure removes it. "Downloaded" is
        // never removed, so a finished item can't be downloaded again.
        if (states.containsKey(item.getGuid())) {
            return;
        }
        states.put(item.getGuid(), "0%");
        refreshList();
        final MakeupDownloader.DownloadBuilder builder = MakeupDownloader.DownloadBuilder.forMetadata(item);
        if (categoryType != null) {
            builder.setCategoryGuid(CategoryType.toGuid(categoryType)).setId(categoryId);
        }
        addDisposable(builder.build()
                .toSingle(progress -> AndroidSchedulers.mainThread().scheduleDirect(() -> {
                    // Keeps a late progress report from turning "Downloaded" back into a
                    // percentage. A report of 0.423 would show round(42.3) = 42, as "42%".
                    if (!"Downloaded".equals(states.get(item.getGuid()))) {
                        states.put(item.getGuid(), Math.round(progress.getProgress() * 100) + "%");
                        refreshList();
                    }
                }))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(report -> onDownloaded(item), t -> {
                    Log.e(TAG, "download of " + item.getGuid() + " failed", t);
                    // Dropping the entry removes the row's suffix and lets the item be tapped
                    // again to retry.
                    states.remove(item.getGuid());
                    refreshList();
                    showToastAsync("Download failed");
                }));
    }

    private void onDownloaded(MakeupItemMetadata item) {
        states.put(item.getGuid(), "Downloaded");
        refreshList();
        // In download-and-use mode the screen closes as soon as the item is on the device.
        if (downloadAndUse) {
            // The calling panel reloads its items when it shows again and applies the new one.
            leave();
        }
    }

    @Override
    public boolean onBackPress() {
        // Without the home-screen request, back works the way the base activity handles it.
        if (!backToMain) {
            return super.onBackPress();
        }
        leave();
        return true;
    }

    /** Closes the screen, to the home screen when the caller asked for that. */
    private void leave() {
        // When the caller asked for it, the home screen is started before finishing, so leaving
        // this screen lands there instead of on the screen below it.
        if (backToMain) {
            startActivity(ActivityHelper.createHomeIntent(this));
        }
        finish();
    }
}
