// Stand-in for the social (beauty circle) SDK CloudAlbumDetailMetadata (not rebuilt): the makeup description stored with a cloud-album photo, as plain data.
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

import java.util.ArrayList;

public class CloudAlbumDetailMetadata extends Model {
    public static class Color extends Model {
        public String rgb;
        public int intensity;
        public int shimmer;
    }

    public static class Item extends Model {
        public String skuId;
        public String skuItemId;
    }

    public static class Feature extends Model {
        public String skuId;
        public String skuItemId;
        public ArrayList<String> patternGuids;
    }

    public static class ColorFeature extends Feature {
        public ArrayList<Color> colors;
    }

    public static class Lipstick extends ColorFeature {
        public String styleGuid;
    }

    public static class HairDye extends ColorFeature {
        public String skuSetId;
        public ArrayList<Item> items;
    }

    public static class EyeContact extends ColorFeature {
        public int radius;
    }

    public static class Eyebrow extends ColorFeature {
        public int hiddenIntensity;
        public int browdefinition;
        public int browcurvature;
        public int browthickness;
        public int browpositionx;
        public int browpositiony;
    }

    public static class Size extends Model {
        public int width;
        public int height;
    }

    public static class PhotoInfo extends Model {
        public Size after = new Size();
    }

    public String makeupVer;
    public String lookGuid;
    public String filterGuid;
    public String actionType;
    public String CoVer;
    public String CoGuid;
    public PhotoInfo photoInfo = new PhotoInfo();
    public ColorFeature blush;
    public ColorFeature skin_toner;
    public ColorFeature eye_lid;
    public ColorFeature face_art;
    public ColorFeature face_contour;
    public ColorFeature face_highlight;
    public ColorFeature eye_shadow;
    public ColorFeature eye_line;
    public ColorFeature eye_lash;
    public Lipstick lipstick;
    public HairDye hair_dye;
    public EyeContact eye_contact;
    public Eyebrow eye_brow;
    public Feature wig;
    public Feature necklace;
    public Feature hat;
    public Feature hair_band;
    public Feature eye_wear;
    public Feature earrings;
}
