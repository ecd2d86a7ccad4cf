/*
 * Maps each ShadeFinderCategory ordinal to a fixed case number from 1 to 5, so code can switch on
 * an int instead of on the enum itself.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ShadeFinderUtils;

public final class ShadeFinderSwitchMap {
    /**
     * Sized by the enum's value count; any category not assigned below keeps 0, which matches none
     * of the case numbers 1 to 5.
     */
    public static final int[] $SwitchMap$perfect$face$makeup$prettymakeup$makeupcamera$beauty$photoeditor$utility$ShadeFinderUtils$ShadeFinderCategory = new int[ShadeFinderUtils.ShadeFinderCategory.values().length];

    static {
        // Indexed by ordinal, not by case number: COOLER gets 1, LIGHTER 2, BEST_MATCH 3, DARKER 4
        // and WARMER 5. If the enum is reordered, the slots move but each category keeps its
        // number.
        $SwitchMap$perfect$face$makeup$prettymakeup$makeupcamera$beauty$photoeditor$utility$ShadeFinderUtils$ShadeFinderCategory[ShadeFinderUtils.ShadeFinderCategory.COOLER.ordinal()] = 1;
        $SwitchMap$perfect$face$makeup$prettymakeup$makeupcamera$beauty$photoeditor$utility$ShadeFinderUtils$ShadeFinderCategory[ShadeFinderUtils.ShadeFinderCategory.LIGHTER.ordinal()] = 2;
        $SwitchMap$perfect$face$makeup$prettymakeup$makeupcamera$beauty$photoeditor$utility$ShadeFinderUtils$ShadeFinderCategory[ShadeFinderUtils.ShadeFinderCategory.BEST_MATCH.ordinal()] = 3;
        $SwitchMap$perfect$face$makeup$prettymakeup$makeupcamera$beauty$photoeditor$utility$ShadeFinderUtils$ShadeFinderCategory[ShadeFinderUtils.ShadeFinderCategory.DARKER.ordinal()] = 4;
        $SwitchMap$perfect$face$makeup$prettymakeup$makeupcamera$beauty$photoeditor$utility$ShadeFinderUtils$ShadeFinderCategory[ShadeFinderUtils.ShadeFinderCategory.WARMER.ordinal()] = 5;
    }
}
