package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities;

/**
 * Formats a list of ids (guids, numbers, names) as the one parameter value the server reads: the
 * ids joined by commas.
 */
public final class IdListUtils {
    private IdListUtils() {
    }

    /** The ids joined by ","; nulls are left out and an empty or null list gives "". */
    public static String join(Iterable<?> ids) {
        StringBuilder sb = new StringBuilder();
        if (ids != null) {
            for (Object id : ids) {
                if (id == null) {
                    continue;
                }
                // The comma goes before every id except the first one written, so a leading null
                // leaves no stray comma. For example, [null, a, b] gives "a,b".
                if (sb.length() > 0) {
                    sb.append(',');
                }
                // Ids are written with their string form and are not escaped. An id that contains
                // a comma reads back as two ids.
                sb.append(id);
            }
        }
        return sb.toString();
    }
}
