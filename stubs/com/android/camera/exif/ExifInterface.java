// Stand-in for the camera app's EXIF library (com.android.camera.exif), not served here: it keeps tags by name and reads and writes files through android.media.ExifInterface.
package com.android.camera.exif;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A set of EXIF tags, keyed by the tag names of {@link android.media.ExifInterface}.
 */
public class ExifInterface {

    /** The tags read from a file. */
    private static final List<String> READ_TAGS = Arrays.asList(
            android.media.ExifInterface.TAG_MAKE,
            android.media.ExifInterface.TAG_MODEL,
            android.media.ExifInterface.TAG_DATETIME,
            android.media.ExifInterface.TAG_ORIENTATION,
            android.media.ExifInterface.TAG_FLASH,
            android.media.ExifInterface.TAG_FOCAL_LENGTH,
            android.media.ExifInterface.TAG_EXPOSURE_TIME,
            android.media.ExifInterface.TAG_F_NUMBER,
            android.media.ExifInterface.TAG_ISO_SPEED_RATINGS,
            android.media.ExifInterface.TAG_WHITE_BALANCE,
            android.media.ExifInterface.TAG_SOFTWARE,
            android.media.ExifInterface.TAG_GPS_LATITUDE,
            android.media.ExifInterface.TAG_GPS_LATITUDE_REF,
            android.media.ExifInterface.TAG_GPS_LONGITUDE,
            android.media.ExifInterface.TAG_GPS_LONGITUDE_REF);

    private final Map<String, String> tags = new LinkedHashMap<>();

    /**
     * Sets the given tags, name to value, over the ones held.
     */
    public void setTags(Map<String, String> values) {
        tags.putAll(values);
    }

    /**
     * Reads the tags of the image file over the ones held.
     */
    public void readExif(String path) throws IOException {
        // Only the tags in READ_TAGS are read, where the camera EXIF library reads every tag the
        // file holds.
        android.media.ExifInterface in = new android.media.ExifInterface(path);
        for (String name : READ_TAGS) {
            String value = in.getAttribute(name);
            if (value != null) {
                tags.put(name, value);
            }
        }
    }

    /**
     * Writes the tags held into the image file.
     */
    public void writeExif(String path) throws IOException {
        android.media.ExifInterface out = new android.media.ExifInterface(path);
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            out.setAttribute(tag.getKey(), tag.getValue());
        }
        out.saveAttributes();
    }

    /** Shrunk name of {@link #setTags(Map)}. */
    public void a(Map<String, String> values) {
        setTags(values);
    }

    /** Shrunk name of {@link #readExif(String)}. */
    public void a(String path) throws IOException {
        readExif(path);
    }

    /** The names of the tags held. */
    public java.util.Set<String> getTagNames() {
        return tags.keySet();
    }

    public String getTag(String name) {
        return tags.get(name);
    }

    /**
     * Sets the GPS position, in degrees.
     */
    public void addGpsTags(double latitude, double longitude) {
        tags.put(android.media.ExifInterface.TAG_GPS_LATITUDE, toRational(latitude));
        tags.put(android.media.ExifInterface.TAG_GPS_LATITUDE_REF, latitude >= 0 ? "N" : "S");
        tags.put(android.media.ExifInterface.TAG_GPS_LONGITUDE, toRational(longitude));
        tags.put(android.media.ExifInterface.TAG_GPS_LONGITUDE_REF, longitude >= 0 ? "E" : "W");
    }

    /** Degrees as EXIF "d/1,m/1,s/1000", e.g. 25.0375 gives "25/1,2/1,15000/1000". */
    private static String toRational(double degrees) {
        double value = Math.abs(degrees);
        int d = (int) value;
        value = (value - d) * 60;
        int m = (int) value;
        long s = Math.round((value - m) * 60 * 1000);
        return String.format(Locale.US, "%d/1,%d/1,%d/1000", d, m, s);
    }
}
