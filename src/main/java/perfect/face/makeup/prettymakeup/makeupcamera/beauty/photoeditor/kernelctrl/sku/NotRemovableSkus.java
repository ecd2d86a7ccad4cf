/*
 * Collects, in one load call, the ids of patterns and palettes flagged as not removable in the
 * database, widens them through pattern–palette links, and maps both to SKU ids. The flagged ids
 * go into notRemovablePatternPaletteIds. The SKU ids of the flagged and linked patterns and
 * palettes go into notRemovableSkuIds, where the sets drop duplicates. Each query runs inside its
 * own DebugTrace span, nested in one span that covers the whole load.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import android.database.sqlite.SQLiteDatabase;

import com.pf.common.utility.ListUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.palette.PaletteInfoDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorPatternQuery;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.pattern.PatternInfoDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.DebugTrace;

final class NotRemovableSkus {
    /**
     * Both sets start empty and are filled only by load.
     */
    Set<String> notRemovableSkuIds = new HashSet<>();
    Set<String> notRemovablePatternPaletteIds = new HashSet<>();

    static NotRemovableSkus load(SQLiteDatabase db) {
        DebugTrace.TraceSpan start = DebugTrace.begin("SkuNotRemovableTable", "SkuNotRemovableTable.get");
        NotRemovableSkus notRemovableSkus = new NotRemovableSkus();
        // Handle pattern
        DebugTrace.TraceSpan span = DebugTrace.begin("SkuNotRemovableTable", "PatternInfoDao.getNotRemovablePatternIds");
        List<String> patternIds = PatternInfoDao.getNotRemovablePatternIds(db);
        span.close();

        // Handle palette
        span = DebugTrace.begin("SkuNotRemovableTable", "PaletteInfoDao.getNotRemovablePaletteIds");
        List<String> paletteIds = PaletteInfoDao.getNotRemovablePaletteIds(db);
        span.close();

        // Only the directly flagged ids are stored here; the linked ids found below are not added
        // to this set.
        notRemovableSkus.notRemovablePatternPaletteIds.addAll(new HashSet<>(ListUtil.concat(patternIds, paletteIds)));

        span = DebugTrace.begin("SkuNotRemovableTable", "PatternPaletteInfoDao.getPatternIds");
        // Two hops: first the palettes linked to the flagged patterns, then the patterns linked to
        // those palettes. For example, flagged P1 linked to palette C1, with C1 also linked to P2,
        // gives related patterns that can include both P1 and P2.
        List<String> relatedPatternIds = ColorPatternQuery.getPatternIds(db, ColorPatternQuery.getPaletteIds(db, patternIds));
        span.close();

        span = DebugTrace.begin("SkuNotRemovableTable", "PatternPaletteInfoDao.getPaletteIds");
        // Third hop: the palettes linked to those related patterns, so a palette C2 tied only to
        // P2 is kept as well.
        List<String> relatedPaletteIds = ColorPatternQuery.getPaletteIds(db, relatedPatternIds);
        span.close();

        span = DebugTrace.begin("SkuNotRemovableTable", "PatternInfoDao.getSkuIds + PaletteInfoDao.getSkuIds");
        // Each side is looked up only if its direct or related list is non-empty: for example,
        // an empty paletteIds still looks up relatedPaletteIds.
        notRemovableSkus.notRemovableSkuIds.addAll(new HashSet<>(
                ListUtil.concat(
                        !patternIds.isEmpty() ? PatternInfoDao.getSkuIds(db, ListUtil.concat(patternIds, relatedPatternIds)) : Collections.emptyList(),
                        !(paletteIds.isEmpty() && relatedPaletteIds.isEmpty()) ? PaletteInfoDao.getSkuIds(db, ListUtil.concat(paletteIds, relatedPaletteIds)) : Collections.emptyList())));
        span.close();

        start.close();

        return notRemovableSkus;
    }
}
