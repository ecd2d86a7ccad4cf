/*
 * Gson model for a barcode lookup reply: a message and a list of barcodes, each tying a barcode to
 * a sku GUID, a sku item GUID and a type.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import java.util.Collections;
import java.util.List;

import com.pf.common.annotation.JsonKeep;

@JsonKeep
public class BarcodeListResponse extends BaseResponse {
    private final String message;
    private final List<Barcode> barcodes;

    /**
     * Gson uses these defaults for fields the reply omits, so getBarcodes returns an empty list,
     * not null, when the barcodes key is missing.
     */
    public BarcodeListResponse() {
        message = "";
        barcodes = Collections.emptyList();
    }

    @JsonKeep
    public static final class Barcode {
        public final String barcode;
        public final String skuGUID;
        public final String skuItemGUID;
        public final String type;
        /**
         *  Used by Gson
         */
        @SuppressWarnings("unused")
        private Barcode() {
            this.barcode = "";
            this.skuGUID = "";
            this.skuItemGUID = "";
            this.type = "";
        }

    }
    public List<Barcode> getBarcodes() {
        return barcodes;
    }
}
