/*
 * Logs a draw call at debug level, giving the texture id and both float buffers, each formatted as
 * a bracketed, comma-separated list of all its elements.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor;

import com.pf.common.utility.Log;

import java.nio.FloatBuffer;

public final class BufferLogs {

    public static final class DrawLogger {
        public static void logDraw(String TAG, int texture, FloatBuffer cubeBuffer, FloatBuffer textureBuffer)
        {
            Log.debug(TAG, "onDraw texture:" + texture + " cubeBuffer:" + BufferFormatter.format(cubeBuffer)
                    + " textureBuffer:" + BufferFormatter.format(textureBuffer));
        }

        public static final class BufferFormatter {
            /**
             * Reads by absolute index from 0 to capacity, so the buffer's position and limit are
             * ignored and left unchanged; an empty buffer gives "[]", and {1, 2} gives
             * "[1.0,2.0]".
             */
            public static String format(FloatBuffer floats) {
                StringBuilder s = new StringBuilder("[");
                if (floats.capacity() > 0) {
                    s.append(floats.get(0));
                    for (int i = 1; i < floats.capacity(); ++i) {
                        s.append(',').append(floats.get(i));
                    }
                }
                return s.append(']').toString();
            }
        }

    }

}
