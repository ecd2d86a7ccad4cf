package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap;

import com.perfectcorp.model.Model;

/**
 * A makeup event's bonus product: the sku to query from billing along with the base product.
 */
public class MakeupEventBonus extends Model {
    /**
     * Filled from the stored JSON through Model.parseFromJSON.
     */
    public String sku;

    public String getSku() {
        return sku;
    }
}
