/*
 * Shares videos and images to WeChat through its open SDK. shareVideo uploads the video and shows
 * a busy overlay until the upload finishes, fails or is cancelled. It then builds a 150x150
 * thumbnail from the local file and hands the path the upload returned to sendWeChatMessage. That
 * method sends the path as a video object to the timeline, or as a link to a share web page in a
 * chat. shareImage sends a local image file with a decoded thumbnail, and both methods set the
 * scene to 1 for timeline and 0 for chat.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.beautycircle.service.VideoUploader;
import com.cyberlink.beautycircle.utility.VideoThumbnailHelper;
import com.pf.common.utility.BitmapUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.StreamUtils;
import com.pf.common.utility.ToastUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.BusyIndicator;

public class WeChatShareHelper {
    private static void sendWeChatMessage(
            Context context,
            String targetURL,
            Bitmap thumbnail,
            boolean isTimeline) {
        // The API object is created and registered anew on each share, so no SDK object is kept
        // between calls.
        IWXAPI api = WXAPIFactory.createWXAPI(context, ShareActionProvider.wechatAppId, true);
        api.registerApp(ShareActionProvider.wechatAppId);

        WXMediaMessage.IMediaObject media;
        try {
            // The timeline gets the URL as a video object, and a chat gets a web page that wraps
            // the encoded URL. The catch can only come from URLEncoder, and Java requires every
            // platform to support UTF-8.
            media = isTimeline ? buildVideoObject(targetURL) : buildWebpageObject(targetURL);
        } catch (UnsupportedEncodingException e) {
            Log.e("WeChatShareHelper", "", e);
            return;
        }
        // The thumbnail is scaled to 150x150 again even when it already has that size; its
        // compressed bytes become thumbData.
        Bitmap resized = Bitmap.createScaledBitmap(thumbnail, THUMB_WIDTH, THUMB_WIDTH, true);
        WXMediaMessage msg = new WXMediaMessage(media);
        msg.thumbData = BitmapUtils.toByteArray(resized, true);
        msg.title = Globals.getContext().getString(R.string.create_my_look);
        msg.description = Globals.getContext().getString(R.string.share_wechat_video_description);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is "video" plus the current milliseconds, so two requests sent in the
        // same millisecond share an id.
        req.transaction = "video" + System.currentTimeMillis();
        req.message = msg;
        // 1: timeline, 0: chat session
        req.scene = isTimeline ? 1 : 0;

        api.sendReq(req);
    }

    static void shareVideo(Activity activity, Uri uri, boolean inTimeline) {
        // The file size is logged only when the uri can be resolved to a file path.
        String filePath = StreamUtils.getFilePath(activity, uri);
        Log.debug("WeChatShareHelper", "startShareVideoToWeChat(): fileSize = " + (filePath != null ? String.valueOf(new File(filePath).length()) : "unknown"));
        // The cast requires a BaseFragmentActivity, which supplies the busy overlay.
        final BusyIndicator overlay = ((BaseFragmentActivity) activity).showBusyIndicator();
        // The mapping to a ShareResult, including thumbnail extraction, runs before the switch to
        // the main thread. doFinally closes the overlay after success, error or disposal.
        Disposable disposable = VideoUploader
                .upload(uri, activity)
                .map(path -> buildVideoResult(uri, path))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(overlay::close)
                .subscribe(r -> prepareShareResult(inTimeline, activity, r), WeChatShareHelper::showShareError);
        // A back press disposes the subscription and leaves the screen. Disposal stops any later
        // result from being delivered, so no message is sent after backing out.
        overlay.setCancelable(true);
        overlay.setOnBackPressListener(() -> cancelAndGoBack(disposable, activity));
    }

    private static ShareResult buildVideoResult(Uri uri, String path) throws Exception {
        Log.trace("Result:", path);
        ShareResult r;
        // An empty upload path marks failure, and thumbnail extraction is then skipped.
        if (TextUtils.isEmpty(path)) {
            r = new ShareResult(false, null, null, null, null);
        } else {
            // The thumbnail comes from the local video uri, not from the uploaded path.
            Bitmap thumbnail = VideoThumbnailHelper.getThumbnail(Globals.getContext(), uri);
            r = new ShareResult(true, null, null, path, thumbnail);
        }
        return r;
    }

    private static void prepareShareResult(boolean inTimeline, Activity activity, ShareResult r) throws Exception {
        if (r.success) {
            Bitmap origin = r.thumbnail;
            Bitmap dstThumb;
            // Square frames scale straight to 150x150.
            if (origin.getWidth() == origin.getHeight()) {
                dstThumb = Bitmap.createScaledBitmap(origin, THUMB_WIDTH, THUMB_HEIGHT, true);
            } else {
                // Center crop: for a 1920x1080 frame, s = max(150/1920, 150/1080), which is about
                // 0.139. The frame scales to 266x150, and the crop starts at x = (266-150)/2 = 58,
                // y = 0.
                float s = Math.max(THUMB_WIDTH / (float) origin.getWidth(), THUMB_HEIGHT / (float) origin.getHeight());
                // Math.max keeps each side at least 150 when float rounding would truncate it to
                // 149.
                Bitmap scaled = Bitmap.createScaledBitmap(origin, Math.max(THUMB_WIDTH, (int) (origin.getWidth() * s)), Math.max(THUMB_HEIGHT, (int) (origin.getHeight() * s)), true);
                dstThumb = Bitmap.createBitmap(scaled, Math.max((scaled.getWidth() - THUMB_WIDTH) / 2, 0), Math.max((scaled.getHeight() - THUMB_HEIGHT) / 2, 0), THUMB_WIDTH, THUMB_HEIGHT);
            }
            // Only the chat thumbnail gets the video icon, which is drawn at its top-left corner.
            if (!inTimeline) {
                Bitmap ico = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ico_share_video);
                Canvas c = new Canvas(dstThumb);
                c.drawBitmap(ico, 0, 0, null);
            }
            sendWeChatMessage(activity, r.path, dstThumb, inTimeline);
        } else {
            // A failed result shows the same generic error toast as showShareError.
            ToastUtils.show((CharSequence) Globals.getContext().getString(R.string.more_error));
        }
    }

    private static void showShareError(Throwable error) throws Exception {
        Log.e("WeChatShareHelper", "Error", error);
        ToastUtils.show((CharSequence) Globals.getContext().getString(R.string.more_error));

    }

    private static boolean cancelAndGoBack(Disposable disposable, Activity activity) {
        Log.debug("WeChatShareHelper", "OnBackPressed when busySession is showing");
        disposable.dispose();
        activity.onBackPressed();
        return false;
    }

    static void shareImage(Activity activity, Uri uri, boolean inTimeline) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, ShareActionProvider.wechatAppId, true);
        api.registerApp(ShareActionProvider.wechatAppId);
        // The uri's path is used directly as a file path, so only file-style uris point at a real
        // file.
        String path = uri.getPath();
        WXImageObject mediaObject = new WXImageObject();
        WXMediaMessage msg = new WXMediaMessage(mediaObject);
        Bitmap cropped = BitmapUtils.decodeFile(path, THUMB_WIDTH, THUMB_HEIGHT, 921600 * 3, false);
        mediaObject.setImagePath(path);
        // If the thumbnail can't be decoded, the message is sent without thumbData.
        if (cropped != null)
            msg.thumbData = BitmapUtils.toByteArray(cropped, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        // 1: timeline, 0: chat session
        req.scene = inTimeline ? 1 : 0;

        api.sendReq(req);
    }

    private static WXMediaMessage.IMediaObject buildWebpageObject(String targetURL) throws UnsupportedEncodingException {
        WXWebpageObject webpage = new WXWebpageObject();
        // The target URL is percent-encoded as a query value; for example, ':' becomes %3A and '/'
        // becomes %2F.
        webpage.webpageUrl = "https://www.share-host.example/wechat/video/?app=ymk&videoUrl=" + URLEncoder.encode(targetURL, "UTF-8");
        return webpage;
    }

    private static WXMediaMessage.IMediaObject buildVideoObject(String targetURL) {
        WXVideoObject media = new WXVideoObject();
        media.videoUrl = targetURL;
        return media;
    }

    /**
     * Width and height are both 150, so the video thumbnails built here are square.
     */
    private static final int THUMB_WIDTH = 150;
    private static final int THUMB_HEIGHT = 150;

    /**
     * Results built in this class fill only success, path and thumbnail; uri and thumbUri are
     * passed as null.
     */
    public static final class ShareResult {
        final Uri uri;
        final Uri thumbUri;
        final String path;
        final Bitmap thumbnail;
        final boolean success;

        public ShareResult(boolean success, Uri uri, Uri thumbUri, String path, Bitmap thumbnail) {
            this.uri = uri;
            this.thumbUri = thumbUri;
            this.path = path;
            this.thumbnail = thumbnail;
            this.success = success;
        }
    }
}
