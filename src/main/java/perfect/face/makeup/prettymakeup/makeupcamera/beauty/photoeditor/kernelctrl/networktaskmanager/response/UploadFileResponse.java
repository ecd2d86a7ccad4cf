package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonKeep;

/**
 * The answer to a file upload: where the uploaded file can be fetched ("url"); read with Gson.
 */
@JsonKeep
public class UploadFileResponse extends BaseResponse {
    /**
     * Null when the body has no "url".
     */
    private String url;

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        // The URL is included, so it appears wherever the response is logged.
        return "UploadFileResponse{status=" + getResponseStatus() + ", url=" + url + "}";
    }
}
