package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.SkinCareActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.VideoConsultationActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.BarcodeCamActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.HairCameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LibraryPickerActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.WebViewerExActivity;

/**
 * The router of the app's action URLs (deep links), such as {@code ymk://launcher},
 * {@code ymk://action_makeupcam/lipstick?PaletteGuid=...}, {@code ymk://action/haircam},
 * {@code ymk://extra/NATURAL_LOOKS?categoryId=...} or {@code ymk://redirect?RedirectUrl=...}.
 * The target is named by the host, or, for the hosts "action" and "action_xxx", by the first path
 * segment or the part after "action_"; the whole URL goes to the target screen as its intent data,
 * and its parameters as the intent's extras (the feature that its path names, as in
 * {@code action_makeupcam/lipstick}, as "SkuType"), where the screens read them.
 */
public final class ActionUrlHelper {

    /** The scheme of the app's action URLs. */
    public static final String SCHEME = "ymk";

    /** Wraps any other URL (appended encoded) so that the app opens it in its web page. */
    public static final String ACTION_URL_PREFIX = SCHEME + "://redirect?RedirectUrl=";

    private static final String PARAM_REDIRECT_URL = "RedirectUrl";
    private static final String PARAM_PAGE_ID = "PageId";
    private static final String PARAM_CATEGORY_ID = "categoryId";
    private static final String EXTRA_TRY_COLLECTION = "TRY_MAKEUP_COLLECTION";
    private static final String EXTRA_EDIT_MODE = "editMode";
    private static final String TARGET_PROMOTION_PAGE = "promotion_page";
    /** The download category screen, declared in the manifest. */
    private static final String EXTRA_DOWNLOAD_CATEGORY_ACTIVITY =
            "perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.ExtraDownloadCategoryActivity";

    /** What an action URL opens, as far as the banners need to know. */
    public enum ActionType {
        CAMERA, VIDEO, WEB, OTHER, PARSE_FAILED
    }

    /** The link needs a newer look-template version than this app reads. */
    public static class IllegalVersionException extends IllegalArgumentException {
        /**
         * An IllegalArgumentException, so a catch of that type also catches a version rejection.
         */
        IllegalVersionException(String message) {
            super(message);
        }
    }

    private ActionUrlHelper() {
    }

    /** Whether the scheme is the app's action scheme (or the app scheme of its resources). */
    public static boolean isActionScheme(String scheme) {
        // The resource scheme is read on every call, so Globals must be set up before any URL is
        // checked.
        return SCHEME.equalsIgnoreCase(scheme)
                || Globals.getInstance().getString(R.string.appscheme).equalsIgnoreCase(scheme);
    }

    /** Whether the URL is one of the app's action URLs. */
    public static boolean isActionUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // A URL with the scheme but no host, such as "ymk:foo", is not an action URL.
        return isActionScheme(uri.getScheme()) && !TextUtils.isEmpty(uri.getHost());
    }

    /** Whether the URL is a web page (opened outside the action router). */
    public static boolean isExternalAction(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        // Only http and https, in any case; every other scheme goes to the action checks.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** Whether the URL opens a download category ({@code ymk://extra/NAME?categoryId=...}). */
    public static boolean isCategoryUrl(String url) {
        if (!isActionUrl(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // The host "extra" and a non-empty categoryId are both needed; the path (category name) is
        // not checked.
        return "extra".equalsIgnoreCase(uri.getHost()) && !TextUtils.isEmpty(uri.getQueryParameter(PARAM_CATEGORY_ID));
    }

    /** Whether the URL names a downloadable promotion page ({@code ymk://action/promotion_page?PageId=...}). */
    public static boolean isPromotionPageUrl(String url) {
        return isActionUrl(url) && TARGET_PROMOTION_PAGE.equalsIgnoreCase(getTarget(Uri.parse(url)))
                && !TextUtils.isEmpty(getPageId(url));
    }

    /**
     * The page id of a promotion page URL, also the name of its folder under the download
     * folder; empty when the URL holds none.
     */
    public static String getPageId(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String pageId = Uri.parse(url).getQueryParameter(PARAM_PAGE_ID);
        // getQueryParameter gives null when the parameter is absent; callers get "" instead, fit
        // for a folder name.
        return pageId == null ? "" : pageId;
    }

    /** The URL with the query (in "name=value" form) appended. */
    public static String appendQuery(String url, String query) {
        if (TextUtils.isEmpty(query)) {
            return url;
        }
        // "a" gives "a?q", "a?x=1" gives "a?x=1&q", and "a?" or "a?x=1&" take no extra separator;
        // the query is not encoded.
        String separator = url.contains("?") ? (url.endsWith("?") || url.endsWith("&") ? "" : "&") : "?";
        return url + separator + query;
    }

    /**
     * The target of a redirect parameter: a nested redirect action URL is followed to the page it
     * wraps.
     */
    public static String resolveRedirectUrl(String redirectUrl) {
        String url = redirectUrl;
        // Each inner URL is decoded from part of the outer one and so is shorter, which ends the
        // loop; a null or non-action input comes back as is.
        while (isActionUrl(url)) {
            Uri uri = Uri.parse(url);
            String inner = uri.getQueryParameter(PARAM_REDIRECT_URL);
            if (!"redirect".equalsIgnoreCase(getTarget(uri)) || TextUtils.isEmpty(inner)) {
                break;
            }
            url = inner;
        }
        return url;
    }

    /**
     * The URI as an action URI of this app: action URIs get the app's scheme, any other URI is
     * wrapped in a redirect to it.
     */
    public static Uri toActionUri(Uri uri) {
        if (isActionScheme(uri.getScheme())) {
            // Only the scheme changes: a URL with the resource app scheme keeps host, path and
            // query under "ymk".
            return uri.buildUpon().scheme(SCHEME).build();
        }
        // The whole URI is encoded as one parameter value, so its own query comes back intact
        // through getQueryParameter.
        return Uri.parse(ACTION_URL_PREFIX + Uri.encode(uri.toString()));
    }

    /** What the URL opens; PARSE_FAILED when it is no URL with a scheme and a host. */
    public static ActionType parseActionType(String url) {
        if (TextUtils.isEmpty(url)) {
            return ActionType.PARSE_FAILED;
        }
        Uri uri = Uri.parse(url);
        if (TextUtils.isEmpty(uri.getScheme()) || TextUtils.isEmpty(uri.getHost())) {
            return ActionType.PARSE_FAILED;
        }
        // Checked before the scheme test, so http(s) is WEB, not OTHER.
        if (isExternalAction(url)) {
            return ActionType.WEB;
        }
        if (!isActionScheme(uri.getScheme())) {
            return ActionType.OTHER;
        }
        String target = getTarget(uri);
        // Substring match in this order: any target holding "cam" (makeupcam, haircam, skincam) is
        // CAMERA, even if it also holds "consultation".
        if (target.contains("cam")) {
            return ActionType.CAMERA;
        }
        if (target.contains("consultation")) {
            return ActionType.VIDEO;
        }
        if ("redirect".equals(target)) {
            return ActionType.WEB;
        }
        return ActionType.OTHER;
    }

    /**
     * Opens the screen that the URL names; the extras of the intent go with it.
     *
     * @throws IllegalVersionException  when the link needs a newer look version
     * @throws IllegalArgumentException when the URL names nothing this app opens
     */
    public static void startActivityByActionUrl(String url, Activity activity, Intent intent) {
        // Checked first, so a null activity fails with the URL in the message even for web links.
        if (activity == null) {
            throw new IllegalArgumentException("no activity for " + url);
        }
        if (isExternalAction(url)) {
            ActivityHelper.openUrl(activity, url);
            return;
        }
        if (!isActionUrl(url)) {
            throw new IllegalArgumentException("not an action URL: " + url);
        }
        Uri uri = Uri.parse(url);
        // Both parameters are checked before any screen opens, so a link that is too new opens
        // nothing.
        checkVersion(uri, "version");
        checkVersion(uri, "MkVer");
        // A null intent becomes an empty one so that every branch can copy extras from it.
        Intent extras = intent != null ? intent : new Intent();
        String target = getTarget(uri);
        // getTarget lower-cases the target, so the case labels must be lower case.
        switch (target) {
            case "launcher":
                Intent home = ActivityHelper.createHomeIntent(activity);
                copyExtras(extras, home);
                activity.startActivity(home);
                return;
            case "redirect":
                // Nested redirects are unwrapped first; with no RedirectUrl the page is null and
                // the exception below is thrown.
                String page = resolveRedirectUrl(uri.getQueryParameter(PARAM_REDIRECT_URL));
                if (TextUtils.isEmpty(page)) {
                    throw new IllegalArgumentException("no RedirectUrl in " + url);
                }
                if (isActionUrl(page)) {
                    // The recursion runs the version checks again on the inner URL; an inner
                    // redirect without RedirectUrl throws there, so it goes at most one level
                    // deep.
                    startActivityByActionUrl(page, activity, extras);
                } else {
                    // The caller's intent itself gains the RedirectUrl extra; no data is set, so
                    // no query extras are added.
                    start(activity, WebViewerExActivity.class, null, extras.putExtra(PARAM_REDIRECT_URL, page));
                }
                return;
            case "iap_page":
                // RedirectUrl may be null here; it goes to the store intent as given.
                Intent store = ActivityHelper.createWebStoreIntent(activity, uri.getQueryParameter(PARAM_REDIRECT_URL));
                copyExtras(extras, store);
                activity.startActivity(store);
                return;
            case "extra":
                // Started by class name and not through start(), so the URL is only data: its
                // parameters become no extras and there is no SkuType.
                Intent category = new Intent().setClassName(activity, EXTRA_DOWNLOAD_CATEGORY_ACTIVITY).setData(uri);
                copyExtras(extras, category);
                activity.startActivity(category);
                return;
            case "haircam":
                start(activity, HairCameraActivity.class, uri, extras);
                return;
            case "skincam":
            case "skincare":
                start(activity, SkinCareActivity.class, uri, extras);
                return;
            case "barcode":
            case "barcode_v2":
                start(activity, BarcodeCamActivity.class, uri, extras);
                return;
            case "consultation":
            case "videoconsultation":
                start(activity, VideoConsultationActivity.class, uri, extras);
                return;
            case "trymkcollection":
                // The whole URL is passed as the collection; no data is set, so its parameters
                // become no extras.
                tryLiveCollection(activity, uri, extras);
                return;
            case "editphoto":
            case "photolibrary":
                launchPhotoLibrary(activity, uri, extras);
                return;
            default:
                // Substring match: any target holding "makeupcam" opens the camera.
                if (target.contains("makeupcam") || "getsharelook".equals(target) || "trylooks".equals(target)) {
                    start(activity, CameraActivity.class, uri, extras);
                    return;
                }
                throw new IllegalArgumentException("unsupported action URL: " + url);
        }
    }

    /**
     * Opens the web store at the collection of the URL's "RedirectUrl"; a look used there is then
     * tried on in the given mode ("Edit" on a photo, "Live" in the camera).
     */
    public static void launchTryMakeup(Activity activity, Uri uri, String editMode, Intent oldIntent) {
        String page = uri.getQueryParameter(PARAM_REDIRECT_URL);
        // Without RedirectUrl the store gets the action URL itself.
        Intent intent = ActivityHelper.createWebStoreIntent(activity, TextUtils.isEmpty(page) ? uri.toString() : page);
        copyExtras(oldIntent, intent);
        // Put after the copy, so these two override same-named extras of the old intent.
        intent.putExtra(EXTRA_TRY_COLLECTION, uri.toString()).putExtra(EXTRA_EDIT_MODE, editMode);
        activity.startActivity(intent);
    }

    /** Opens the photo picker for the URL (its data), with the extras of the old intent. */
    public static void launchPhotoLibrary(Activity activity, Uri uri, Intent oldIntent) {
        start(activity, LibraryPickerActivity.class, uri, oldIntent);
    }

    /** Opens the camera for the URL (its data), with the extras of the old intent. */
    public static void launchCamera(Activity activity, Uri uri, Intent oldIntent) {
        start(activity, CameraActivity.class, uri, oldIntent);
    }

    /** Tries the collection of the URI on a photo: the picker, whose editor reads the collection. */
    public static void tryEditCollection(Activity activity, Uri collection, Intent oldIntent) {
        Intent extras = new Intent();
        copyExtras(oldIntent, extras);
        // Put after the copy, so these override same-named extras of the old intent.
        extras.putExtra(EXTRA_TRY_COLLECTION, collection.toString()).putExtra(EXTRA_EDIT_MODE, "Edit");
        start(activity, LibraryPickerActivity.class, null, extras);
    }

    /** Tries the collection of the URI on in the camera. */
    public static void tryLiveCollection(Activity activity, Uri collection, Intent oldIntent) {
        Intent extras = new Intent();
        copyExtras(oldIntent, extras);
        extras.putExtra(EXTRA_TRY_COLLECTION, collection.toString()).putExtra(EXTRA_EDIT_MODE, "Live");
        start(activity, CameraActivity.class, null, extras);
    }

    /** Shows the message with one OK button, which calls the listener. */
    public static void showMessageDialog(Activity activity, int messageId, DialogInterface.OnClickListener listener) {
        // A finishing activity cannot host the dialog; then nothing is shown and the listener is
        // never called.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    /**
     * The target that a URL names, lower case: the host, or for the hosts "action" and
     * "action_xxx" the first path segment or "xxx".
     */
    private static String getTarget(Uri uri) {
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
        List<String> path = uri.getPathSegments();
        if ("action".equals(host)) {
            return path.isEmpty() ? "" : path.get(0).toLowerCase(Locale.US);
        }
        if (host.startsWith("action_")) {
            return host.substring("action_".length());
        }
        return host;
    }

    /**
     * Rejects a link whose numeric parameter exceeds TemplateUtils.VERSION; an equal, missing,
     * empty or non-numeric value passes.
     */
    private static void checkVersion(Uri uri, String name) {
        String value = uri.getQueryParameter(name);
        if (TextUtils.isEmpty(value)) {
            return;
        }
        // The throw below sits inside the try, but IllegalVersionException is no
        // NumberFormatException, so the catch lets it through.
        try {
            if (Float.parseFloat(value) > TemplateUtils.VERSION) {
                throw new IllegalVersionException(name + " " + value + " > " + TemplateUtils.VERSION);
            }
        } catch (NumberFormatException e) {
            // a version that does not parse sets no limit
        }
    }

    private static void start(Activity activity, Class<? extends Activity> target, Uri data, Intent extras) {
        Intent intent = new Intent(activity, target);
        if (data != null) {
            intent.setData(data);
            List<String> path = data.getPathSegments();
            int feature = "action".equalsIgnoreCase(data.getHost()) ? 1 : 0;
            if (path.size() > feature) {
                intent.putExtra("SkuType", path.get(feature));
            }
            // Every query parameter becomes a string extra; a repeated name keeps its first value.
            for (String name : data.getQueryParameterNames()) {
                intent.putExtra(name, data.getQueryParameter(name));
            }
        }
        // Copied after the URL's extras, so the caller's extras win on a name clash, SkuType
        // included.
        copyExtras(extras, intent);
        activity.startActivity(intent);
    }

    private static void copyExtras(Intent from, Intent to) {
        // A null source intent, or one without extras, copies nothing.
        if (from != null && from.getExtras() != null) {
            to.putExtras(from.getExtras());
        }
    }
}
