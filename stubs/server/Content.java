// Part of the content server's stand-in (see ContentServer): the content store, a folder of readable files (JSON
// lists and records, template files, pictures), read afresh on each call so that edits show at once.
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Content {
    private final File root;

    public Content(File root) {
        this.root = root.getAbsoluteFile();
    }

    public File getRoot() {
        return root;
    }

    /** The file at the path under the content folder; null for a path that leads out of it. */
    public File file(String path) {
        try {
            File file = new File(root, path).getCanonicalFile();
            return file.toPath().startsWith(root.getCanonicalFile().toPath()) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The JSON value of the file at the path; null when there is no such file. */
    public Object json(String path) throws IOException {
        File file = file(path);
        if (file == null || !file.isFile()) {
            return null;
        }
        return Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** The JSON object of the file at the path; null when there is no such file. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> record(String path) throws IOException {
        return (Map<String, Object>) json(path);
    }

    /** The objects of the JSON list in the file at the path; empty when there is no such file. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> list(String path) throws IOException {
        Object value = json(path);
        return value == null ? new ArrayList<>() : new ArrayList<>((List<Map<String, Object>>) value);
    }

    /** The folders in the folder at the path, by name. */
    public List<File> folders(String path) {
        File dir = file(path);
        File[] children = dir != null ? dir.listFiles(File::isDirectory) : null;
        if (children == null) {
            return Collections.emptyList();
        }
        Arrays.sort(children);
        return Arrays.asList(children);
    }

    /** The files of the folder (not its sub-folders), zipped flat, less those named. */
    public static byte[] zip(File folder, String... leaveOut) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (File file : files) {
                if (Arrays.asList(leaveOut).contains(file.getName())) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The content type of a file, by its name. */
    public static String type(String name) {
        String lower = name.toLowerCase(java.util.Locale.US);
        return lower.endsWith(".png") ? "image/png" : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : lower.endsWith(".json") ? "application/json" : lower.endsWith(".xml") ? "text/xml"
                : lower.endsWith(".zip") ? "application/zip" : "application/octet-stream";
    }

    // ---------------------------------------------------------------- values of records

    public static String text(Map<String, Object> record, String key) {
        Object value = record.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public static long number(Map<String, Object> record, String key) {
        Object value = record.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    /** A date (yyyy-MM-dd, UTC) in milliseconds; the default when there is none. */
    public static long date(String text, long otherwise) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        try {
            return text.isEmpty() ? otherwise : format.parse(text).getTime();
        } catch (java.text.ParseException e) {
            return otherwise;
        }
    }

    public static boolean flag(Map<String, Object> record, String key) {
        return Boolean.TRUE.equals(record.get(key));
    }
}
