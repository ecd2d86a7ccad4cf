/*
 * Builds a signed multipart upload of one file and decodes the reply into UploadFileResponse.
 * s3UploadRequest reads the time-to-live and the region from the ConsultationModeUnit singleton at
 * the moment it is called. The file read, a fresh nonce and the signature all happen later, each
 * time the provider's get() runs. The signature is an MD5 over the file name, the nonce, the
 * region, the duration (unless the upload is permanent) and a fixed key.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.cyberlink.uma.internal.ExceptionWrapper;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlBuilder;

import java.io.File;
import java.security.MessageDigest;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.UploadFileResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

public final class S3UploadRequests {
    public static UrlProvider s3UploadRequest(final File file,
                                              final boolean filterPermanent,
                                              final String type,
                                              final String project) {
        // These values are captured here, so later changes to the consultation settings do not
        // affect this provider.
        final Integer duration = ConsultationModeUnit.getInstance().getTtl();
        final String fileRegion = ConsultationModeUnit.getInstance().getRegion();

        return buildS3UploadRequest(file, duration, fileRegion, filterPermanent, type, project);
    }

    private static UrlProvider buildS3UploadRequest(final File file,
                                                    final Integer duration,
                                                    final String region,
                                                    final boolean filterPermanent,
                                                    final String type,
                                                    final String project) {
        return () -> buildS3UploadParams(file, filterPermanent, duration, region, type, project);
    }

    private static UrlBuilder buildS3UploadParams(File file,
                                                  boolean filterPermanent,
                                                  Integer duration,
                                                  String region,
                                                  String type,
                                                  String project) {
        final UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.uploadFileUrl());

        urlBuilder.setContentType("multipart/form-data");

        // A new ten-letter nonce is made for each URL build, so two builds from the same provider
        // send different nonces and signatures.
        final String nonce = generateNonce();

        try {
            urlBuilder.addFile("file", FileUtils.readFileToByteArray(file), "application/octet-stream", file.getName());
            // A permanent upload sends no ttl and signs with an empty duration. Any other upload
            // sends ttl and signs with its decimal string; a null duration turns into the text
            // "null" in the signature.
            if (!filterPermanent) {
                urlBuilder.addParameter("ttl", duration);
            }
            // An empty region is not sent and adds nothing to the signature. A null region is also
            // not sent, but it is concatenated into the signature as the text "null".
            if (!TextUtils.isEmpty(region)) {
                urlBuilder.addParameter("region", region);
            }
            final String signature = filterPermanent ?
                    computeSignature(file.getName(), nonce, region, "")
                    : computeSignature(file.getName(), nonce, region, String.valueOf(duration));
            urlBuilder.addParameter("signature", signature);

            urlBuilder.addParameter("nonce", nonce);
            if (!TextUtils.isEmpty(type)) {
                urlBuilder.addParameter("type", type);
            }
            if (!TextUtils.isEmpty(project)) {
                urlBuilder.addParameter("project", project);
            }

        } catch (Throwable e) {
            throw Objects.requireNonNull(ExceptionWrapper.wrap(e));
        }
        // Logs the finished URL at debug level after every parameter has been added.
        Log.debug("UploadFileToS3", "upload to S3 url=" + urlBuilder.getUrl());
        return urlBuilder;
    }

    public static ResponseConverter<UploadFileResponse> s3UploadResponse() {
        return new ResponseConverter.GsonConverter<>(BaseResponse.GSON, new TypeToken<UploadFileResponse>() {
        });
    }

    static String generateNonce() {
        // The nonce holds letters only, upper and lower case, drawn by RandomStringUtils.
        return RandomStringUtils.randomAlphabetic(10);
    }

    // Lowercase hex MD5 of the joined fields followed by the signing key
    static String computeSignature(String filename,
                                   String nonce,
                                   String region,
                                   String duration) {
        // This stays empty if MD5 is unavailable or hashing fails, and the empty string is then
        // returned and sent as the signature.
        String result = "";

        String key = "YOUR_SIGNATURE_KEY";
        // The fields are joined with no separator, in this fixed order.
        String secret = filename + nonce + region + duration + key;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform's default charset, so a non-ASCII file name is hashed in
            // that encoding.
            md.update(secret.getBytes());

            byte digest[] = md.digest();

            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xFF maps the signed byte into 0 to 255; for example, byte -1
                // becomes 255.
                int value = ((int) digest[i]) & 0xFF;
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1,
                // leaving two zero-padded digits. For example, 0x0A becomes 0x10A, then "10a",
                // then "0a". A 16-byte digest gives 32 characters.
                result += Integer.toString(value + 0x100, 16).substring(1);
            }

        } catch (Exception e) {
            Log.e("UploadFileToS3", "There is a error when MD5 encryption executes");
        }

        return result;
    }

}
