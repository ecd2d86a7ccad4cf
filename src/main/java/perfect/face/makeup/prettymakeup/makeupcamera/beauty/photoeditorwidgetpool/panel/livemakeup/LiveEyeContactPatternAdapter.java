/*
 * ListView-style adapter for eye contact patterns that puts a fixed "none" entry in front of the
 * patterns the base loads. Position 0 is drawn with the null-pattern layout and every other
 * position with the pattern layout. Recycled views are reused; otherwise a view of the matching
 * type is created, tagged with its position, and given its thumbnail and new badge.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

public class LiveEyeContactPatternAdapter extends BeautyModeItemAdapter{

	public LiveEyeContactPatternAdapter(final Activity activity, final BeautyMode mode) {
		super(activity, mode);
	}

	@Override
	protected void loadItems() {
		// The none entry is added before super.loadItems, so it sits at index 0, which is the
		// position getItemViewType treats as NULL; in the other order the none layout would be
		// shown for a real pattern.
		items.add(NullPatternView.nullItem);
		super.loadItems();
	}

	@Override
	public int getViewTypeCount() {
		// Two types, NULL and PATTERN, so the list keeps a separate recycle pool for the none row.
		return ViewType.values().length;
	}

	@Override
	public int getItemViewType(final int position) {
		return (position == 0? ViewType.NULL : ViewType.PATTERN).ordinal();
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final int type = getItemViewType(position);
		final PatternItemView view;
		if (convertView != null) {
			// The cast relies on the list only handing back a convertView of the same view type as
			// this position.
			view = (PatternItemView)convertView;
		} else if (type == ViewType.NULL.ordinal()) {
			view = new NullPatternView(context);
		} else {
			view = new PatternView(context);
		}

		// The tag stores the position as an Integer.
		view.setTag(Integer.valueOf(position));
		view.loadImage(controller, getItemAt(position).label);
		view.setNewIconVisible(getItemAt(position).isNew);

		return view;
	}

	private static class NullPatternView extends PatternItemView {

		/**
		 * One shared info built from Pattern.NONE when the class loads; every loadItems call adds
		 * this same instance.
		 */
		public static final PatternItemView.PatternInfo
			nullItem = new PatternInfo(YMKPrimitiveData.Pattern.NONE);

		public NullPatternView(final Context context) {
			super(context);
		}

		@Override
		protected int getLayoutId() {
			return R.layout.item_live_eye_contact_null_pattern;
		}
	}

	private static class PatternView extends PatternItemView {

		public PatternView(final Context context) {
			super(context);
		}

		@Override
		protected int getLayoutId() {
			return R.layout.item_live_eye_contact_pattern;
		}
	}

	enum ViewType {
		NULL,
		PATTERN
	}
}
