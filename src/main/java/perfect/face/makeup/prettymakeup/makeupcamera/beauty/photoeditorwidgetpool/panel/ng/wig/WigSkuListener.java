package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.wig;

import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.BasePanel;

/**
 * Forwards SKU panel callbacks to the owning WigPanel.
 */
class WigSkuListener extends BasePanel.SkuPanelCallback {
	final WigPanel panel;

	WigSkuListener(WigPanel panel) {
		// Qualified super call: SkuPanelCallback is an inner class of BasePanel, so it needs the
		// panel as its enclosing instance.
		panel.super();
		this.panel = panel;
	}

	@Override
	public void openFeatureRoom() {
		new FeatureRoomPageView(YMKFeatures.EventFeature.Wig).show();
	}

	@Override
	public SkuController getPrimarySkuPanel() {
		return panel.skuController;
	}
}
