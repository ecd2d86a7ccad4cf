package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.collageBasicView;

import android.text.TextUtils;

import io.reactivex.Completable;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.template.TemplateMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuInfo3;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

/**
 * The collage templates the app knows of, as the template server listed them (see
 * {@link CollageTemplateRequest}), kept per sku id and key (sku guid, event id or brand id) and
 * grouped by kind and by the number of photos a template holds. Without a server it stays empty.
 */
public final class CollageTemplateSource {

    /** The number of photos of a template that the list does not say otherwise: before and after. */
    private static final int DEFAULT_PHOTO_COUNT = 2;

    public enum ItemType {
        CLASSIC,
        MAGAZINE;

        static ItemType of(String type) {
            // Only "magazine", in any letter case, gives MAGAZINE; anything else, null included,
            // is CLASSIC.
            return "magazine".equalsIgnoreCase(type) ? MAGAZINE : CLASSIC;
        }
    }

    /** One collage template: its id (GUID), the name it is logged under, its kind and its zip. */
    public static class CollageTemplate {
        public final String id;
        public final String name;
        public final ItemType type;
        public final int photoCount;
        public final URI downloadUri;

        public CollageTemplate(String id, String name, ItemType type, int photoCount, URI downloadUri) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.photoCount = photoCount;
            this.downloadUri = downloadUri;
        }

        static CollageTemplate of(TemplateMetadata metadata) {
            // The name is the guid as well, so logs show the guid. The photo count is always the
            // default, since the metadata gives none.
            return new CollageTemplate(metadata.getGuid(), metadata.getGuid(), ItemType.of(metadata.getType()),
                    DEFAULT_PHOTO_COUNT, metadata.getDownloadUri());
        }
    }

    /** A collage template as a template list request answers it (see {@link CollageTemplateRequest.Builder}). */
    public static class Template extends CollageTemplate {
        public Template(String id, String name, ItemType type, int photoCount, URI downloadUri) {
            super(id, name, type, photoCount, downloadUri);
        }

        public static Template of(TemplateMetadata metadata) {
            final CollageTemplate template = CollageTemplate.of(metadata);
            // Built from CollageTemplate.of, so both paths give the same values.
            return new Template(template.id, template.name, template.type, template.photoCount, template.downloadUri);
        }
    }

    private static final CollageTemplateSource INSTANCE = new CollageTemplateSource();

    /** The templates of the default sku (the classic set), by kind and photo count. */
    public final Map<ItemType, HashMap<Integer, List<CollageTemplate>>> defaultTemplateMap = new EnumMap<>(ItemType.class);
    /** Every template known, by kind and photo count. */
    public final Map<ItemType, HashMap<Integer, List<CollageTemplate>>> templateMap = new EnumMap<>(ItemType.class);

    /**
     * Concurrent maps let the getters read without the instance lock.
     */
    private final Map<String, List<CollageTemplate>> templatesByKey = new ConcurrentHashMap<>();
    private final Map<String, List<CollageTemplate>> templatesByEvent = new ConcurrentHashMap<>();

    private CollageTemplateSource() {
    }

    public static CollageTemplateSource getInstance() {
        return INSTANCE;
    }

    private static String key(long skuId, String key) {
        // Example: sku 3 with key "abc" gives "3/abc". A null key gives "3/", the same as an empty
        // key.
        return skuId + "/" + (key == null ? "" : key);
    }

    /** Keeps the templates a request answered for the sku id and key. */
    public synchronized void addTemplates(long skuId, String key, Collection<TemplateMetadata> metadata) {
        final List<CollageTemplate> templates = new ArrayList<>();
        for (TemplateMetadata m : metadata) {
            final CollageTemplate template = CollageTemplate.of(m);
            templates.add(template);
            // templateMap only grows. When a later answer for the same key drops a template, it
            // stays here though templatesByKey no longer lists it.
            group(templateMap, template);
        }
        templatesByKey.put(key(skuId, key), templates);
    }

    private static void group(Map<ItemType, HashMap<Integer, List<CollageTemplate>>> map, CollageTemplate template) {
        HashMap<Integer, List<CollageTemplate>> byCount = map.get(template.type);
        if (byCount == null) {
            byCount = new HashMap<>();
            map.put(template.type, byCount);
        }
        List<CollageTemplate> list = byCount.get(template.photoCount);
        if (list == null) {
            list = new ArrayList<>();
            byCount.put(template.photoCount, list);
        }
        // A template whose id is already in the same kind and count list is skipped and the first
        // copy stays. The same id under another kind or count is kept twice.
        for (CollageTemplate t : list) {
            if (t.id.equals(template.id)) {
                return;
            }
        }
        list.add(template);
    }

    /** Fills {@link #defaultTemplateMap} from the templates known for the default sku. */
    public synchronized void loadDefaultTemplates() {
        // Cleared first, so templates no longer listed for the default sku drop out.
        defaultTemplateMap.clear();
        // The default sku is looked up with the empty key; templates added with a null key land
        // here too.
        final List<CollageTemplate> templates = templatesByKey.get(key(SkuInfo3.DEFAULT.getOrder(), ""));
        if (templates != null) {
            for (CollageTemplate template : templates) {
                group(defaultTemplateMap, template);
            }
        }
    }

    /** The templates known for a sku (by id and guid); empty when none were answered. */
    public List<CollageTemplate> getSkuTemplates(long skuId, String skuGuid) {
        final List<CollageTemplate> templates = templatesByKey.get(key(skuId, skuGuid));
        // A copy, so callers can change the list without touching the stored one.
        return templates != null ? new ArrayList<>(templates) : new ArrayList<>();
    }

    /** Keeps the templates a request for an event answered, besides those kept by sku id and key. */
    public synchronized void addEventTemplates(String eventId, Collection<TemplateMetadata> metadata) {
        final List<CollageTemplate> templates = new ArrayList<>();
        for (TemplateMetadata m : metadata) {
            templates.add(CollageTemplate.of(m));
        }
        // Replaces the event's earlier list. These are not grouped into templateMap, so
        // getCollagesByIds finds them only when they were also added by sku.
        templatesByEvent.put(eventId, templates);
    }

    /** The templates known for an event; empty when none were answered. */
    public List<CollageTemplate> getEventTemplates(String eventId) {
        // A null eventId gives an empty list, since the concurrent map would throw on a null key.
        final List<CollageTemplate> templates = eventId == null ? null : templatesByEvent.get(eventId);
        return templates != null ? new ArrayList<>(templates) : new ArrayList<>();
    }

    /** The templates of a brand; empty when none were answered. */
    public List<CollageTemplate> getCollagesForBrand(Long skuId, String brandId) {
        // skuId must not be null: it is unboxed for getSkuTemplates.
        return getSkuTemplates(skuId, brandId);
    }

    /** The known templates with the given ids, in the order of the ids. */
    public synchronized List<CollageTemplate> getCollagesByIds(List<String> ids) {
        final List<CollageTemplate> result = new ArrayList<>();
        // Ids with no known template are skipped. A repeated id adds its template again.
        for (String id : ids) {
            found:
            for (HashMap<Integer, List<CollageTemplate>> byCount : templateMap.values()) {
                for (List<CollageTemplate> list : byCount.values()) {
                    for (CollageTemplate template : list) {
                        if (TextUtils.equals(template.id, id)) {
                            result.add(template);
                            // The labelled break stops at the first match across every kind and
                            // count.
                            break found;
                        }
                    }
                }
            }
        }
        return result;
    }

    /** Asks the server for the templates of a brand; completes when they are kept. */
    public Completable downloadCollages(long skuId, String brandId) {
        // The key sent is empty and the brand id goes separately. Disposing does not cancel the
        // request; the emitter reports its answer once.
        return Completable.create(emitter -> CollageTemplateRequest.requestCollages(skuId, "", brandId,
                new CollageTemplateRequest.Callback() {
                    @Override
                    public void onResult(long id, String key, CollageTemplateRequest.Result result) {
                        if (result.isSuccess()) {
                            emitter.onComplete();
                        } else {
                            // The error carries no detail from the result.
                            emitter.onError(new RuntimeException("download collage failed"));
                        }
                    }
                }, ConsultationModeUnit.SimpleListener.NONE));
    }
}
