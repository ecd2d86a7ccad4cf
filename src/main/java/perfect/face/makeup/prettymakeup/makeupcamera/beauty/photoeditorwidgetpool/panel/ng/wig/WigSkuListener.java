package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.wig;

import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;

/**
 * Forwards SKU panel callbacks to the owning WigPanel.
 */
class WigSkuListener extends EditingSessionPanel.SkuPanelCallback {
	final WigPanel panel;

	WigSkuListener(WigPanel panel) {
		// Qualified super call: SkuPanelCallback is an inner class of EditingSessionPanel, so it needs the
		// panel as its enclosing instance.
		panel.super();
		this.panel = panel;
	}

	@Override
	public void logPageView() {
		new FeatureRoomPageView(YMKFeatures.EventFeature.Wig).send();
	}

	@Override
	public SkuController getPrimarySkuPanel() {
		return panel.skuController;
	}
}
