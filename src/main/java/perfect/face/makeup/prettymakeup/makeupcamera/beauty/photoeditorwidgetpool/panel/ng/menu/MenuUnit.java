package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.menu;

import android.support.v7.widget.RecyclerView;

/** The item menus of the panels (e.g. the SKU-set palette of the hair panels). */
public final class MenuUnit {
    private MenuUnit() {
    }

    /** Gives the menu's current adapter; null while the panel has not built it. */
    public interface AdapterSource {
        RecyclerView.Adapter<?> getAdapter();
    }

    /**
     * Controls one menu: redraws its rows after an edit and tells whether it shows. A menu without
     * an adapter or without rows is hidden.
     */
    public static final class MenuController {
        public enum Mode {
            SHOWN,
            HIDDEN
        }

        private final AdapterSource source;

        public MenuController(AdapterSource source) {
            this.source = source;
        }

        /**
         * The adapter is fetched on every call, so a menu shows as soon as its adapter exists and
         * has rows.
         */
        public Mode getMode() {
            final RecyclerView.Adapter<?> adapter = source.getAdapter();
            return adapter == null || adapter.getItemCount() == 0 ? Mode.HIDDEN : Mode.SHOWN;
        }

        /** Redraws the menu's rows, e.g. after the colours of an item were edited. */
        public void refresh() {
            final RecyclerView.Adapter<?> adapter = source.getAdapter();
            // Until the panel builds its adapter there is nothing to redraw, so refresh does
            // nothing.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
