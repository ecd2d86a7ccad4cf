/*
 * Checks three photo-editor widgets through Robolectric and reflection. The first is the face
 * contour style unit given a palette with no colours. The second is the frame bitmaps the hair dye
 * colour adapter shows for selected and unselected colours. The third is the background of the
 * leave dialog's ad container. Private members are reached by name with ReflectionHelpers, so the
 * tests depend on names such as styleUnit, setPalettes, restoreSelection, activeIndex, setColors,
 * setSelected, selectedBitmap and normalBitmap.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.pf.ymk.model.YMKPrimitiveData;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.facecontour.FaceContourPanel;
import ui.dialogs.LeaveAdPresentDialog;

/** The photo editor's widget panels and the leave dialog, each as a user meets it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetPanelFindsTest {

    @Test
    public void contourStyleWithAPaletteWithoutColoursFallsBackToReset() throws Exception {
        // EditViewActivityTest's helpers open the editor and then reach the face contour panel
        // through the face menu and the contour entry.
        EditViewActivity editor = EditViewActivityTest.openEditor();
        EditingSessionPanel contour = EditViewActivityTest.open(editor, R.string.makeup_mode_face, R.string.beautifier_face_contour, FaceContourPanel.class);
        Object unit = ReflectionHelpers.getField(contour, "styleUnit");
        // A SKU whose palette lists no colours, as the content may give.
        ReflectionHelpers.callInstanceMethod(unit, "setPalettes", ClassParameter.from(List.class,
                Collections.singletonList(new SkuController.ColorSku(SkuManager2.PERFECT_SKU, "no_such_palette"))));
        // restoreSelection runs after the palettes are replaced by a single ColorSku naming a
        // palette with no colours, and the active index expected afterwards is 0.
        ReflectionHelpers.callInstanceMethod(unit, "restoreSelection");
        assertEquals(0, (int) ReflectionHelpers.<Integer>getField(unit, "activeIndex"));
    }

    @Test
    public void hairDyeColoursShowTheFrameOfTheSelection() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Drawable normal = activity.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color);
        Drawable shine = activity.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
        // The adapter class is loaded by name and built through reflection with the activity and
        // the two frame drawables, the normal one first and the shine one second.
        Class<?> type = Class.forName("perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.hairdye.HairDyeColorAdapter");
        RecyclerView.Adapter<?> adapter = (RecyclerView.Adapter<?>) ReflectionHelpers.callConstructor(type, ClassParameter.from(Activity.class, activity),
                ClassParameter.from(Drawable.class, normal), ClassParameter.from(Drawable.class, shine));
        // A horizontal RecyclerView is made the content view so the adapter's rows are bound and
        // laid out.
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
        activity.setContentView(list);
        ReflectionHelpers.callInstanceMethod(adapter, "setColors", ClassParameter.from(Iterable.class,
                Arrays.asList(new YMKPrimitiveData.Color(Color.RED), new YMKPrimitiveData.Color(Color.BLUE))));
        // Runs selected first and then unselected on the same list, so the second pass checks that
        // the frame switches back.
        for (boolean selected : new boolean[] {true, false}) {
            ReflectionHelpers.callInstanceMethod(adapter, "setSelected", ClassParameter.from(boolean.class, selected));
            shadowOf(Looper.getMainLooper()).idle();
            // Measures and lays out the list at exactly 480 by 120 pixels so that the first child
            // exists and has its background.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 120);
            BitmapDrawable frame = (BitmapDrawable) list.getChildAt(0).getBackground();
            assertNotNull(frame);
            // assertSame requires the very bitmap object held in the adapter's field, not just an
            // equal image.
            assertSame(ReflectionHelpers.getField(adapter, selected ? "selectedBitmap" : "normalBitmap"), frame.getBitmap());
        }
    }

    @Test
    public void leaveDialogShowsItsAdContainerWithItsBackground() throws Exception {
        // LauncherActivity owns the dialog; the dialog is shown and the looper drained before its
        // views are looked at.
        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        LeaveAdPresentDialog dialog = new LeaveAdPresentDialog(activity);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dialog.findViewById(R.id.ad_container).getBackground());
    }
}
