package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Leads into the one-to-one consultation from another screen: it opens the consultation page the
 * request names, with the request's address (which tells where the user came from) as its data.
 */
public class VideoConsultationRedirectActivity extends Activity {
    private static final String EXTRA_PAGE = "REDIRECT_PAGE";

    /** The consultation page to open. */
    public enum RedirectPage {
        /** The page the launcher's consultation tile opens: the brands and advisers. */
        TILE
    }

    /** What to open, and with which address. */
    public static final class RedirectParams {
        final Uri uri;
        final RedirectPage page;

        RedirectParams(Uri uri, RedirectPage page) {
            this.uri = uri;
            this.page = page;
        }

        /** A request for the page with the address. */
        public static final class UriRequest {
            private final Uri uri;
            private final RedirectPage page;

            public UriRequest(Uri uri, RedirectPage page) {
                this.uri = uri;
                this.page = page;
            }

            public RedirectParams build() {
                return new RedirectParams(uri, page);
            }
        }
    }

    /** Opens the consultation page of the request. */
    public static void start(Activity activity, RedirectParams params) {
        // The page is passed as a serializable enum extra. The uri may be null and is passed on as
        // is.
        activity.startActivity(new Intent(activity, VideoConsultationRedirectActivity.class)
                .setData(params.uri)
                .putExtra(EXTRA_PAGE, params.page));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Object page = getIntent().getSerializableExtra(EXTRA_PAGE);
        // An intent without the page extra is treated as TILE.
        if (page == null || page == RedirectPage.TILE) {
            // CLEAR_TOP closes any activities above an existing VideoConsultationUserActivity in
            // the task, so repeated redirects do not stack copies.
            startActivity(new Intent(this, VideoConsultationUserActivity.class)
                    .setData(getIntent().getData())
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        // Finishes in every case, so this activity never stays in the back stack.
        finish();
    }
}
