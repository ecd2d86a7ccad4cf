/*
 * Manages a row of mutually exclusive feature tabs inside a root view, each Tab tied to a view by
 * its id. Subclasses supply the tabs through getTabs, which every method calls afresh, so it
 * should return the same tabs in the same order. bindTabs must run before clicks do anything; a
 * click on an unselected tab selects it as a user action and sends a CHANGE_TAB event. selectTab
 * makes the same selection without the event. Selection lives only in each view's selected flag,
 * which getSelectedTabIndex reads back.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import android.view.View;

import com.pf.common.utility.ViewGroupHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKFeatureRoomOperationEvent;

public abstract class FeatureTabUnit {

    protected abstract List<Tab> getTabs();

    /**
     * Names sent as the tab value in operation events; only COLOR and PATTERN have Tab classes
     * here.
     */
    public enum FeatureTab {
        COLOR(
            "color"),
        PATTERN(
            "pattern"),
        EYELASHES(
            "eyelashes"),
        MASCARA(
            "mascara"),
        PALETTE(
            "palette"),
        TEXTURE(
            "texture"),
        STYLE(
            "style");

        private final String name;

        FeatureTab(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public abstract static class ColorTab extends Tab {
        protected ColorTab() {
            super(R.id.room_tab_color);
        }

        @Override
        protected String getFeatureName() {
            return FeatureTab.COLOR.getName();
        }
    }

    /**
     * Subclasses must implement onTabSelected; the tab's view is found under the root view by
     * viewId.
     */
    public abstract static class Tab implements TabSelectionListener {

        /**
         * Tabs are matched by this id in indexOfTab and setTabSelected, so two tabs sharing an id
         * would both match.
         */
        final int viewId;

        public Tab(final int viewId) {
            this.viewId = viewId;
        }

        protected abstract String getFeatureName();

    }

    public abstract static class PatternTab extends Tab {
        protected PatternTab() {
            super(R.id.room_tab_pattern);
        }

        @Override
        protected String getFeatureName() {
            return FeatureTab.PATTERN.getName();
        }
    }

    /**
     * Callback of a tab that gets selected.
     */
    interface TabSelectionListener {

        /**
         * Notify the tab that it has been selected, either by a click or
         * programmatically.
         */
        void onTabSelected(View tabView, int tabIndex, boolean clicked);
    }

    private final View rootView;

    protected FeatureTabUnit(View rootView) {
        this.rootView = rootView;
    }

    /**
     * Each tab's view must exist under rootView, otherwise findViewById returns null and setting
     * the listener throws. Calling this again replaces the earlier listeners.
     */
    public void bindTabs() {
        for (final Tab tab : getTabs()) {
            rootView.findViewById(tab.viewId)
                .setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clicking the tab that is already selected does nothing and sends no
                            // event.
                            if (!v.isSelected()) {
                                setTabSelected(tab, true);
                                new YMKFeatureRoomOperationEvent.Builder(
                                    YMKFeatureRoomOperationEvent.Operation.CHANGE_TAB)
                                    .setTab(tab.getFeatureName())
                                    .send();
                            }
                        }
                    });
        }
    }

    /**
     * Same as {@link #bindTabs()}.
     */
    public void init() {
        bindTabs();
    }

    public void selectTab(final Tab tab) {
        setTabSelected(tab, false);
    }

    /**
     * Same as {@link #selectTab(Tab)}.
     */
    public void select(final Tab tab) {
        selectTab(tab);
    }

    /**
     * Selects the given tab and deselects all the others.
     *
     * @param tabToSelect the tab to select
     */
    private void setTabSelected(final Tab tabToSelect, final boolean byUser) {
        final List<Tab> tabs = getTabs();
        final ViewGroupHelper vg = getTabViews(tabs);

        for (final View tabView : vg) {
            if (tabView.getId() == tabToSelect.viewId) {
                // The listener runs before its view is marked selected, and views later in the
                // list are still unchanged, so selection read inside onTabSelected is partial. The
                // index comes from List.indexOf, which uses equals (identity unless a subclass
                // overrides it), unlike indexOfTab, which compares view ids.
                tabToSelect.onTabSelected(tabView, tabs.indexOf(tabToSelect), byUser);
                tabView.setSelected(true);
            } else {
                tabView.setSelected(false);
            }
        }
    }

    /**
     * Collects the views in tab order for iteration; a view that is not found is added as null.
     */
    private ViewGroupHelper getTabViews(final Iterable<Tab> tabs) {
        final Collection<View> tabViews = new ArrayList<>();
        for (Tab tab :
            tabs) {
            tabViews.add(findTabView(tab));
        }
        return ViewGroupHelper.of(tabViews);
    }

    /**
     * Same as {@link #findTabView(Tab)}.
     */
    public View getTabView(final FeatureTabUnit.Tab tab) {
        return findTabView(tab);
    }

    public View findTabView(final FeatureTabUnit.Tab tab) {
        return rootView.findViewById(tab.viewId);
    }

    /**
     * @return the index of the tab with certain ID
     */
    public int indexOfTab(Tab tab) {
        // Matches on view id, so a different Tab object with the same id finds the same index; -1
        // when none matches.
        final List<Tab> tabs = getTabs();

        for (int index = 0; index < tabs.size(); index++) {
            if (tabs.get(index).viewId == tab.viewId) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Index of the first tab whose view is selected, or -1 before any selection has been made.
     */
    public int getSelectedTabIndex() {
        List<Tab> tabs = getTabs();
        for (int i = 0; i < tabs.size(); ++i) {
            if (rootView.findViewById(tabs.get(i).viewId).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same as {@link #getSelectedTabIndex()}.
     */
    public int getSelectedIndex() {
        return getSelectedTabIndex();
    }

    /**
     * Disabled views get no clicks, so this also stops the listeners set by bindTabs from firing.
     */
    public void setTabsEnabled(final boolean tabsEnabled) {
        for (final View v : getTabViews(getTabs())) {
            v.setEnabled(tabsEnabled);
        }
    }
}
