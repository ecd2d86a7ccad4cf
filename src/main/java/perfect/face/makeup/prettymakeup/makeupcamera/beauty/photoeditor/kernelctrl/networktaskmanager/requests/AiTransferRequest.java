/*
 * Builds the two network requests for the AI look transfer and supplies converters for their
 * replies. createAiTransferRequest and uploadRequest both defer assembly until the network layer
 * calls get() or the provider. As a result, the init response, brand settings and nonce are read
 * at send time, not at creation. The look-transfer request posts an image as multipart form data
 * to the AI domain taken from the init response, and aiTransferConverter parses its reply. The
 * upload request posts a file's bytes with a signature and nonce, and uploadForAiConverter parses
 * its reply with Gson.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.uma.internal.ExceptionUtils;
import com.cyberlink.uma.internal.Unchecked;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlBuilder;

import java.io.File;
import java.util.Objects;

import org.apache.commons.io.FileUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.InitResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.LookMatchResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.LookMatchResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

final class AiTransferRequest
{
    /**
     * The arguments are captured, and buildAiTransferRequest runs on every get() call, so each
     * call rereads the init response.
     */
    static RequestBuilder createAiTransferRequest(final String cId, final String rev, final String classRev, final NetworkFile.UploadInfo imageFile)
    {
        return new RequestBuilder() {
            @Override
            public UrlBuilder get() {
                return buildAiTransferRequest(cId, rev, classRev, imageFile);
            }
        };
    }

    /**
     * The URL is the AI domain plus the look-transfer path. c_id, rev and classRev are sent only
     * when non-empty, so null or empty values are dropped rather than sent blank. imageFile must
     * be non-null, because its path, name and mime type are read unconditionally.
     */
    private static UrlBuilder buildAiTransferRequest(String cId, String rev, String classRev, NetworkFile.UploadInfo imageFile)
    {

    String url = "";
        InitResponse initResponse = null;
    try {
        initResponse = YMKInitDomainHandler.getInitResponse();


        if (initResponse != null && initResponse.getAiDomain() != null) {
            url = YMKInitDomainHandler.getInitResponse().getAiDomain() + "/api/look-transfer";
        }
    } catch (Throwable e) {
        // A throwable from the init lookup is only logged at debug level, and building continues
        // with the URL still empty.
        Log.d("AiTransferRequest", "", e);
    }

        UrlBuilder urlBuilder = new UrlBuilder(url);
        urlBuilder.setContentType("multipart/form-data");

        if (!TextUtils.isEmpty(cId)) {
            urlBuilder.addParam("c_id", cId);
        }
        if (!TextUtils.isEmpty(rev)) {
            urlBuilder.addParam("rev", rev);
        }

        if (!TextUtils.isEmpty(classRev)) {
            urlBuilder.addParam("classRev", classRev);
        }

        urlBuilder.addFile("image", NetworkFile.toFileBody(imageFile.filePath), imageFile.fileName, imageFile.mimeType);
        return urlBuilder;
    }

    static ResponseConverter<LookMatchResponse> aiTransferConverter()
    {
        return new ResponseConverter() {
            @Override
            public LookMatchResponse convert(String s) {
                return parseAiTransferResponse(s);
            }
        };
    }

    /**
     * Every throwable from the LookMatchResponse constructor, checked or not, is rethrown as a
     * runtime exception through ExceptionUtils. This lets convert() declare no exceptions.
     */
    private static LookMatchResponse parseAiTransferResponse (String json)
    {
        try {
            return new LookMatchResponse(json);
        }
        catch (Throwable e) {
            throw Objects.requireNonNull(ExceptionUtils.toRuntimeException(e));
        }
    }

    private static String TAG = "UploadForAI";

    static String tag()
    {
        return TAG;
    }

    /**
     * Multipart upload of the photo, signed with a fresh nonce.
     */
    static RequestProvider uploadRequest(final File file)
    {
        // Each invocation rereads ttl and region from the brand setting and draws a new nonce, so
        // a repeated call produces a newly signed builder.
        return () -> {
            final int ttl = ConsultationModeUnit.getBrandSetting().getPhotoOnSrvDays();
            final String region = ConsultationModeUnit.getBrandSetting().getDetail();
            final UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.uploadForAiUrl());
            urlBuilder.setContentType("multipart/form-data");
            // The same nonce value goes into the signature and into the nonce parameter, so it is
            // drawn once before either use.
            final String nonce = S3UploadRequests.generateNonce();
            try {
                urlBuilder.addFile("file", FileUtils.readFileToByteArray(file), "application/octet-stream", file.getName());
                urlBuilder.addParam("ttl", ttl);
                // region is added as a parameter only when non-empty, but it is passed to
                // computeSignature in every case.
                if (!TextUtils.isEmpty(region)) {
                    urlBuilder.addParam("region", region);
                }
                // ttl is signed in its String.valueOf form; for example, 7 is signed as "7".
                urlBuilder.addParam("signature", S3UploadRequests.computeSignature(file.getName(), nonce, region, String.valueOf(ttl)));
                urlBuilder.addParam("nonce", nonce);
            } catch (Throwable e) {
                // Any failure while reading the file or adding parts, such as an IOException,
                // surfaces as an unchecked exception instead of a half-filled builder.
                throw Objects.requireNonNull(Unchecked.of(e));
            }

            Log.debug(tag(), "UploadForAI request url: " + urlBuilder.buildUrl());

            return urlBuilder;
        };
    }

    /**
     * The upload's own converter; the look-transfer request uses aiTransferConverter.
     */
    static ResponseConverter<LookMatchResponse> uploadForAiConverter()
    {
        // The anonymous TypeToken subclass keeps the generic LookMatchResponse type at run time
        // for the shared BaseResponse.GSON parser.
        return new ResponseConverter.GsonConverter<LookMatchResponse>(BaseResponse.GSON, new TypeToken<LookMatchResponse>() {});
    }
}
