/*
 * Checks two SKU behaviours under Robolectric with a local server running. The first test asks
 * whether a cache update wants the cache evicted when the requested language differs from the
 * stored SKU preference. The second asks which text getBestDescription returns for a SKU that has
 * a name, an alternate name and a description. Both tests call Start.host() first, and the first
 * stores a preference before any update so the language check has something to compare against.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import server.RunningServer;

/** The SKU kernel: the cache update's language check and the SKU's texts. */
@RunWith(RobolectricTestRunner.class)
public class SkuKernelFindsTest {
    @Rule
    public final RunningServer server = new RunningServer();

    /**
     * Builds params with checkLanguage on, so updateSkuCache compares the requested language with
     * the stored preference; blockingGet waits for the single result and its evictCache flag is
     * returned.
     */
    private static boolean evicts(String language) {
        SkuRequest.SkuRequestParams params = new SkuRequest.SkuRequestParams.SkuRequestParamsBuilder()
                .language(language).checkLanguage(true).build();
        return FunctionAction.updateSkuCache(params, () -> false).blockingGet().evictCache;
    }

    @Test
    public void anUpdateEvictsTheCacheOnlyWhenTheLanguageChanged() {
        Start.host();
        // Stores "enu" as the preference, so "fra" differs and is expected to evict while "enu"
        // matches and is expected not to.
        SkuCache.setSkuPreference(new SkuStatusUpdate(Collections.singleton("enu")));

        assertTrue(evicts("fra"));
        assertFalse(evicts("enu"));
    }

    @Test
    public void theDescriptionOfASkuWithALocalizedNameIsItsDescription() throws Exception {
        Start.host();
        QuickLaunchPreferenceHelper.QuickLaunchDefaults.setConsultationMode(true);
        // Puts one SKU keyed by "sku1" straight into the in-memory type cache, so the manager
        // reads it without any download; the JSON carries a name, an altName and a description.
        SkuMemoryCache.TypeCache typeCache = new SkuMemoryCache(SkuManager2.getInstance()).getOrLoadTypeCache("test");
        typeCache.putInMemory(new SkuInfo(new SkuMetadata(new JSONObject()
                .put("skuGUID", "sku1").put("type", "lipstick").put("name", "Ruby")
                .put("altName", "Rubis").put("description", "A deep red"), ""), null, null, ""));

        // The SkuManager is built on that same type cache, so it finds sku1; the expected value is
        // the description field, not the name or the altName.
        assertEquals("A deep red", new SkuManager(typeCache).getBestDescription("sku1", true));
    }
}
