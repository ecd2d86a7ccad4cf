// Part of the content server's stand-in (see ContentServer): the lists of the SKUs (the makeup products) that the app
// loads at its start, read from the SKU folders of content/skus (see SkuApi, which serves a SKU and its downloads).
// Each folder's sku.json gives the product's brand ("name" and "vendor" name it, as the app's brand menu groups the
// products by their name; "order" is the brand's number, "brandId" its id), its "longName" (the product's own name),
// its "type" (the feature type as the app names it: lipstick, skin_tone, ...), its "published" date and, optionally,
// the "countries" it is sold in (none: everywhere) and whether its brand is a "luxury" one.
//
// Calls: getSkuTree (the SKUs of a "type", of the brand "brandId" when one is given, sold in the caller's "country":
// their guids and times), getBrandList (the brands of the SKUs sold in the caller's country). A SKU's answer (SkuApi)
// carries its "extraInfo" from here: the colour of each palette of its template ("paletteColors"), which the shade
// finder matches against a face.
package server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final class SkuListApi {
    private final Content content;

    private SkuListApi(Content content) {
        this.content = content;
    }

    static void register(ContentServer server) {
        SkuListApi api = new SkuListApi(server.getContent());
        server.serve("getSkuTree", api::tree);
        server.serve("getBrandList", api::brands);
    }

    private Reply tree(Request request) throws IOException {
        String type = request.get("type", "");
        String brand = request.get("brandId", "");
        List<Object> skus = new ArrayList<>();
        for (Map<String, Object> sku : SkuApi.skus(content)) {
            if (type.equals(Content.text(sku, "type"))
                    && (brand.isEmpty() || brand.equalsIgnoreCase(Content.text(sku, "brandId")))
                    && soldIn(sku, request.get("country", ""))) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("skuGUID", sku.get("skuGUID"));
                entry.put("lastModified", Content.date(Content.text(sku, "published"), 0));
                skus.add(entry);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("skus", skus);
        return Reply.ok(out);
    }

    /** Each brand once, in the order of its first SKU. */
    private Reply brands(Request request) throws IOException {
        Map<String, Object> brands = new LinkedHashMap<>();
        for (Map<String, Object> sku : SkuApi.skus(content)) {
            String name = Content.text(sku, "brandName");
            if (!name.isEmpty() && !brands.containsKey(name) && soldIn(sku, request.get("country", ""))) {
                Map<String, Object> brand = new LinkedHashMap<>();
                brand.put("brand", name);
                brand.put("luxury", Content.flag(sku, "luxury"));
                brands.put(name, brand);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("vendors", new ArrayList<>(brands.values()));
        return Reply.ok(out);
    }

    /** The extra information of the SKU in the folder: the colours of its template's palettes, by palette guid. */
    static Map<String, Object> extraInfo(File folder) throws IOException {
        Map<String, Object> colors = new LinkedHashMap<>();
        File template = new File(folder, SkuApi.TEMPLATE);
        if (template.isFile()) {
            try {
                NodeList palettes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(template)
                        .getElementsByTagName("palette");
                for (int i = 0; i < palettes.getLength(); i++) {
                    Element palette = (Element) palettes.item(i);
                    colors.put(palette.getAttribute("guid"), palette.getAttribute("colors"));
                }
            } catch (ParserConfigurationException | SAXException e) {
                throw new IOException(template + ": " + e.getMessage(), e);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("paletteColors", colors);
        return out;
    }

    /** A SKU with no "countries" is sold everywhere. */
    static boolean soldIn(Map<String, Object> sku, String country) {
        Object countries = sku.get("countries");
        return !(countries instanceof List) || ((List<?>) countries).isEmpty()
                || ((List<?>) countries).stream().anyMatch(c -> String.valueOf(c).equalsIgnoreCase(country));
    }
}
