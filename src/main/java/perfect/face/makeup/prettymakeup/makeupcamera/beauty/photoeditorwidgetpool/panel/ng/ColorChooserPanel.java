/*
 * Drives a row of colour slots found under a root view: a Builder gathers the slot and indicator
 * ids, the click listener, the drawables, the label colours and the positions, and build()
 * resolves every view at once. Callers fill slots with setColors or setImages, which show one slot
 * per entry and hide the rest. They mark one slot with select and one indicator with
 * showIndicator. A click clears every selection and indicator, then hands the slot index and its
 * earlier state to the listener, which must call select itself to keep a selection. Selection
 * lives only in each slot view's activated flag, and getSelectedIndex reads it back from the
 * views.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.collect.ImmutableList;
import com.makeramen.roundedimageview.RoundedImageView;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

import ui.RoundedColorView;
import ui.StrokeTextView;

public final class ColorChooserPanel {

	/**
	 * Default slot ids in slot order; the position of an id in this list becomes the slot index
	 * passed to the click listener and used by select.
	 */
	public static final List<Integer> COLOR_CHOOSER_IDS = ImmutableList.of(
			R.id.colorChooser1,
			R.id.colorChooser2,
			R.id.colorChooser3,
			R.id.colorChooser4,
			R.id.colorChooser5
	);

	/**
	 * Same as {@link #COLOR_CHOOSER_IDS}: the colour view ids of a chooser row.
	 */
	public static final List<Integer> COLOR_VIEW_IDS = COLOR_CHOOSER_IDS;

	/**
	 * Default indicator ids; indicator i is paired with slot i only by its position in the list,
	 * through showIndicator(i).
	 */
	public static final List<Integer> COLOR_ARROW_IDS = ImmutableList.of(
			R.id.colorArrow1,
			R.id.colorArrow2,
			R.id.colorArrow3,
			R.id.colorArrow4,
			R.id.colorArrow5
	);

	/**
	 * One wrapper per slot id, in id order, fixed at construction; its size sets how many slots
	 * every fill and selection method walks.
	 */
	private final List<ColorChooserItem> items;
	private final View root;
	/**
	 * Indicator views in arrow-id order; they are hidden at construction and again by every click,
	 * reset and showIndicator call.
	 */
	private final List<View> indicatorViews;

	/**
	 * Handed out by pickDrawable for gradient colours.
	 */
	private final Drawable activeDrawable;
	/**
	 * Handed out by pickDrawable for plain colours.
	 */
	private final Drawable inactiveDrawable;
	private final BitmapTransformation transformation;
	/**
	 * Label colours for the slot numbers, applied only when selection is enabled.
	 */
	private final int fillColor;
	private final int strokeColor;

	/**
	 * Order matters here: createItems reads root and the label colours, the indicators must be
	 * found before hideIndicators walks them, and placement is queued last because it reads items.
	 */
	private ColorChooserPanel(final Builder builder) {
		root = builder.root;
		fillColor = builder.fillColor;
		strokeColor = builder.strokeColor;
		inactiveDrawable = builder.activeDrawable;
		activeDrawable = builder.inactiveDrawable;
		transformation = builder.transformation;
		items = createItems(builder);
		indicatorViews = findIndicatorViews(builder.arrowIds);
		hideIndicators();
		placeItems(builder.positions);
	}

	/**
	 * Centres slot i at positions[i] (a fraction of the root's width) once the root is laid out;
	 * with no positions the layout's own placement stays.
	 */
	private void placeItems(final List<Float> positions) {
		if (positions.isEmpty()) {
			return;
		}
		root.post(new Runnable() {
			@Override
			public void run() {
				// Extra positions or extra slots are ignored, because the loop stops at the
				// shorter list.
				for (int i = 0; i < items.size() && i < positions.size(); ++i) {
					final View view = items.get(i).view;
					// Example: position 0.25 on an 800 px root with a 100 px slot gives x = 200 -
					// 50 = 150, so the slot's centre lands at a quarter of the width; widths are
					// read when the posted runnable runs, not at construction.
					view.setX(positions.get(i) * root.getWidth() - view.getWidth() / 2f);
				}
			}
		});
	}

	private List<ColorChooserItem> createItems(final Builder builder){
		final List<ColorChooserItem> result = new ArrayList<>();
		for(int i = 0; i < builder.colorIds.size(); ++i){
			final int colorId = builder.colorIds.get(i);
			// Each id must resolve under root, because the item constructor calls methods on the
			// view it gets.
			final View view = root.findViewById(colorId);
			final ColorChooserItem item = createItem(view, i, builder);
			result.add(item);
		}
		return Collections.unmodifiableList(result);
	}

	private ColorChooserItem createItem(final View view, final int index, final Builder builder) {
		// Without a listener the slot gets no click handler at all.
		final View.OnClickListener onClickListener = builder.listener != null ? createClickListener(index, builder.listener) : null;
		final ColorChooserItem item = new ColorChooserItem(view, onClickListener);
		if (builder.enableSelection) {
			item.setTextFillColor(fillColor);
			item.setTextStrokeColor(strokeColor);
			// Slots are numbered from 1, so slot index 0 shows "1".
			item.setText(String.valueOf(index + 1));
			item.setTextHeightRatio(builder.textRatio);
		}
		// The transformation is only stored on the item; loadImage uses it later.
		if (builder.transformation != null) {
			item.setTransformation(builder.transformation);
		}

		return item;
	}

	private View.OnClickListener createClickListener(final int index, final OnColorClickListener listener) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Read the state before everything gets deselected.
				final boolean selectionState = view.isActivated();
				deselectAll();
				hideIndicators();
				// The listener gets the slot's state from before the click, true when the slot was
				// already selected; the click itself leaves every slot deselected, so the listener
				// must call select to mark one.
				listener.onColorClick(index, selectionState);
			}
		};
	}

	private List<View> findIndicatorViews(
			final Iterable<Integer> arrowIds){
		final List<View> indicatorViews = new ArrayList<>();
		for(int arrowId : arrowIds){
			// Each arrow id must resolve under root, because hideIndicators calls setVisibility on
			// every entry during construction.
			final View indicatorView = root.findViewById(arrowId);
			indicatorViews.add(indicatorView);
		}
		return  Collections.unmodifiableList(indicatorViews);
	}

	public void setColors(final List<YMKPrimitiveData.ColorItem> colors) {
		// A null or empty list leaves every slot as it was: nothing is hidden and nothing is
		// changed.
		if (colors == null || colors.isEmpty()) {
			return;
		}

		// Example with five slots and three colours: slots 0 to 2 are shown and filled, and slots
		// 3 and 4 are hidden with GONE.
		for (int i = 0; i < items.size(); ++i) {
			final ColorChooserItem item = items.get(i);
			if (i < colors.size()) {
				final YMKPrimitiveData.ColorItem color = colors.get(i);
				item.show();
				item.setColor(color.getColor());
				// Gradient colours take one drawable and plain colours the other, both fixed at
				// build time; a drawable never set on the builder clears the slot's image.
				item.setImage(pickDrawable(color.isGradient()));
			} else {
				item.hide();
			}
		}
	}

	/**
	 * Same as {@link #setColors(List)} for plain colours, which are never gradients: a null or
	 * empty list is ignored, slots beyond the colour count are hidden.
	 */
	public void setColors(final Iterable<? extends YMKPrimitiveData.Color> colors) {
		if (colors == null || !colors.iterator().hasNext()) {
			return;
		}

		// A second iterator is taken after the emptiness check, so the iterable must yield its
		// elements again from the start.
		final java.util.Iterator<? extends YMKPrimitiveData.Color> it = colors.iterator();
		for (int i = 0; i < items.size(); ++i) {
			final ColorChooserItem item = items.get(i);
			if (it.hasNext()) {
				item.show();
				item.setColor(it.next().getColor());
				item.setImage(pickDrawable(false));
			} else {
				item.hide();
			}
		}
	}

	/**
	 * imagePaths must be non-null, because its size is read for every slot; slots past its end are
	 * hidden.
	 */
	public void setImages(final Context context, final List<String> imagePaths) {
		for (int i = 0; i < items.size(); ++i) {
			final ColorChooserItem item = items.get(i);
			if (i < imagePaths.size()) {
				final String imagePath = imagePaths.get(i);
				// A null or empty path skips the slot entirely: unlike slots past the end, it is
				// not hidden and keeps whatever image it had.
				if(TextUtils.isEmpty(imagePath)){
					continue;
				}
				item.show();
				// Glide loads the image asynchronously, so the new image appears later and the old
				// one serves as the placeholder until then.
				item.loadImage(context, imagePath);
			} else {
				item.hide();
			}
		}
	}

	/**
	 * Activates exactly one slot and leaves indicators untouched; an index outside the slot list
	 * throws IndexOutOfBoundsException.
	 */
	public void select(final int index) {
		deselectAll();
		items.get(index).setActivated(true);
	}

	/**
	 * Returns the first activated slot, or -1 when none is active, for example after a click or a
	 * reset.
	 */
	public int getSelectedIndex(){
		for(int i = 0; i < items.size(); ++i){
			final ColorChooserItem item = items.get(i);
			if(item.isActivated()){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Maps the gradient flag to one of the two drawables fixed at build time.
	 */
	private Drawable pickDrawable(final boolean isGradient) {
		return isGradient ? activeDrawable : inactiveDrawable;
	}

	/**
	 * Shows at most one indicator: all indicators are hidden first, an empty indicator list shows
	 * none, and an index past its end throws.
	 */
	public void showIndicator(final int index) {
		hideIndicators();
		if (indicatorViews.isEmpty()) {
			return;
		}
		indicatorViews.get(index).setVisibility(View.VISIBLE);
	}

	/**
	 * Same as {@link #getRoot()}.
	 */
	public View getView() {
		return getRoot();
	}

	/**
	 * Starts the panel with nothing selected and no indicator shown; returns the panel.
	 */
	public ColorChooserPanel init() {
		reset();
		return this;
	}

	/**
	 * Clears selection and indicators together; slot colours, images and visibility stay as they
	 * are.
	 */
	public void reset() {
		deselectAll();
		hideIndicators();
	}

	public void deselectAll() {
		for (final ColorChooserItem item : items) {
			item.setActivated(false);
		}
	}

	/**
	 * INVISIBLE keeps each indicator's layout space, unlike hidden slots, which use GONE and give
	 * up their space.
	 */
	private void hideIndicators(){
		for(View indicatorView : indicatorViews){
			indicatorView.setVisibility(View.INVISIBLE);
		}
	}

	public View getRoot() {
		return root;
	}

	/**
	 * Redraws every slot and the root after an outside state change (e.g. the cover's
	 * selection); selection and indicators stay as they are.
	 */
	public void refresh() {
		for (final ColorChooserItem item : items) {
			item.view.invalidate();
		}
		root.invalidate();
	}

	/**
	 * Wraps one slot view and its children. The image and the label may be absent and are
	 * null-checked; the colour view is used without a check, so setColor needs it.
	 */
	private static final class ColorChooserItem{
		private final View view;
		private final RoundedColorView colorView;
		private final RoundedImageView imageView;
		private final StrokeTextView strokeText;
		/**
		 * Set after construction by createItem and read on each loadImage call.
		 */
		private BitmapTransformation transformation;

		public ColorChooserItem(
				final View view,
				final View.OnClickListener listener) {

			this.view = view;
			if (listener != null) {
				// Without a listener the view keeps whatever click handler it already had.
				view.setOnClickListener(listener);
			}
			colorView = (RoundedColorView) view.findViewById(R.id.colorView);
			imageView = (RoundedImageView) view.findViewById(R.id.textureImageView);
			strokeText = (StrokeTextView) view.findViewById(R.id.strokeText);
		}

		public void setActivated(final boolean activated) {
			view.setActivated(activated);
		}

		public boolean isActivated() {
			return view.isActivated();
		}

		public void show() {
			view.setVisibility(View.VISIBLE);
		}

		public void hide() {
			view.setVisibility(View.GONE);
		}

		public void setColor(final int color) {
			colorView.setColor(color);
		}

		public void setImage(final Drawable drawable) {
			if (imageView != null) {
				imageView.setImageDrawable(drawable);
			}
		}

		public void loadImage(
				final Context context,
				final String imagePath) {
			if(imageView != null){
				// The current drawable is captured as the placeholder before the bitmap is
				// cleared; reading it after the clear would leave nothing to show while the image
				// loads.
				final RequestOptions options = new RequestOptions()
						.placeholder(imageView.getDrawable());
				if (transformation != null) {
					options.transform(transformation);
				}
				imageView.setImageBitmap(null);
				Glide
						.with(context)
						.load(imagePath)
						.transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().dontTransition())
						.apply(options)
						.into(imageView);
			}
		}

		public void setTextHeightRatio(final float ratio) {
			if (strokeText != null) {
				strokeText.setTextHeightRatio(ratio);
			}
		}

		public void setTextFillColor(final int textFillColor) {
			if (strokeText != null) {
				strokeText.setTextFillColor(textFillColor);
			}
		}

		public void setTextStrokeColor(final int textStrokeColor) {
			if (strokeText != null) {
				strokeText.setTextStrokeColor(textStrokeColor);
			}
		}

		public void setText(final String text){
			if(strokeText != null){
				strokeText.setText(text);
			}
		}

		public void setTransformation(final BitmapTransformation transformation){
			this.transformation = transformation;
		}
	}

	public static final class Builder {
		/**
		 * Default label colours, used only when enableSelection is set.
		 */
		private int fillColor = Color.parseColor("#FF3A3A3A");
		private int strokeColor = Color.parseColor("#99FFFFFF");
		private final View root;
		private OnColorClickListener listener;
		private boolean enableSelection;
		private Drawable activeDrawable;
		private Drawable inactiveDrawable;
		/**
		 * By default a panel uses the five standard slot ids and the five standard indicator ids.
		 */
		private List<Integer> colorIds = COLOR_CHOOSER_IDS;
		private List<Integer> arrowIds = COLOR_ARROW_IDS;
		private BitmapTransformation transformation;
		/**
		 * Passed to each slot label's setTextHeightRatio when selection is enabled.
		 */
		private float textRatio = 0.4f;
		/**
		 * Empty by default, which leaves placement to the layout.
		 */
		private List<Float> positions = Collections.emptyList();

		public Builder(final View root) {
			this.root = root;
		}

		public Builder setListener(final OnColorClickListener listener) {
			this.listener = listener;
			return this;
		}

		/**
		 * Once set, selection numbering can only be turned off again by setReadOnly.
		 */
		public Builder enableSelection() {
			this.enableSelection = true;
			return this;
		}

		public Builder setActiveDrawable(final Drawable activeDrawable) {
			this.activeDrawable = activeDrawable;
			return this;
		}

		public Builder setInactiveDrawable(final Drawable inactiveDrawable) {
			this.inactiveDrawable = inactiveDrawable;
			return this;
		}

		public Builder setColorIds(final Collection<Integer> colorIds) {
			// The ids are copied, so later changes to the caller's collection do not reach the
			// panel; Guava's copyOf rejects null elements with a NullPointerException.
			this.colorIds = ImmutableList.copyOf(colorIds);
			return this;
		}

		public Builder setArrowIds(final Collection<Integer> arrowIds) {
			this.arrowIds = ImmutableList.copyOf(arrowIds);
			return this;
		}

		public Builder setTextRatio(final float ratio) {
			this.textRatio = ratio;
			return this;
		}

		/**
		 * Same as {@link #setTextRatio(float)}.
		 */
		public Builder setRatio(final float ratio) {
			return setTextRatio(ratio);
		}

		/**
		 * Where each slot is centred, as fractions of the root's width, in slot order; an empty
		 * list keeps the layout's placement. Copied like {@link #setColorIds(Collection)}.
		 */
		public Builder setPositions(final List<Float> positions) {
			this.positions = ImmutableList.copyOf(positions);
			return this;
		}

		public Builder setTransformationOption(final BitmapTransformation transformation) {
			this.transformation = transformation;
			return this;
		}

		/**
		 * Same as {@link #setListener(OnColorClickListener)}.
		 */
		public Builder setOnColorClickListener(final OnColorClickListener listener) {
			return setListener(listener);
		}

		/**
		 * Same as {@link #setColorIds(Collection)}: the ids of the colour views under the root.
		 */
		public Builder setColorViewIds(final Collection<Integer> colorViewIds) {
			return setColorIds(colorViewIds);
		}

		/**
		 * Same as {@link #setColorIds(Collection)}.
		 */
		public Builder setChooserIds(final Collection<Integer> chooserIds) {
			return setColorIds(chooserIds);
		}

		/**
		 * The overlay drawn on shiny (gradient) colours; same as
		 * {@link #setInactiveDrawable(Drawable)}.
		 */
		public Builder setShineDrawable(final Drawable shineDrawable) {
			return setInactiveDrawable(shineDrawable);
		}

		/**
		 * Same as {@link #setArrowIds(Collection)}: the ids of the indicator views.
		 */
		public Builder setSecondaryIds(final Collection<Integer> secondaryIds) {
			return setArrowIds(secondaryIds);
		}

		/**
		 * The drawable of plain (non-shiny) colours; same as
		 * {@link #setActiveDrawable(Drawable)}.
		 */
		public Builder setColorDrawable(final Drawable colorDrawable) {
			return setActiveDrawable(colorDrawable);
		}

		/**
		 * The colours only show; they take no clicks and carry no selection numbers.
		 */
		public Builder setReadOnly() {
			// Clears what setListener and enableSelection set earlier; calling either of them
			// after this turns it back on, so the order of builder calls matters.
			this.listener = null;
			this.enableSelection = false;
			return this;
		}

		/**
		 * Every view is looked up at once, so root must already contain all the slot and indicator
		 * ids.
		 */
		public ColorChooserPanel build() {
			return new ColorChooserPanel(this);
		}

	}

	public interface OnColorClickListener{
		/**
		 * index is the 0-based slot; selectionState is whether that slot was activated just before
		 * the click.
		 */
		void onColorClick(int index, boolean selectionState);
	}
}
