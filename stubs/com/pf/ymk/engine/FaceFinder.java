// Stand-in for the makeup engine's face detector, face tracker and skin analyser (native, not available here): the
// one place where every stand-in finds a face and measures it. A face is the largest region of skin-like colour in
// the picture (a picture with no such region has no face); its eyes are the two largest dark spots inside the
// region's upper half, and its other landmarks are placed in proportion to the region. "Left" is the picture's left.
package com.pf.ymk.engine;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;

import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.cyberlink.youcammakeup.jniproxy.FacePoint;
import com.cyberlink.youcammakeup.jniproxy.FaceLine;
import com.cyberlink.youcammakeup.jniproxy.PointGroup;
import com.cyberlink.youcammakeup.jniproxy.ShapePoints;
import com.pf.makeupcam.camera.SkinCare;

import java.util.ArrayList;
import java.util.List;

/** Finds the face of a picture and measures its skin, plainly, from the picture's colours. */
public final class FaceFinder {

    /** The picture is looked at on a grid of at most this many cells along its longer side. */
    private static final int GRID = 160;
    /** A skin region smaller than this share of the picture is no face. */
    private static final float MIN_FACE_SHARE = 0.02F;
    /** A cell darker than this share of the skin's brightness is dark (an eye, a spot). */
    private static final float DARK = 0.7F;

    private FaceFinder() {
    }

    /** The face of the picture, or null when it has none. */
    public static Face find(Bitmap picture) {
        if (picture == null || picture.getWidth() < 2 || picture.getHeight() < 2) {
            return null;
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] argb = new int[width * height];
        picture.getPixels(argb, 0, width, 0, 0, width, height);
        return find(argb, width, height, width);
    }

    /** The face of a picture given as ARGB pixels, rowPixels apart; null when it has none. */
    public static Face find(int[] argb, int width, int height, int rowPixels) {
        if (argb == null || width < 2 || height < 2) {
            return null;
        }
        Grid grid = new Grid(argb, width, height, rowPixels);
        boolean[] skin = new boolean[grid.cells()];
        for (int i = 0; i < skin.length; i++) {
            skin[i] = isSkin(grid.color[i]);
        }
        int[] largest = null;
        for (int[] region : components(skin, grid.w, grid.h)) {
            if (largest == null || region.length > largest.length) {
                largest = region;
            }
        }
        return largest == null || largest.length < MIN_FACE_SHARE * grid.cells() ? null : new Face(grid, largest);
    }

    /** Skin-like colour: red above green above blue, neither too dark nor grey. */
    static boolean isSkin(int c) {
        int r = Color.red(c);
        int g = Color.green(c);
        int b = Color.blue(c);
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        return r > 95 && g > 40 && b > 20 && max - min > 15 && r - g > 15 && r > b;
    }

    static int luma(int c) {
        return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
    }

    private static int score(double value) {
        return (int) Math.max(1, Math.min(100, Math.round(value)));
    }

    /** The 4-connected groups of the marked cells, each as its cell indices. */
    static List<int[]> components(boolean[] marked, int w, int h) {
        List<int[]> out = new ArrayList<>();
        boolean[] seen = new boolean[marked.length];
        int[] queue = new int[marked.length];
        for (int start = 0; start < marked.length; start++) {
            if (!marked[start] || seen[start]) {
                continue;
            }
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            seen[start] = true;
            while (head < tail) {
                int i = queue[head++];
                int x = i % w;
                int y = i / w;
                int[] next = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
                for (int n : next) {
                    if (n >= 0 && marked[n] && !seen[n]) {
                        seen[n] = true;
                        queue[tail++] = n;
                    }
                }
            }
            int[] cells = new int[tail];
            System.arraycopy(queue, 0, cells, 0, tail);
            out.add(cells);
        }
        return out;
    }

    /** The picture's mean colours on a grid of square cells. */
    static final class Grid {
        final int width;
        final int height;
        final int step;
        final int w;
        final int h;
        final int[] color;

        Grid(int[] argb, int width, int height, int rowPixels) {
            this.width = width;
            this.height = height;
            step = Math.max(1, (Math.max(width, height) + GRID - 1) / GRID);
            w = width / step;
            h = height / step;
            color = new int[w * h];
            for (int gy = 0; gy < h; gy++) {
                for (int gx = 0; gx < w; gx++) {
                    long r = 0;
                    long g = 0;
                    long b = 0;
                    for (int y = gy * step; y < (gy + 1) * step; y++) {
                        for (int x = gx * step; x < (gx + 1) * step; x++) {
                            int c = argb[y * rowPixels + x];
                            r += Color.red(c);
                            g += Color.green(c);
                            b += Color.blue(c);
                        }
                    }
                    int n = step * step;
                    color[gy * w + gx] = Color.rgb((int) (r / n), (int) (g / n), (int) (b / n));
                }
            }
        }

        int cells() {
            return w * h;
        }

        float centreX(int cell) {
            return (cell % w + 0.5F) * step;
        }

        float centreY(int cell) {
            return (cell / w + 0.5F) * step;
        }
    }

    /** A dark spot of the skin: where it is, its colour, and what it looks like. */
    public static final class Spot {
        public static final int PIMPLE = 0;
        public static final int BLACKHEAD = 1;
        public static final int PIGMENTED_MARK = 2;

        public final Rect rect;
        public final int color;
        public final int kind;

        Spot(Rect rect, int color, int kind) {
            this.rect = rect;
            this.color = color;
            this.kind = kind;
        }
    }

    /** The face found in a picture: its rectangle, landmarks and skin colour, in the picture's pixels. */
    public static final class Face {
        /** The size of the picture. */
        public final int width;
        public final int height;
        public final Rect rect;
        public final PointF leftEye;
        public final PointF rightEye;
        public final PointF nose;
        public final PointF mouth;
        /** Whether both eyes were seen (else they are placed in proportion to the face). */
        public final boolean eyesFound;
        /** The mean colour and brightness of the skin. */
        public final int skinColor;
        public final int luma;

        private final Grid grid;
        private final boolean[] region;
        /** Per grid row, the first and last cell of the region (-1 where the row has none). */
        private final int[] spanLeft;
        private final int[] spanRight;
        private final int gridLeft;
        private final int gridTop;
        private final int gridRight;
        private final int gridBottom;

        Face(Grid grid, int[] cells) {
            this.grid = grid;
            width = grid.width;
            height = grid.height;
            region = new boolean[grid.cells()];
            spanLeft = new int[grid.h];
            spanRight = new int[grid.h];
            java.util.Arrays.fill(spanLeft, -1);
            java.util.Arrays.fill(spanRight, -1);
            int minX = grid.w;
            int minY = grid.h;
            int maxX = -1;
            int maxY = -1;
            long r = 0;
            long g = 0;
            long b = 0;
            long l = 0;
            for (int i : cells) {
                region[i] = true;
                int x = i % grid.w;
                int y = i / grid.w;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                spanLeft[y] = spanLeft[y] < 0 ? x : Math.min(spanLeft[y], x);
                spanRight[y] = Math.max(spanRight[y], x);
                int c = grid.color[i];
                r += Color.red(c);
                g += Color.green(c);
                b += Color.blue(c);
                l += luma(c);
            }
            gridLeft = minX;
            gridTop = minY;
            gridRight = maxX + 1;
            gridBottom = maxY + 1;
            rect = new Rect(minX * grid.step, minY * grid.step, Math.min(width, (maxX + 1) * grid.step),
                    Math.min(height, (maxY + 1) * grid.step));
            skinColor = Color.rgb((int) (r / cells.length), (int) (g / cells.length), (int) (b / cells.length));
            luma = (int) (l / cells.length);

            // The eyes: the two largest dark groups inside the region, between 15% and 50% of its height.
            boolean[] dark = darkInside(gridTop + (gridBottom - gridTop) * 15 / 100, gridTop + (gridBottom - gridTop) * 50 / 100,
                    false);
            int[] first = null;
            int[] second = null;
            for (int[] group : components(dark, grid.w, grid.h)) {
                if (first == null || group.length > first.length) {
                    second = first;
                    first = group;
                } else if (second == null || group.length > second.length) {
                    second = group;
                }
            }
            eyesFound = second != null;
            if (eyesFound) {
                PointF a = centre(first);
                PointF c = centre(second);
                leftEye = a.x <= c.x ? a : c;
                rightEye = a.x <= c.x ? c : a;
            } else {
                leftEye = at(0.3F, 0.42F);
                rightEye = at(0.7F, 0.42F);
            }
            float midX = (leftEye.x + rightEye.x) / 2;
            float eyeY = (leftEye.y + rightEye.y) / 2;
            nose = new PointF(midX, eyeY + rect.height() * 0.2F);
            mouth = new PointF(midX, eyeY + rect.height() * 0.36F);
        }

        private PointF at(float x, float y) {
            return new PointF(rect.left + rect.width() * x, rect.top + rect.height() * y);
        }

        private PointF centre(int[] cells) {
            float x = 0;
            float y = 0;
            for (int i : cells) {
                x += grid.centreX(i);
                y += grid.centreY(i);
            }
            return new PointF(x / cells.length, y / cells.length);
        }

        /** The dark cells between the region's edges in the grid rows [top, bottom); eyes, brows and mouth left out if asked. */
        private boolean[] darkInside(int top, int bottom, boolean skipFeatures) {
            boolean[] dark = new boolean[grid.cells()];
            for (int y = Math.max(0, top); y < Math.min(grid.h, bottom); y++) {
                for (int x = spanLeft[y] + 1; spanLeft[y] >= 0 && x < spanRight[y]; x++) {
                    int i = y * grid.w + x;
                    dark[i] = luma(grid.color[i]) < luma * DARK && !(skipFeatures && inFeature(grid.centreX(i), grid.centreY(i)));
                }
            }
            return dark;
        }

        /** Whether the point lies on an eye, a brow or the mouth. */
        private boolean inFeature(float x, float y) {
            float w = rect.width();
            float h = rect.height();
            for (PointF eye : new PointF[] {leftEye, rightEye}) {
                if (Math.abs(x - eye.x) < 0.14F * w && y > eye.y - 0.16F * h && y < eye.y + 0.07F * h) {
                    return true;
                }
            }
            return Math.abs(x - mouth.x) < 0.22F * w && Math.abs(y - mouth.y) < 0.1F * h;
        }

        /** How far the head is turned, in degrees: the eyes' middle off the face's middle (positive: to the right). */
        public float getYaw() {
            float off = ((leftEye.x + rightEye.x) / 2 - rect.exactCenterX()) / (rect.width() / 2F);
            return (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, off))));
        }

        /** The dark spots of the skin (eyes, brows and mouth left out), largest first. */
        public List<Spot> findSpots() {
            List<Spot> spots = new ArrayList<>();
            for (int[] group : components(darkInside(gridTop, gridBottom, true), grid.w, grid.h)) {
                int left = grid.w;
                int top = grid.h;
                int right = 0;
                int bottom = 0;
                long r = 0;
                long g = 0;
                long b = 0;
                for (int i : group) {
                    left = Math.min(left, i % grid.w);
                    right = Math.max(right, i % grid.w + 1);
                    top = Math.min(top, i / grid.w);
                    bottom = Math.max(bottom, i / grid.w + 1);
                    r += Color.red(grid.color[i]);
                    g += Color.green(grid.color[i]);
                    b += Color.blue(grid.color[i]);
                }
                int color = Color.rgb((int) (r / group.length), (int) (g / group.length), (int) (b / group.length));
                int kind = Color.red(color) > Color.green(color) * 1.6F ? Spot.PIMPLE
                        : luma(color) < luma * 0.4F && group.length <= 4 ? Spot.BLACKHEAD : Spot.PIGMENTED_MARK;
                spots.add(new Spot(new Rect(left * grid.step, top * grid.step, right * grid.step, bottom * grid.step), color, kind));
            }
            java.util.Collections.sort(spots, (a, c) -> c.rect.width() * c.rect.height() - a.rect.width() * a.rect.height());
            return spots;
        }

        /** Outlines the face's dark spots in red on the picture's pixels (rowPixels apart). */
        public void markSpots(int[] argb, int rowPixels) {
            for (Spot spot : findSpots()) {
                Rect r = new Rect(spot.rect);
                r.inset(-2, -2);
                if (!r.intersect(0, 0, width, height)) {
                    continue;
                }
                for (int x = r.left; x < r.right; x++) {
                    argb[r.top * rowPixels + x] = Color.RED;
                    argb[(r.bottom - 1) * rowPixels + x] = Color.RED;
                }
                for (int y = r.top; y < r.bottom; y++) {
                    argb[y * rowPixels + r.left] = Color.RED;
                    argb[y * rowPixels + r.right - 1] = Color.RED;
                }
            }
        }

        /**
         * The skin's scores (1..100, higher is better) from the region's colours: texture from how even its brightness
         * is, wrinkles from how much it changes between neighbouring cells, spots from the dark spots found, dark
         * circles from how much darker the skin under the eyes is than the cheeks; the skin age from the total.
         */
        public void measure(SkinCare.SkinAnalysisReport report) {
            long n = 0;
            double sum = 0;
            double sumSq = 0;
            double change = 0;
            long pairs = 0;
            for (int i = 0; i < region.length; i++) {
                if (!region[i]) {
                    continue;
                }
                int l = luma(grid.color[i]);
                n++;
                sum += l;
                sumSq += (double) l * l;
                if (i % grid.w < grid.w - 1 && region[i + 1]) {
                    change += Math.abs(l - luma(grid.color[i + 1]));
                    pairs++;
                }
                if (i + grid.w < region.length && region[i + grid.w]) {
                    change += Math.abs(l - luma(grid.color[i + grid.w]));
                    pairs++;
                }
            }
            double mean = sum / n;
            double deviation = Math.sqrt(Math.max(0, sumSq / n - mean * mean));
            int spotCells = 0;
            List<Spot> spots = findSpots();
            for (Spot spot : spots) {
                spotCells += spot.rect.width() * spot.rect.height() / (grid.step * grid.step);
            }
            float w = rect.width();
            float h = rect.height();
            double underEyes = meanLuma(leftEye.x - 0.08F * w, leftEye.y + 0.07F * h, rightEye.x + 0.08F * w, leftEye.y + 0.14F * h);
            double cheeks = meanLuma(leftEye.x - 0.08F * w, nose.y, rightEye.x + 0.08F * w, nose.y + 0.1F * h);
            report.texture_report = score(100 - 2.5 * deviation);
            report.wrinkle_report = score(100 - 4 * (pairs == 0 ? 0 : change / pairs));
            report.spot_report = score(100 - 8 * spots.size() - 300.0 * spotCells / n);
            report.dark_circle_report = score(100 - 2 * Math.max(0, cheeks - underEyes));
            report.total_score = score((report.texture_report + report.wrinkle_report + report.spot_report
                    + report.dark_circle_report) / 4.0);
            report.skin_age = (int) Math.round(18 + (100 - report.total_score) * 0.6);
        }

        /** The mean brightness of the region's cells inside the box (the skin's when none). */
        private double meanLuma(float left, float top, float right, float bottom) {
            long sum = 0;
            int n = 0;
            for (int i = 0; i < region.length; i++) {
                float x = grid.centreX(i);
                float y = grid.centreY(i);
                if (region[i] && x >= left && x < right && y >= top && y < bottom) {
                    sum += luma(grid.color[i]);
                    n++;
                }
            }
            return n == 0 ? luma : (double) sum / n;
        }

        /**
         * Whether the face suits a skin analysis, each quality a level (0 not measured, 1 bad .. 3 good; frontal: 2
         * good): the face's size and place in the picture, the head turned less than 10 degrees, the skin's
         * brightness, the eyes seen.
         */
        public SkinCare.SkinCareCheckResult check() {
            SkinCare.SkinCareCheckResult result = new SkinCare.SkinCareCheckResult();
            result.m_is_face_detected = true;
            boolean offCentre = Math.abs(rect.exactCenterX() - width / 2F) > width / 4F
                    || Math.abs(rect.exactCenterY() - height / 2F) > height / 4F;
            boolean cut = rect.left <= 0 || rect.top <= 0 || rect.right >= width || rect.bottom >= height;
            result.m_face_area_quality = rect.width() < width / 4 ? 1 : offCentre || cut ? 2 : 3;
            result.m_face_frontal_quality = eyesFound && Math.abs(getYaw()) <= 10 ? 2 : 1;
            result.m_lighting_quality = luma < 70 || luma > 240 ? 1 : luma < 100 ? 2 : 3;
            result.m_naked_eye_quality = eyesFound ? 3 : 1;
            return result;
        }

        /** The face as the engine's face data, numbered index, with its landmarks. */
        public FaceData toFaceData(int index) {
            FaceData data = new FaceData(index);
            data.setImageSize(width, height);
            for (com.cyberlink.youcammakeup.jniproxy.FaceRect r : new com.cyberlink.youcammakeup.jniproxy.FaceRect[] {
                    data.faceRect, data.faceInfo.getRect()}) {
                r.setLeft(rect.left);
                r.setTop(rect.top);
                r.setRight(rect.right);
                r.setBottom(rect.bottom);
            }
            data.faceInfo.faceIndex = index;
            data.faceInfo.setToneInfo(new com.cyberlink.youcammakeup.jniproxy.FaceInfo.ValueInfo(skinColor));
            data.getAttributes().setColors(skinColor, lipColor());
            float w = rect.width();
            float h = rect.height();
            FaceAlignData align = data.faceInfo.getAlignData();
            PointF[] eyes = {leftEye, rightEye};
            for (int side = 0; side < 2; side++) {
                PointF e = eyes[side];
                placeEye(side == 0 ? align.getLeftEye() : align.getRightEye(), e, w, h);
                com.cyberlink.youcammakeup.jniproxy.EyebrowFeaturePoints brow = side == 0 ? align.getLeftEyebrow() : align.getRightEyebrow();
                for (int k = 0; k < brow.getPointCount(); k++) {
                    float t = k / (brow.getPointCount() - 1F) * 2 - 1;
                    set(brow.getPoint(k), e.x + t * 0.11F * w, e.y - 0.09F * h + Math.abs(t) * 0.02F * h);
                }
                FaceLine cheek = side == 0 ? align.getLeftCheek() : align.getRightCheek();
                for (int k = 0; k < cheek.getPointCount(); k++) {
                    float y = rect.top + (0.35F + 0.6F * k / (cheek.getPointCount() - 1F)) * h;
                    float dy = (y - rect.exactCenterY()) / (h / 2);
                    float dx = (float) Math.sqrt(Math.max(0, 1 - dy * dy)) * w / 2;
                    set(cheek.getPoint(k), rect.exactCenterX() + (side == 0 ? -dx : dx), y);
                }
                com.cyberlink.youcammakeup.jniproxy.EarFeaturePoints ear = side == 0 ? align.getLeftEar() : align.getRightEar();
                float edge = side == 0 ? rect.left : rect.right;
                set(ear.getPoint(0), edge, e.y);
                set(ear.getPoint(1), edge, rect.top + 0.6F * h);
                PointGroup group = side == 0 ? data.getFeaturePoints().getFirstGroup() : data.getFeaturePoints().getSecondGroup();
                float out = side == 0 ? -1 : 1;
                set(group.getPoint(0), e.x, e.y);
                set(group.getPoint(1), e.x + out * 0.09F * w, e.y);
                set(group.getPoint(2), e.x - out * 0.09F * w, e.y);
                set(group.getPoint(3), e.x, e.y - 0.09F * h);
                set(group.getPoint(4), e.x + out * 0.05F * w, nose.y);
                set(group.getPoint(5), mouth.x + out * 0.16F * w, mouth.y);
                ShapePoints shape = side == 0 ? data.getFirstShape() : data.getSecondShape();
                for (int k = 0; k < shape.getPointCount(); k++) {
                    double a = 2 * Math.PI * k / shape.getPointCount();
                    set(shape.getPoint(k), e.x + (float) Math.cos(a) * 0.09F * w, e.y + (float) Math.sin(a) * 0.035F * h);
                }
            }
            com.cyberlink.youcammakeup.jniproxy.NoseFeaturePoints nosePoints = align.getNose();
            set(nosePoints.getPoint(0), nose.x, (leftEye.y + rightEye.y) / 2 + 0.05F * h);
            set(nosePoints.getPoint(1), nose.x, nose.y);
            set(nosePoints.getPoint(2), nose.x, nose.y + 0.04F * h);
            com.cyberlink.youcammakeup.jniproxy.MouthFeaturePoints lips = align.getMouth();
            for (int k = 0; k < lips.getPointCount(); k++) {
                double a = 2 * Math.PI * k / lips.getPointCount();
                set(lips.getPoint(k), mouth.x + (float) Math.cos(a) * 0.16F * w, mouth.y + (float) Math.sin(a) * 0.045F * h);
            }
            set(align.getChin().getPoint(0), rect.exactCenterX(), rect.bottom);
            set(align.getChin().getPoint(1), rect.exactCenterX(), rect.bottom - 0.08F * h);
            set(align.getForehead().getPoint(0), rect.exactCenterX(), rect.top);
            set(align.getForehead().getPoint(1), rect.exactCenterX(), rect.top + 0.12F * h);
            return data;
        }

        /** The mean colour around the mouth. */
        private int lipColor() {
            long r = 0;
            long g = 0;
            long b = 0;
            int n = 0;
            for (int i = 0; i < grid.cells(); i++) {
                if (Math.abs(grid.centreX(i) - mouth.x) < 0.12F * rect.width()
                        && Math.abs(grid.centreY(i) - mouth.y) < 0.06F * rect.height()) {
                    r += Color.red(grid.color[i]);
                    g += Color.green(grid.color[i]);
                    b += Color.blue(grid.color[i]);
                    n++;
                }
            }
            return n == 0 ? skinColor : Color.rgb((int) (r / n), (int) (g / n), (int) (b / n));
        }

        private static void placeEye(com.cyberlink.youcammakeup.jniproxy.EyeFeaturePoints eye, PointF e, float w, float h) {
            set(eye.getPoint(0), e.x, e.y);
            set(eye.getPoint(1), e.x - 0.09F * w, e.y);
            set(eye.getPoint(2), e.x, e.y - 0.035F * h);
            set(eye.getPoint(3), e.x + 0.09F * w, e.y);
            set(eye.getPoint(4), e.x, e.y + 0.035F * h);
        }

        private static void set(FacePoint point, float x, float y) {
            point.setX(x);
            point.setY(y);
        }
    }
}
