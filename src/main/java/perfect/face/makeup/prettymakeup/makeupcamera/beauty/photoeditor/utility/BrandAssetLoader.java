/*
 * Downloads brand watermark and logo images by name and emits the local path of the downloaded
 * file. Both public methods build a download request from three parts: the current time, a
 * category string and the name escaped for a URI. They then share one download-and-map step.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import com.google.common.net.UrlEscapers;

import java.io.File;
import java.net.URI;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.FileDownloadTasks;

public final class BrandAssetLoader {
    public static io.reactivex.Single<String> fetchBrandWatermark(String watermarkName) {

        // Escaping first means names containing spaces or other reserved characters do not make
        // URI.create throw.
        return fetchBrandFile(new YMKNetworkAPI.DownloadRequest(
                System.currentTimeMillis(), "consultation_brand_watermark", URI.create(UrlEscapers.urlFragmentEscaper().escape(watermarkName))
        ));
    }

    public static io.reactivex.Single<String> fetchBrandLogo(String logoName) {
        return fetchBrandFile(new YMKNetworkAPI.DownloadRequest(
                System.currentTimeMillis(), "consultation_brand_logo", URI.create(UrlEscapers.urlFragmentEscaper().escape(logoName))
        ));
    }

    private static io.reactivex.Single<String> fetchBrandFile(YMKNetworkAPI.DownloadRequest request) {
        return new FileDownloadTasks.ThumbnailDownloadTask(request).fetch()
                .map(new io.reactivex.functions.Function<File, String>() {
                    @Override
                    public String apply(File file) throws Exception {
                        // Subscribers receive only the path string, not the File.
                        return file.getPath();
                    }
                });
    }
}
