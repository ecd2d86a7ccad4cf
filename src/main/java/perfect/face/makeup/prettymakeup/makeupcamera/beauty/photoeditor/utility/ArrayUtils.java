/*
 * Joins two arrays into a new one of the first array's runtime type: first's elements, then
 * second's.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import java.util.Arrays;

public abstract class ArrayUtils {

    public static <T> T[] concat(T[] first, T[] second) {
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
