package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache;

import com.pf.common.cache.provider.EarringsPanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupTreeResponse;

/**
 * Holds the makeup tree (categories and their items) that the server sent for each way of showing
 * makeup, with the server versions it was built from.
 */
public enum MakeupItemTreeManager {
    INSTANCE;

    /** Which makeup the tree is for: everything, the live camera, or the editor. */
    public enum DisplayMakeupType {
        All, Live, Edit;

        /** The cache that keeps the server's tree of this type. */
        public EarringsPanel getCache() {
            // All falls through to default and uses the full tree.
            switch (this) {
                case Live:
                    return CacheProviders.JSONCacheProviders.INSTANCE.liveTree;
                case Edit:
                    return CacheProviders.JSONCacheProviders.INSTANCE.editTree;
                default:
                    return CacheProviders.JSONCacheProviders.INSTANCE.fullTree;
            }
        }
    }

    /** An item of the tree: its id, guid and last-modified time. */
    public static final class ItemNode {
        public final long id;
        public final String guid;
        public final long lastModified;

        ItemNode(long id, String guid, long lastModified) {
            this.id = id;
            this.guid = guid;
            this.lastModified = lastModified;
        }
    }

    /** A category of the tree: its id, version (last-modified time), items and sub-categories. */
    public static final class CategoryNode {
        public final long id;
        public final long version;
        public final List<ItemNode> items;
        public final List<CategoryNode> subCategories;

        CategoryNode(long id, long version, List<ItemNode> items, List<CategoryNode> subCategories) {
            this.id = id;
            this.version = version;
            this.items = items;
            this.subCategories = subCategories;
        }
    }

    private static final class Tree {
        final long statusVersion;
        final long treeVersion;
        final List<CategoryNode> categories;

        Tree(long statusVersion, long treeVersion, List<CategoryNode> categories) {
            this.statusVersion = statusVersion;
            this.treeVersion = treeVersion;
            this.categories = categories;
        }
    }

    /**
     * Keyed by type. Every access goes through a synchronized method of this instance.
     */
    private final Map<DisplayMakeupType, Tree> trees = new EnumMap<>(DisplayMakeupType.class);

    /**
     * Whether the tree of the type was built from the given status version and tree version.
     */
    public synchronized boolean isUpToDate(DisplayMakeupType type, long statusVersion, long treeVersion) {
        Tree tree = trees.get(type);
        return tree != null && tree.statusVersion == statusVersion && tree.treeVersion == treeVersion;
    }

    /**
     * Keeps the tree of the type, with the versions of the status it came with. A null tree keeps
     * no categories.
     */
    public synchronized void updateTree(DisplayMakeupType type, CategoryListResponse status, MakeupTreeResponse.MakeupTree tree) {
        // A missing status or version is stored as Long.MAX_VALUE, so isUpToDate then matches only
        // a caller passing Long.MAX_VALUE too.
        long statusVersion = status != null && status.getMakeupStatus() != null ? status.getMakeupStatus().getVersion() : Long.MAX_VALUE;
        long treeVersion = status != null && status.getTreeVersion() != null ? status.getTreeVersion().getValue() : Long.MAX_VALUE;
        // Recording an empty tree still marks the versions, so isUpToDate can be true with no
        // categories.
        List<CategoryNode> categories = tree != null ? toNodes(tree.getCategories()) : Collections.<CategoryNode>emptyList();
        trees.put(type, new Tree(statusVersion, treeVersion, categories));
    }

    /**
     * Builds the nodes recursively, one level per sub-category depth. A null list gives an empty
     * list, and null categories or items are skipped.
     */
    private static List<CategoryNode> toNodes(List<MakeupTreeResponse.MakeupCategory> categories) {
        List<CategoryNode> nodes = new ArrayList<>();
        if (categories == null) {
            return nodes;
        }
        for (MakeupTreeResponse.MakeupCategory category : categories) {
            if (category == null) {
                continue;
            }
            List<ItemNode> items = new ArrayList<>();
            if (category.getItems() != null) {
                for (MakeupTreeResponse.MakeupItem item : category.getItems()) {
                    if (item != null) {
                        items.add(new ItemNode(item.getMkId(), item.getGuid(), item.getLastModified()));
                    }
                }
            }
            nodes.add(new CategoryNode(category.getCategoryId(), category.getLastModified(), items,
                    toNodes(category.getSubCategories())));
        }
        return nodes;
    }

    /** For each category of every tree, the number of its items (those of its sub-categories too). */
    public synchronized Map<Long, Long> getSizeMap() {
        Map<Long, Long> sizes = new HashMap<>();
        // When the same category id appears in several trees, put overwrites it. The last tree in
        // EnumMap order (All, Live, Edit) wins, unlike getNewBadgeStates, which keeps the maximum.
        for (Tree tree : trees.values()) {
            for (CategoryNode node : tree.categories) {
                putSizes(node, sizes);
            }
        }
        return sizes;
    }

    /**
     * Returns the count including descendants: 2 own items plus a sub-category holding 3 gives 3
     * for the sub-category and 5 here.
     */
    private static long putSizes(CategoryNode node, Map<Long, Long> sizes) {
        long size = node.items.size();
        for (CategoryNode sub : node.subCategories) {
            size += putSizes(sub, sizes);
        }
        sizes.put(node.id, size);
        return size;
    }

    /**
     * For each category of every tree, the newest last-modified time of its items (those of its
     * sub-categories too): what is newer than the time a user saw is new to the user.
     */
    public synchronized Map<Long, Long> getNewBadgeStates() {
        Map<Long, Long> newest = new HashMap<>();
        for (Tree tree : trees.values()) {
            for (CategoryNode node : tree.categories) {
                putNewest(node, newest);
            }
        }
        return newest;
    }

    private static long putNewest(CategoryNode node, Map<Long, Long> newest) {
        // Starts at 0, so a category with no items anywhere below it records 0.
        long max = 0L;
        for (ItemNode item : node.items) {
            max = Math.max(max, item.lastModified);
        }
        for (CategoryNode sub : node.subCategories) {
            max = Math.max(max, putNewest(sub, newest));
        }
        Long old = newest.get(node.id);
        // Merges with the value from an earlier tree by maximum: 250 in one tree and 400 in
        // another give 400.
        newest.put(node.id, old != null ? Math.max(old, max) : max);
        return max;
    }

    /** Forgets every tree, so the next request builds them again. */
    public synchronized void cleanCache() {
        // After this, isUpToDate is false for every type until updateTree runs again.
        trees.clear();
    }
}
