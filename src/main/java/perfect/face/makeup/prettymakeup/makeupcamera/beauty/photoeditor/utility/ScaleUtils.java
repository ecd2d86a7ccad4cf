package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.graphics.Point;
import android.graphics.RectF;

public class ScaleUtils {

    /**
     * @return a {@link Point} with the largest size of the target's aspect ratio that fits inside the image.
     * Either its width equals imgW or its height equals imgH.
     */
    public static Point fitSize(int imgW, int imgH, int targetW, int targetH) {
        float scaleX1, scaleY1;
        scaleX1 = scaleY1 = 1.f;
        float widthRatio = (float) imgW / targetW;
        float heightRatio = (float) imgH / targetH;
        if (widthRatio < heightRatio) {
            // Width is the tighter side, so keep full width and shrink height. Example: image
            // 1000x500, target 1x1 gives ratios 1000 and 500, so height stays and width becomes
            // 0.5*1000 = 500.
            scaleY1 = widthRatio / heightRatio;
        } else if (widthRatio > heightRatio) {
            scaleX1 = heightRatio / widthRatio;
        }

        int w = Math.round(scaleX1 * imgW);
        int h = Math.round(scaleY1 * imgH);

        return new Point(w, h);
    }


    /**
     * Return the {@link RectF} of the fitted size, centered within the image bounds
     */
    public static RectF centerRect(int imgW, int imgH, int targetW, int targetH) {
        Point sz = fitSize(imgW, imgH, targetW, targetH);
        // Offsets are rounded so the rectangle sits on whole pixels; an odd leftover such as 5
        // gives 2.5, which rounds to 3.
        float cx = Math.round((imgW - sz.x)/2f);
        float cy = Math.round((imgH - sz.y)/2f);
        return new RectF(cx, cy, cx + sz.x, cy + sz.y);
    }

}
