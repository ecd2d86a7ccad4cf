// Part of the content server's stand-in (see ContentServer): the SKUs, the products of the brands (a product with its
// shades, the items).
//
// Each SKU is a folder of content/skus (its name is the SKU's guid): sku.json describes it (its names, brand, type
// (the app's feature type in lower case, e.g. lipstick), publishing date and items, each with its guid, name, shade and barcode),
// makeup_template.xml holds its patterns and palettes as the app's templates read them, and its pictures (.png, .jpg)
// are its images. Its downloads are named by the MD5 of their bytes, as the app checks them: the content zip (the
// template and the pictures it names) and the image zip (the pictures).
// Calls: getSkuByGuids (the SKUs of "guids"; in consultation mode those of the brand "brandId" only); files:
// /files/skus/GUID/MD5 (the SKU's zip of that MD5), /files/skus/GUID/NAME (its pictures).
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class SkuApi {
    static final String SKUS = "skus";
    static final String RECORD = "sku.json";
    static final String TEMPLATE = "makeup_template.xml";

    private final Content content;

    private SkuApi(Content content) {
        this.content = content;
    }

    static void register(ContentServer server) {
        SkuApi api = new SkuApi(server.getContent());
        server.serve("getSkuByGuids", api::skus);
        server.serveFiles(SKUS, api::file);
    }

    private Reply skus(Request request) throws IOException {
        String brand = request.get("brandId", "");
        List<Object> skus = new ArrayList<>();
        for (String guid : request.list("guids")) {
            Map<String, Object> sku = sku(content, guid);
            if (sku != null && (brand.isEmpty() || brand.equalsIgnoreCase(Content.text(sku, "brandId")))) {
                skus.add(answer(request, guid, sku));
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("skus", skus);
        return Reply.ok(out);
    }

    private Reply file(Request request) throws IOException {
        String[] path = request.path.split("/");
        File folder = path.length == 2 ? folder(content, path[0]) : null;
        if (folder != null) {
            for (byte[] zip : new byte[][] {contentZip(folder), imageZip(folder)}) {
                if (zip != null && md5(zip).equals(path[1])) {
                    return Reply.file("application/zip", zip);
                }
            }
            if (PICTURE.test(path[1])) {
                return Reply.of(new File(folder, path[1]));
            }
        }
        return Reply.refused(404, "no such download: " + request.path);
    }

    // ---------------------------------------------------------------- the SKUs

    /** The SKU of the guid, or null. */
    static Map<String, Object> sku(Content content, String guid) throws IOException {
        return folder(content, guid) == null ? null : content.record(SKUS + "/" + guid + "/" + RECORD);
    }

    /** Every SKU of the content, each with its "skuGUID". */
    static List<Map<String, Object>> skus(Content content) throws IOException {
        List<Map<String, Object>> skus = new ArrayList<>();
        for (File folder : content.folders(SKUS)) {
            Map<String, Object> sku = content.record(SKUS + "/" + folder.getName() + "/" + RECORD);
            if (sku != null) {
                sku.put("skuGUID", folder.getName());
                skus.add(sku);
            }
        }
        return skus;
    }

    /** The items of the SKU. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> items(Map<String, Object> sku) {
        Object items = sku.get("items");
        return items instanceof List ? (List<Map<String, Object>>) items : new ArrayList<>();
    }

    private static File folder(Content content, String guid) {
        File folder = guid.isEmpty() || guid.contains("/") || guid.contains("..") ? null : content.file(SKUS + "/" + guid);
        return folder != null && new File(folder, RECORD).isFile() ? folder : null;
    }

    /** The SKU as the app's SKU list reads it (SkuMetadata). */
    private Map<String, Object> answer(Request request, String guid, Map<String, Object> sku) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("skuGUID", guid);
        for (String key : new String[] {"name", "longName", "brandName", "vendor", "type", "subType", "description", "order"}) {
            out.put(key, Content.text(sku, key));
        }
        out.put("customerId", Content.text(sku, "brandId"));
        out.put("lastModified", Content.date(Content.text(sku, "published"), 0));
        File folder = folder(content, guid);
        out.put("extraInfo", SkuListApi.extraInfo(folder));
        byte[] template = contentZip(folder);
        if (template != null) {
            out.put("contentZipURL", ContentServer.fileUrl(request, SKUS, guid + "/" + md5(template)));
            out.put("contentZipMD5", md5(template));
        }
        byte[] images = imageZip(folder);
        if (images != null) {
            out.put("imageZipURL", ContentServer.fileUrl(request, SKUS, guid + "/" + md5(images)));
            out.put("imageZipMD5", md5(images));
        }
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> item : items(sku)) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("itemGUID", Content.text(item, "itemGUID"));
            entry.put("shadeId", Content.text(item, "shadeId"));
            entry.put("name", Content.text(item, "name"));
            items.add(entry);
        }
        out.put("items", items);
        return out;
    }

    /** The template and the pictures, zipped flat; null for a SKU without its template. */
    private static byte[] contentZip(File folder) throws IOException {
        return new File(folder, TEMPLATE).isFile() ? zip(folder, name -> !name.equals(RECORD)) : null;
    }

    /** The pictures, zipped flat; null for a SKU without any. */
    private static byte[] imageZip(File folder) throws IOException {
        return zip(folder, PICTURE);
    }

    private static final Predicate<String> PICTURE = name -> name.toLowerCase(Locale.US).endsWith(".png")
            || name.toLowerCase(Locale.US).endsWith(".jpg");

    /**
     * The files of the folder that the names take, zipped flat with their own times, so that the same files give the
     * same bytes (their MD5 names the download); null when it takes none.
     */
    private static byte[] zip(File folder, Predicate<String> takes) throws IOException {
        File[] files = folder.listFiles(file -> file.isFile() && takes.test(file.getName()));
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (File file : files) {
                ZipEntry entry = new ZipEntry(file.getName());
                entry.setTime(file.lastModified());
                out.putNextEntry(entry);
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
