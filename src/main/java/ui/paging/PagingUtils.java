package ui.paging;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a list of keys and loads the items for them a page at a time, when an item of a page not
 * yet loaded is asked for; the page-loaded listener is told of it on the main thread, afterwards.
 *
 * @param <K> key type
 * @param <T> item type
 */
public class PagingUtils<K, T> {

    /**
     * Page n holds key indices n*20 up to, not including, (n+1)*20; e.g. index 45 is on page 2,
     * keys 40 to 59.
     */
    private static final int PAGE_SIZE = 20;

    private final List<K> keys;
    private final Loader<K, T> loader;
    private final Map<K, T> items = new HashMap<>();
    private final List<Integer> loadedPages = new ArrayList<>();
    private LoadCallback loadCallback;
    private OnPageLoadedListener<T> onPageLoadedListener;

    public PagingUtils(List<K> keys, Loader<K, T> loader) {
        // Copied, so later changes to the caller's list do not shift pages; remove() edits only
        // this copy.
        this.keys = new ArrayList<>(keys);
        this.loader = loader;
    }

    public void setLoadCallback(LoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    public void setOnPageLoadedListener(OnPageLoadedListener<T> listener) {
        this.onPageLoadedListener = listener;
    }

    public List<K> getKeys() {
        return keys;
    }

    public int size() {
        return keys.size();
    }

    /**
     * The item at the index, loading its page first when needed; absent when the loader gave none.
     */
    public Optional<T> get(int index) {
        int page = index / PAGE_SIZE;
        if (!loadedPages.contains(page)) {
            loadPage(page);
        }
        // Absent both for a key the loader gave no item for and for a null item.
        return Optional.fromNullable(items.get(keys.get(index)));
    }

    private void loadPage(int page) {
        // Marked before loading, so a get() on the same page from inside the loader or a callback
        // does not load it again.
        loadedPages.add(page);
        List<K> pageKeys = new ArrayList<>(keys.subList(page * PAGE_SIZE, Math.min((page + 1) * PAGE_SIZE, keys.size())));
        if (loadCallback != null) {
            loadCallback.onLoadStart(page);
        }
        List<T> pageItems = loader.load(pageKeys);
        // Stops at the shorter list: keys past the end of the loader's items stay without an item.
        for (int i = 0; i < pageKeys.size() && i < pageItems.size(); i++) {
            items.put(pageKeys.get(i), pageItems.get(i));
        }
        if (loadCallback != null) {
            loadCallback.onLoadEnd(page);
        }
        // The listener hears of the page after the current pass on the main thread: a page loads
        // when a list asks for one of its items, while it lays itself out.
        final OnPageLoadedListener<T> listener = onPageLoadedListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onPageLoaded(pageItems));
        }
    }

    /**
     * Removes the key and its item.
     *
     * @return whether the key was there.
     */
    public boolean remove(K key) {
        items.remove(key);
        int index = keys.indexOf(key);
        if (index < 0) {
            return false;
        }
        keys.remove(index);
        // Each page from the key's on takes the first key of the next page: a page whose next page
        // was not loaded must load again.
        for (int page = index / PAGE_SIZE; (page + 1) * PAGE_SIZE <= keys.size(); page++) {
            if (!loadedPages.contains(page + 1)) {
                loadedPages.remove(Integer.valueOf(page));
            }
        }
        return true;
    }

    public void clear() {
        keys.clear();
        items.clear();
        loadedPages.clear();
    }

    /**
     * Loads the items of one page of keys, in the order of the keys.
     */
    public interface Loader<K, T> {

        /**
         * Runs synchronously on the thread that called get(); item i belongs to key i.
         */
        List<T> load(List<K> keys);
    }

    /**
     * Told when the loading of a page starts and ends.
     */
    public interface LoadCallback {

        /**
         * Called on the thread that called get(), before and after the loader runs for that page.
         */
        void onLoadStart(int page);

        void onLoadEnd(int page);
    }

    public interface OnPageLoadedListener<T> {

        /**
         * Runs on the main thread, after the page's items are already stored.
         */
        void onPageLoaded(List<T> items);
    }
}
