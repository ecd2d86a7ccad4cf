/*
 * Read-only view of one makeup selection: its pattern, palette, shade and SKU ids, beauty mode,
 * sub type, selected value, and the object it came from.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

public interface TemplateSettingInfo {

    String getPatternId();

    String getPaletteId();

    String getShadeId();

    String getSkuId();

    BeautyMode getBeautyMode();

    boolean isColorPicker();

    String getSelectedValue();

    Object getSource();

    ItemSubType getItemSubType();
}
