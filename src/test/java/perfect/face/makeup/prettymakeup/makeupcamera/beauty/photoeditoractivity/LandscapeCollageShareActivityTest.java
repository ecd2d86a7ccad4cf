/*
 * Builds the share result page with a cached pair of photo documents, one collage template and a
 * registered mail app. It checks that the collage is rendered into the cache and lies on screen,
 * that Share opens a chooser listing the mail app, and that picking the app sends an ACTION_SEND
 * carrying the saved file. MediaStore records the path the page inserts, and the sent stream URI
 * must match it. waitFor drives the main looper while worker threads render and export, and
 * findText walks the view tree to find a row by its label.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.template.TemplateMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuInfo3;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.collageBasicView.CollageTemplateSource;

/** The result page after a photo is taken: the collage of the photo, and Share saving it and listing the apps to send it to. */
@RunWith(RobolectricTestRunner.class)
public class LandscapeCollageShareActivityTest {
    @Test
    public void sharePicksAnAppAndSendsTheSavedCollage() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.MAGENTA);
        // Both documents share one magenta 64x64 bitmap, so the before and after images are
        // identical.
        ViewEngine.getInstance().cacheDocument(-10L, new EditDocument(photo));  // before / after, as the camera leaves them
        ViewEngine.getInstance().cacheDocument(-11L, new EditDocument(photo));
        // The template list is seeded under the default SKU order. Its single entry is why the
        // pager count below is 1 and the cache file is named classic-1.jpg.
        CollageTemplateSource.getInstance().addTemplates(SkuInfo3.DEFAULT.getOrder(), "",  // the list an earlier run got
                Collections.singletonList(new TemplateMetadata(new JSONObject("{\"guid\":\"classic-1\",\"type\":\"classic\"}"))));
        // Registered under the authority "media", so the page's inserts reach MediaStore.insert
        // below.
        Robolectric.setupContentProvider(MediaStore.class, "media");
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Send";
        mail.nonLocalizedLabel = "Mail";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), mail);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage("org.example.mail");  // installed

        LandscapeCollageShareActivity page = Robolectric.buildActivity(LandscapeCollageShareActivity.class).setup().get();
        // The dialog is looked up by tag right after setup with no idling, so it must be added
        // while the activity is being created.
        DialogFragment result = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("SaveMyLookCollageShareDialog");
        ViewPager pager = result.getView().findViewById(R.id.collageViewPager);
        // The pager gets a child only after the background collage work has finished.
        waitFor(() -> pager.getChildCount() > 0);
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(new File(page.getCacheDir(), "collage/classic-1.jpg").length() > 0);  // the collage of the photo
        TextView share = result.getView().findViewById(R.id.collageRightButtonText);
        assertEquals("Share", share.getText().toString());
        for (View shown : new View[] {pager, share}) {  // the collage and Share lie on the screen
            int[] at = new int[2];
            shown.getLocationOnScreen(at);
            // at[1] is the screen y of the view's top. Each view must have a height and must end
            // no lower than the bottom of the dialog's decor view.
            assertTrue(shown.getHeight() > 0 && at[1] + shown.getHeight() <= result.getDialog().getWindow().getDecorView().getHeight());
        }

        share.performClick();
        waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("ShareDialog") != null);
        View chooser = ((DialogFragment) page.getSupportFragmentManager().findFragmentByTag("ShareDialog")).getView();
        waitFor(() -> Start.texts(chooser, new ArrayList<>()).contains("Mail"));  // the share targets load in the background

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();  // the splash screen's own start
        ListView targets = chooser.findViewById(android.R.id.list);
        View row = (View) findText(chooser, "Mail").getParent();
        // The row is the label's parent and its position comes from the list, so the click goes
        // through the list's item click path.
        targets.performItemClick(row, targets.getPositionForView(row), 0);
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.example.mail.Send", sent.getComponent().getClassName());
        Uri picture = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI's path must equal the DATA value that MediaStore.insert recorded, which
        // ties the sent intent to the saved file.
        assertEquals(MediaStore.path, picture.getPath());  // the collage saved into the camera folder, listed in the gallery
        assertTrue(new File(picture.getPath()).length() > 0);
    }

    private static View findText(View view, String text) {
        // contentEquals compares any CharSequence by its characters, so styled text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Searches depth first in child order and returns the first match; for a view that is not
        // a ViewGroup, the loop ends at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Runs at most 300 rounds of a 50 ms sleep plus 100 ms of looper time: 15 seconds of real
        // time and 30 seconds of looper clock.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {  // the collage and the export run on worker threads
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The condition is checked again after the loop, so a timeout fails with an assertion
        // instead of passing silently.
        assertTrue(done.getAsBoolean());
    }

    /** The media store: it lists the saved file (and finds none by its path). */
    public static class MediaStore extends ContentProvider {
        /**
         * Static so the test can read it without holding the provider instance; it stays null
         * until an insert arrives.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // No row is ever added, whatever the selection.
            return new MatrixCursor(columns);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Keeps only the DATA column. Returning null gives the caller no content URI back.
            path = values.getAsString(android.provider.MediaStore.Images.ImageColumns.DATA);
            return null;
        }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
