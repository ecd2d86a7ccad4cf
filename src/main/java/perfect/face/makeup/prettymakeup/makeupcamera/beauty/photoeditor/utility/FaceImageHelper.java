/*
 * Crops a face region from a bitmap into a new bitmap with a fixed aspect ratio, and passes the
 * sample image path and face detection through to MediaUtils. getFaceImage picks a square or a
 * 172:211 portrait ratio. fitRectToRatio then optionally enlarges the face rectangle and reshapes
 * it to that ratio, and the region is copied into a bitmap of the same size that uses the source
 * config.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;

public class FaceImageHelper
{
    /** The sample photo that looks are rendered on for their previews and templates. */
    public static String getImagePath()
    {
        return MediaUtils.getSampleImagePath();
    }

    /** The face in the image file (see {@link MediaUtils#loadFaceData}), or null when none is found. */
    public static com.pf.ymk.engine.FaceData getFaceData(String imagePath, float scale, boolean largest)
    {
        return MediaUtils.loadFaceData(imagePath, scale, largest);
    }

    public static Bitmap getFaceImage(Bitmap bmSrc, Rect rectFace, UIImageOrientation uiImgOrient, boolean bEnlargeFaceArea, boolean bSquare)
    {
        Rect rectRevised;
        Log.debug("FaceImageHelper", " getFaceImage with faceRect " + rectFace + " source width " + bmSrc.getWidth() + " height " + bmSrc.getHeight()
                + " bEnlargeFaceArea " + bEnlargeFaceArea);
        // 211 only sets the square ratio; the output size comes from the fitted rectangle.
        int imageSize = 211;
        if (bSquare)
            rectRevised = fitRectToRatio(rectFace, imageSize, imageSize, bmSrc.getWidth(), bmSrc.getHeight(), bEnlargeFaceArea);
        else
            rectRevised = fitRectToRatio(rectFace, 172, 211, bmSrc.getWidth(), bmSrc.getHeight(), bEnlargeFaceArea);

        //adjust as fit rect
        int revisedWidth = rectRevised.right - rectRevised.left;
        int revisedHeight = rectRevised.bottom - rectRevised.top;

        // The destination has the source rectangle's size, so drawBitmap copies without scaling.
        RectF rectExpand = new RectF(0, 0, revisedWidth, revisedHeight);

        Canvas canvasFaceImg = new Canvas();
        Bitmap bitmapFace = Bitmaps.createBitmap(revisedWidth, revisedHeight, bmSrc.getConfig());
        canvasFaceImg.setBitmap(bitmapFace);
        Paint paintFaceHisogramFilter = new Paint();

        canvasFaceImg.drawBitmap(bmSrc, rectRevised, rectExpand, paintFaceHisogramFilter);

        return bitmapFace;
    }

    private static Rect fitRectToRatio(Rect rectFace, int dstWidth, int dstHeigh, int srcWidth, int srcHeight, boolean bEnlargeFaceArea)
    {
        Rect rectRevised = new Rect(rectFace);
        // Widens the face by a quarter of its width on each side and raises the top by half its
        // height, then clamps to the image. A 100x100 face at (100,100) becomes (75,50)-(225,200),
        // which is 150x150.
        if (bEnlargeFaceArea) {
            int expandLeft = rectFace.left - rectFace.width() / 4;
            int expandRight = rectFace.right + rectFace.width() / 4;
            int expandTop = rectFace.top - rectFace.height() / 2;
            int expandBottom = rectFace.bottom;
            rectRevised.left = expandLeft <= 0 ? 0 : expandLeft;
            rectRevised.right = expandRight >= srcWidth ? srcWidth : expandRight;
            rectRevised.top = expandTop <= 0 ? 0 : expandTop;
            rectRevised.bottom = (expandBottom >= srcHeight ? srcHeight : expandBottom);
        }

        int revisedWidth = rectRevised.right - rectRevised.left;
        int revisedHeight = rectRevised.bottom - rectRevised.top;

        float requestRatio = (float) dstWidth / dstHeigh;
        float revisedRatio = ((float) revisedWidth) / revisedHeight;
        int leftPadding;

        // Narrower boxes, and landscape boxes given a portrait ratio, keep their height and take
        // width = height × ratio, centred on the old box. A 200x100 box at 172:211 becomes 81 wide
        // and shifts right by 59. If the new width does not stay inside the image, the width is
        // kept and the bottom is moved instead.
        if (revisedRatio <= requestRatio || (revisedRatio > requestRatio && revisedRatio > 1.0f && requestRatio < 1.0f)) {
            int newWidth = (int) (revisedHeight * requestRatio);
            if (rectRevised.left + newWidth < srcWidth) {
                leftPadding = (int) ((revisedWidth - newWidth) / 2.0);
                rectRevised.left = Math.max(0, rectRevised.left + leftPadding);
                rectRevised.right = rectRevised.left + newWidth;
            } else {
                rectRevised.bottom = rectRevised.top + (int) (revisedWidth / requestRatio);
            }
        } else if (revisedRatio > requestRatio) {
            int newHeight = (int) (revisedWidth / requestRatio);
            if (rectRevised.top + newHeight < srcHeight) {
                rectRevised.bottom = rectRevised.top + newHeight;
            } else {
                int newWidth = (int) (revisedHeight * requestRatio);
                leftPadding = (int) ((revisedWidth - newWidth) / 2.0);
                rectRevised.left += leftPadding;
                rectRevised.right = rectRevised.left + newWidth;
            }
        }
        return rectRevised;
    }
}
