/*
 * Builds the pages of a tutorial pager from serializable page descriptions. TutorialAdapter holds
 * a list of Tutorial values, and each getItem call creates a new fragment whose arguments carry
 * one of them; onCreateView reads it back to fill the image or background colour, icon, title,
 * description and text colour. A position past the list passes null, which gives the empty
 * trailing page that getCount counts only after enableLastFragment. setViewPager has to be called
 * before setOnPageChangeListener, or the listener is never attached.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/**
 * One page of the opening tutorial: a picture (or a plain colour in background mode), the app icon,
 * a title and a description.
 */
public class TutorialContentFragment extends Fragment {

    private static final String ARG_TUTORIAL = "TUTORIAL";

    /**
     * The Tutorial goes into the arguments bundle as a Serializable, so a fragment the state
     * adapter recreates still finds it; a null value is stored as well and read back as the empty
     * page.
     */
    static TutorialContentFragment newInstance(@Nullable Tutorial tutorial) {
        TutorialContentFragment fragment = new TutorialContentFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TUTORIAL, tutorial);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tutorial_content, container, false);
        // A fragment without arguments is treated like a null tutorial and shows the empty page.
        Tutorial tutorial = getArguments() == null ? null : (Tutorial) getArguments().getSerializable(ARG_TUTORIAL);
        ImageView image = root.findViewById(R.id.tutorialContentImage);
        View icon = root.findViewById(R.id.tutorialContentIcon);
        TextView title = root.findViewById(R.id.tutorialContentTitle);
        TextView description = root.findViewById(R.id.tutorialContentDescription);
        if (tutorial == null) {
            // The page after the last tutorial is empty, so what lies behind the pager shows.
            icon.setVisibility(View.GONE);
            return root;
        }
        // In background mode imageResId is read as a colour resource and the ImageView is left
        // without an image.
        if (tutorial.backgroundMode) {
            root.setBackgroundColor(ContextCompat.getColor(root.getContext(), tutorial.imageResId));
        } else {
            image.setImageResource(tutorial.imageResId);
        }
        icon.setVisibility(tutorial.showIcon ? View.VISIBLE : View.GONE);
        title.setText(tutorial.titleResId);
        // With a null descriptionResId the description view keeps the text the layout gives it.
        if (tutorial.descriptionResId != null) {
            description.setText(tutorial.descriptionResId);
        }
        // The field defaults to 0, so 0 means no colour was set and the layout's text colours
        // stay.
        if (tutorial.textColorResId != 0) {
            int color = ContextCompat.getColor(root.getContext(), tutorial.textColorResId);
            title.setTextColor(color);
            description.setTextColor(color);
        }
        return root;
    }

    /** What one tutorial page shows. */
    public static class Tutorial implements Serializable {
        private static final long serialVersionUID = 1L;

        final int imageResId;
        @Nullable
        final Integer descriptionResId;
        final int titleResId;
        /**
         * These three fields are set after construction by the chained setters below; the icon
         * shows unless setShowIcon(false) is called.
         */
        boolean backgroundMode;
        boolean showIcon = true;
        int textColorResId;

        /**
         * @param imageResId       the picture, or the colour in background mode
         * @param descriptionResId the text under the title; null for none
         * @param titleResId       the title
         */
        public Tutorial(int imageResId, @Nullable Integer descriptionResId, int titleResId) {
            this.imageResId = imageResId;
            this.descriptionResId = descriptionResId;
            this.titleResId = titleResId;
        }

        /** The image resource is a colour that fills the page. */
        public Tutorial setBackgroundMode() {
            backgroundMode = true;
            return this;
        }

        public Tutorial setShowIcon(boolean showIcon) {
            this.showIcon = showIcon;
            return this;
        }

        public Tutorial setTextColor(int colorResId) {
            textColorResId = colorResId;
            return this;
        }
    }

    /**
     * The pages of the tutorial, and after them an empty last page that the pager only reaches once
     * {@link #enableLastFragment()} was called.
     */
    public static class TutorialAdapter extends FragmentStatePagerAdapter {
        private final List<Tutorial> tutorials = new ArrayList<>();
        private boolean lastFragmentEnabled;
        /**
         * Kept only so page change listeners can be attached to it later.
         */
        private ViewPager viewPager;

        public TutorialAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setViewPager(ViewPager viewPager) {
            this.viewPager = viewPager;
        }

        public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
            // Without a pager set first, the listener is dropped without any error.
            if (viewPager != null) {
                viewPager.addOnPageChangeListener(listener);
            }
        }

        public void addTutorial(Tutorial tutorial) {
            tutorials.add(tutorial);
            // Each add notifies the pager, so the new page is counted at once.
            notifyDataSetChanged();
        }

        public void enableLastFragment() {
            // Only the first call notifies the pager; later calls change nothing.
            if (!lastFragmentEnabled) {
                lastFragmentEnabled = true;
                notifyDataSetChanged();
            }
        }

        @Override
        public Fragment getItem(int position) {
            // For example, with 3 tutorials and the last page enabled, getCount is 4, and position
            // 3 yields newInstance(null), the empty page.
            return newInstance(position < tutorials.size() ? tutorials.get(position) : null);
        }

        @Override
        public int getCount() {
            return tutorials.size() + (lastFragmentEnabled ? 1 : 0);
        }
    }
}
