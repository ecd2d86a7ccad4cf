package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import com.google.common.net.UrlEscapers;

import java.io.File;
import java.net.URI;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadHelper;

public final class BrandAssetLoader {
    public static io.reactivex.u<String> fetchBrandWatermark(String watermarkName) {

        // The name is escaped as a URL fragment so spaces and similar characters form a valid URI;
        // the current time is used as the request time.
        return fetchBrandFile(new YMKNetworkAPI.DownloadRequest(
                System.currentTimeMillis(), "consultation_brand_watermark", URI.create(UrlEscapers.urlFragmentEscaper().escape(watermarkName))
        ));
    }

    public static io.reactivex.u<String> fetchBrandLogo(String logoName) {
        return fetchBrandFile(new YMKNetworkAPI.DownloadRequest(
                System.currentTimeMillis(), "consultation_brand_logo", URI.create(UrlEscapers.urlFragmentEscaper().escape(logoName))
        ));
    }

    private static io.reactivex.u<String> fetchBrandFile(YMKNetworkAPI.DownloadRequest request) {
        return new DownloadHelper.ThumbnailDownloadTask(request).download()
                .e(new io.reactivex.b.g<File, String>() {
                    @Override
                    public String apply(File file) throws Exception {
                        // Emits the local path of the downloaded file.
                        return file.getPath();
                    }
                });
    }
}
