/*
 * Checks the app's built-in makeup content under Robolectric. The first test starts the app, saves
 * one palette through PaletteInfoDao, and expects it in the attached Live database. It also
 * expects a built-in palette to keep its own colour number, stay on the not-removable list, and
 * appear in PanelDataCenter with its colours and patterns. The second writes a small template XML
 * into the files folder and parses it with TemplateUtils with a list of GUIDs, expecting only the
 * listed palette and look back.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.palette.PaletteInfoDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.SplashActivity;

/** The built-in content: the database's rows beside the live ones, and the template files' items. */
@RunWith(RobolectricTestRunner.class)
public class BuiltInContentTest {
    @Test
    public void theDatabaseListsTheBuiltInItemsBesideSavedOnesAndSavesGoToTheLiveDatabase() {
        // The splash screen is set up before the database is fetched, so the app's start has run
        // by the time AppContextHolder is asked for it.
        Robolectric.buildActivity(SplashActivity.class).setup();
        SQLiteDatabase db = AppContextHolder.getWritableDatabase();

        assertTrue(PaletteInfoDao.save(db, new PaletteInfoDao.PaletteInfo("saved_palette", "07", "", "", true)));

        assertNotNull(PaletteInfoDao.query(db, "saved_palette"));
        // The query names the Live schema itself, so a count of 1 shows the saved row sits in the
        // live database and not only in what the DAO's query sees.
        try (android.database.Cursor live = db.rawQuery("SELECT count(*) FROM 'Live'.PaletteInfo WHERE PaletteGUID = ?",
                new String[] {"saved_palette"})) {
            live.moveToFirst();
            assertEquals(1, live.getInt(0));
        }
        // lipstick_pink is never saved in this test, so its colour number "02" can only come from
        // the built-in rows.
        assertEquals("02", PaletteInfoDao.query(db, "lipstick_pink").getColorNumber());
        List<String> kept = PaletteInfoDao.getNotRemovablePaletteIds(db);
        assertTrue(kept.toString(), kept.contains("lipstick_pink") && !kept.contains("saved_palette"));
        // The built-in items are known to the panels, with their colours.
        assertEquals(0xFFE91E63, PanelDataCenter.getColors("lipstick_pink").get(0).getColor());
        assertTrue(PanelDataCenter.getPatternIds(BeautyMode.LIP_STICK).containsAll(List.of("matte", "gloss", "holographic")));
    }

    @Test
    public void aTemplateGivesOnlyTheListedItemsAndEachLookItsOwnEffects() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getFilesDir();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "t.xml"))) {
            out.write(("<makeup>"
                    + "<palette guid='p1' type='BLUSH' colors='FF0000,00FF00' intensity='30'/>"
                    + "<palette guid='p2' type='BLUSH' colors='0000FF'/>"
                    + "<look guid='a' name='A' lookType='NATURAL'><effect type='BLUSH' pattern='x' palette='p1'/></look>"
                    + "<look guid='b' name='B'><effect type='LIP_STICK' pattern='y' palette='z'/></look>"
                    + "</makeup>").getBytes(StandardCharsets.UTF_8));
        }
        // Only p1 and look a are listed, so palette p2 and look b are expected to be dropped from
        // the result.
        List<String> listed = new ArrayList<>(List.of("p1", "a"));

        TemplateUtils.TemplateParseResult result = TemplateUtils.parseTemplate(folder.getPath(), "t.xml",
                YMKPrimitiveData.SourceType.DEFAULT, false, "", listed);

        // With p2 unlisted, one palette remains: p1, whose second colour 00FF00 comes back as
        // opaque 0xFF00FF00 and whose first colour carries the intensity 30.
        assertEquals(1, result.getPalettes().size());
        YMKPrimitiveData.Palette palette = result.getPalettes().get(0).getItem();
        assertEquals(BeautyMode.BLUSH, result.getPalettes().get(0).getBeautyMode());
        assertEquals(2, palette.getColorCount());
        assertEquals(0xFF00FF00, palette.getColors().get(1).getColor());
        assertEquals(30, palette.getColors().get(0).getIntensity());
        // The look that is not listed is left out, and its effect does not go to the look before it.
        assertEquals(1, result.getLooks().size());
        assertEquals("A", result.getLooks().get(0).getLook().getName().getValue());
        assertEquals(PanelDataCenter.LookType.NATURAL, result.getLooks().get(0).getLookType());
        assertEquals(1, result.getLooks().get(0).getEffects().size());
        // The effect's GUID is its palette p1; look b's LIP_STICK effect with palette z must not
        // be attached here.
        assertEquals("p1", result.getLooks().get(0).getEffects().get(0).getGuid());
    }
}
