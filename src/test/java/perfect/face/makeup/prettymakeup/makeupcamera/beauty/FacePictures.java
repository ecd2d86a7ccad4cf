package perfect.face.makeup.prettymakeup.makeupcamera.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import java.io.File;
import java.io.FileOutputStream;
import org.robolectric.RuntimeEnvironment;

import com.pf.makeupcam.camera.FramePicture;

/** Pictures for the camera and the library (drawn, under native graphics). */
public final class FacePictures {
    public static final int LIGHT_SKIN = Color.rgb(230, 190, 160);

    private FacePictures() {
    }

    /**
     * A face on a light background: an oval of skin colour with dark eyes (moved sideways by eyeShift pixels: a turned
     * head) and a mouth, and the given number of dark spots on the cheeks.
     */
    public static File face(String name, int skin, int eyeShift, int spots) throws Exception {
        // Every picture is 480×640 portrait.
        Bitmap b = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(200, 220, 240));
        Paint p = new Paint();
        p.setColor(skin);
        c.drawOval(120, 140, 360, 480, p);
        p.setColor(Color.rgb(190, 90, 90));
        // The mouth moves with the eyes, as on a turned head.
        c.drawOval(200 + eyeShift, 390, 280 + eyeShift, 420, p);
        p.setColor(Color.BLACK);
        c.drawCircle(190 + eyeShift, 270, 12, p);
        c.drawCircle(290 + eyeShift, 270, 12, p);
        p.setColor(Color.rgb(150, 40, 40));
        for (int i = 0; i < spots; i++) {
            // Four spots to a row, 45 px apart, rows 25 px apart: e.g. spot 5 sits at (215, 345).
            c.drawCircle(170 + (i % 4) * 45, 320 + (i / 4) * 25, 5, p);
        }
        return save(name, b);
    }

    /** A picture with no face: a green field and a blue ball on a light background. */
    public static File noFace(String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(200, 220, 240));
        Paint p = new Paint();
        p.setColor(Color.rgb(60, 120, 60));
        c.drawRect(100, 300, 380, 500, p);
        p.setColor(Color.rgb(80, 80, 200));
        c.drawCircle(210, 160, 60, p);
        return save(name, b);
    }

    /** The camera sees this picture (the camera stand-in's property). */
    public static void showToCamera(File picture) {
        // A system property: it holds for the rest of the JVM, until set again.
        System.setProperty(FramePicture.PROPERTY, picture.getAbsolutePath());
    }

    private static File save(String name, Bitmap b) throws Exception {
        // Written into the app's files directory, replacing any file of the same name.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // JPEG at quality 90: colours read back near, not equal to, the ones drawn.
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }
}
