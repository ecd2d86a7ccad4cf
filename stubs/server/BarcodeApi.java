// Part of the content server's stand-in (see ContentServer): the barcodes of the products, which the barcode camera
// reads and looks up.
//
// The barcodes are those of the SKUs' items (content/skus, see SkuApi): each item's "barcode".
// Calls: getBarcode (the items of the "barcodes": each with its SKU, item and the SKU's type; a barcode that no item
// has is left out).
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BarcodeApi {
    private final Content content;

    private BarcodeApi(Content content) {
        this.content = content;
    }

    static void register(ContentServer server) {
        BarcodeApi api = new BarcodeApi(server.getContent());
        server.serve("getBarcode", api::barcodes);
    }

    private Reply barcodes(Request request) throws IOException {
        List<String> asked = request.list("barcodes");
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> sku : SkuApi.skus(content)) {
            for (Map<String, Object> item : SkuApi.items(sku)) {
                String barcode = Content.text(item, "barcode");
                if (!barcode.isEmpty() && asked.contains(barcode)) {
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put("barcode", barcode);
                    out.put("skuGUID", Content.text(sku, "skuGUID"));
                    out.put("skuItemGUID", Content.text(item, "itemGUID"));
                    out.put("type", Content.text(sku, "type"));
                    found.add(out);
                }
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("message", found.isEmpty() ? "no product has these barcodes" : "");
        out.put("barcodes", found);
        return Reply.ok(out);
    }
}
