/*
 * Holds one SKU's display data: name, sort order, description and an alternative name, taken from
 * explicit values or copied from a SkuMetadata row. getLocalizedName chooses between name and
 * alternative name by the consultation-mode setting, and equals and hashCode use order, name and
 * description only.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku;

import android.text.TextUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;

public class SkuInfo3 {

    /**
     * Built once when the class loads, from a string resource, so Globals.getContext() must
     * already return a context by then; it has order -1 and empty description and alternative
     * name.
     */
    public static final SkuInfo3 DEFAULT;
    static {
        String defaultName = Globals.getContext().getString(R.string.common_perfect_style);
        DEFAULT = new SkuInfo3(defaultName, -1L, "", "");
    }

    final String name;
    final long order;
    final String description;
    final String altName;

    public SkuInfo3(String name, long order, String description, String altName) {
        this.name = name;
        this.order = order;
        this.description = description;
        this.altName = altName;
    }

    public SkuInfo3(SkuMetadata key) {
        this(
                key.getName(),
                key.getOrder(),
                key.getDescription(),
                key.getAltName()
        );
    }

    /**
     * In consultation mode the alternative name is used unless it is null or empty; outside that
     * mode the plain name is returned.
     */
    public String getLocalizedName() {
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            return TextUtils.isEmpty(altName) ? name : altName;
        }

        return name;
    }

    public long getOrder() {
        return order;
    }

    public String getDescription() {
        return description;
    }

    public String getAltName() {
        return altName;
    }

    /** The name as given (not localized). */
    public String getName() {
        return name;
    }

    /**
     * altName is not compared, so two infos that differ only in their alternative name are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SkuInfo3 skuInfo = (SkuInfo3) o;

        if (order != skuInfo.order) {
            return false;
        }
        if (name != null ? !name.equals(skuInfo.name) : skuInfo.name != null) {
            return false;
        }
        return description != null ? description.equals(skuInfo.description) : skuInfo.description == null;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit order into 32 bits as Long.hashCode does, then mixes in name and
        // description with factor 31, the same fields equals compares.
        int result = (int) (order ^ (order >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        return result;
    }
}
