/*
 * Pairs each skin-care score category with a lowercase feature name. fromScore scans values() in
 * declaration order, compares the stored score by identity, and returns the first match.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.SkinCareDaily;

public enum SkinCareFeatureName {
  ALL("all", SkinCareDaily.Score.ALL),
  SPOTS("spot", SkinCareDaily.Score.SPOT),
  WRINKLES("wrinkle", SkinCareDaily.Score.WRINKLE),
  TEXTURE("texture", SkinCareDaily.Score.TEXTURE),
  DARK_CIRCLE("dark_circle", SkinCareDaily.Score.DARK_CIRCLE);

  SkinCareFeatureName(String name, SkinCareDaily.Score score) {
    this.name = name;
    this.score = score;
  }

  private final String name;
  private final SkinCareDaily.Score score;

  public String getName() {
    return name;
  }

  public static SkinCareFeatureName fromScore(SkinCareDaily.Score score) {
    for (SkinCareFeatureName type : values()) {
      if (type.score == score) {
        return type;
      }
    }
    // A null score, or one that no constant holds, falls back to ALL.
    return ALL;
  }
}
