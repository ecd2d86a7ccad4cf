// Part of the content server's stand-in (see ContentServer): the skin-care brands and their products, which the skin
// care diary recommends by the user's scores and opens as product pages.
//
// Each brand is a folder of content/skincare (its name is the brand's id): brand.json describes it (its name,
// description, logo picture, publishing date, whether it is premium or the default brand and in which countries it is
// sold, none: everywhere), and each folder under its products/ is one product (the folder's name is its id):
// product.json (its name, description, routine, prices, ages and, for each concern (SPOT, WRINKLE, TEXTURE,
// DARK_CIRCLE), the range of scores it suits), its picture and its page (page.html).
// Calls: getSkinCareStatus (the last change of the brands), getSkinCareBrandList (the brands sold in the country, each
// with its products and their last changes), getSkinCareBrandInfo (the brands of "brandIds"), getSkinCareProductInfo
// (the products of "productIds"); files: /files/skincare/PATH.
package server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every call reads the records under content/skincare afresh. brand and product turn away ids that
 * are empty or hold a slash or "..". modified takes the latest published date of a brand and its
 * products, passing 0 as the fallback to Content.date; status takes the maximum of this over all
 * brands, and brandList and brandInfo report it for each brand. brandList skips a brand whose
 * non-empty countries list lacks the asked country. productInfo searches every brand folder for
 * each asked id, so an id found under two brands gives two entries. detail builds all three page
 * URLs from one page file and copies a numeric price into both prices, so 12.5 gives 12.5 and
 * "$12.50", while a missing number gives 0 and "". It sends only score ranges of exactly two
 * values, and maxAge falls back to 120.
 */
final class SkinCareApi {
    static final String SKINCARE = "skincare";
    static final String BRAND = "brand.json";
    static final String PRODUCTS = "products";
    static final String PRODUCT = "product.json";
    static final String[] CONCERNS = {"SPOT", "WRINKLE", "TEXTURE", "DARK_CIRCLE"};

    private final Content content;

    private SkinCareApi(Content content) {
        this.content = content;
    }

    static void register(ContentServer server) {
        SkinCareApi api = new SkinCareApi(server.getContent());
        server.serve("getSkinCareStatus", api::status);
        server.serve("getSkinCareBrandList", api::brandList);
        server.serve("getSkinCareBrandInfo", api::brandInfo);
        server.serve("getSkinCareProductInfo", api::productInfo);
        server.serveFiles(SKINCARE, request -> Reply.of(api.content.file(SKINCARE + "/" + request.path)));
    }

    // ---------------------------------------------------------------- calls

    private Reply status(Request request) throws IOException {
        long modified = 0;
        for (File brand : content.folders(SKINCARE)) {
            modified = Math.max(modified, modified(brand.getName()));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("skincareListLastModified", modified);
        return Reply.ok(out);
    }

    private Reply brandList(Request request) throws IOException {
        String country = request.get("country", "");
        List<Object> brands = new ArrayList<>();
        for (File folder : content.folders(SKINCARE)) {
            Map<String, Object> brand = brand(folder.getName());
            Object countries = brand == null ? null : brand.get("countries");
            if (brand == null || (countries instanceof List && !((List<?>) countries).isEmpty()
                    && !((List<?>) countries).contains(country))) {
                continue;
            }
            List<Object> products = new ArrayList<>();
            for (File product : content.folders(SKINCARE + "/" + folder.getName() + "/" + PRODUCTS)) {
                Map<String, Object> record = product(folder.getName(), product.getName());
                if (record != null) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("productId", product.getName());
                    entry.put("lastModified", Content.date(Content.text(record, "published"), 0));
                    products.add(entry);
                }
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("brandId", folder.getName());
            out.put("lastModified", modified(folder.getName()));
            out.put("products", products);
            out.put("def", Content.flag(brand, "default"));
            out.put("premium", Content.flag(brand, "premium"));
            brands.add(out);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("message", "");
        out.put("brandIds", brands);
        return Reply.ok(out);
    }

    private Reply brandInfo(Request request) throws IOException {
        List<Object> brands = new ArrayList<>();
        for (String id : request.list("brandIds")) {
            Map<String, Object> brand = brand(id);
            if (brand != null) {
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("brandId", id);
                payload.put("brandName", Content.text(brand, "name"));
                payload.put("brandImage", url(request, id, Content.text(brand, "logo")));
                payload.put("description", Content.text(brand, "description"));
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("brandId", id);
                out.put("lastModified", modified(id));
                out.put("payload", payload);
                brands.add(out);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("brandIds", brands);
        return Reply.ok(out);
    }

    private Reply productInfo(Request request) throws IOException {
        List<Object> products = new ArrayList<>();
        for (String id : request.list("productIds")) {
            for (File brand : content.folders(SKINCARE)) {
                Map<String, Object> product = product(brand.getName(), id);
                if (product != null) {
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put("productId", id);
                    out.put("lastModified", Content.date(Content.text(product, "published"), 0));
                    out.put("payload", detail(request, brand.getName(), id, product));
                    products.add(out);
                }
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("productIds", products);
        return Reply.ok(out);
    }

    // ---------------------------------------------------------------- the brands and products

    private Map<String, Object> brand(String id) throws IOException {
        return id.isEmpty() || id.contains("/") || id.contains("..") ? null : content.record(SKINCARE + "/" + id + "/" + BRAND);
    }

    private Map<String, Object> product(String brand, String id) throws IOException {
        return id.isEmpty() || id.contains("/") || id.contains("..") ? null
                : content.record(SKINCARE + "/" + brand + "/" + PRODUCTS + "/" + id + "/" + PRODUCT);
    }

    /** The brand's last change: its own or its newest product's. */
    private long modified(String id) throws IOException {
        Map<String, Object> brand = brand(id);
        long modified = brand == null ? 0 : Content.date(Content.text(brand, "published"), 0);
        for (File product : content.folders(SKINCARE + "/" + id + "/" + PRODUCTS)) {
            Map<String, Object> record = product(id, product.getName());
            modified = Math.max(modified, record == null ? 0 : Content.date(Content.text(record, "published"), 0));
        }
        return modified;
    }

    /** The product as the diary reads it (ProductListResponse.ProductDetail). */
    @SuppressWarnings("unchecked")
    private Map<String, Object> detail(Request request, String brand, String id, Map<String, Object> product) throws IOException {
        Map<String, Object> brandRecord = brand(brand);
        String folder = brand + "/" + PRODUCTS + "/" + id;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("routineId", Content.text(product, "routine"));
        out.put("productId", id);
        out.put("productName", Content.text(product, "name"));
        out.put("productDesc", Content.text(product, "description"));
        out.put("brandName", brandRecord == null ? "" : Content.text(brandRecord, "name"));
        out.put("brandImageUrl", brandRecord == null ? "" : url(request, brand, Content.text(brandRecord, "logo")));
        out.put("imageUrl", url(request, folder, Content.text(product, "picture")));
        out.put("detailUrl", url(request, folder, Content.text(product, "page")));
        out.put("productDetailUrl", url(request, folder, Content.text(product, "page")));
        out.put("findStoreUrl", url(request, folder, Content.text(product, "page")));
        Object price = product.get("price");
        boolean priced = price instanceof Number;
        out.put("originalPrice", priced ? ((Number) price).doubleValue() : 0);
        out.put("sellingPrice", priced ? ((Number) price).doubleValue() : 0);
        out.put("formattedOriginalPrice", priced ? String.format(java.util.Locale.US, "$%.2f", ((Number) price).doubleValue()) : "");
        out.put("formattedSellingPrice", out.get("formattedOriginalPrice"));
        out.put("isPriceDisplayed", priced);
        out.put("isSoldOut", Content.flag(product, "soldOut"));
        out.put("isBuyable", false);
        out.put("minAge", Content.number(product, "minAge"));
        out.put("maxAge", product.containsKey("maxAge") ? Content.number(product, "maxAge") : 120);
        Map<String, Object> scores = new LinkedHashMap<>();
        Object suits = product.get("scores");
        for (String concern : CONCERNS) {
            Object range = suits instanceof Map ? ((Map<String, Object>) suits).get(concern) : null;
            if (range instanceof List && ((List<?>) range).size() == 2) {
                Map<String, Object> scoreRange = new LinkedHashMap<>();
                scoreRange.put("minScore", ((List<?>) range).get(0));
                scoreRange.put("maxScore", ((List<?>) range).get(1));
                scores.put(concern, scoreRange);
            }
        }
        out.put("skinCareScore", scores);
        return out;
    }

    private static String url(Request request, String folder, String file) {
        return file.isEmpty() ? "" : ContentServer.fileUrl(request, SKINCARE, folder + "/" + file);
    }
}
