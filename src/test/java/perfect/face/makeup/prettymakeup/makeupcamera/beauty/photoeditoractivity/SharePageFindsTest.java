package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import io.reactivex.subjects.CompletableSubject;
import io.reactivex.plugins.RxJavaPlugins;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SkuSetProductItemInfoUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.SharePageWebViewActivity.ProductInfo;
import server.RunningServer;

/** The share page of a look (what it builds for its web page) and the product rows of a look's SKU set. */
@RunWith(RobolectricTestRunner.class)
public class SharePageFindsTest {
    @Rule
    public final RunningServer server = new RunningServer();
    private final List<Throwable> rxErrors = new ArrayList<>();

    @After
    public void resetRx() {
        RxJavaPlugins.reset();
    }

    private SharePageWebViewActivity open() {
        RxJavaPlugins.setErrorHandler(rxErrors::add);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SharePageWebViewActivity.class)
                .putExtra("RedirectUrl", "http://127.0.0.1/share.html");
        SharePageWebViewActivity activity = Robolectric.buildActivity(SharePageWebViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A look with no products renders no product image: the page still opens and nothing is thrown past it. */
    @Test
    public void failedProductImageIsNotThrownPastTheFinishedProductList() {
        open();
        assertEquals("[]", rxErrors.toString());
    }

    private static ProductInfo product(String icon) {
        return new ProductInfo("lipstick", "1", icon, "Brand", "Product", "Shade", "sku", "item", "lipstick", "", "", null);
    }

    private static String icon(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file.getAbsolutePath();
    }

    /** The page asks for the look's products with uploaded icons; returns the script the app answers with. */
    private static String lookDetailOnline(SharePageWebViewActivity activity, ProductInfo... products) throws Exception {
        ReflectionHelpers.<List<ProductInfo>>getField(activity, "products").addAll(Arrays.asList(products));
        ReflectionHelpers.<CompletableSubject>getField(activity, "collageReady").onComplete();
        WebView web = activity.findViewById(R.id.web_view);
        ((WebViewerExActivity.ExJavascriptInterface) shadowOf(web).getJavascriptInterface("control"))
                .action("setLookDetailWithJSONOnline", "");
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(web).getLastLoadedUrl();
            if (url != null && url.startsWith("javascript:setLookDetail")) {
                return url;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer: " + shadowOf(web).getLastLoadedUrl());
    }

    /** A group of hair dye shades has no icon of its own: the other products are still sent. */
    @Test
    public void groupedProductWithoutIconStillGivesTheLookDetail() throws Exception {
        SharePageWebViewActivity activity = open();
        ProductInfo group = new ProductInfo("hair_dye", Arrays.asList(product(icon("a.png")), product(icon("b.png"))));
        String script = lookDetailOnline(activity, group, product(icon("c.png")));
        assertTrue(script, script.startsWith("javascript:setLookDetailWithJsonOnline("));
    }

    /** A product whose icon file is gone gets no icon; the next product keeps its own uploaded icon. */
    @Test
    public void missingIconLeavesTheOtherIconsOnTheirProducts() throws Exception {
        SharePageWebViewActivity activity = open();
        String local = icon("d.png");
        String script = lookDetailOnline(activity, product("/nowhere/gone.png"), product(local));
        int second = script.indexOf("skuType", script.indexOf("skuType") + 1);
        assertTrue(script, script.substring(0, second).indexOf("productIcon") < 0);
        assertTrue(script, script.substring(second).contains("productIcon") && !script.contains(local));
    }

    /** The look detail sends the uploaded icon URLs; the shared product keeps its local file for the next upload. */
    @Test
    public void lookDetailOnlineLeavesTheProductsWithTheirLocalIcons() throws Exception {
        String local = icon("e.png");
        ProductInfo product = product(local);
        String script = lookDetailOnline(open(), product);
        assertTrue(script, script.contains("productIcon") && !script.contains(local));
        assertEquals(local, ReflectionHelpers.getField(product, "productIcon"));
    }

    /** A product row of the built-in brand with no beauty mode shows the room image. */
    @Test
    public void builtInProductWithoutBeautyModeShowsTheRoomImage() {
        assertEquals(SkuTemplateUtils.getRoomPath(null),
                SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.resolveImagePath(SkuManager.PERFECT_SKU, null));
    }
}
