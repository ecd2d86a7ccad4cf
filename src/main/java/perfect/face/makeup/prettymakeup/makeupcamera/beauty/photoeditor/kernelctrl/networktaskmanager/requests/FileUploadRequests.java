/*
 * Builds two multipart uploads: a zip with its secret id, name and guid, and a file on its own.
 * Their replies are parsed into BaseResponse2 and, through Gson, into UploadFileResponse. The
 * whole file is read into memory when the provider's get() runs, not when the provider is created,
 * so the file must still exist at that point. Neither request adds the common parameters. Read
 * errors and parse errors are rethrown through ExceptionWrapper.wrap.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ExceptionWrapper;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.io.File;
import java.util.Objects;

import org.apache.commons.io.FileUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.UploadFileResponse;

public final class FileUploadRequests {
    public static UrlProvider uploadZipRequest(final String secretId, final File zipFiles,
                                               final String name, final String guid) {
        return () -> buildUploadZipParams(secretId, zipFiles, name, guid);
    }

    private static UrlBuilder buildUploadZipParams(String secretId, File zipFiles,
                                                   String name, String guid) {
        final UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.uploadZipUrl());

        try {
            urlBuilder.setContentType("multipart/form-data");
            urlBuilder.addParameter("secretId", secretId);
            // readFileToByteArray loads the whole zip at once, so memory use grows with file size;
            // the part takes the file's own name.
            urlBuilder.addFile("zip", FileUtils.readFileToByteArray(zipFiles), "application/octet-stream", zipFiles.getName());
            urlBuilder.addParameter("name", name);
            urlBuilder.addParameter("guid", guid);
        } catch (Throwable e) {
            throw Objects.requireNonNull(ExceptionWrapper.wrap(e));
        }

        return urlBuilder;
    }

    public static ResponseConverter<BaseResponse2> uploadZipResponse() {
        return response -> parseUploadZipResponse(response);
    }

    private static BaseResponse2 parseUploadZipResponse(String response) {
        try {
            return new BaseResponse2(response);
        } catch (Throwable e) {
            throw Objects.requireNonNull(ExceptionWrapper.wrap(e));
        }
    }

    /** Uploads the file alone (multipart, as "file"); the answer names where it can be fetched. */
    public static UrlProvider fileUploadRequest(final File file) {
        return () -> {
            final UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.uploadFileUrl());
            try {
                urlBuilder.setContentType("multipart/form-data");
                urlBuilder.addFile("file", FileUtils.readFileToByteArray(file), "application/octet-stream", file.getName());
            } catch (Throwable e) {
                throw Objects.requireNonNull(ExceptionWrapper.wrap(e));
            }
            return urlBuilder;
        };
    }

    public static ResponseConverter<UploadFileResponse> fileUploadResponse() {
        // This uses BaseResponse.GSON rather than the JsonUtils.GSON that other converters here
        // use.
        return new ResponseConverter.GsonConverter<>(BaseResponse.GSON, new TypeToken<UploadFileResponse>() {
        });
    }
}
