/*
 * ListView-style adapter for eyebrow patterns in live makeup. loadItems replaces the base loading:
 * it looks up each id from collectIds(mode) in PanelDataCenter and keeps only the patterns whose
 * support mode is live. getView reuses or creates a pattern cell, tags it with its position, and
 * loads its thumbnail and new badge.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;

class LiveEyebrowPatternAdapter extends BeautyModeItemAdapter {

	public LiveEyebrowPatternAdapter(final Activity activity) {
		super(activity, BeautyMode.EYE_BROW);
	}


	@Override
	public int getViewTypeCount() {
		// Reports two types, ORIGINAL and PATTERN, from the ViewType enum.
		return ViewType.values().length;
	}

	@Override
	public int getItemViewType(final int position) {
		// Every position reports PATTERN (ordinal 1).
		return ViewType.PATTERN.ordinal();
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final int type = getItemViewType(position);
		final PatternItemView view;
		if (convertView != null) {
			view = (PatternItemView)convertView;
		} else if (type == ViewType.ORIGINAL.ordinal()) {
			view = new OriginalPatternView(context);
		} else {
			view = new PatternView(context);
		}

		view.setTag(Integer.valueOf(position));
		view.loadImage(controller, getItemAt(position).label);
		view.setNewIconVisible(getItemAt(position).isNew);

		return view;
	}

	// Keeps only the patterns usable in live makeup.
	@Override
	protected void loadItems() {
		// Does not call super.loadItems; the items list gets only what this loop adds.
		final List<String> ids = collectIds(mode);
		for (int i = 0; i < ids.size(); i++) {
			final YMKPrimitiveData.Pattern pattern = PanelDataCenter.getPattern(ids.get(i));
			// For example, with ids a, b and c, where b has no pattern and c is not live, only a
			// becomes an item.
			if(null != pattern && pattern.getSupportMode().isLive()) {
				items.add(new PatternItemView.PatternInfo(pattern));
			}
		}
	}

	private static class OriginalPatternView extends PatternItemView {

		public OriginalPatternView(final Context context) {
			super(context);
		}

		@Override
		protected int getLayoutId() {
			return R.layout.item_live_eyebrow_original_pattern;
		}
	}

	private static class PatternView extends PatternItemView {

		public PatternView(final Context context) {
			super(context);
		}

		@Override
		protected int getLayoutId() {
			return R.layout.item_live_pattern;
		}
	}

	enum ViewType {
		ORIGINAL,
		PATTERN
	}
}
