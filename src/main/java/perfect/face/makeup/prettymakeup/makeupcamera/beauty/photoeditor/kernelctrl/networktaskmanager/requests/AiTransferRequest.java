package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.uma.internal.ExceptionUtils;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlBuilder;

import java.util.Objects;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.InitResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.LookMatchResponse;

final class AiTransferRequest
{
    static RequestBuilder createAiTransferRequest(final String cId, final String rev, final String classRev, final NetworkFile.UploadInfo imageFile)
    {
        return new RequestBuilder() {
            @Override
            public UrlBuilder get() {
                return buildAiTransferRequest(cId, rev, classRev, imageFile);
            }
        };
    }

    private static UrlBuilder buildAiTransferRequest(String cId, String rev, String classRev, NetworkFile.UploadInfo imageFile)
    {

    // If the init response or its AI domain is missing, or fetching it throws, url stays empty and
    // the builder is created with no host.
    String url = "";
        InitResponse initResponse = null;
    try {
        initResponse = YMKInitDomainHandler.getInitResponse();


        if (initResponse != null && initResponse.getAiDomain() != null) {
            // Calls getInitResponse a second time instead of using the checked local value.
            url = YMKInitDomainHandler.getInitResponse().getAiDomain() + "/api/look-transfer";
        }
    } catch (Throwable e) {
        Log.d("AiTransferRequest", "", e);
    }

        UrlBuilder urlBuilder = new UrlBuilder(url);
        urlBuilder.setContentType("multipart/form-data");

        // Optional identifiers are omitted when null or empty, so the server never gets blank
        // values.
        if (!TextUtils.isEmpty(cId)) {
            urlBuilder.addParam("c_id", cId);
        }
        if (!TextUtils.isEmpty(rev)) {
            urlBuilder.addParam("rev", rev);
        }

        if (!TextUtils.isEmpty(classRev)) {
            urlBuilder.addParam("classRev", classRev);
        }

        // imageFile must be non-null. Its path, name and MIME type go into the multipart "image"
        // part.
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

    private static LookMatchResponse parseAiTransferResponse (String json)
    {
        try {
            return new LookMatchResponse(json);
        }
        catch (Throwable e) {
            throw Objects.requireNonNull(ExceptionUtils.toRuntimeException(e));
        }
    }
}
