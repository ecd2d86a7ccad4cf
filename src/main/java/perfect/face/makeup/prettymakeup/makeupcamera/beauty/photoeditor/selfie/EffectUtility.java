/*
 * Maps effect groups and indexes to asset paths for thumbnail images and live-preview adjustment
 * files, and records the current effect name. Four groups are kept in two parallel lists: 0
 * scenery, 1 filter, 2 food and 3 artistic. Thumbnails use the .jpg names and live paths use the
 * .pdadj names at the same position. Filter thumbnails come from an East subfolder when the
 * locale's country was one of six codes at class load.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.selfie;

import com.pf.common.utility.LocaleUtils;

import java.util.ArrayList;
import java.util.Locale;

public class EffectUtility
{
    /**
     * Entries line up by index with filterPdadjNames; both arrays hold 15 entries, with Original
     * and NATURAL first.
     */
    static private String[] filterNames = new String[]{
            "Original.jpg",
            "Candy.jpg",
            "Aesthetic.jpg",
            "Gentle.jpg",
            "Cool.jpg",
            "Retro.jpg",
            "Forest.jpg",
            "Fresh.jpg",
            "Elegant.jpg",
            "Softlight.jpg",
            "Vintage.jpg",
            "BlackWhite.jpg",
            "Red.jpg",
            "Warm.jpg",
            "Light.jpg"
    };

    /**
     * The 12 entries keep the same order as artisticPdadjNames, so one index names the same effect
     * in both.
     */
    static private String[] artisticFiles = new String[]{
            "artistic_orchid.jpg",
            "artistic_newage.jpg",
            "artistic_crescent.jpg",
            "artistic_gloom.jpg",
            "artistic_hippie.jpg",
            "artistic_coffee.jpg",
            "artistic_nostalgia.jpg",
            "artistic_modern.jpg",
            "artistic_matrix.jpg",
            "artistic_memory.jpg",
            "artistic_noir.jpg",
            "artistic_ochre.jpg",
    };

    /**
     * The 12 entries keep the same order as foodPdadjNames.
     */
    static private String[] foodFiles = new String[]{
            "food_cake.jpg",
            "food_savory.jpg",
            "food_cuisine.jpg",
            "food_teatime.jpg",
            "food_redscale.jpg",
            "food_feast.jpg",
            "food_divine.jpg",
            "food_hazel.jpg",
            "food_smoked.jpg",
            "food_flavorful.jpg",
            "food_tempting.jpg",
            "food_past.jpg",
    };

    /**
     * The 12 entries keep the same order as sceneryPdadjNames.
     */
    static private String[] sceneryFiles = new String[]{
            "scenery_film.jpg",
            "scenery_london.jpg",
            "scenery_spring.jpg",
            "scenery_autumn.jpg",
            "scenery_zephyr.jpg",
            "scenery_process.jpg",
            "scenery_tinted.jpg",
            "scenery_crystal.jpg",
            "scenery_verdant.jpg",
            "scenery_ancient.jpg",
            "scenery_dawn.jpg",
            "scenery_dusk.jpg",
    };

    // ASSETS DIRECTORY
    private static String[] filterPdadjNames =
            new String[]{
                    "NATURAL",
                    "Candy.pdadj",
                    "Aesthetic.pdadj",
                    "Gentle.pdadj",
                    "Cool.pdadj",
                    "Retro.pdadj",
                    "Forest.pdadj",
                    "Fresh.pdadj",
                    "Elegant.pdadj",
                    "Softlight.pdadj",
                    "Vintage.pdadj",
                    "BlackWhite.pdadj",
                    "Red.pdadj",
                    "Warm.pdadj",
                    "Light.pdadj",
            };

    private static String[] artisticPdadjNames =
            new String[]{
                    "artistic_orchid.pdadj",
                    "artistic_newage.pdadj",
                    "artistic_crescent.pdadj",
                    "artistic_gloom.pdadj",
                    "artistic_hippie.pdadj",
                    "artistic_coffee.pdadj",
                    "artistic_nostalgia.pdadj",
                    "artistic_modern.pdadj",
                    "artistic_matrix.pdadj",
                    "artistic_memory.pdadj",
                    "artistic_noir.pdadj",
                    "artistic_ochre.pdadj",
            };
    private static String[] foodPdadjNames =
            new String[]{
                    "food_cake.pdadj",
                    "food_savory.pdadj",
                    "food_cuisine.pdadj",
                    "food_teatime.pdadj",
                    "food_redscale.pdadj",
                    "food_feast.pdadj",
                    "food_divine.pdadj",
                    "food_hazel.pdadj",
                    "food_smoked.pdadj",
                    "food_flavorful.pdadj",
                    "food_tempting.pdadj",
                    "food_past.pdadj",
            };
    private static String[] sceneryPdadjNames =
            new String[]{
                    "scenery_film.pdadj",
                    "scenery_london.pdadj",
                    "scenery_spring.pdadj",
                    "scenery_autumn.pdadj",
                    "scenery_zephyr.pdadj",
                    "scenery_process.pdadj",
                    "scenery_tinted.pdadj",
                    "scenery_crystal.pdadj",
                    "scenery_verdant.pdadj",
                    "scenery_ancient.pdadj",
                    "scenery_dawn.pdadj",
                    "scenery_dusk.pdadj",
            };

    /**
     * Both lists are filled in the same group order, so a (group, index) pair names the same
     * effect in each.
     */
    private static ArrayList<String[]> thumbnailGroups = null;
    private static ArrayList<String[]> liveGroups = null;
    /**
     * Read once in the static block, so a locale change while the process runs is not seen.
     */
    private static boolean eastRegion = false;
    private static String currentEffect;

    static
    {
        // The add order fixes the group numbers; getThumbnailPath's East branch relies on the
        // filter names being group 1.
        thumbnailGroups = new ArrayList<>();
        thumbnailGroups.add(sceneryFiles);
        thumbnailGroups.add(filterNames);
        thumbnailGroups.add(foodFiles);
        thumbnailGroups.add(artisticFiles);

        liveGroups = new ArrayList<>();
        liveGroups.add(sceneryPdadjNames);
        liveGroups.add(filterPdadjNames);
        liveGroups.add(foodPdadjNames);
        liveGroups.add(artisticPdadjNames);

        eastRegion = isEastCountry();

        currentEffect = "original";
    }

    /**
     * Walks the groups in order, giving 12 + 15 + 12 + 12 = 51 paths, starting with the scenery
     * thumbnails.
     */
    public static ArrayList<String> getAllThumbnails()
    {
        ArrayList<String> rets = new ArrayList<String>();
        for (int i = 0; i < thumbnailGroups.size(); i++)
        {
            for (int j = 0; j < thumbnailGroups.get(i).length; j++)
            {
                rets.add(getThumbnailPath(i, j));
            }
        }

        return rets;
    }

    /**
     * Gives the same 51 entries in the same order as getAllThumbnails, so position k in both lists
     * refers to one effect.
     */
    public static ArrayList<String> getAllLivePreviews()
    {
        ArrayList<String> rets = new ArrayList<String>();
        for (int i = 0; i < liveGroups.size(); i++)
        {
            for (int j = 0; j < liveGroups.get(i).length; j++)
            {
                rets.add(getLivePath(EffectMode.Live, i, j));
            }
        }

        return rets;
    }

    public static String getLivePath(EffectMode mode, int group, int index)
    {
        if (mode == EffectMode.Live)
        {
            if ("ORIGINAL".equals(liveGroups.get(group)[index]) ||
                    "NATURAL".equals(liveGroups.get(group)[index]))
            {
                return liveGroups.get(group)[index];
            }
            else
            {
                return "assets://livePreview/pdadj/" + liveGroups.get(group)[index];
            }
        }

        // Every mode other than Live gets an empty path. The group and index are not range-checked
        // here, so a bad value throws.
        return "";
    }

    public static boolean isEastCountry()
    {
        Locale currentLocale = LocaleUtils.getLocale();
        String countryCode = currentLocale.getCountry();

        if (countryCode == null)
            return false;

        // The comparison ignores case, so "cn" matches as well as "CN".
        if ((countryCode.equalsIgnoreCase("CN")) || (countryCode.equalsIgnoreCase("HK"))
                || (countryCode.equalsIgnoreCase("TW")) || (countryCode.equalsIgnoreCase("SG"))
                || (countryCode.equalsIgnoreCase("JP")) || (countryCode.equalsIgnoreCase("KR")))
        {
            return true;
        }

        return false;
    }

    public static String getThumbnailPath(int group, int index)
    {
        // Only the index is checked: getThumbnailPath(0, 12) falls back to Original.jpg because
        // scenery holds 12 entries. A group outside 0 to 3 still throws.
        if (index < 0 || index >= thumbnailGroups.get(group).length)
        {
            return "assets://livePreview/thumbnail/Original.jpg";
        }

        if (group == 1 && eastRegion)
        {
            return "assets://livePreview/thumbnail/East/" + thumbnailGroups.get(group)[index];
        }

        return "assets://livePreview/thumbnail/" + thumbnailGroups.get(group)[index];
    }

    public static boolean isOriginal()
    {
        // The match is exact and case-sensitive, so "Original" or null counts as not original.
        return "original".equals(currentEffect);
    }

    public static void setCurrentEffect(String effect)
    {
        // Any string is stored as given; nothing checks it against the effect lists.
        currentEffect = effect;
    }


    /**
     * Of these modes, getLivePath only acts on Live.
     */
    public enum EffectMode
    {
        Edit,
        Live,
        Capture,
        LiveEdit,
        CaptureEdit
    }
}
