/*
 * Exposes template files to other components as read-only content URIs. Each of the three FileType
 * values maps a lowercase path prefix to a URI pattern whose matcher code is the value's ordinal.
 * buildUri composes URIs in that form, and openFile maps them back to files. openFile refuses any
 * last segment that is not a plain file name, resolves it through TemplateStorage and opens it
 * read-only. Every other provider operation throws UnsupportedOperationException.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

public class TemplateProvider extends ContentProvider {
    public enum FileType {
        CONTENT_ZIP("URI_CONTENT_ZIP"),
        DETAILS_IMAGE("URI_DETAILS"),
        SOURCE_IMAGE("URI_USER_PHOTO");

        private final String path;

        FileType(final String path) {
            // For example, URI_CONTENT_ZIP becomes the prefix uri_content_zip/. Locale.US keeps
            // the lowercasing independent of the device locale.
            this.path = path.toLowerCase(Locale.US) + '/';
        }

        void registerMatcher(final UriMatcher matcher) {
            // The '*' wildcard matches a single path segment, so a matching URI carries exactly
            // one name after the prefix.
            matcher.addURI(Authorities.getAuthority(), path + '*', ordinal());
        }
    }

    /**
     * Holder class: the authority string and matcher are built on first access. The static block
     * registers every FileType before the matcher is read.
     */
    private static final class Authorities {
        private static final String AUTHORITY = Globals.getInstance().getString(R.string.template_provider_authorities);
        private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        static {
            for (final FileType fileType : FileType.values()) {
                fileType.registerMatcher(MATCHER);
            }
        }

        static String getAuthority() {
            return AUTHORITY;
        }
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up here, because all state lives in the static holder.
        return true;
    }

    @Override
    public String getType(final Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor query(final Uri uri,
            final String[] projection,
            final String selection,
            final String[] selectionArgs,
            final String sortOrder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    public static Uri buildUri(final TemplateProvider.FileType fileType, final String fileName) {
        return Uri.parse("content://" + Authorities.getAuthority() + '/' + fileType.path + fileName);
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        // The name must be one plain segment. A null name, a name containing '/' or the platform
        // separator, and "." or ".." are all refused with FileNotFoundException before any path is
        // built.
        if (!isPlainFileName(uri.getLastPathSegment())) {
            throw new FileNotFoundException("Invalid file name: " + uri);
        }
        final String path = resolvePath(uri);
        // The mode argument is not consulted, so the file is always opened read-only.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static boolean isPlainFileName(final String name) {
        return name != null
                && name.indexOf('/') < 0
                && name.indexOf(File.separatorChar) < 0
                && !".".equals(name)
                && !"..".equals(name);
    }

    private static String resolvePath(final Uri uri) {
        final String name = uri.getLastPathSegment();
        // The matcher codes are the FileType ordinals.
        switch (FileType.values()[Authorities.MATCHER.match(uri)]) {
            case CONTENT_ZIP:
                // All three types resolve to the same storage lookup by file name alone, so the
                // prefix only decides which URIs are accepted.
                return TemplateStorage.getFilePath(name);
            case DETAILS_IMAGE:
                return TemplateStorage.getFilePath(name);
            case SOURCE_IMAGE:
                return TemplateStorage.getFilePath(name);
            default:
                throw new AssertionError("Dead code");
        }
    }
}
