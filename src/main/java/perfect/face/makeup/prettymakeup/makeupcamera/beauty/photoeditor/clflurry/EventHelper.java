/*
 * Keeps process-wide static state about the current look, effect and camera type. Public setters
 * write this state, and package-private getters let other classes in the same package read it
 * back. setEffectName also passes the name on to EffectUtility. createTryoutEvent chooses which
 * tryout event class to build, based on whether video consultation is enabled.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import android.text.TextUtils;

import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.selfie.EffectUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;

public class EventHelper {
  public enum CamType {
    MAKEUP("makeup"), SKINCARE("skincare"), HAIRCAM("haircam"), AI_TRANSFER_UPLOAD("ai_transfer_upload"), AI_TRANSFER_TAKE_PHOTO("ai_transfer_take_photo"), PHOTO_MAKEUP("photo_makeup"), SHADE_FINDER_CAM("shadefinder_cam");
    CamType(String name) {
      this.name = name;
    }

    private final String name;
  }

  public enum LookSource {
    MAKEUP_CAM,
    EDIT,
  }

  /**
   * Defaults hold until a setter runs: empty effect name, look id and label, EDIT source, and
   * MAKEUP camera.
   */
  private static String effectName = "";
  private static String lookId = "";
  private static String lookLabel = "";
  private static LookSource lookSource = LookSource.EDIT;
  private static CamType camType = CamType.MAKEUP;

  /**
   * The sentinel id is normalized by setLookId, so getLookId then returns "original". The source
   * is EDIT when beauty effect history exists and MAKEUP_CAM when it does not.
   */
  public static void setOriginalLook(boolean hasBeautyEffectHistory) {
    setLookId("default_original_looks");
    setLookLabel("Original");
    setLookSource(hasBeautyEffectHistory ? LookSource.EDIT : LookSource.MAKEUP_CAM);
    setEffectName("original");
  }

  public static void setEffectName(String name) {
    // EffectUtility receives the same name, so both places hold the same current effect.
    effectName = name;
    EffectUtility.setCurrentEffect(effectName);
  }

  static String getEffectName() {
    return effectName;
  }

  public static void setLookId(final String id) {
    // A null id, an empty id or the sentinel id is stored as "original". For example,
    // setLookId("") makes getLookId() return "original".
    if (TextUtils.isEmpty(id) || "default_original_looks".equals(id)) {
      EventHelper.lookId = "original";
    } else {
      EventHelper.lookId = id;
    }
  }

  public static String getLookId() {
    return lookId;
  }

  public static void setLookLabel(final String label) {
    EventHelper.lookLabel = label;
  }

  static String getLookLabel() {
    return lookLabel;
  }

  public static void setLookSource(final LookSource source) {
    lookSource = source;
  }

  static LookSource getLookSource() {
    return lookSource;
  }

  public static YMKTryoutEvent createTryoutEvent(YMKFeatures.EventFeature feature, YMKTryoutEvent.Page page, LiveMakeupPanel.Callback makeupPanelEventCallback, YMK1To1TryoutEvent.Operation extraData) {
    // The 1-to-1 event carries the panel callback and the operation and ignores page. The plain
    // event uses only feature and page.
    if (VideoConsultationUtility.isEnabled()) {
      return new YMK1To1TryoutEvent(feature, makeupPanelEventCallback, extraData);
    } else {
      return new YMKTryoutEvent(feature, page);
    }
  }

  public static void setCamType(CamType type) {
    EventHelper.camType = type;
  }

  public static CamType getCamType() {
    return camType;
  }

  static String getCamTypeName() {
    // Returns the lowercase key rather than name(). For example, SHADE_FINDER_CAM gives
    // "shadefinder_cam".
    return camType.name;
  }
}
