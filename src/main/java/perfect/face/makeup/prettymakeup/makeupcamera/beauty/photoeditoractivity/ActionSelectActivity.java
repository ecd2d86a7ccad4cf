/*
 * Shows a small popup offering a photo-library or take-photo action for a deep link passed in the
 * "RedirectUrl" extra, then closes itself. When the URL's first path segment matches the
 * try-makeup collection string, both actions launch try-makeup instead, in "Edit" or "Live" mode,
 * forwarding the "OldIntent" extra. After the first layout, the popup is placed above or below a
 * target rectangle read from the URL's query parameters, or centered if they cannot be parsed.
 * Every action path, and a tap outside, ends in closeWithFade.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.text.StringNormalizer;

import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ActionUrlHelper;

public class ActionSelectActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actionselect);

        final Intent intent = getIntent();
        final String redirectUrl = intent.getStringExtra("RedirectUrl");
        // The caller's original intent is passed on to whichever launcher runs, so the next screen
        // can use it.
        final Intent oldIntent = intent.getParcelableExtra("OldIntent");

        final View photoLibraryView = findViewById(R.id.itemPhotoLibrary);
        if (null != photoLibraryView) {
            photoLibraryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any failure while parsing or launching is only logged; the finally block
                    // still closes the popup, so a click always dismisses it.
                    try {
                        final Uri uri = Uri.parse(redirectUrl);
                        final List<String> paths = uri.getPathSegments();

                        // Try it with the makeup android feature.
                        if (!CollectionUtils.isEmpty(paths) && getString(R.string.tryMakeupCollection).equals(paths.get(0))) {
                            ActionUrlHelper.launchTryMakeup(ActionSelectActivity.this, uri, "Edit", oldIntent);
                        } else {
                            ActionUrlHelper.launchPhotoLibrary(ActionSelectActivity.this, uri, oldIntent);
                        }
                    } catch (Throwable th) {
                        Log.e("ActionSelectActivity", "", th);
                    } finally {
                        closeWithFade();
                    }
                }
            });
        }

        final View takePhotoView = findViewById(R.id.itemTakePhoto);
        if (null != takePhotoView) {
            takePhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Mirrors the library handler: try-makeup opens in "Live" mode, otherwise
                        // the camera is launched.
                        final Uri uri = Uri.parse(redirectUrl);
                        final List<String> paths = uri.getPathSegments();

                        // Try it with the makeup android feature.
                        if (!CollectionUtils.isEmpty(paths) && getString(R.string.tryMakeupCollection).equals(paths.get(0))) {
                            ActionUrlHelper.launchTryMakeup(ActionSelectActivity.this, uri, "Live", oldIntent);
                        } else {
                            ActionUrlHelper.launchCamera(ActionSelectActivity.this, uri, oldIntent);
                        }
                    } catch (Throwable th) {
                        Log.e("ActionSelectActivity", "", th);
                    } finally {
                        closeWithFade();
                    }
                }
            });
        }

        final View wrapPhotoView = findViewById(R.id.item_wrap_photo);
        if (null != wrapPhotoView) {
            // Positioning waits for a global layout because getWidth and getHeight are zero before
            // the view is measured.
            wrapPhotoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself so the popup is placed once, not again on every
                    // later layout pass.
                    wrapPhotoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    try {
                        final Uri uri = Uri.parse(redirectUrl);
                        // Any missing or non-numeric position parameter throws during parsing and
                        // sends control to the centered fallback below.
                        final int x = Integer.parseInt(StringNormalizer.normalize(uri.getQueryParameter("_tryItPositionX")));
                        final int y = Integer.parseInt(StringNormalizer.normalize(uri.getQueryParameter("_tryItPositionY")));
                        final int width = Integer.parseInt(StringNormalizer.normalize(uri.getQueryParameter("_tryItWidth")));
                        final int height = Integer.parseInt(StringNormalizer.normalize(uri.getQueryParameter("_tryItHeight")));
                        final int offset = ResourceUtils.getDimensionPixelSize(R.dimen.t2dp);

                        // Centers the popup horizontally over the target and places it above the
                        // target with a small gap. Example: x=100, width=200 and popup width 160
                        // give finalX = 100 + 100 - 80 = 120. y=500 and popup height 80 give
                        // finalY = 420 - offset.
                        final int finalX = x + width / 2 - wrapPhotoView.getWidth() / 2;
                        final int finalY = y - wrapPhotoView.getHeight() - offset;
                        // A negative finalY means the popup would leave the top of the screen, so
                        // it goes below the target at y + height + offset instead, with a rotated
                        // background whose pointer faces the other way.
                        if (finalY >= 0) {
                            // If possible show view on top of the host target
                            wrapPhotoView.setX(finalX);
                            wrapPhotoView.setY(finalY);
                        } else {
                            // Show on bottom of the host target
                            wrapPhotoView.setBackgroundResource(R.drawable.bg_actionselect_rotate);
                            wrapPhotoView.setX(finalX);
                            wrapPhotoView.setY(y + height + offset);
                        }
                    } catch (final Exception ex) {
                        // Show on center of screen
                        final DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);

                        // The fallback resets the normal background and centers the popup using
                        // the display's pixel size.
                        wrapPhotoView.setBackgroundResource(R.drawable.bg_actionselect);
                        wrapPhotoView.setX((metrics.widthPixels - wrapPhotoView.getWidth()) / 2);
                        wrapPhotoView.setY((metrics.heightPixels - wrapPhotoView.getHeight()) / 2);
                    }
                }
            });
        }

        final View outsideView = findViewById(R.id.itemOutside);
        if (null != outsideView) {
            outsideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeWithFade();
                }
            });
        }
    }

    /**
     * Close activity with fade out transition with faster speed
     */
    private void closeWithFade() {
        // Passing 0 as the enter animation and a fast fade as the exit makes the popup fade out
        // quickly; the call has to come right after finish to apply to this close.
        finish();
        overridePendingTransition(0, R.anim.fade_out_faster);
    }
}
