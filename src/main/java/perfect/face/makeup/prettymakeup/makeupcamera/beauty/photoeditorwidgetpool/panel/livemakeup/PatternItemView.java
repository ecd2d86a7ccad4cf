/*
 * Checkable grid cell for a pattern: it inflates the layout that getLayoutId names into itself,
 * then keeps its thumbnail ImageView and new-badge view. The Checkable methods are mapped onto the
 * view's selected state. PatternInfo holds the pattern fields a cell needs, copied when it is
 * built.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pf.ymk.model.YMKPrimitiveData;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ImageLoader2;

public class PatternItemView extends RelativeLayout implements Checkable {

	public PatternItemView(final Context context) {
		super(context);
		// getLayoutId is virtual and is called from this constructor, so a subclass override runs
		// before that subclass's fields are set; the overrides shown only return a constant.
		initViews(context);
	}

	private void initViews(final Context context) {
		LayoutInflater.from(context).inflate(getLayoutId(), this);
		// Either lookup gives null if the inflated layout lacks that id, which is why loadImage
		// and setNewIconVisible check for null.
		image = (ImageView)findViewById(R.id.panel_beautify_template_button_image);
		newIcon = findViewById(R.id.panel_beautify_template_new_icon);
	}

	public void loadImage(final ImageLoader2 loader, final String path) {
		if (image != null) {
			// Clears any previous picture before the loader fills the view, so a reused cell does
			// not keep showing another pattern.
			image.setImageBitmap(null);
			loader.loadUrlInto(path, image);
		}
	}

	public void setNewIconVisible(final boolean isVisible) {
		if (newIcon != null) {
			// GONE also removes the badge's space from the layout.
			final int vis = (isVisible) ? View.VISIBLE : View.GONE;
			newIcon.setVisibility(vis);
		}
	}

	@Override
	public void setChecked(final boolean checked) {
		// Checked is stored as selected, so state_selected drawables reflect the checked state.
		setSelected(checked);
	}

	@Override
	public boolean isChecked() {
		return isSelected();
	}

	@Override
	public void toggle() {
		setSelected(!isSelected());
	}

	/**
	 * Default layout, which subclasses replace.
	 */
	protected int getLayoutId() {
		return R.layout.item_live_pattern;
	}

	private View newIcon;

	protected ImageView image;

	/**
	 * Snapshot of a pattern's label (the picture its cell shows), path, source type and new flag
	 * taken at construction; only isNew can change afterwards.
	 */
	public static class PatternInfo {

		public PatternInfo(final YMKPrimitiveData.Pattern info) {
			label = info.getThumbnail();
			path = info.getPath();
			sourceType = info.getSourceType();
			isNew = info.isNew();
		}

		public final String label;
		public final String path;
		public final YMKPrimitiveData.SourceType sourceType;

		/**
		 * The only mutable field; the other fields are final and fixed at construction.
		 */
		public boolean isNew;
	}
}
