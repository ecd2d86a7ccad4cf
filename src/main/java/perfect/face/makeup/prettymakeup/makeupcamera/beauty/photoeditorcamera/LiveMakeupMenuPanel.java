/*
 * Shows the live camera's makeup menu as a list of category tiles, each with an icon, a title and
 * an optional red dot. When the fragment's activity is created, the panel zeroes its margins if
 * opened from a consultation and builds a FlexibleAdapter over its items. If no categories were
 * set earlier, it uses the defaults that categoryPickerView also offers. It then reads the
 * eyebrow-tip preference on an IO thread and applies it on the main thread. A tap clears the
 * eyebrow red dot once and persists that, then selects the tapped category in categoryPickerView.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.rx.RxErrorHandler;
import com.pf.common.utility.CollectionHelper;
import com.pf.common.utility.LifecycleChecker;
import com.pf.ymk.model.BeautyMode;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;

public class LiveMakeupMenuPanel extends LiveMakeupPanel implements FlexibleAdapter.OnItemClickListener {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.panel_live_cam_makeup_menu, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adjustLayoutMargins();
        setupRecycler();
    }

    @Override
    public void reset() {

    }

    @Override
    public View getPanelView() {
        return rootView;
    }

    @Override
    public String getScreenName() {
        return "LiveMakeupMenu";
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Override
    public boolean canClose() {
        return true;
    }

    @Override
    public String getPanelName() {
        return "";
    }

    @Override
    public View getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onFling(final FlingGestureListener.Direction direction) {
    }

    /** The menu lets gestures pass on to the camera. */
    @Override
    public boolean consumesGesture() {
        return false;
    }

    @Override
    public void onGestureEnd() {
    }

    @Override
    protected VideoConsultationPanelButtonUnit.Type getButtonType() {
        // From a consultation the panel asks for NO_BUTTON, otherwise NONE.
        return fromConsultation ? VideoConsultationPanelButtonUnit.Type.NO_BUTTON : VideoConsultationPanelButtonUnit.Type.NONE;
    }

    public void setVideoMode(final boolean videoMode) {
        // The flag is static, so it changes the tile border for every instance of this panel, not
        // only this one.
        LiveMakeupMenuPanel.videoMode = videoMode;

        if (adapter != null) {
            // A rebind is enough because bindViewHolder reads videoMode each time a tile is bound.
            adapter.notifyDataSetChanged();
        }
    }

    public void setCategories(final List<LiveCategoryCtrl.LiveCategory> categories) {
        // Each call replaces the list with fresh items, so red-dot flags set on earlier items are
        // lost.
        items = new ArrayList<>();
        for (LiveCategoryCtrl.LiveCategory category : categories) {
            items.add(new LiveMakeupItem(category));
        }
        // Before setupRecycler has run there is no adapter yet, and setupRecycler will wrap this
        // list when it does.
        if (adapter != null) {
            adapter.updateDataSet(items, false);
        }
    }

    @Override
    public boolean onItemClick(final View view, final int position) {
        // The click handler is passed through the callback set's wrap and run with the clicked
        // view, rather than being called directly.
        support.getCallbackSet().wrap((View.OnClickListener) v -> handleItemClick(position, v)).onClick(view);
        return false;
    }

    private void handleItemClick(final int position, final View v) {
        // The eyebrow check runs before the selection so it reads the tapped item at the same
        // position.
        markEyeBrowTipShown(items, position);
        categoryPickerView.selectCategory(items.get(position).getCategory());
    }

    private void loadEyeBrowPreference(final Iterable<LiveMakeupItem> items) {
        // The disposable is registered with support, and any error goes to RxErrorHandler.DEFAULT
        // instead of the menu.
        support.addDisposable(Single.fromCallable(LiveMakeupMenuPanel::readEyeBrowPreference)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eyeBrowTipShown -> applyEyeBrowPreference(items, eyeBrowTipShown), RxErrorHandler.DEFAULT));
    }

    private static Boolean readEyeBrowPreference() throws Exception {
        return PreferenceHelper.isEyeBrowTipShown();
    }

    /**
     * Runs on the main thread after the preference read, which may happen after the adapter was
     * built, hence the rebind at the end.
     */
    private void applyEyeBrowPreference(final Iterable items, final Boolean eyeBrowTipShown) throws Exception {
        this.eyeBrowTipShown = eyeBrowTipShown;
        for (final LiveMakeupItem item : (Iterable<LiveMakeupItem>) items) {
            switch (item.category) {
                case EYE_BROW:
                    // For example, a stored value of false means the tip was never seen, so the
                    // eyebrow tile shows its red dot.
                    item.setRedDotVisible(! eyeBrowTipShown);
                    break;
                default:
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // The eyebrow item keeps its red dot until it has been tapped once.
    private void markEyeBrowTipShown(final List<LiveMakeupItem> items, final int position) {
        // Acts only on the first eyebrow tap while the tip is unseen; further taps and other
        // categories leave both the flag and the preference alone.
        if (! eyeBrowTipShown && LiveCategoryCtrl.LiveCategory.EYE_BROW == items.get(position).category) {
            eyeBrowTipShown = true;
            items.get(position).setRedDotVisible(false);
            PreferenceHelper.setEyeBrowTipShown();
        }
    }

    /**
     * Holds one category and its red-dot state; reads the panel's videoMode and resources when
     * bound, which is why it is an inner class.
     */
    private final class LiveMakeupItem extends AbstractFlexibleItem<LiveMakeupViewHolder> {
        private final LiveCategoryCtrl.LiveCategory category;
        private boolean redDotVisible;

        LiveMakeupItem(final LiveCategoryCtrl.LiveCategory category) {
            this.category = category;
        }

        @Override
        public int getLayoutRes() { return R.layout.unit_live_makeup_menu_item; }

        @Override
        public boolean equals(final Object o) {
            // Two items are equal when they hold the same category, so the adapter treats items as
            // identified by category alone.
            return o instanceof LiveMakeupItem && category == ((LiveMakeupItem) o).category;
        }

        @Override
        public LiveMakeupViewHolder createViewHolder(final View view, final FlexibleAdapter<IFlexible> adapter) {
            return new LiveMakeupViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(final FlexibleAdapter<IFlexible> adapter, final LiveMakeupViewHolder holder, final int position, final List<Object> payloads) {
            // An icon of -1 marks a category without an icon, and the drawable is cleared so a
            // recycled view does not keep the previous tile's icon.
            if (getCategoryIcon(getCategory()) != - 1) {
                holder.imageView.setImageResource(getCategoryIcon(getCategory()));
            } else {
                holder.imageView.setImageDrawable(null);
            }
            // The border depends on the static videoMode, so a videoMode change shows up at the
            // next bind.
            holder.imageView.setBackground(getResources().getDrawable(videoMode ? R.drawable.live_cam_feature_icon_border_video : R.drawable.live_cam_feature_icon_border));
            holder.nameView.setText(getCategoryTitle(getCategory()));
            // INVISIBLE rather than GONE keeps the dot's space in the layout, so tiles keep the
            // same size with or without the dot.
            holder.redDotView.setVisibility(redDotVisible ? View.VISIBLE : View.INVISIBLE);
        }

        void setRedDotVisible(final boolean visible) {
            this.redDotVisible = visible;
        }

        public LiveCategoryCtrl.LiveCategory getCategory() {
            return category;
        }
    }

    /**
     * Looks up the tile's three views once when the holder is created, so each bind only sets
     * their content.
     */
    private final class LiveMakeupViewHolder extends FlexibleViewHolder {
        private final ImageView imageView;
        private final TextView nameView;
        private final View redDotView;

        LiveMakeupViewHolder(final View itemView, final FlexibleAdapter adapter) {
            super(itemView, adapter);
            imageView = itemView.findViewById(R.id.liveMakeupImage);
            nameView = itemView.findViewById(R.id.liveMakeupName);
            redDotView = itemView.findViewById(R.id.liveMakeupRedDot);
        }
    }

    /**
     * The order here is the menu's order, because retainAll in setupRecycler keeps the surviving
     * entries in this sequence.
     */
    public static final List<LiveCategoryCtrl.LiveCategory> DEFAULT_CATEGORIES = ImmutableList.of(
            LiveCategoryCtrl.LiveCategory.FOUNDATION,
            LiveCategoryCtrl.LiveCategory.BLUSH,
            LiveCategoryCtrl.LiveCategory.LIP_COLOR,
            LiveCategoryCtrl.LiveCategory.EYE_LINER,
            LiveCategoryCtrl.LiveCategory.EYELASHES,
            LiveCategoryCtrl.LiveCategory.EYE_SHADOW,
            LiveCategoryCtrl.LiveCategory.EYE_BROW,
            LiveCategoryCtrl.LiveCategory.EYE_CONTACT,
            LiveCategoryCtrl.LiveCategory.CONTOUR,
            LiveCategoryCtrl.LiveCategory.HIGHLIGHT
    );

    private void setupRecycler() {
        // Stops before any view work unless both the activity and this fragment pass the lifecycle
        // check.
        if (! LifecycleChecker.allOf(LifecycleChecker.forActivity(getActivity()), LifecycleChecker.forFragment(this)).pass()) {
            return;
        }

        // Defaults are used only when nothing was set earlier, and only in that case is the
        // eyebrow preference loaded.
        if (CollectionHelper.isNullOrEmpty((Collection<?>)items)) {
            final List<LiveCategoryCtrl.LiveCategory> defaultCategories = Lists.newArrayList(DEFAULT_CATEGORIES);
            // Drops defaults the picker does not offer; for example, if the picker lacks CONTOUR
            // and HIGHLIGHT, the menu shows eight tiles.
            defaultCategories.retainAll(categoryPickerView.getCategories());
            setCategories(defaultCategories);
            loadEyeBrowPreference(items);
        }

        // The adapter wraps the items list built above or set earlier by setCategories.
        adapter = new FlexibleAdapter<>(items);
        adapter.addListener(this);
        recyclerView = rootView.findViewById(R.id.live_makeup_menu_recycler_view);
        recyclerView.setAdapter(adapter);
    }

    private void adjustLayoutMargins() {
        // Outside a consultation the margins from the layout are kept.
        if (fromConsultation) {
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)rootView.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            rootView.requestLayout();
        }
    }

    private int getCategoryTitle(final LiveCategoryCtrl.LiveCategory category) {
        // Categories without a case here get the empty string as their title.
        switch (category) {
            case EFFECTS:
                return R.string.bottomToolBarTab_EFFECTS;
            case LOOKS:
                return R.string.bottomToolBarTab_LOOKS;
            case HAIR:
                return R.string.bottomToolBarTab_HAIR;
            case EYE_LINER:
                return R.string.beautifier_eye_lines;
            case EYELASHES:
                return R.string.beautifier_eye_lashes;
            case MASCARA:
                return R.string.eyelashes_category_mascara;
            case EYE_SHADOW:
                return R.string.beautifier_eye_shadow;
            case LIP_COLOR:
                return R.string.beautifier_lip_stick;
            case BLUSH:
                return R.string.beautifier_complexion;
            case EYE_BROW:
                return R.string.beautifier_eye_brow;
            case EYE_CONTACT:
                return R.string.beautifier_eye_contact;
            case FOUNDATION:
                return R.string.beautifier_skin_whiten;
            case HAIR_COLOR:
                return R.string.beautifier_hair_color;
            case HIGHLIGHT:
                return R.string.beautifier_face_highlight;
            case CONTOUR:
                return R.string.beautifier_face_contour;
            case NONE:
                return R.string.empty_string;
            default:
                return R.string.empty_string;
        }
    }

    /**
     * Returns -1 for categories with no icon here, such as EFFECTS, LOOKS or HAIR, and
     * bindViewHolder checks for that value.
     */
    private int getCategoryIcon(LiveCategoryCtrl.LiveCategory cat) {
        switch(cat) {
            case FOUNDATION:
                return R.drawable.icon_makeup_foundation;
            case BLUSH:
                return R.drawable.icon_makeup_blush;
            case LIP_COLOR:
                return R.drawable.icon_makeup_lipcolor;
            case EYE_LINER:
                return R.drawable.icon_makeup_eyeliner;
            // EYELASHES and MASCARA share one icon.
            case EYELASHES:
            case MASCARA:
                return R.drawable.icon_makeup_eyelashes;
            case EYE_SHADOW:
                return R.drawable.icon_makeup_eyeshadow;
            case EYE_BROW:
                return R.drawable.icon_makeup_eyebrow;
            case EYE_CONTACT:
                return R.drawable.icon_makeup_eyecolor;
            case HIGHLIGHT:
                return R.drawable.btn_cam_mkmenu_highlight;
            case CONTOUR:
                return R.drawable.btn_cam_mkmenu_contour;
            default:
                return - 1;
        }
    }

    /**
     * Set in onCreateView and used later for layout params and to find the recycler.
     */
    private View rootView;
    /**
     * Stays null until setupRecycler runs, so getRecyclerView returns null before then.
     */
    private RecyclerView recyclerView;
    /**
     * Static, so it is shared by all instances and outlives any one panel.
     */
    private static boolean videoMode;
    /**
     * Null until setupRecycler runs; setVideoMode, setCategories and applyEyeBrowPreference all
     * check for that.
     */
    private FlexibleAdapter<LiveMakeupItem> adapter;
    /**
     * Null until the first setCategories, which setupRecycler calls when nothing was set before
     * it.
     */
    private List<LiveMakeupItem> items;
    /**
     * Set from the stored preference and then set to true on the first eyebrow tap, so the
     * preference is written at most once per panel.
     */
    private boolean eyeBrowTipShown;
}
