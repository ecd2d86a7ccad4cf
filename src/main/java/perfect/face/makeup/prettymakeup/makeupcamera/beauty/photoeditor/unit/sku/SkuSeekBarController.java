/*
 * Shows or hides the contour and highlight seek bars according to the selected sub type and
 * products. Each bar gets a handler whose match tests ask SkuManager whether a product counts as
 * contour or highlight, and update hides the bar when the test matches and shows it otherwise.
 * Callers push the current sub type and products through updateVisibility, or force every bar on
 * or off with setVisible.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku;

import android.view.View;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.sku.SkuManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;

class SkuSeekBarController {

    /**
     * Holds zero to two handlers, one per non-null seek bar passed in, contour before highlight.
     */
    private final List<SeekBarHandler> handlers = new ArrayList<>(2);

    SkuSeekBarController(SeekBarUnit contourSeekBar,
                        SeekBarUnit highlightSeekBar) {
        if (contourSeekBar != null) {
            handlers.add(new SeekBarHandler(contourSeekBar) {
                @Override
                boolean matchesItem(SkuController.SkuProduct<?> product) {
                    return SkuManager.INSTANCE.get().matchesContour(product.getType(), product.getGuid(), SkuController.isInWhiteList(product.getType()));
                }
                @Override
                boolean matchesSubType(ItemSubType subType, SkuController.SkuProduct<?>... products) {
                    // Only the first ColorSku in the array is examined, because the loop breaks
                    // after it; other product kinds are skipped.
                    for (SkuController.SkuProduct product : products) {
                        if (product instanceof SkuController.ColorSku) {
                            SkuController.ColorSku colorSku = (SkuController.ColorSku)product;
                            // A single-color SKU with sub type CONTOUR returns true at once; the
                            // same SKU under any other sub type falls through to the SkuManager
                            // contour test.
                            if ((colorSku.getData().getColorCount() == 1 || colorSku.getColors().size() == 1) && subType == ItemSubType.CONTOUR) {
                                return true;
                            } else if (matchesItem(colorSku)) {
                                return true;
                            }
                            break;
                        }
                    }
                    return false;
                }
            });
        }

        if (highlightSeekBar != null) {
            handlers.add(new SeekBarHandler(highlightSeekBar) {
                @Override
                boolean matchesItem(SkuController.SkuProduct<?> product) {
                    return SkuManager.INSTANCE.get().matchesHighlight(product.getType(), product.getGuid(), SkuController.isInWhiteList(product.getType()));
                }
                @Override
                boolean matchesSubType(ItemSubType subType, SkuController.SkuProduct<?>... products) {
                    for (SkuController.SkuProduct product : products) {
                        if (product instanceof SkuController.ColorSku) {
                            SkuController.ColorSku colorSku = (SkuController.ColorSku)product;
                            // Same single-color rule for HIGHLIGHT; otherwise the bar is hidden
                            // when SkuManager reports the product as a contour match through
                            // matchesContourItem.
                            if ((colorSku.getData().getColorCount() == 1 || colorSku.getColors().size() == 1) && subType == ItemSubType.HIGHLIGHT) {
                                return true;
                            } else if (matchesContourItem(colorSku)) {
                                return true;
                            }
                            break;
                        }
                    }
                    return false;
                }
                boolean matchesContourItem(SkuController.SkuProduct<?> product) {
                    return SkuManager.INSTANCE.get().matchesContour(product.getType(), product.getGuid(), SkuController.isInWhiteList(product.getType()));
                }
            });
        }
    }

    void updateVisibility(ItemSubType subType, SkuController.SkuProduct<?>... products) {
        for (SeekBarHandler p : handlers) {
            p.update(subType, products);
        }
    }

    void setVisible(boolean visible) {
        for (SeekBarHandler p : handlers) {
            p.setVisible(visible);
        }
    }

    private static abstract class SeekBarHandler {
        private final SeekBarUnit unit;

        SeekBarHandler(SeekBarUnit unit) {
            this.unit = unit;
        }

        /**
         * The match result is inverted, so a match hides the bar with GONE, which also removes it
         * from layout.
         */
        void update(ItemSubType subType, SkuController.SkuProduct<?>... products) {
            boolean hide = isHidden(subType, products);
            setVisible(!hide);
        }

        void setVisible(boolean visible) {
            unit.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * For CONTOUR or HIGHLIGHT the handler's sub type test decides; for any other sub type the
         * bar is hidden if at least one product with a non-null pattern passes matchesItem, and an
         * empty product list leaves it visible.
         */
        private  boolean isHidden(ItemSubType subType, SkuController.SkuProduct<?>... products) {
            if (subType == ItemSubType.CONTOUR || subType == ItemSubType.HIGHLIGHT) {
                return matchesSubType(subType, products);
            } else {
                for (SkuController.SkuProduct product : products) {
                    if (product.getPattern() != null) {
                        if (matchesItem(product)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        abstract boolean matchesSubType(ItemSubType subType, SkuController.SkuProduct<?>... products);

        abstract boolean matchesItem(SkuController.SkuProduct<?> product);
    }
}
