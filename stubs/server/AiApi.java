// Part of the content server's stand-in (see ContentServer): the AI beauty adviser and the AI recommendation camera,
// which upload a photo of the user's face and show what the server makes of it.
//
// The server reads the face's colour: the average colour of the middle of the uploaded picture (the face is there:
// the adviser uploads the face cut out of the photo, the camera a photo framed on the face). A picture it cannot read
// has no face (INVALIDFACE).
// - The adviser's looks are the folders of content/adviser (any name): look.json (its id, name, the skin colour
//   "skin" (RRGGBB) that it was made for, and the store item "look" whose download it is) and its pictures
//   (small.jpg, large.jpg). The adviser lists them by how near their skin colour is to the face's colour (similarity
//   1 at the same colour, 0 at the farthest).
// - The camera's products are the SKUs (content/skus, see SkuApi) of the brand it names (all, without one): of each,
//   the shade (a palette of its template) nearest in colour to the face's colour.
// Calls: getServerTimestamp (the server's time), uploadFile (the file is kept under content/uploads, named by its
// MD5; the answer has its URL), uploadForAiBa (the adviser's looks for the uploaded face), aiRecommendProducts (the
// products for the picture that an earlier uploadFile keeps, by its URL); files: /files/uploads/NAME,
// /files/adviser/PATH.
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class AiApi {
    static final String UPLOADS = "uploads";
    static final String ADVISER = "adviser";
    static final String LOOK = "look.json";
    /** The farthest two colours are apart (black to white). */
    private static final double FARTHEST = Math.sqrt(3 * 255.0 * 255.0);

    private final Content content;

    private AiApi(Content content) {
        this.content = content;
    }

    static void register(ContentServer server) {
        AiApi api = new AiApi(server.getContent());
        server.serve("getServerTimestamp", api::timestamp);
        server.serve("uploadFile", api::upload);
        server.serve("uploadForAiBa", api::adviser);
        server.serve("aiRecommendProducts", api::products);
        server.serveFiles(UPLOADS, request -> Reply.of(api.content.file(UPLOADS + "/" + request.path)));
        server.serveFiles(ADVISER, request -> Reply.of(api.content.file(ADVISER + "/" + request.path)));
    }

    // ---------------------------------------------------------------- calls

    private Reply timestamp(Request request) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("timestamp", System.currentTimeMillis());
        return Reply.ok(out);
    }

    private Reply upload(Request request) throws IOException {
        Multipart.Part file = Multipart.parts(request).get("file");
        if (file == null || file.data.length == 0) {
            return Reply.refused(400, "no file uploaded");
        }
        String name = file.fileName.contains(".") ? file.fileName.substring(file.fileName.lastIndexOf('.')) : "";
        name = SkuApi.md5(file.data) + name.toLowerCase(Locale.US).replaceAll("[^.a-z0-9]", "");
        File folder = content.file(UPLOADS);
        if (folder == null || !(folder.isDirectory() || folder.mkdirs())) {
            throw new IOException("cannot keep the upload in " + folder);
        }
        Files.write(new File(folder, name).toPath(), file.data);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("url", ContentServer.fileUrl(request, UPLOADS, name));
        return Reply.ok(out);
    }

    private Reply adviser(Request request) throws IOException {
        Multipart.Part file = Multipart.parts(request).get("file");
        int[] face = file == null ? null : faceColour(file.data);
        if (face == null) {
            return status("INVALIDFACE");
        }
        List<Map<String, Object>> looks = new ArrayList<>();
        for (File folder : content.folders(ADVISER)) {
            Map<String, Object> look = content.record(ADVISER + "/" + folder.getName() + "/" + LOOK);
            if (look != null) {
                look.put("folder", folder.getName());
                look.put("similarity", 1 - distance(face, rgb(Content.text(look, "skin"))) / FARTHEST);
                looks.add(look);
            }
        }
        looks.sort(Comparator.comparingDouble((Map<String, Object> look) -> (Double) look.get("similarity")).reversed());
        List<Object> recommendations = new ArrayList<>();
        for (Map<String, Object> look : looks) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("id", Content.number(look, "id"));
            out.put("postid", Content.text(look, "look"));
            out.put("similarity", String.format(Locale.US, "%.2f", (Double) look.get("similarity")));
            out.put("small_thumbnail", look.get("folder") + "/small.jpg");
            out.put("large_thumbnail", look.get("folder") + "/large.jpg");
            out.put("zip_url", ContentServer.fileUrl(request, "store", Content.text(look, "look") + ".zip"));
            recommendations.add(out);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("base_path", ContentServer.fileUrl(request, ADVISER, ""));
        out.put("recommendations", recommendations);
        return Reply.ok(out);
    }

    private Reply products(Request request) throws IOException {
        String url = request.get("imageUrl", "");
        String prefix = ContentServer.fileUrl(request, UPLOADS, "");
        File upload = url.startsWith(prefix) ? content.file(UPLOADS + "/" + url.substring(prefix.length())) : null;
        int[] face = upload != null && upload.isFile() ? faceColour(Files.readAllBytes(upload.toPath())) : null;
        if (face == null) {
            return status("INVALIDFACE");
        }
        // Without a brand the app sends the text "null".
        String brand = request.get("brandId", "").equals("null") ? "" : request.get("brandId", "");
        List<Object> products = new ArrayList<>();
        for (Map<String, Object> sku : SkuApi.skus(content)) {
            if (!brand.isEmpty() && !brand.equalsIgnoreCase(Content.text(sku, "brandId"))) {
                continue;
            }
            Map<String, Object> nearest = null;
            double nearestDistance = Double.MAX_VALUE;
            Map<String, int[]> shades = shades(content, Content.text(sku, "skuGUID"));
            for (Map<String, Object> item : SkuApi.items(sku)) {
                int[] colour = shades.get(Content.text(item, "itemGUID"));
                if (colour != null && distance(face, colour) < nearestDistance) {
                    nearest = item;
                    nearestDistance = distance(face, colour);
                }
            }
            if (nearest != null) {
                products.add(product(request, sku, nearest, shades.get(Content.text(nearest, "itemGUID"))));
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("products", products);
        out.put("sessionId", SkuApi.md5((url + System.nanoTime()).getBytes()));
        return Reply.ok(out);
    }

    // ---------------------------------------------------------------- the face and the shades

    /** The average colour (red, green, blue) of the middle half of the picture; null when it is not a picture. */
    static int[] faceColour(byte[] picture) {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(picture));
        } catch (IOException e) {
            return null;
        }
        if (image == null) {
            return null;
        }
        long red = 0;
        long green = 0;
        long blue = 0;
        long count = 0;
        for (int y = image.getHeight() / 4; y < image.getHeight() * 3 / 4; y++) {
            for (int x = image.getWidth() / 4; x < image.getWidth() * 3 / 4; x++) {
                int rgb = image.getRGB(x, y);
                red += (rgb >> 16) & 0xFF;
                green += (rgb >> 8) & 0xFF;
                blue += rgb & 0xFF;
                count++;
            }
        }
        return count == 0 ? null : new int[] {(int) (red / count), (int) (green / count), (int) (blue / count)};
    }

    /** The first colour of each palette of the SKU's template, by the palette's guid. */
    private static Map<String, int[]> shades(Content content, String sku) {
        Map<String, int[]> shades = new LinkedHashMap<>();
        File template = content.file(SkuApi.SKUS + "/" + sku + "/" + SkuApi.TEMPLATE);
        if (template == null || !template.isFile()) {
            return shades;
        }
        try {
            NodeList palettes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(template)
                    .getElementsByTagName("palette");
            for (int i = 0; i < palettes.getLength(); i++) {
                Element palette = (Element) palettes.item(i);
                String colour = palette.getAttribute("colors").split(",")[0].trim();
                if (!colour.isEmpty()) {
                    shades.put(palette.getAttribute("guid"), rgb(colour));
                }
            }
        } catch (Exception e) {
            System.out.println("content server: " + template + ": " + e);
        }
        return shades;
    }

    /** A product as the recommendation reads it (ProductResponse.ProductItem). */
    private static Map<String, Object> product(Request request, Map<String, Object> sku, Map<String, Object> item, int[] colour) {
        String guid = Content.text(sku, "skuGUID");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("guid", Content.text(item, "itemGUID"));
        out.put("skuId", guid);
        out.put("skuIds", Collections.singletonList(guid));
        out.put("featureType", Content.text(sku, "type").toLowerCase(Locale.US));
        out.put("skuType", Content.text(sku, "type"));
        out.put("name", Content.text(item, "name"));
        out.put("skuName", Content.text(sku, "name"));
        out.put("description", Content.text(sku, "description"));
        out.put("price", Content.text(sku, "price"));
        out.put("photoUrl", ContentServer.fileUrl(request, SkuApi.SKUS, guid + "/thumbnail.png"));
        out.put("colorCodes", Collections.singletonList(String.format("#%02X%02X%02X", colour[0], colour[1], colour[2])));
        return out;
    }

    private static int[] rgb(String hex) {
        int value = Integer.parseInt(hex.replace("#", ""), 16);
        return new int[] {(value >> 16) & 0xFF, (value >> 8) & 0xFF, value & 0xFF};
    }

    private static double distance(int[] a, int[] b) {
        return Math.sqrt(Math.pow(a[0] - b[0], 2) + Math.pow(a[1] - b[1], 2) + Math.pow(a[2] - b[2], 2));
    }

    private static Reply status(String status) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", status);
        return Reply.json(out);
    }
}
